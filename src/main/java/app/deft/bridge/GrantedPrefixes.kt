package app.deft.bridge

/**
 * Resolves stored grant rows into the capability ids the bridge treats as granted.
 *
 * Declared BRIDGE capabilities are granted unless a row marks them `DENIED`; any
 * other non-denied row counts only while its capability is still declared.
 */
object GrantedPrefixes {

    /**
     * Granted ids: declared bridge caps without a `DENIED` row, plus non-denied
     * rows whose capability is still declared.
     */
    fun of(
        declared: List<app.deft.catalog.Capability>,
        rows: List<app.deft.data.GrantEntity>,
    ): Set<String> {
        // With duplicate rows for one capability, the last row's level wins here and in the
        // gatesOf map.
        val rowByCapability = rows.associate { it.capability to it.level }
        val declaredIds = declared.mapTo(HashSet()) { it.id }
        // Insertion order: declared bridge caps in declaration order, then row-granted ids; a
        // repeated id is kept once.
        val granted = LinkedHashSet<String>()
        // Declared bridge caps, minus DENIED rows.
        for (cap in declared) {
            if (cap.kind != app.deft.catalog.CapabilityKind.BRIDGE) continue
            val level = rowByCapability[cap.id]
            // A bridge cap with no row counts as granted; only an explicit DENIED row removes it.
            if (level == "DENIED") continue
            granted += cap.id
        }
        // Non-denied rows count only while their capability is still declared.
        for (row in rows) {
            if (row.level == "DENIED") continue
            // Non-bridge caps need a non-denied row, and rows for capabilities no longer declared
            // are ignored.
            if (row.capability in declaredIds) granted += row.capability
        }
        return granted
    }

    /** [of] for one app. Empty when the app is not found or declares no capabilities. */
    suspend fun forApp(
        repository: app.deft.data.AppRepository,
        app: app.deft.data.InstalledWebApp,
    ): Set<String> {
        val declared = repository.getApp(app.id)?.requiredCapabilities ?: return emptySet()
        return of(declared, repository.grantsForApp(app.id))
    }

    /**
     * The declared bridge gates, resolved in one pass: the `granted` ids from [of],
     * the `declared` bridge caps, and the `askable` subset not resolved to a user denial.
     */
    fun gatesOf(
        declared: List<app.deft.catalog.Capability>,
        rows: List<app.deft.data.GrantEntity>,
    ): Gates {
        val bridgeDeclared = declared.filter { it.kind == app.deft.catalog.CapabilityKind.BRIDGE }
        val rowByCapability = rows.associateBy { it.capability }
        // Bridge caps the user has not denied can still be asked for.
        val askable = bridgeDeclared.filter { cap ->
            val row = rowByCapability[cap.id]
            // Askable is judged apart from granted, so a bridge cap can be askable without being
            // granted.
            !app.deft.catalog.isUserDenial(row?.level, row?.deniedByUser == true)
        }.map { it.id }.toSet()
        return Gates(
            granted = of(declared, rows),
            askable = askable,
            declared = bridgeDeclared.map { it.id }.toSet(),
        )
    }

    /** [gatesOf] for one app. All-empty when the app is not found or declares no
     *  capabilities. */
    suspend fun gatesForApp(
        repository: app.deft.data.AppRepository,
        app: app.deft.data.InstalledWebApp,
    ): Gates {
        val declared = repository.getApp(app.id)?.requiredCapabilities
            ?: return Gates(emptySet(), emptySet(), emptySet())
        return gatesOf(declared, repository.grantsForApp(app.id))
    }

    /**
     * The bridge-gate triple: [granted] ids, [declared] bridge caps, and the
     * [askable] subset that may still be prompted for.
     */
    data class Gates(
        val granted: Set<String>,
        val askable: Set<String>,
        val declared: Set<String>,
    )
}
