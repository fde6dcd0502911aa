package app.deft.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import app.deft.bridge.AccountsSpec
import app.deft.data.InstalledWebApp

/**
 * Android accounts that web apps add under Deft's own account type. Each account carries the
 * owning app's origin and the name the app gave it as user data; every call on a web app's behalf
 * reaches only the accounts its origin owns.
 */
object DeftAccounts {

    enum class AddResult { Added, Exists, TooMany, Taken, Failed }

    /** Deft's account type, the one its authenticator serves. */
    fun accountType(context: Context): String = context.packageName

    /** The authority Deft's sync adapter syncs, served by [DeftSyncProvider]. */
    fun syncAuthority(context: Context): String = "${context.packageName}.sync"

    /** The origin that owns [app]'s accounts. */
    fun owner(app: InstalledWebApp): String = app.origin

    /** [account]'s stored origin and name; null for an account of another type. */
    fun describe(context: Context, account: Account): AccountsSpec.Stored? {
        if (account.type != accountType(context)) return null
        val am = AccountManager.get(context)
        return AccountsSpec.Stored(
            account.name,
            am.getUserData(account, AccountsSpec.KEY_ORIGIN),
            am.getUserData(account, AccountsSpec.KEY_NAME),
        )
    }

    private fun stored(context: Context): List<AccountsSpec.Stored> =
        AccountManager.get(context).getAccountsByType(accountType(context)).mapNotNull { describe(context, it) }

    /** [app]'s account called [name], or null when it owns none by that name. */
    private fun find(context: Context, app: InstalledWebApp, name: String): Account? =
        AccountsSpec.find(stored(context), owner(app), name)?.let { Account(it.androidName, accountType(context)) }

    fun add(context: Context, app: InstalledWebApp, name: String): AddResult {
        val origin = owner(app)
        val androidName = AccountsSpec.displayName(name, app.name)
        when (AccountsSpec.checkAdd(stored(context), origin, name, androidName)) {
            AccountsSpec.AddCheck.Exists -> return AddResult.Exists
            AccountsSpec.AddCheck.Taken -> return AddResult.Taken
            AccountsSpec.AddCheck.TooMany -> return AddResult.TooMany
            AccountsSpec.AddCheck.Ok -> Unit
        }
        val account = Account(androidName, accountType(context))
        val data = Bundle().apply {
            putString(AccountsSpec.KEY_ORIGIN, origin)
            putString(AccountsSpec.KEY_NAME, name)
        }
        val added = runCatching { AccountManager.get(context).addAccountExplicitly(account, null, data) }
            .getOrDefault(false)
        if (!added) return AddResult.Failed
        // Syncable from the start; a sync runs when the app asks for one or on its periodic interval.
        val authority = syncAuthority(context)
        ContentResolver.setIsSyncable(account, authority, 1)
        ContentResolver.setSyncAutomatically(account, authority, true)
        return AddResult.Added
    }

    /** [app]'s accounts as (name, periodic sync interval in seconds, 0 when off). */
    fun list(context: Context, app: InstalledWebApp): List<Pair<String, Long>> {
        val authority = syncAuthority(context)
        return AccountsSpec.ownedBy(stored(context), owner(app)).map { s ->
            val account = Account(s.androidName, accountType(context))
            val period = ContentResolver.getPeriodicSyncs(account, authority).firstOrNull()?.period ?: 0L
            s.name.orEmpty() to period
        }
    }

    /** Every account on the device visible to Deft, as (name, type). */
    fun listAll(context: Context): List<Pair<String, String>> =
        AccountManager.get(context).accounts.map { it.name to it.type }

    fun remove(context: Context, app: InstalledWebApp, name: String): Boolean {
        val account = find(context, app, name) ?: return false
        return AccountManager.get(context).removeAccountExplicitly(account)
    }

    fun requestSync(context: Context, app: InstalledWebApp, name: String): Boolean {
        val account = find(context, app, name) ?: return false
        val extras = Bundle().apply {
            putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        }
        ContentResolver.requestSync(account, syncAuthority(context), extras)
        return true
    }

    /** Sets the periodic sync of [app]'s account [name]; 0 [seconds] switches it off. */
    fun setPeriodicSync(context: Context, app: InstalledWebApp, name: String, seconds: Long): Boolean {
        val account = find(context, app, name) ?: return false
        val authority = syncAuthority(context)
        if (seconds == 0L) ContentResolver.removePeriodicSync(account, authority, Bundle.EMPTY)
        else ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, seconds)
        return true
    }

    /** Removes every account [owner] added. */
    fun forgetOwner(context: Context, owner: String) {
        val am = AccountManager.get(context)
        for (s in AccountsSpec.ownedBy(stored(context), owner)) {
            runCatching { am.removeAccountExplicitly(Account(s.androidName, accountType(context))) }
        }
    }
}
