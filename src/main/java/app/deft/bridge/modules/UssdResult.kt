package app.deft.bridge.modules

/** What a USSD request can yield. */
internal sealed class UssdResult {
    /**
     * Reply carries the text returned for the request.
     */
    data class Reply(val text: String) : UssdResult()
    /**
     * Failed carries only a numeric code.
     */
    data class Failed(val code: Int) : UssdResult()
}
