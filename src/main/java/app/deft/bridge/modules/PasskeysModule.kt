/*
 * Handles the passkeys.create, passkeys.get and passkeys.status bridge calls by passing WebAuthn
 * request JSON to the Android Credential Manager and returning its response JSON. The run method
 * checks the request in a fixed order: the arguments, the OS level, the host surface, the stored
 * app's manifest relying parties, the origin id, a per-web-app in-flight slot, the website opt-in
 * and the PasskeyPolicy decision. Only then does it switch to the main thread to open the system
 * sheet. Credential Manager exceptions are mapped to cancelled, unsupported or failure outcomes.
 * Two pieces of state are shared across calls: the cached facet origin and the set of web apps
 * with a request open.
 */
package app.deft.bridge.modules

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import app.deft.DeftApp
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.PasskeyPolicy
import app.deft.bridge.jsonArg
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `passkeys.*` — OS passkeys, brokered by the platform Credential Manager.
 *
 * A request is only passed on when its relying party is one the app's
 * manifest lists, the request's origin maps to an origin id, and
 * [PasskeyOptIn] reads a website policy that [PasskeyPolicy] accepts.
 */
class PasskeysModule(private val context: Context) : BridgeModule {

    /** Cached once the signing certificate has been read successfully. */
    @Volatile
    private var cachedOrigin: String? = null

