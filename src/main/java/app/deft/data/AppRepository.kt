package app.deft.data

import android.net.Uri
import androidx.room.withTransaction
import app.deft.DeftApp
import app.deft.alarms.AlarmScheduler
import app.deft.background.AppForegroundService
import app.deft.background.BackgroundRunner
import app.deft.background.PeriodicTriggers
import app.deft.bridge.OsPermissions
import app.deft.bridge.RevokeStops
import app.deft.bridge.SpecialAsk
import app.deft.bridge.modules.KeystoreModule
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.catalog.Risk
import app.deft.catalog.isGranted
import app.deft.catalog.isUserDenial
import app.deft.location.BackgroundLocation
import app.deft.registry.DeftBackground
import app.deft.registry.DeftHandles
import app.deft.registry.DeftKeyboard
import app.deft.registry.DeftManifest
import app.deft.registry.DeftManifestParser
import app.deft.registry.DeftTool
import app.deft.registry.DeftToolCode
import app.deft.registry.DeftWallpaper
import app.deft.registry.DeftWidget
import app.deft.roles.RoleComponents
import app.deft.special.SpecialReviewRunner
import app.deft.special.SpecialUse
import app.deft.tiles.TileSlots
import app.deft.ui.handlers.HandlerAliases
import app.deft.ui.handlers.HandlerDefaults
import app.deft.webview.CspFlag
import app.deft.webview.CspPolicy
import app.deft.webview.DeftWebViewConfig
import app.deft.workspace.BundledApps
import app.deft.workspace.MergedAppTree
import app.deft.workspace.MyAppsStore
import app.deft.workspace.OriginIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

private val capsJson = Json { ignoreUnknownKeys = true }

/**
 * The one door to the launcher's tables: installed apps, capability grants, network / embed / tool
 * consent, the usage log, queued events, alarms and recent launches, plus what an app's manifest
 * declares. Uninstalling an app and changing its grants also run the per-app cleanups of the parts
 * that hold state for it.
 */
class AppRepository(private val database: AppDatabase) {
    private val webApps = database.webApps()
    private val usage = database.usageLog()
    private val grants = database.grants()
    private val consent = database.networkConsent()
    private val events = database.pendingEvents()
    private val recents = database.recentLaunches()
    private val alarms = database.alarms()

    /** Cleanups after a grant change run here, apart from the caller. */
    private val cleanups = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ---- apps ------------------------------------------------------------------------------

    suspend fun getApp(webAppId: String): InstalledWebApp? = webApps.get(webAppId)?.toInstalled()

    suspend fun get(webAppId: String): WebAppEntity? = webApps.get(webAppId)

    suspend fun allApps(): List<InstalledWebApp> = webApps.all().map { it.toInstalled() }

    fun observeApps(): Flow<List<WebAppEntity>> = webApps.observeAll()

    suspend fun bySlug(slug: String): InstalledWebApp? = webApps.bySlug(slug)?.toInstalled()

    /** The installed app serving [origin], compared in canonical form. */
    suspend fun byOrigin(origin: String): InstalledWebApp? =
        webApps.all().firstOrNull { originMatches(origin, it.origin) }?.toInstalled()

    /**
     * Registers (or refreshes from its manifest) the app of workspace project [slug]. A new app
     * gets a fresh local origin id; an existing one keeps its origin, pin and other state.
     */
    suspend fun ensureWorkspaceApp(slug: String): InstalledWebApp {
        val manifest = DeftApp.instance.myApps.readManifest(slug)
        val id = MyAppsStore.webAppId(slug)
        val old = webApps.get(id)
        val originId = old?.originId ?: OriginIds.local()
        val origin = old?.origin ?: MyAppsStore.originFor(originId)
        val row = (old ?: WebAppEntity(id, "", "", origin, "", "[]", originId = originId)).copy(
            name = manifest.name,
            startUrl = startUrlOf(origin, manifest.startUrlRel),
            manifestUrl = "$origin/manifest.json",
            requiredCapabilitiesJson = capabilityIdsJson(manifest.capabilities),
            workspaceSlug = slug,
        )
        webApps.upsert(row)
        return row.toInstalled()
    }

