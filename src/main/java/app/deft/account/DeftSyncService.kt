package app.deft.account

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import android.util.Log

/** Binds [DeftSyncAdapter] to the sync framework. */
class DeftSyncService : Service() {
    /**
     * Each bind gets a new wrapper, but all wrap the one shared adapter's binder.
     */
    override fun onBind(intent: Intent?): IBinder = SystemOnlyBinder(adapter(this).syncAdapterBinder)

    /**
     * Wraps the sync adapter binder so that only the system (UID 1000) may transact with it.
     * The caller's UID is read from [Binder.getCallingUid].
     */
    private class SystemOnlyBinder(private val delegate: IBinder) : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            val caller = Binder.getCallingUid()
            if (!allowedCaller(caller)) {
                Log.w(TAG, "sync adapter call from uid $caller refused")
                // Returning false reports the code as unhandled; the delegate never sees the
                // transaction.
                return false
            }
            return delegate.transact(code, data, reply, flags)
        }
    }

    companion object {
        private const val TAG = "DeftSyncService"

        /** Whether [uid] is the system UID, the only caller allowed to reach the sync adapter. */
        fun allowedCaller(uid: Int): Boolean = uid == Process.SYSTEM_UID

        // Lazily creates the single shared adapter instance.
        @Volatile private var instance: DeftSyncAdapter? = null
        /**
         * The volatile read skips the lock once set; the second check inside stops two racing
         * binds from creating two adapters.
         */
        private fun adapter(context: Context): DeftSyncAdapter =
            instance ?: synchronized(this) {
                // The application context keeps the long-lived singleton from holding onto a
                // service instance.
                instance ?: DeftSyncAdapter(context.applicationContext).also { instance = it }
            }
    }
}
