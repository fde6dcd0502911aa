package app.deft.host

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.util.ReflectionHelpers

/**
 * Compose's AndroidUiDispatcher.Main is one per JVM and posts its callback only when none is
 * queued. A test that ends with one queued loses it when Robolectric clears the main looper,
 * which leaves the dispatcher, and Compose's global snapshot applier on it, stuck: Compose then
 * never gets idle. Running the lost callback frees it.
 */
fun freeComposeDispatcher() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    ReflectionHelpers.getField<Runnable>(main, "dispatchCallback").run()
}
