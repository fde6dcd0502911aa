package app.deft.telephony

import android.telecom.Call

import java.util.concurrent.CopyOnWriteArrayList

/** The current [Call]s. */
object CallsState {
    /**
     * Copy-on-write lets pick() iterate while call callbacks add or remove entries, without
     * locking.
     */
    private val calls = CopyOnWriteArrayList<Call>()

    fun add(call: Call) {
        // A call that is added twice is kept once.
        if (!calls.contains(call)) calls.add(call)
    }

    fun remove(call: Call) {
        calls.remove(call)
    }

    /** The call to act on: a ringing one, then an active/held/dialing one, then anything left. */
    fun pick(): Call? =
        calls.firstOrNull { it.state == Call.STATE_RINGING }
            ?: calls.firstOrNull {
                it.state == Call.STATE_ACTIVE || it.state == Call.STATE_HOLDING ||
                    it.state == Call.STATE_DIALING || it.state == Call.STATE_CONNECTING
            }
            ?: calls.lastOrNull()
}