    /** Registers workspace app [slug] and records the user's answer to its consent sheet. */
    suspend fun applyWorkspaceConsent(
        slug: String,
        shown: List<Capability>,
        selected: List<Capability>,
    ): InstalledWebApp {
        val app = ensureWorkspaceApp(slug)
        applyConsent(app.id, shown, selected)
        return app
    }

    /** Installs (or refreshes) bundled app [bundledId] and records the user's consent answer. */
    suspend fun applyBundledConsent(
        bundledId: String,
        shown: List<Capability>,
        selected: List<Capability>,
    ): InstalledWebApp {
        val id = BundledApps.webAppId(bundledId)
        val manifest = manifestOf(id, null) ?: throw IllegalArgumentException("unknown bundled app $bundledId")
        val origin = BundledApps.origin(bundledId)
        val old = webApps.get(id)
        val row = (old ?: WebAppEntity(id, "", "", origin, "", "[]", tier = "bundled")).copy(
            name = manifest.name,
            startUrl = startUrlOf(old?.origin ?: origin, manifest.startUrl),
            manifestUrl = "${old?.origin ?: origin}/manifest.json",
            requiredCapabilitiesJson = capabilityIdsJson(manifest.capabilities.map { it.first }),
        )
        webApps.upsert(row)
        applyConsent(id, shown, selected)
        return row.toInstalled()
    }

    /**
     * The user refused the consent sheet of an installed app: [caps] become DENIED. A [flagged]
     * refusal counts as the user's own denial.
     */
    suspend fun refuseConsent(slug: String?, bundledId: String?, caps: List<Capability>, flagged: Boolean) {
        val id = slug?.takeIf { it.isNotEmpty() }?.let { MyAppsStore.webAppId(it) }
            ?: bundledId?.takeIf { it.isNotEmpty() }?.let { BundledApps.webAppId(it) }
            ?: return
        if (webApps.get(id) == null) return
        caps.filter { it.risk != Risk.SPECIAL }.forEach {
            grants.upsert(GrantEntity(id, it.id, GrantLevel.DENIED.name, deniedByUser = flagged))
        }
        afterGrantChange(id, null)
    }

    /** Removes the app and everything stored for it, then lets each part drop its state for it. */
    suspend fun uninstall(webAppId: String) {
        val row = webApps.get(webAppId)
        val alarmIds = alarms.forApp(webAppId).map { it.id }
        database.withTransaction {
            grants.deleteForApp(webAppId)
            consent.deleteForApp(webAppId)
            events.deleteForApp(webAppId)
            alarms.deleteForApp(webAppId)
            recents.deleteForApp(webAppId)
            webApps.delete(webAppId)
        }
        val ctx = DeftApp.instance
        alarmIds.forEach { runCatching { AlarmScheduler.cancel(ctx, it) } }
        runCatching { BackgroundLocation.forgetApp(ctx, webAppId) }
        runCatching { SpecialReviewRunner.forgetApp(ctx, webAppId) }
        runCatching { SpecialUse.stopAll(ctx, webAppId) }
        runCatching { SpecialAsk.forgetApp(webAppId) }
        runCatching { OsPermissions.forgetApp(webAppId) }
        runCatching { HandlerDefaults(ctx).removeApp(webAppId) }
        runCatching { TileSlots.release(ctx, webAppId) }
        row?.let {
            runCatching { KeystoreModule.forgetOwner(it.originId ?: it.id) }
            runCatching { DeftWebViewConfig.deleteProfile(DeftWebViewConfig.profileName(it.originId, it.origin)) }
        }
        afterGrantChange(webAppId, null, rolesChanged = true)
        cleanups.launch { runCatching { PeriodicTriggers.sync(ctx, this@AppRepository, webAppId) } }
        runCatching { HandlerAliases.syncSoon(ctx) }
    }

