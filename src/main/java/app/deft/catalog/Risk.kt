/*
 * Four risk tiers; only SPECIAL entries carry a warning text.
 */
package app.deft.catalog

enum class Risk { LOW, MEDIUM, HIGH, SPECIAL }
