/*
 * Runs a three-step Compose setup wizard: the user picks a level, then requests the home role
 * (plus optional SMS and dialer roles at level 1), and finally records completion in private
 * shared preferences and closes. Step and level live in rememberSaveable state, so they survive
 * configuration changes, and the buttons advance step from 0 to 1 to 2. Each role button goes
 * through requestRole, which launches the system request only when the role is available and not
 * yet held. The companion's needed check reads the same preference key that the Done button
 * writes.
 */
package app.deft.ui.setup

import android.app.role.RoleManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.deft.ui.theme.AppDeftTheme

class SetupActivity : ComponentActivity() {
    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * is started. The callback is empty, so the outcome of a role request is ignored and the
     * screen stays on the same step.
     */
    private val roleRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppDeftTheme {
                // Step 0 shows the level choice, 1 shows the role requests, and any other value (2
                // in practice) falls to the final screen.
                var step by rememberSaveable { mutableIntStateOf(0) }
                // Level only changes the step 1 text and whether the optional role buttons appear;
                // nothing is stored or run based on it.
                var level by rememberSaveable { mutableIntStateOf(1) }
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Set up Deft", style = MaterialTheme.typography.headlineSmall)
                    when (step) {
                        0 -> {
                            Text("Level 1 only changes the home app. Levels 2 and 3 are optional and do not run yet.")
                            Button(onClick = { level = 1; step = 1 }) {
                                Text("Level 1: home app only")
                            }
                            Button(onClick = { level = 2; step = 1 }) {
                                Text("Level 2: hide trackers and ads (asks for wireless debugging)")
                            }
                            Button(onClick = { level = 3; step = 1 }) {
                                Text("Level 3: remove trackers and ads (experimental)")
                            }
                        }
                        1 -> {
                            Text(
                                if (level == 1) {
                                    "Make Deft the home app. This does not need wireless debugging."
                                } else {
                                    "Level $level stays behind this choice. Package changes use an " +
                                        "allow-listed client and a package deny-list. Nothing is " +
                                        "removed in this step."
                                },
                            )
                            Button(onClick = { requestRole(RoleManager.ROLE_HOME) }) {
                                Text("Set Deft as the home app")
                            }
                            // The SMS and dialer buttons appear only at level 1; levels 2 and 3
                            // get only the home role button.
                            if (level == 1) {
                                Button(onClick = { requestRole(RoleManager.ROLE_SMS) }) {
                                    Text("Optional: Deft SMS manager")
                                }
                                Button(onClick = { requestRole(RoleManager.ROLE_DIALER) }) {
                                    Text("Optional: Deft phone manager")
                                }
                            }
                            Button(onClick = { step = 2 }) { Text("Next") }
                        }
                        else -> {
                            Text(
                                "SMS, phone, contacts, and files ask the first time an app needs them. " +
                                    "You can change grants later in the dashboard.",
                            )
                            // apply writes asynchronously, and finish then closes the wizard
                            // without starting another screen.
                            Button(onClick = {
                                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(DONE, true).apply()
                                finish()
                            }) { Text("Done") }
                        }
                    }
                }
            }
        }
    }

    private fun requestRole(role: String) {
        // The !! throws if the system returns no RoleManager.
        val roles = getSystemService(RoleManager::class.java)!!
        // For an unavailable role nothing is requested: the home role falls back to the system
        // home settings screen, and other roles do nothing.
        if (!roles.isRoleAvailable(role)) {
            // Without the home role, fall back to the system home app picker.
            if (role == RoleManager.ROLE_HOME) {
                startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            }
            return
        }
        // An already held role returns early, so pressing its button again has no effect.
        if (roles.isRoleHeld(role)) return
        roleRequest.launch(roles.createRequestRoleIntent(role))
    }

    companion object {
        const val PREFS = "setup"
        const val DONE = "done"

        /**
         * Returns true until DONE has been stored as true. The false default means a fresh install
         * or cleared app data counts as needing setup.
         */
        fun needed(activity: ComponentActivity): Boolean =
            !activity.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(DONE, false)
    }
}
