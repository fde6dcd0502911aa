package app.deft.data

/**
 * The assistant's per-webapp tool-access switch and per-origin consent, stored in the
 * existing [NetworkConsentEntity] under a reserved source value.
 */
object AgentToolConsent {

    /** Source of the per-origin rows granted to the assistant's tools. */
    const val SOURCE_TOOL = "tool"

    /** Source of the row that switches tools off for a webapp. */
    const val SOURCE_OFF = "tools-off"

    /** Origin stored in the [SOURCE_OFF] row. */
    const val OFF_MARK = "off"
}
