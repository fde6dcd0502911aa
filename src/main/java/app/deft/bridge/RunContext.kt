/*
 * Names three run contexts; the enum carries no other data.
 */
package app.deft.bridge

enum class RunContext { RUN, WIDGET, TOOL }