    suspend fun setPinned(webAppId: String, pinned: Boolean) = webApps.setPinned(webAppId, pinned)

    suspend fun touchWorkspaceOpened(webAppId: String) =
        webApps.setLastOpened(webAppId, System.currentTimeMillis())

    suspend fun setFilesTreeUri(webAppId: String, uri: String) = webApps.setFilesTreeUri(webAppId, uri)

    suspend fun clearFilesTreeUri(webAppId: String) = webApps.setFilesTreeUri(webAppId, null)

    /** Workspace slugs of the apps holding [Capability.STORAGE_LARGE]. */
    suspend fun largeStorageSlugs(): Set<String> =
        grants.holdersOf(Capability.STORAGE_LARGE.id).mapNotNull { webApps.get(it.webAppId)?.workspaceSlug }.toSet()

    /** Rewrites capability ids stored by older builds (grants and declared lists) to current ones. */
    suspend fun migrateLegacyIds() = database.withTransaction {
        for (grant in grants.allGranted()) {
            if (Capability.fromId(grant.capability) != null) continue
            for (cap in Capability.migrateStoredId(grant.capability)) {
                if (grants.get(grant.webAppId, cap.id) == null) grants.upsert(grant.copy(capability = cap.id))
            }
            grants.delete(grant.webAppId, grant.capability)
        }
        for (app in webApps.all()) {
            val ids = runCatching {
                capsJson.parseToJsonElement(app.requiredCapabilitiesJson).jsonArray.map { it.jsonPrimitive.content }
            }.getOrNull() ?: continue
            if (ids.all { Capability.fromId(it) != null }) continue
            val migrated = ids.flatMap { Capability.migrateStoredId(it) }.distinct()
            webApps.setRequiredCapabilities(app.id, capabilityIdsJson(migrated))
        }
    }

    /** Grants stored at the old ask-first level become plain grants. */
    suspend fun migrateFirstUseGrants() = grants.askToGranted()

    // ---- recent launches ---------------------------------------------------------------------

    fun observeRecentLaunches(): Flow<List<RecentLaunchEntity>> = recents.observeAll()

    suspend fun recordWebLaunch(app: WebAppEntity) = recents.upsert(
        RecentLaunchEntity("web:${app.id}", "web", app.id, null, null, app.name, System.currentTimeMillis()),
    )

    suspend fun recordNativeLaunch(packageName: String, activityName: String, label: String) = recents.upsert(
        RecentLaunchEntity(
            "native:$packageName/$activityName", "native", null, packageName, activityName, label,
            System.currentTimeMillis(),
        ),
    )

    // ---- grants --------------------------------------------------------------------------------

    /** The stored level of [cap] for the app; no row (or an unknown level) is DENIED. */
    suspend fun grantLevel(webAppId: String, cap: Capability): GrantLevel =
        levelOf(grants.get(webAppId, cap.id))

    suspend fun grantedCapabilities(webAppId: String): List<Capability> =
        grants.forApp(webAppId).filter { levelOf(it).isGranted() }.mapNotNull { Capability.fromId(it.capability) }

    suspend fun grantsForApp(webAppId: String): List<GrantEntity> = grants.forApp(webAppId)

    fun observeGrants(): Flow<List<GrantEntity>> = grants.observeAll()

    /** Stores [level] for [cap]; a DENIED set [byUser] counts as the user's own denial. */
    suspend fun setGrant(webAppId: String, cap: Capability, level: GrantLevel, byUser: Boolean = true) {
        val denied = level == GrantLevel.DENIED
        grants.upsert(GrantEntity(webAppId, cap.id, level.name, deniedByUser = denied && byUser))
        afterGrantChange(webAppId, cap.takeIf { denied }, rolesChanged = cap.exclusiveGroup != null)
    }

