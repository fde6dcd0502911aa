/*
 * Builds an on-screen Android keyboard in code from nested LinearLayouts of TextView keys, and
 * sends each key press to the callbacks passed to the constructor. Two flags, shift and symbols,
 * hold the keyboard's state; both the key handlers and the layout rebuild read them. Any change to
 * a flag is followed by a call to render, which rebuilds every row from scratch. No keys exist
 * until reset is called, because init only styles the column and the header.
 */
package app.deft.ime

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

class NativeKeyboard(
    private val context: Context,
    private val onText: (String) -> Unit,
    private val onBackspace: () -> Unit,
    private val onEnter: () -> Unit,
    private val onSwitch: () -> Unit,
) {
    /**
     * Reason changes only the header text; the key layout is the same for every reason.
     */
    enum class Reason { PASSWORD, LOADING, NO_APP }

    val view: View

    private val column = LinearLayout(context)
    private val header = TextView(context)
    private var shift = false
    private var symbols = false

    init {
        column.orientation = LinearLayout.VERTICAL
        column.setBackgroundColor(Color.rgb(32, 33, 36))
        column.setPadding(dp(4), dp(4), dp(4), dp(6))
        header.setTextColor(Color.rgb(189, 193, 198))
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        header.setPadding(dp(8), dp(2), dp(8), dp(4))
        view = column
    }

    fun reset(reason: Reason, numbers: Boolean) {
        header.text = when (reason) {
            Reason.PASSWORD -> "Password field: Deft's own keyboard. The keyboard app does not see what you type here."
            Reason.LOADING -> "Deft keyboard"
            Reason.NO_APP -> "Deft keyboard. The keyboard app is not available."
        }
        // A numbers value of true opens the symbol layout, and clearing shift means a new session
        // never starts capitalised.
        symbols = numbers
        shift = false
        render()
    }

    private fun render() {
        // Clearing the column is needed because render runs on every toggle; without it, rows
        // would pile up under the previous ones.
        column.removeAllViews()
        column.addView(header)
        val rows = if (symbols) SYMBOL_ROWS else LETTER_ROWS
        rows.forEachIndexed { index, chars ->
            val line = row()
            // Shift appears only on the last letter row, and index 0 places it to the left of 'z'.
            if (!symbols && index == rows.lastIndex) {
                line.addView(
                    key(if (shift) "SHIFT" else "Shift", 1.5f) {
                        shift = !shift
                        render()
                    },
                    0
                )
            }
            chars.forEach { char ->
                val label = if (shift && !symbols) char.toString().uppercase(Locale.ROOT) else char.toString()
                line.addView(key(label, 1f) {
                    onText(label)
                    // Shift lasts for one letter only: after a letter is typed, the flag clears
                    // and the keys redraw in lowercase.
                    if (shift) {
                        shift = false
                        render()
                    }
                })
            }
            // Del goes at the end of the last row in both layouts.
            if (index == rows.lastIndex) {
                line.addView(key("Del", 1.5f) { onBackspace() })
            }
            column.addView(line)
        }
        val bottom = row()
        bottom.addView(key(if (symbols) "ABC" else "?123", 1.5f) {
            symbols = !symbols
            shift = false
            render()
        })
        bottom.addView(key("Switch", 1.5f) { onSwitch() })
        bottom.addView(key(",", 1f) { onText(",") })
        // The bottom row's weights add up to 11 (1.5+1.5+1+4+1+2), so Space takes 4/11 of the
        // width.
        bottom.addView(key("Space", 4f) { onText(" ") })
        bottom.addView(key(".", 1f) { onText(".") })
        bottom.addView(key("Enter", 2f) { onEnter() })
        column.addView(bottom)
    }

    private fun row() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(46)
        )
    }

    /**
     * A width of 0 with a weight splits the row in proportion; for example, Shift 1.5 plus seven
     * letters plus Del 1.5 adds up to 10, so each letter gets a tenth.
     */
    private fun key(label: String, weight: Float, onClick: () -> Unit): TextView =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            // Labels longer than one character, such as Space or Enter, use smaller text so they
            // fit.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (label.length > 1) 13f else 18f)
            background = GradientDrawable().apply {
                cornerRadius = dp(6).toFloat()
                setColor(Color.rgb(60, 64, 67))
            }
            isClickable = true
            isSoundEffectsEnabled = true
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onClick()
            }
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight).apply {
                setMargins(dp(2), dp(2), dp(2), dp(2))
            }
        }

    /**
     * The conversion truncates; for example, at density 2.75, dp(46) gives 126.5, which becomes
     * 126 pixels.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    companion object {
        private val LETTER_ROWS = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        private val SYMBOL_ROWS = listOf("1234567890", "@#$%&-+()/", "*\"':;!?_=")
    }
}
