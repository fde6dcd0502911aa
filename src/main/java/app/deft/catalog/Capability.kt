package app.deft.catalog

/** Denied → not granted; everything else (including confirm-each) → granted. */
fun GrantLevel.isGranted(): Boolean = this != GrantLevel.DENIED

/** True only for a DENIED row that the user denied explicitly. No row → false. */
fun isUserDenial(rowLevel: String?, rowDeniedByUser: Boolean): Boolean =
    rowLevel == "DENIED" && rowDeniedByUser

/** The part of the capability id before the first '.'. */
fun Capability.methodPrefix(): String = id.substringBefore('.')
