package com.obvivo.app

import android.app.Application
import com.obvivo.app.data.AppPrefs
import com.obvivo.app.data.CallItem
import com.obvivo.app.data.SecureStore
import com.obvivo.app.data.SessionManager
import com.obvivo.app.net.ApiClient
import com.obvivo.app.sim.SimRepository
import com.obvivo.app.sync.CallLogReader
import com.obvivo.app.sync.SyncEngine
import kotlinx.coroutines.flow.MutableSharedFlow

/** The app's single object graph; [init] builds it once per process. */
object AppGraph {
    lateinit var session: SessionManager
        private set
    lateinit var prefs: AppPrefs
        private set
    lateinit var api: ApiClient
        private set
    lateinit var sims: SimRepository
        private set
    lateinit var sync: SyncEngine
        private set

    /** Calls changed on the server (a saved note); the Calls tab replaces its row. */
    val callUpdates = MutableSharedFlow<CallItem>(extraBufferCapacity = 16)

    /** The Application the graph was built for; a new Application (a new process) builds it anew. */
    @Volatile private var builtFor: Application? = null

    @Synchronized
    fun init(app: Application) {
        if (builtFor === app) return
        prefs = AppPrefs(app)
        session = SessionManager(app, SecureStore(app), prefs)
        api = ApiClient(tokenProvider = { session.token }, onUnauthorized = { session.onUnauthorized() })
        session.api = api
        sims = SimRepository(app)
        sync = SyncEngine(session, prefs, api, sims, CallLogReader(app))
        builtFor = app
    }
}
