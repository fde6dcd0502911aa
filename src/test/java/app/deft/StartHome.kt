package app.deft

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.deft.stubs.keystore.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: `mvn -B test -Dtest=StartHome`. Robolectric is the app's host on
 * these machines: it creates DeftApp from the manifest, then this resolves the HOME intent through
 * the package manager, as a device would, and starts what it names. A first run opens setup, which
 * is walked through to Done. Each screen is printed (its texts) and saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartHome {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Robolectric has no AndroidKeyStore; the agent's key store needs one.
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<DeftApp>()
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
        val target = app.packageManager.queryIntentActivities(home, 0).first().activityInfo
        val scenario = ActivityScenario.launch<Activity>(home.setClassName(target.packageName, target.name))
        idle()
        val next = shadowOf(app).nextStartedActivity
        if (next?.component?.className?.endsWith("SetupActivity") == true) {
            val setup = ActivityScenario.launch<Activity>(next)
            idle()
            show("setup (first run)", setup, "start-setup.png")
            compose.onNodeWithText("Level 1: home app only").performClick()
            compose.onNodeWithText("Next").performClick()
            compose.onNodeWithText("Done").performClick()
            idle()
            setup.close()
        }
        show("home", scenario, "start-home.png")
    }

    private fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    private fun show(name: String, scenario: ActivityScenario<Activity>, png: String) {
        val out = File(System.getProperty("screenshot.dir") ?: "target", png)
        val texts = ArrayList<String>()
        scenario.onActivity { activity ->
            val view = activity.window.decorView.rootView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            out.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            texts += screenTexts(view)
        }
        println("== $name: ${out.path}")
        texts.forEach { println("   $it") }
    }

    /** The texts and labels that the Compose views under [view] show, in tree order. */
    private fun screenTexts(view: View): List<String> {
        val out = ArrayList<String>()
        fun walk(node: SemanticsNode) {
            val config = node.config
            config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[field] ${it.text}" }
            config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[icon] $it" }
            node.children.forEach(::walk)
        }
        fun walkView(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walkView(v.getChildAt(i))
        }
        walkView(view)
        return out
    }
}
