package app.deft.ui.agent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Test harness that hosts [AgentMyAppPreview] on its own for the slug in [EXTRA_SLUG].
 * [shown] lets a test remove the preview from composition and bring it back without
 * finishing the activity.
 */
class PreviewHostTestActivity : ComponentActivity() {

    companion object {
        const val EXTRA_SLUG = "slug"
    }

    /**
     * Compose state: false disposes the preview's composition while the activity lives on, and
     * true composes it again.
     */
    var shown by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starting without the extra fails at once with IllegalArgumentException.
        val slug = requireNotNull(intent.getStringExtra(EXTRA_SLUG))
        setContent {
            if (shown) {
                AgentMyAppPreview(slug, Modifier.fillMaxSize())
            }
        }
    }
}
