package app.deft.ui.agent

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** The icons the agent panel shows. */
object DeftIcons {
    val ImageHistory: ImageVector get() = Icons.Outlined.PhotoLibrary
    val Document: ImageVector get() = Icons.Outlined.Description
}

@Composable
fun DeftIcon(icon: ImageVector, contentDescription: String?, modifier: Modifier = Modifier) =
    Icon(icon, contentDescription, modifier)