    /** Web apps with a passkey request open: one at a time per web app. */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    /**
     * Methods not listed here are returned as unsupported, with the method name as the message.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "passkeys.create" -> run(request, PasskeyPolicy.Kind.CREATE)
        "passkeys.get" -> run(request, PasskeyPolicy.Kind.GET)
        "passkeys.status" -> status(request)
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    /** Reports whether passkeys are supported and the app's facet origin. */
    private fun status(request: BridgeRequest): BridgeOutcome {
        // Status only needs some host surface, so unlike run it also answers while the app is
        // shown in the Preview.
        if (HostSurfaces.forRequest(request) == null) {
            return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )
        }
        // If the certificate cannot be read, status fails outright, even on an OS level where
        // supported() would be true.
        val origin =
            facetOrigin() ?: return BridgeOutcome.Err(
                "unsupported",
                "Could not read the launcher's signing certificate",
            )
        return BridgeOutcome.Ok(
            buildJsonObject {
                // Here supported only reflects the OS level check, not whether a provider is set
                // up or the website has opted in.
                put("supported", supported())
                put("origin", origin)
            },
        )
    }

    /**
     * The checks are ordered so every early return before the inFlight claim needs no cleanup.
     * Every return after the claim passes through the finally that releases it.
     */
    private suspend fun run(
        request: BridgeRequest,
        kind: PasskeyPolicy.Kind,
    ): BridgeOutcome {
        // A missing requestJson is rejected before any platform or repository work.
        val requestJson =
            jsonArg(request.args, "requestJson")
                ?: return BridgeOutcome.Err("invalid_args", "requestJson required")
        // The rpId extracted by PasskeyPolicy here is the one used by every later gate, and the
        // Bad message is passed through unchanged.
        val rpId =
            when (val checked = PasskeyPolicy.checkRequest(kind, requestJson)) {
                is PasskeyPolicy.Checked.Bad -> return BridgeOutcome.Err("invalid_args", checked.message)
                is PasskeyPolicy.Checked.Ok -> checked.rpId
            }

        // Cheap checks come before any repository or provider call.
        if (!supported()) {
            // UPSIDE_DOWN_CAKE is API 34, the level supported() requires.
            return BridgeOutcome.Err(
                "unsupported",
                "Passkeys need Android 14 or newer",
            )
        }
        // A null surface means the web app is not currently displayed anywhere the bridge can
        // reach.
        val surface =
            HostSurfaces.forRequest(request)
                ?: return BridgeOutcome.Err(
                    "unsupported",
                    "The app is not on screen (open it, or show it in the agent's Preview)",
                )
        // The passkey sheet is not offered in the Preview.
        if (surface.isPreview) {
            return BridgeOutcome.Err(
                "unsupported",
                "Not available in the agent's Preview: open the app to use this",
            )
        }

        // Relying parties the app's manifest lists: the policy cannot grant one outside them.
        val repo = DeftApp.instance.repository
        // An unknown web app gets the same not_granted text as a refused policy, so callers cannot
        // tell the two apart.
        val app = repo.getApp(request.webAppId)
            ?: return BridgeOutcome.Err(
                "not_granted",
                "This website has not allowed this app to use passkeys",
            )
        // The manifest lookup is a repository read, so it runs on the IO dispatcher rather than
        // the caller's context.
        val manifestRpIds = withContext(Dispatchers.IO) { repo.passkeyRpIdsFor(app) }
        // The request's origin must map to an origin id and the rpId must be listed in the manifest.
        val originId = PasskeyPolicy.originIdOf(request.origin)
        // Both a missing origin id and an rpId outside the manifest list produce one identical
        // refusal.
        if (originId == null || rpId !in manifestRpIds) {
            return BridgeOutcome.Err("not_granted", "This website has not allowed this app to use passkeys")
        }

        // Set add returns false when the id is already present. A second request from the same web
        // app is therefore refused with in_use while the first is open, but different web apps can
        // proceed in parallel.
        if (!inFlight.add(request.webAppId)) {
            return BridgeOutcome.Err("in_use", "A passkey request is already open")
        }
        try {
            // The opt-in read happens while the slot is held, so a repeated call cannot start a
            // second read for the same web app.
            val optIn = PasskeyOptIn.allows(rpId, originId)
            if (optIn is PasskeyOptIn.Result.Failed) {
                return BridgeOutcome.Err(
                    "not_granted",
                    "This website has not allowed this app to use passkeys (${optIn.reason})",
                )
            }
            // Any result that is not Failed is treated as Read here. Its origins, together with
            // the manifest list and origin id, decide the final policy check.
            val origins = (optIn as PasskeyOptIn.Result.Read).origins
            if (!PasskeyPolicy.allowed(rpId, manifestRpIds, originId, origins)) {
                return BridgeOutcome.Err("not_granted", "This website has not allowed this app to use passkeys")
            }

            // The activity lookup and the Credential Manager calls run on the main thread because
            // they show system UI from that activity.
            return withContext(Dispatchers.Main) {
                // Resolved on the main thread; the app may have left the screen meanwhile.
                val activity =
                    surface.passkeyActivity()
                        ?: return@withContext BridgeOutcome.Err(
                            "unsupported",
                            "The app is not on screen (open it, or show it in the agent's Preview)",
                        )
                // A fresh manager is created for each request from the activity resolved just
                // above.
                val manager = CredentialManager.create(activity)
                when (kind) {
                    PasskeyPolicy.Kind.CREATE -> create(manager, activity, requestJson)
                    PasskeyPolicy.Kind.GET -> get(manager, activity, requestJson)
                }
            // Only a successful response carries audit metadata.
            }.let { response ->
                when (response) {
                    is BridgeOutcome.Ok -> response.copy(metadata = PasskeyPolicy.auditMetadata(rpId))
                    is BridgeOutcome.Err -> response
                }
            }
        } finally {
            // Releasing in finally covers normal returns, mapped errors, unexpected exceptions and
            // coroutine cancellation, so a web app is never left permanently in_use.
            inFlight.remove(request.webAppId)
        }
    }

    /**
     * Create passes the request JSON straight to CreatePublicKeyCredentialRequest. Only Credential
     * Manager create exceptions are caught, and any other throwable propagates to run.
     */
    private suspend fun create(
        manager: CredentialManager,
        activity: Activity,
        requestJson: String,
    ): BridgeOutcome =
        try {
            val result =
                manager.createCredential(
                    activity,
                    CreatePublicKeyCredentialRequest(requestJson),
                )

            // Only a public-key registration response is handed back.
            val json =
                (result as? CreatePublicKeyCredentialResponse)?.registrationResponseJson
                    ?: return BridgeOutcome.Err("unsupported", "The passkey provider returned no passkey")
            // The provider's registration JSON is returned untouched under the responseJson key.
            BridgeOutcome.Ok(buildJsonObject { put("responseJson", json) })
        } catch (e: CreateCredentialException) {
            e.toOutcome()
        }

    /**
     * Get asks for a single public-key option, so password or other credential types are not
     * offered in the sheet.
     */
    private suspend fun get(
        manager: CredentialManager,
        activity: Activity,
        requestJson: String,
    ): BridgeOutcome =
        try {
            val result =
                manager.getCredential(
                    activity,
                    GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson))),
                )

            // Only a public-key credential is handed back.
            val json =
                (result.credential as? PublicKeyCredential)?.authenticationResponseJson
                    ?: return BridgeOutcome.Err("unsupported", "The passkey provider returned no passkey")
            // The authentication response JSON uses the same responseJson key as create, so
            // callers read both results the same way.
            BridgeOutcome.Ok(buildJsonObject { put("responseJson", json) })
        } catch (e: GetCredentialException) {
            e.toOutcome()
        }

    /**
     * Closing or interrupting the sheet maps to cancelled. A missing create option or provider
     * configuration maps to NO_PROVIDER. DOM errors go through domError, and anything else becomes
     * a generic failure naming the exception type.
     */
    private fun CreateCredentialException.toOutcome(): BridgeOutcome.Err =
        when {
            this is CreateCredentialCancellationException ->
                BridgeOutcome.Err("cancelled", "The passkey sheet was closed")
            this is CreateCredentialInterruptedException ->
                BridgeOutcome.Err("cancelled", "The passkey sheet was interrupted; try again")
            this is CreateCredentialNoCreateOptionException ||
                this is CreateCredentialProviderConfigurationException ->
                BridgeOutcome.Err("unsupported", NO_PROVIDER)
            this is CreatePublicKeyCredentialDomException ->
                domError(domError.type, errorMessage)
            else -> BridgeOutcome.Err("unsupported", failed(type, errorMessage))
        }

    /**
     * This is the get-side counterpart of the create mapping, with an extra case:
     * NoCredentialException gets its own message about no passkey on this phone.
     */
    private fun GetCredentialException.toOutcome(): BridgeOutcome.Err =
        when {
            this is GetCredentialCancellationException ->
                BridgeOutcome.Err("cancelled", "The passkey sheet was closed")
            this is GetCredentialInterruptedException ->
                BridgeOutcome.Err("cancelled", "The passkey sheet was interrupted; try again")
            this is NoCredentialException ->
                BridgeOutcome.Err("unsupported", "No passkey for this website on this phone")
            this is GetCredentialProviderConfigurationException ->
                BridgeOutcome.Err("unsupported", NO_PROVIDER)
            this is GetPublicKeyCredentialDomException ->
                domError(domError.type, errorMessage)
            else -> BridgeOutcome.Err("unsupported", failed(type, errorMessage))
        }

    /**
     * A WebAuthn NotAllowedError (matched by suffix) reads as `cancelled`;
     * every other DOM error is reported as a failure.
     */
    private fun domError(
        type: String,
        message: CharSequence?,
    ): BridgeOutcome.Err =
        if (type.endsWith("NOT_ALLOWED_ERROR")) {
            // Because only the suffix is compared, any type prefix ending in NOT_ALLOWED_ERROR is
            // treated as a refusal or timeout.
            BridgeOutcome.Err("cancelled", "The passkey request was refused or timed out")
        } else {
            BridgeOutcome.Err("unsupported", failed(type, message))
        }

    private fun failed(
        type: String,
        message: CharSequence?,
    ): String {
        // The type string is shortened for display. For example, "a.b.TYPE_FOO" becomes "TYPE_FOO"
        // after the last dot, then "FOO" after the last TYPE_. A type without either marker is
        // kept whole.
        val name = type.substringAfterLast('.').substringAfterLast("TYPE_")
        // The provider message is capped at 200 characters. A null or blank message gives the
        // short form without a detail part.
        val detail =
            message?.toString()?.take(200)?.takeIf { it.isNotBlank() }
        return if (detail == null) "Passkey request failed ($name)" else "Passkey request failed ($name): $detail"
    }

    /**
     * Passkeys are offered only on API 34 (UPSIDE_DOWN_CAKE) or newer.
     */
    private fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    /**
     * The facet origin derived from the app's signing certificate; cached
     * once it has been read, retried on the next call if reading failed.
     */
    private fun facetOrigin(): String? {
        // cachedOrigin is volatile, so a value cached on one thread is seen by others. Two
        // concurrent first calls may both read the certificate, and the later write replaces the
        // earlier one.
        cachedOrigin?.let { return it }
        val origin =
            runCatching {
                // From API 33 (TIRAMISU) the PackageInfoFlags overload is used. Older levels use
                // the int-flag overload, which is deprecated.
                val info =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.packageManager.getPackageInfo(
                            context.packageName,
                            PackageManager.PackageInfoFlags.of(
                                PackageManager.GET_SIGNING_CERTIFICATES.toLong(),
                            ),
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        context.packageManager.getPackageInfo(
                            context.packageName,
                            PackageManager.GET_SIGNING_CERTIFICATES,
                        )
                    }
                // A null signingInfo or an empty signer list yields a null origin, which is not
                // cached and is retried on the next call.
                val signers = info.signingInfo?.apkContentsSigners
                // Only the first apkContentsSigners entry is used. Its encoded certificate bytes
                // are SHA-256 hashed, and the digest is handed to PasskeyPolicy to build the
                // origin string.
                signers?.firstOrNull()?.let { sig ->
                    val digest =
                        MessageDigest
                            .getInstance("SHA-256")
                            .digest(sig.toByteArray())
                    PasskeyPolicy.facetOrigin(digest)
                }
            }.getOrNull()
        // Only a successful read is cached, so a failure is retried on the next call.
        if (origin != null) cachedOrigin = origin
        return origin
    }

    /**
     * The provider message is kept here because both exception mappings return it.
     */
    private companion object {
        /** Shown when no passkey provider is configured. */
        const val NO_PROVIDER =
            "No passkey provider is set up on this phone (Settings, Passwords and accounts)"
    }
}