    suspend fun resetGrants(webAppId: String) {
        grants.deleteForApp(webAppId)
        runCatching { SpecialReviewRunner.forgetApp(DeftApp.instance, webAppId) }
        afterGrantChange(webAppId, null, rolesChanged = true)
    }

    /** The user keeps a special access: its review clock restarts. */
    suspend fun keepGrant(webAppId: String, cap: Capability) =
        grants.touch(webAppId, cap.id, System.currentTimeMillis())

    /** Every granted row of a [Risk.SPECIAL] capability. */
    suspend fun grantedSpecial(): List<GrantEntity> =
        grants.allGranted().filter { Capability.fromId(it.capability)?.risk == Risk.SPECIAL }

    /** Grants special access [cap] unless another app holds its one-at-a-time slot. */
    suspend fun grantSpecial(webAppId: String, cap: Capability): SpecialGrantResult {
        val app = getApp(webAppId) ?: return SpecialGrantResult.Refused
        if (cap !in app.requiredCapabilities) return SpecialGrantResult.Refused
        val holder = cap.exclusiveGroup?.let { specialHolder(it) }?.takeIf { it != webAppId }
        if (holder != null) return SpecialGrantResult.HeldBy(getApp(holder)?.name ?: "Another app")
        setGrant(webAppId, cap, cap.defaultGrant)
        return SpecialGrantResult.Granted
    }

    /** The app holding a capability of exclusive [group]; the latest grant wins. */
    suspend fun specialHolder(group: String): String? =
        Capability.entries.filter { it.exclusiveGroup == group }
            .flatMap { grants.holdersOf(it.id) }
            .filter { levelOf(it).isGranted() }
            .maxByOrNull { it.grantedAt }?.webAppId

    suspend fun hceHolderId(): String? = specialHolder(Capability.NFC_HCE.exclusiveGroup!!)

    suspend fun deniedByUser(webAppId: String, cap: Capability): Boolean {
        val row = grants.get(webAppId, cap.id)
        return isUserDenial(row?.level, row?.deniedByUser == true)
    }

    suspend fun declaredCapabilities(webAppId: String): List<Capability> =
        webApps.get(webAppId)?.declaredCapabilities().orEmpty()

    /** Declared capabilities the app holds. */
    suspend fun capabilitiesFor(webAppId: String): List<Capability> {
        val granted = grantedCapabilities(webAppId).toSet()
        return declaredCapabilities(webAppId).filter { it in granted }
    }

    /** Every decision stored for the app. */
    suspend fun capabilityDecisions(webAppId: String): List<GrantEntity> = grants.forApp(webAppId)

    /** Declared capabilities with no decision yet. */
    suspend fun pendingWebAppCapabilities(webAppId: String): List<Capability> =
        ungrantedCapabilities(webAppId, declaredCapabilities(webAppId))

    /** Those of [caps] with no decision yet. */
    suspend fun ungrantedCapabilities(webAppId: String, caps: List<Capability>): List<Capability> {
        val decided = grants.forApp(webAppId).mapTo(HashSet()) { it.capability }
        return caps.filter { it.id !in decided }
    }

    /** Raw internet sockets need both [Capability.NET_SOCKETS] and [Capability.NETWORK_OPEN]. */
    suspend fun internetSocketsAllowed(webAppId: String): Boolean {
        val declared = declaredCapabilities(webAppId)
        return listOf(Capability.NET_SOCKETS, Capability.NETWORK_OPEN)
            .all { it in declared && grantLevel(webAppId, it).isGranted() }
    }

    /** What a placed widget of [app] still needs allowed: its undecided capabilities. */
    suspend fun widgetSetupNeeds(app: InstalledWebApp): List<String> =
        pendingWebAppCapabilities(app.id).filter { it.risk != Risk.SPECIAL }.map { it.title }

    /** Special accesses [app] declares, which a widget cannot ask for. */
    suspend fun widgetSpecialCaps(app: InstalledWebApp): List<String> =
        app.requiredCapabilities.filter { it.risk == Risk.SPECIAL }.map { it.id }

