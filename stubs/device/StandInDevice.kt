package com.obvivo.app.stubs

// Stands in for the phone the app runs on: its two SIMs (subscriptions and their call-capable
// phone accounts), its call log (the system's "call_log" provider), the app's granted permissions,
// its keystore (FakeAndroidKeyStore) and the WorkManager that Android starts with the app.
// Robolectric is the Android host; this fills its empty device for the current test.

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The stand-in device: call [install] in a Robolectric test before starting the app. */
object StandInDevice {
    /** Phone-account ids (= iccIds) of the two SIM lines; the call log tags calls with them. */
    const val SIM1_ACCOUNT = "8991000000000000011"
    const val SIM2_ACCOUNT = "8991000000000000022"
    const val SIM1_SUB_ID = 1
    const val SIM2_SUB_ID = 2
    /** A line no SIM owns (e.g. a removed SIM). */
    const val UNKNOWN_ACCOUNT = "8991000000000000099"

    private var provider: CallLogStandIn? = null

    fun install(app: Application, seedCalls: Boolean = true) {
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        val sims = listOf(
            Triple(SIM1_SUB_ID, SIM1_ACCOUNT, "+919847000001"),
            Triple(SIM2_SUB_ID, SIM2_ACCOUNT, "+919847000002"),
        )
        val subs = app.getSystemService(SubscriptionManager::class.java)!!
        val telecom = app.getSystemService(TelecomManager::class.java)!!
        val telephony = app.getSystemService(TelephonyManager::class.java)!!
        val component = android.content.ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService")
        shadowOf(subs).setActiveSubscriptionInfos(*sims.mapIndexed { slot, (id, icc, number) ->
            SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setIccId(icc)
                .setDisplayName(if (slot == 0) "Work" else "Personal")
                .setCarrierName(if (slot == 0) "Airtel" else "Jio").setNumber(number)
                .buildSubscriptionInfo()
        }.toTypedArray())
        for ((id, icc, number) in sims) {
            val handle = PhoneAccountHandle(component, icc)
            telecom.registerPhoneAccount(
                PhoneAccount.builder(handle, "SIM $id")
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                    .setAddress(Uri.fromParts("tel", number, null))
                    .setSubscriptionAddress(Uri.fromParts("tel", number, null))
                    .build()
            )
            shadowOf(telecom).enablePhoneAccount(handle, true)
            shadowOf(telephony).setPhoneAccountHandleSubscriptionId(handle, id)
        }
        provider = Robolectric.setupContentProvider(CallLogStandIn::class.java, CallLog.AUTHORITY)
        if (seedCalls) seed()
        FakeAndroidKeyStore.install()
        // WorkManager, as the phone starts it with the app; its test driver stands in for the job scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /** Adds one call-log row (type: Calls.INCOMING_TYPE / OUTGOING_TYPE / MISSED_TYPE); returns its _id. */
    fun addCall(number: String?, date: Long, durationSeconds: Int, type: Int, accountId: String?): Long =
        checkNotNull(provider) { "install() first" }.db.insertOrThrow("calls", null, ContentValues().apply {
            put(Calls.NUMBER, number); put(Calls.DATE, date)
            put(Calls.DURATION, durationSeconds); put(Calls.TYPE, type)
            put(Calls.PHONE_ACCOUNT_ID, accountId)
        })

    /** A few calls per line over today and the last days; some numbers are seed.json's students and guardians. */
    private fun seed() {
        val now = System.currentTimeMillis()
        val min = 60_000L; val hour = 60 * min; val day = 24 * hour
        val (inc, out, missed) = Triple(Calls.INCOMING_TYPE, Calls.OUTGOING_TYPE, Calls.MISSED_TYPE)
        addCall("+919847012345", now - 25 * min, 95, inc, SIM1_ACCOUNT)      // student Anjali Nair
        addCall("09895022222", now - 2 * hour, 40, out, SIM1_ACCOUNT)        // guardian of Rahul Das
        addCall("+919000000001", now - day, 0, missed, SIM1_ACCOUNT)
        addCall("9746033333", now - 2 * day, 300, out, SIM1_ACCOUNT)         // student Fathima K
        addCall("+91 98470 54321", now - 50 * min, 60, inc, SIM2_ACCOUNT)    // guardian of Anjali Nair
        addCall("+919111111112", now - day - 2 * hour, 15, out, SIM2_ACCOUNT)
        addCall("9895011111", now - 3 * day, 0, missed, SIM2_ACCOUNT)        // student Rahul Das
        addCall("9746044444", now - 4 * hour, 120, inc, UNKNOWN_ACCOUNT)     // guardian of Fathima K
    }
}

/** Stands in for the system call log provider (authority "call_log"): an in-memory SQLite table "calls". */
class CallLogStandIn : ContentProvider() {
    /** The call log's own column names (PHONE_ACCOUNT_ID is "subscription_id"). */
    private val columns = listOf(Calls._ID, Calls.NUMBER, Calls.DATE, Calls.DURATION, Calls.TYPE, Calls.PHONE_ACCOUNT_ID)
    val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE calls (${Calls._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Calls.NUMBER} TEXT, " +
            "${Calls.DATE} INTEGER, ${Calls.DURATION} INTEGER, ${Calls.TYPE} INTEGER, ${Calls.PHONE_ACCOUNT_ID} TEXT)")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        run(projection, selection, args, sortOrder, uri.getQueryParameter("limit"))

    /** Columns the table lacks come back as NULL, as a real call log's optional columns may. */
    private fun run(projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?, limit: String?): Cursor {
        val cols = projection?.map { if (it in columns) it else "NULL AS $it" }?.toTypedArray()
        return db.query("calls", cols, selection, args, null, null, sort, limit)
    }

    override fun getType(uri: Uri) = Calls.CONTENT_TYPE
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        Uri.withAppendedPath(Calls.CONTENT_URI, db.insertOrThrow("calls", null, values).toString())
    /**
     * Any uri deletes by selection alone across the whole table, unlike an id uri on the system
     * call log.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("calls", selection, args)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("calls", values, selection, args)
}
