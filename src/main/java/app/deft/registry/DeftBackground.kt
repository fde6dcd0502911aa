/*
 * Pairs a module string with its list of trigger strings, compared by value.
 */
package app.deft.registry

data class DeftBackground(val module: String, val triggers: List<String>)