    /** The manifest's reason for [cap], else the capability's own description. */
    suspend fun reasonFor(app: InstalledWebApp, cap: Capability): String = reasonIn(manifestOf(app), cap)

    suspend fun reasonFor(depsAppId: String, slug: String?, cap: Capability): String =
        reasonIn(manifestOf(depsAppId, slug), cap)

    // ---- usage log -----------------------------------------------------------------------------

    suspend fun log(
        webAppId: String,
        kind: String,
        capability: String,
        goal: String?,
        outcome: String,
        metadata: String? = null,
    ) {
        usage.insert(
            UsageLogEntity(
                webAppId = webAppId, source = kind, capability = capability, method = goal, outcome = outcome,
                metadata = metadata,
            ),
        )
    }

    /** A successful use of the capability that [goal] (`<capability>.<verb>`) belongs to. */
    suspend fun logUse(webAppId: String, goal: String, metadata: String) =
        log(webAppId, goal.substringBefore('.'), goal.substringBeforeLast('.'), goal, "ok", metadata)

    fun observeLog(): Flow<List<UsageLogEntity>> = usage.observeAll()

    /** When the app last used [capability] successfully; null when it never did. */
    suspend fun lastUsed(webAppId: String, capability: String): Long? = usage.lastUsed(webAppId, capability, "ok")

    /** Times of the app's background runs since [since]. */
    suspend fun backgroundRunTimes(webAppId: String, since: Long): List<Long> =
        usage.times(webAppId, BackgroundRunner.AUDIT_METHOD, BackgroundRunner.RAN_OUTCOMES, since)

    // ---- queued events and alarms ---------------------------------------------------------------

    /** Queues an event for an app with no live bridge; the oldest beyond the cap are dropped. */
    suspend fun enqueueEvent(webAppId: String, event: String, payloadJson: String) {
        val now = System.currentTimeMillis()
        events.insert(PendingEventEntity(webAppId = webAppId, event = event, payloadJson = payloadJson, timestamp = now))
        events.trim(webAppId, MAX_QUEUED_EVENTS)
    }

    /** The app's queued events, oldest first, removed from the queue. */
    suspend fun drainEvents(webAppId: String): List<PendingEventEntity> = database.withTransaction {
        events.forApp(webAppId).also { rows -> if (rows.isNotEmpty()) events.deleteIds(rows.map { it.id }) }
    }

    suspend fun insertAlarm(row: AlarmEntity) = alarms.upsert(row)

    suspend fun getAlarm(id: String): AlarmEntity? = alarms.get(id)

    suspend fun deleteAlarm(id: String) = alarms.delete(id)

    suspend fun alarmsForApp(webAppId: String): List<AlarmEntity> = alarms.forApp(webAppId)

    suspend fun pendingAlarms(): List<AlarmEntity> = alarms.all()

    // ---- network, embed and tool consent ----------------------------------------------------------

    /** Declared network origins of the app not consented to yet. */
    suspend fun unconsentedNetwork(webAppId: String, slug: String?): List<String> =
        resolveNetwork(webAppId, manifestOf(webAppId, slug)?.network.orEmpty()).pending

    suspend fun recordNetworkConsent(webAppId: String, slug: String?, shown: List<String>) {
        val declared = manifestOf(webAppId, slug)?.network.orEmpty()
        val stored = consent.bySource(webAppId, NetworkConsent.SOURCE_MANIFEST)
        replaceManifestRows(webAppId, NetworkConsent.afterConsent(declared, stored, shown))
    }

    /** The origins the app may reach: consented manifest origins, plus user servers when granted. */
    suspend fun networkFor(app: InstalledWebApp): List<String> {
        val consented = resolveNetwork(app.id, manifestOf(app)?.network.orEmpty()).served
        val userGranted = grantLevel(app.id, Capability.NETWORK_USER).isGranted()
        return NetworkConsent.served(consented, consent.userFor(app.id), userGranted)
    }

