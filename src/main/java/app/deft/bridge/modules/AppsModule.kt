/*
 * Answers bridge requests for listing the current user's launchable apps, rendering one app's
 * icon, and starting an app. invoke first requires HostSurfaces to find a surface for the request,
 * then dispatches on the method name to a private handler. Each handler reports failures as a
 * BridgeOutcome.Err rather than throwing. list and icon run on the IO dispatcher and read from
 * LauncherApps, while launch runs on the main dispatcher and goes through the package manager.
 * icon and launch share packageArg, which rejects names before any system lookup.
 */
package app.deft.bridge.modules

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Process
import android.util.Base64
import app.deft.bridge.AppsSpec
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.jsonArg
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The launcher's app introspection + launching via [LauncherApps] and
 * the package manager.
 *
 * * `apps.list` - `[{package, label, system}]`, sorted by label. Our
 *   own package is hidden.
 * * `apps.icon` - `"<standard base64 PNG>"`, `{package}`, 96 px.
 * * `apps.launch` - `{}`, `{package}`: start the app's launch activity
 *   in a new task. Our own package is refused (consistently with
 *   `list`); an un-launchable package is `unsupported`.
 *
 * Every call requires the requesting app to be on screen.
 */
class AppsModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // The surface found is not used further; a null result rejects every call, even an unknown
        // method, before dispatch.
        HostSurfaces.forRequest(request)
            ?: return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )
        // An unknown method name comes back as "unsupported" with the name itself as the message.
        return when (request.method) {
            "apps.list" -> list()
            "apps.icon" -> icon(request)
            "apps.launch" -> launch(request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    /**
     * getSystemService may return null, and each caller turns that into an "unsupported" error.
     */
    private fun launcherApps(): LauncherApps? =
        context.getSystemService(LauncherApps::class.java)

    private suspend fun list(): BridgeOutcome =
        withContext(Dispatchers.IO) {
            val launcher = launcherApps()
                ?: return@withContext BridgeOutcome.Err(
                    "unsupported",
                    "Apps are not available on this phone",
                )
            // getActivityList yields one entry per launcher activity, so a package with two entry
            // points appears twice until distinctBy keeps the first. Because distinctBy runs
            // before sorting, that first activity's label is the one shown. Lowercasing makes
            // "zoo" and "Alpha" sort as Alpha, zoo.
            val apps = launcher
                .getActivityList(null, Process.myUserHandle())
                .filter { it.applicationInfo.packageName != context.packageName }
                .distinctBy { it.applicationInfo.packageName }
                .sortedBy { it.label.toString().lowercase() }
            BridgeOutcome.Ok(
                buildJsonArray {
                    apps.forEach { info ->
                        add(
                            buildJsonObject {
                                put("package", info.applicationInfo.packageName)
                                put("label", info.label.toString())
                                // Infix and binds tighter than !=, so this masks the flag bit
                                // before comparing; flags with FLAG_SYSTEM set give true,
                                // otherwise false.
                                put("system", info.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0)
                            },
                        )
                    }
                },
            )
        }

    private suspend fun icon(request: BridgeRequest): BridgeOutcome =
        withContext(Dispatchers.IO) {
            val pkg = packageArg(request) ?: return@withContext BridgeOutcome.Err(
                "invalid_args",
                "package must be an Android package name",
            )
            val launcher = launcherApps()
                ?: return@withContext BridgeOutcome.Err(
                    "unsupported",
                    "Apps are not available on this phone",
                )
            // Passing the package narrows the list to that app's launcher activities, and the
            // first one's icon stands for the app; unlike launch, the own package is not refused
            // here.
            val activity = launcher.getActivityList(pkg, Process.myUserHandle()).firstOrNull()
                ?: return@withContext BridgeOutcome.Err(
                    "unsupported",
                    "No app with that package on this phone",
                )
            // Loading the icon at the screen density gives a drawable with enough detail before it
            // is scaled to 96 px.
            val density = context.resources.displayMetrics.densityDpi
            BridgeOutcome.Ok(
                JsonPrimitive(activity.getIcon(density).toPngBase64()),
            )
        }

    private suspend fun launch(request: BridgeRequest): BridgeOutcome =
        withContext(Dispatchers.Main) {
            val pkg = packageArg(request) ?: return@withContext BridgeOutcome.Err(
                "invalid_args",
                "package must be an Android package name",
            )
            // Checked before resolving an intent so the launcher never starts itself, matching its
            // absence from list.
            if (pkg == context.packageName) {
                return@withContext BridgeOutcome.Err("unsupported", "That is this launcher")
            }
            val intent = context.packageManager.getLaunchIntentForPackage(pkg)
                ?: return@withContext BridgeOutcome.Err("unsupported", "That app cannot be opened")
            try {
                // Starting an activity from a non-Activity Context needs NEW_TASK.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                BridgeOutcome.Ok()
            } catch (e: ActivityNotFoundException) {
                BridgeOutcome.Err("unsupported", "That app cannot be opened")
            } catch (e: SecurityException) {
                BridgeOutcome.Err("unsupported", "That app cannot be opened")
            }
        }

    private fun packageArg(request: BridgeRequest): String? {
        val pkg = jsonArg(request.args, "package")
        // A missing value and an invalid one both become null, which callers report as
        // invalid_args.
        return pkg?.takeIf(AppsSpec::validPackage)
    }

    private fun Drawable.toPngBase64(): String {
        // The size is fixed whatever the density; setBounds makes the drawable fill the whole
        // square.
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        try {
            setBounds(0, 0, size, size)
            draw(Canvas(bitmap))
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            // NO_WRAP keeps the output free of line breaks.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } finally {
            // Recycling in finally frees the pixels even if drawing or compression throws; the
            // returned string no longer needs the bitmap.
            bitmap.recycle()
        }
    }
}
