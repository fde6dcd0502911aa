package app.deft.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Measures drawn frames a few seconds after launch and stores the tier derived from the
 * static signals and the measured average frame time. Runs only while the device is unprobed;
 * `onChanged` is invoked when the stored tier changes.
 */
object DeviceTierProbe {
    const val DELAY_MS = 3_000L      // wait before sampling
    const val WINDOW_MS = 1_000L    // sample this much choreographer time
    const val MIN_FRAMES = 20       // need enough frames to be a real average

    // Keeps repeated calls from scheduling more than one probe at a time.
    @Volatile private var running: Boolean = false

    /** Schedules one probe unless the device was already probed or a probe is running. */
    fun schedule(context: Context, onChanged: () -> Unit) {
        val app = context.applicationContext
        if (DeviceTierStore.probed(app) || running) return
        running = true
        // Choreographer.getInstance needs a looper thread, so start is posted to the main looper.
        Handler(Looper.getMainLooper()).postDelayed({ start(app, onChanged) }, DELAY_MS)
    }

    private fun start(app: Context, onChanged: () -> Unit) {
        val choreographer = Choreographer.getInstance()
        val stamps = ArrayList<Long>()
        val windowStart = System.nanoTime()
        // The callback re-posts itself for WINDOW_MS, collecting frame timestamps, then finishes.
        val callback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                stamps.add(frameTimeNanos)
                // The window is 1_000 ms × 1_000_000 = 1e9 ns, on the System.nanoTime timebase
                // that frameTimeNanos also uses.
                if (frameTimeNanos - windowStart < WINDOW_MS * 1_000_000L) {
                    choreographer.postFrameCallback(this)
                } else {
                    finish(app, stamps, onChanged)
                }
            }
        }
        choreographer.postFrameCallback(callback)
    }

    private fun finish(app: Context, stamps: List<Long>, onChanged: () -> Unit) {
        // Nothing is saved on this path; clearing running lets a later schedule try again.
        if (stamps.size < MIN_FRAMES) { running = false; return }  // too few frames to measure
        // n stamps span n − 1 frame gaps: 61 stamps over 1000 ms average 16.67 ms.
        val avgMs = (stamps.last() - stamps.first()) / 1_000_000.0 / (stamps.size - 1)
        val before = DeviceTierStore.tier(app)
        // Starts from the static tier, not the stored one, so the probe lands at most one step
        // below what the signals give.
        val prior = DeviceTierClassifier.classify(DeviceTierStore.readSignals(app))
        val measured = DeviceTierClassifier.applyProbe(prior, avgMs)
        val after = measured
        DeviceTierStore.saveProbe(app, after, avgMs)
        running = false
        if (after != before) onChanged()
    }
}