    suspend fun unconsentedEmbeds(webAppId: String, slug: String?): List<String> =
        resolveEmbeds(webAppId, manifestOf(webAppId, slug)?.embeds.orEmpty()).pending

    suspend fun recordEmbedConsent(webAppId: String, slug: String?, shown: List<String>, ticked: List<String>) {
        val declared = manifestOf(webAppId, slug)?.embeds.orEmpty()
        val (approved, refused) = EmbedConsent.afterConsent(
            declared,
            consent.bySource(webAppId, EmbedConsent.SOURCE_APPROVED),
            consent.bySource(webAppId, EmbedConsent.SOURCE_REFUSED),
            shown,
            ticked,
        )
        writeEmbeds(webAppId, approved, refused)
    }

    /** Declared agent tools the user has not allowed yet (none while tools are switched off). */
    suspend fun unconsentedTools(webAppId: String, slug: String?): List<DeftTool> {
        if (toolsOff(webAppId)) return emptyList()
        val allowed = consent.bySource(webAppId, AgentToolConsent.SOURCE_TOOL).toSet()
        return toolsOf(webAppId, slug).filter { it.consentKey() !in allowed }
    }

    /** Keeps the still-declared allowed tools and allows every [shown] one. */
    suspend fun recordToolConsent(webAppId: String, slug: String?, shown: List<DeftTool>) {
        val current = toolsOf(webAppId, slug).mapTo(HashSet()) { it.consentKey() }
        val kept = consent.bySource(webAppId, AgentToolConsent.SOURCE_TOOL).filter { it in current }
        app.deft.data.recordToolConsent(consent, webAppId, (kept + shown.map { it.consentKey() }).distinct(), shown)
    }

    /** The app's agent tools the user allowed, as their code stands now. */
    suspend fun agentToolsFor(app: InstalledWebApp): List<DeftTool> {
        if (toolsOff(app.id)) return emptyList()
        val allowed = consent.bySource(app.id, AgentToolConsent.SOURCE_TOOL).toSet()
        return toolsOf(app.id, app.workspaceSlug).filter { it.consentKey() in allowed }
    }

    // ---- what the manifest declares ------------------------------------------------------------

    suspend fun backgroundFor(app: InstalledWebApp): DeftBackground? = manifestOf(app)?.background

    suspend fun keyboardFor(app: InstalledWebApp): DeftKeyboard? = manifestOf(app)?.keyboard

    suspend fun wallpaperFor(app: InstalledWebApp): DeftWallpaper? = manifestOf(app)?.wallpaper

    suspend fun widgetFor(app: InstalledWebApp): DeftWidget? = manifestOf(app)?.widget

    suspend fun handlesFor(app: InstalledWebApp): DeftHandles? = manifestOf(app)?.handles

    suspend fun passkeyRpIdsFor(app: InstalledWebApp): List<String> = manifestOf(app)?.passkeyRpIds.orEmpty()

    suspend fun passkeyRpIdsFor(depsAppId: String, slug: String?): List<String> =
        manifestOf(depsAppId, slug)?.passkeyRpIds.orEmpty()

    /** The page policy: consented origins, approved embeds, and the flags the grants lift. */
    suspend fun cspPolicyFor(app: InstalledWebApp): CspPolicy {
        suspend fun holds(cap: Capability) = cap in app.requiredCapabilities && grantLevel(app.id, cap).isGranted()
        val manifest = manifestOf(app)
        val flags = buildSet {
            if (holds(Capability.NETWORK_OPEN)) add(CspFlag.OPEN_NETWORK)
            if (holds(Capability.WASM)) add(CspFlag.WASM)
        }
        val embeds =
            if (holds(Capability.WEB_EMBED)) resolveEmbeds(app.id, manifest?.embeds.orEmpty()).approved else emptyList()
        return CspPolicy(connectOrigins = networkFor(app), flags = flags, embedOrigins = embeds)
    }

