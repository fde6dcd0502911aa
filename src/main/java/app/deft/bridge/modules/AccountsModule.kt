/*
 * Serves the accounts.* bridge methods by parsing arguments with AccountsSpec, acting through
 * DeftAccounts on the installed app resolved from request.webAppId, and turning each result into a
 * BridgeOutcome. invoke handles listAll first, then resolves the app, then dispatches on the
 * method name. Methods that take a name go through withName (add parses inline), so a bad name is
 * rejected before any account call. Bad input and missing accounts give invalid_args, the account
 * limit and name clashes give in_use, and the rest give unsupported.
 */
package app.deft.bridge.modules

import android.content.Context
import app.deft.DeftApp
import app.deft.account.DeftAccounts
import app.deft.bridge.AccountsSpec
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.data.InstalledWebApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `accounts.*` — sync accounts, owned per (app, name).
 *
 * `accounts.list` and the ownership-checked writes (`remove`, `requestSync`,
 * `setPeriodicSync`) act only on accounts this app added.
 * `accounts.listAll` is the only method that reaches beyond this app, and it
 * is gated on `HostSurfaces.forRequest`: it answers only while the app is on
 * screen.
 */
class AccountsModule(private val context: Context) : BridgeModule {

    /**
     * The repository lookup and every DeftAccounts call run inside withContext(Dispatchers.IO),
     * not on the caller's dispatcher.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome =
        withContext(Dispatchers.IO) {
            // listAll is dispatched before the app lookup, so an unknown webAppId does not stop
            // it; its only gate is the on-screen check inside listAll.
            if (request.method == "accounts.listAll") return@withContext listAll(request)

            // Every other method needs a known app: a null from getApp ends the request with
            // unsupported before the method name is looked at.
            val app = DeftApp.instance.repository.getApp(request.webAppId)
                ?: return@withContext BridgeOutcome.Err("unsupported", "Unknown app")

            // A method name that matches no branch, including a misspelled one, falls to else and
            // is reported back as unsupported with that name.
            when (request.method) {
                "accounts.list" -> BridgeOutcome.Ok(buildJsonArray {
                    // Each entry is destructured as (name, periodic) and written out as one
                    // object, so an app with no accounts gets an empty array rather than an error.
                    for ((name, periodic) in DeftAccounts.list(context, app)) {
                        add(buildJsonObject {
                            put("name", name)
                            put("periodicSeconds", periodic)
                        })
                    }
                })

                "accounts.add" -> add(request, app)

                "accounts.requestSync" -> withName(request) { name ->
                    if (DeftAccounts.requestSync(context, app, name)) BridgeOutcome.Ok()
                    else noSuch()
                }

                "accounts.setPeriodicSync" -> withName(request) { name ->
                    val seconds = when (val it = AccountsSpec.parsePeriodicSeconds(request.args)) {
                        is AccountsSpec.Parsed.Bad ->
                            return@withName BridgeOutcome.Err(
                                "invalid_args",
                                it.message,
                            )

                        is AccountsSpec.Parsed.Ok -> it.value
                    }
                    // The seconds value is parsed only after the name is valid, and a false from
                    // setPeriodicSync is reported the same way as a missing account.
                    if (DeftAccounts.setPeriodicSync(context, app, name, seconds)) BridgeOutcome.Ok()
                    else noSuch()
                }

                "accounts.remove" -> withName(request) { name ->
                    if (DeftAccounts.remove(context, app, name)) BridgeOutcome.Ok()
                    // Removing what isn't there is "no such thing", not a crash.
                    else noSuch()
                }

                else -> BridgeOutcome.Err("unsupported", request.method)
            }
        }

    /**
     * Shared by requestSync, setPeriodicSync and remove, so a false from DeftAccounts always gives
     * the caller invalid_args rather than a distinct code.
     */
    private fun noSuch(): BridgeOutcome.Err = BridgeOutcome.Err("invalid_args", "no such account")

    /**
     * Parses the name once and runs block only on success; a parse failure returns invalid_args
     * carrying the parser's own message, and block is never called.
     */
    private fun withName(request: BridgeRequest, block: (String) -> BridgeOutcome): BridgeOutcome =
        when (val it = AccountsSpec.parseName(request.args)) {
            is AccountsSpec.Parsed.Bad -> BridgeOutcome.Err("invalid_args", it.message)
            is AccountsSpec.Parsed.Ok -> block(it.value)
        }

    private fun add(request: BridgeRequest, app: app.deft.data.InstalledWebApp): BridgeOutcome {
        val name = when (val it = AccountsSpec.parseName(request.args)) {
            is AccountsSpec.Parsed.Bad -> return BridgeOutcome.Err("invalid_args", it.message)
            is AccountsSpec.Parsed.Ok -> it.value
        }

        // Added and Exists both return the same Ok body, so the caller cannot tell a new account
        // from an existing one. TooMany and Taken share in_use, and only their messages differ.
        return when (DeftAccounts.add(context, app, name)) {
            // Re-adding your own is idempotent.
            DeftAccounts.AddResult.Added, DeftAccounts.AddResult.Exists ->
                BridgeOutcome.Ok(
                    buildJsonObject {
                        put("name", name)
                        // shownAs comes from AccountsSpec.displayName over the requested name and
                        // the app's name, so it can differ from the name field.
                        put("shownAs", AccountsSpec.displayName(name, app.name))
                    },
                )

            DeftAccounts.AddResult.TooMany ->
                BridgeOutcome.Err("in_use", "at most 8 accounts; remove one first")

            DeftAccounts.AddResult.Taken ->
                BridgeOutcome.Err(
                    "in_use",
                    "Another app already has an account with this name",
                )

            DeftAccounts.AddResult.Failed ->
                BridgeOutcome.Err("unsupported", "Android did not add the account")
        }
    }

    private fun listAll(request: BridgeRequest): BridgeOutcome {
        // Fail-closed gate: only while the app is on screen — see `HostSurfaces`.
        HostSurfaces.forRequest(request)
            ?: return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )
        // Names and account types only: no tokens, no passwords, no UIDs.
        val all = DeftAccounts.listAll(context)
        // metadata is built by string interpolation of an Int, so it is always well-formed JSON,
        // for example {"count":3} for three accounts.
        return BridgeOutcome.Ok(
            value = buildJsonArray {
                for ((name, type) in all) {
                    add(buildJsonObject {
                        put("name", name)
                        put("type", type)
                    })
                }
            },
            metadata = """{"count":${all.size}}""",
        )
    }
}
