package com.obvivo.app.data

import com.obvivo.app.net.arr
import com.obvivo.app.net.obj
import com.obvivo.app.net.text
import kotlinx.serialization.json.JsonObject

/**
 * The dashboard chooser. `dashboards` is the ordered set the user may open;
 * `defaultKey` is the one that should load first.
 */
data class DashboardList(
    val defaultKey: String?,
    val dashboards: List<DashboardEntry>,
) {
    companion object {
        fun from(o: JsonObject): DashboardList {
            val tabs = o.arr("dashboards")
                ?.mapNotNull { el ->
                    val dash = el.obj() ?: return@mapNotNull null
                    // Entries without a key are dropped, since the key is what identifies and
                    // de-duplicates them.
                    val key = dash.text("key") ?: return@mapNotNull null
                    DashboardEntry(
                        key = key,
                        title = dash.text("title") ?: key,
                        path = dash.text("path") ?: "",
                    )
                }
                ?.distinctBy { it.key }              // keep only the first entry per key
                ?: emptyList()
            // `defaultKey` is not checked against `dashboards`, so it may name an entry that was
            // dropped or never listed.
            return DashboardList(defaultKey = o.text("default_key"), dashboards = tabs)
        }
    }
}