    // ---- helpers -----------------------------------------------------------------------------

    private fun WebAppEntity.toInstalled() = InstalledWebApp(
        id, name, startUrl, origin, manifestUrl, declaredCapabilities(), filesAllAccess, filesTreeUri,
        confirmBiometric, workspaceSlug, tier, originId,
    )

    private fun levelOf(row: GrantEntity?): GrantLevel =
        row?.let { runCatching { GrantLevel.valueOf(it.level) }.getOrNull() } ?: GrantLevel.DENIED

    /** Writes the answer to a consent sheet: ticked capabilities granted, the others denied by the user. */
    private suspend fun applyConsent(webAppId: String, shown: List<Capability>, selected: List<Capability>) {
        for (cap in shown.filter { it.risk != Risk.SPECIAL }) {
            val level = if (cap in selected) cap.defaultGrant else GrantLevel.DENIED
            grants.upsert(GrantEntity(webAppId, cap.id, level.name, deniedByUser = level == GrantLevel.DENIED))
        }
        if (shown.isNotEmpty()) afterGrantChange(webAppId, null)
    }

    /**
     * Lets the parts that act on grants stop what the app may no longer do. [revoked] is the one
     * capability just denied; [rolesChanged] resyncs the role components with the slot holders.
     */
    private fun afterGrantChange(webAppId: String, revoked: Capability?, rolesChanged: Boolean = false) {
        val ctx = DeftApp.instance
        if (rolesChanged) runCatching { RoleComponents.syncSoon(ctx) }
        cleanups.launch {
            runCatching { RevokeStops.recheck(webAppId) }
            runCatching { AppForegroundService.recheckGrants(ctx, this@AppRepository, webAppId) }
            runCatching { BackgroundLocation.recheckGrants(ctx, this@AppRepository, webAppId) }
            if (revoked?.risk == Risk.SPECIAL) runCatching { SpecialReviewRunner.forget(ctx, webAppId, revoked) }
        }
    }

    private suspend fun toolsOff(webAppId: String): Boolean =
        consent.bySource(webAppId, AgentToolConsent.SOURCE_OFF).isNotEmpty()

    private suspend fun resolveNetwork(webAppId: String, declared: List<String>): NetworkConsent.Resolution {
        val resolution = NetworkConsent.resolve(declared, consent.bySource(webAppId, NetworkConsent.SOURCE_MANIFEST))
        resolution.rewrite?.let { replaceManifestRows(webAppId, it) }
        return resolution
    }

    private suspend fun replaceManifestRows(webAppId: String, origins: List<String>) = database.withTransaction {
        consent.deleteManifestRows(webAppId)
        consent.insertAll(origins.map { NetworkConsentEntity(webAppId, it, NetworkConsent.SOURCE_MANIFEST) })
    }

    private suspend fun resolveEmbeds(webAppId: String, declared: List<String>): EmbedConsent.Resolution {
        val resolution = EmbedConsent.resolve(
            declared,
            consent.bySource(webAppId, EmbedConsent.SOURCE_APPROVED),
            consent.bySource(webAppId, EmbedConsent.SOURCE_REFUSED),
        )
        resolution.rewrite?.let { (approved, refused) -> writeEmbeds(webAppId, approved, refused) }
        return resolution
    }

    private suspend fun writeEmbeds(webAppId: String, approved: List<String>, refused: List<String>) =
        database.withTransaction {
            consent.deleteSource(webAppId, EmbedConsent.SOURCE_APPROVED)
            consent.deleteSource(webAppId, EmbedConsent.SOURCE_REFUSED)
            consent.insertAll(
                approved.map { NetworkConsentEntity(webAppId, it, EmbedConsent.SOURCE_APPROVED) } +
                    refused.map { NetworkConsentEntity(webAppId, it, EmbedConsent.SOURCE_REFUSED) },
            )
        }

