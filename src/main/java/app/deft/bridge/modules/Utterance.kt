package app.deft.bridge.modules

/** An utterance id together with the web app it belongs to. */
internal class Utterance(val webAppId: String, val id: String)
