/*
 * Tags each Capability entry as STANDARD or BRIDGE through its kind.
 */
package app.deft.catalog

enum class CapabilityKind { STANDARD, BRIDGE }
