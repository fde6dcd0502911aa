package app.deft.ime

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.deft.background.SystemFixtures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun field(type: Int) = EditorInfo().apply { inputType = type; packageName = "com.example" }

    @Test
    fun theKeyboardStartsWithItsOwnKeysWhenNoAppHoldsIt() {
        val controller = Robolectric.buildService(DeftInputMethodService::class.java).create()
        val ime = controller.get()
        val view = ime.onCreateInputView()
        ime.onStartInputView(field(InputType.TYPE_CLASS_TEXT), false)
        SystemFixtures.waitFor { texts(view).any { it.contains("not available") } }
        // Password fields always get the native keyboard, whoever holds the keyboard.
        ime.onStartInputView(field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD), false)
        assertTrue(texts(view).first().startsWith("Password field"))
        assertEquals(null, DeftInputMethodService.forPage("web:any"))
        controller.destroy()
    }
}