    /** The app's files as served: its workspace project, else its bundled copy, with overlay edits. */
    private fun treeOf(webAppId: String, slug: String?): MergedAppTree? {
        val ctx = DeftApp.instance
        val dir = slug?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { ctx.myApps.projectDir(it) }.getOrNull() }?.takeIf { it.isDirectory }
            ?: BundledApps.idFromWebAppId(webAppId)?.let { BundledApps.dir(ctx, it) }
            ?: return null
        return MergedAppTree.of(ctx, dir, webAppId)
    }

    private fun manifestIn(tree: MergedAppTree?): DeftManifest? {
        val file = tree?.manifestFile()?.takeIf { it.isFile } ?: return null
        return runCatching { DeftManifestParser.parse(file.readText()) }.getOrNull()
    }

    private fun manifestOf(webAppId: String, slug: String?): DeftManifest? = manifestIn(treeOf(webAppId, slug))

    private fun manifestOf(app: InstalledWebApp): DeftManifest? = manifestOf(app.id, app.workspaceSlug)

    /** The manifest's tools, each stamped with the hash of the code it runs. */
    private fun toolsOf(webAppId: String, slug: String?): List<DeftTool> {
        val tree = treeOf(webAppId, slug) ?: return emptyList()
        val manifest = manifestIn(tree) ?: return emptyList()
        val files = tree.files()
        return manifest.tools.map { it.withCode(DeftToolCode.hash(it, files, manifest.dependencies)) }
    }

    private fun reasonIn(manifest: DeftManifest?, cap: Capability): String =
        manifest?.capabilities?.firstOrNull { it.first == cap }?.second ?: cap.description

    /** The start URL under [origin]: "./x" and bare paths go below it; empty, "./" or "/" is its root. */
    private fun startUrlOf(origin: String, startUrlRel: String): String {
        val rel = startUrlRel.trim()
        if (rel.isEmpty() || rel == "./" || rel == "/") return "$origin/"
        return "$origin/" + rel.removePrefix("./").trimStart('/')
    }

    private companion object {
        /** Queued events kept per app. */
        const val MAX_QUEUED_EVENTS = 100
    }
}

/** Capability ids an app declared, mapped to the known set (unknown ids dropped). */
fun WebAppEntity.declaredCapabilities(): List<Capability> {
    // Malformed JSON, a non-array value or a non-primitive element yields an empty list instead of
    // throwing.
    val ids = runCatching {
        capsJson.parseToJsonElement(requiredCapabilitiesJson).jsonArray
            .map { it.jsonPrimitive.content }
    }.getOrDefault(emptyList())
    return ids.mapNotNull { Capability.fromId(it) }
}

/** Scheme + authority origin of a URL, or "" when either part is missing. */
fun originOf(url: String): String {
    val u = Uri.parse(url)
    val scheme = u.scheme ?: return ""
    // Authority keeps any user info and port exactly as written, unlike canonicalOrigin.
    val host = u.authority ?: return ""
    return "$scheme://$host"
}

/**
 * Canonical form of an origin for comparison: scheme + host lowercased, with the port kept only
 * when it isn't the scheme's default. So `https://W3.org:443` compares equal to `https://w3.org`.
 */
fun canonicalOrigin(url: String): String {
    val u = Uri.parse(url)
    // Without a scheme or host this falls back to the plain origin, which may be empty.
    val scheme = u.scheme?.lowercase() ?: return originOf(url).lowercase()
    val host = u.host?.lowercase() ?: return originOf(url).lowercase()
    val port = u.port
    val defaultPort = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
    return if (port <= 0 || defaultPort) "$scheme://$host" else "$scheme://$host:$port"
}

/** True if both URLs have the same canonical origin. */
fun originMatches(promptOrigin: String, installedOrigin: String): Boolean =
    canonicalOrigin(promptOrigin) == canonicalOrigin(installedOrigin)
