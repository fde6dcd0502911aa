/*
 * Draws the dashboard's top bar with a fixed "Dashboard" title and the Close action from
 * TopAppBarActions.
 */
package app.deft.ui.dashboard

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

/**
 * The opt-in is required because this TopAppBar API is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardTopAppBar(activity: DashboardActivity) {
    // Background and onBackground make the bar match the screen behind it.
    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.background,
        titleContentColor = MaterialTheme.colorScheme.onBackground,
    )
    TopAppBar(
        title = { Text("Dashboard") },
        actions = { TopAppBarActions(activity) },
        colors = colors,
    )
}
