package com.obvivo.app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Runtime permission checks. */
object Perms {

    /** What call tracking needs: the call log and the phone state. */
    val REQUIRED: Array<String> = arrayOf(
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_PHONE_STATE,
    )

    /**
     * True only for PERMISSION_GRANTED, checked against the given context.
     */
    fun has(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** True when every permission in [REQUIRED] is granted. */
    fun hasRequired(context: Context): Boolean = REQUIRED.all { has(context, it) }
}
