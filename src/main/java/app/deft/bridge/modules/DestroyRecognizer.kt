package app.deft.bridge.modules

// Release one listening session's recognizer and its Listening-map entry.
// Only the entry currently registered for this app is removed, so a
// replacement session is left alone; a failing destroy is captured in the
// returned Result.
internal fun destroyRecognizer(webAppId: String, entry: Listening): Result<Unit> {
    // Identity, not key, is compared, because a newer session may already hold this slot.
    if (SpeechModule.listening[webAppId] === entry) SpeechModule.listening.remove(webAppId)
    // The recognizer is destroyed even when the map slot belonged to another session.
    return runCatching { entry.recognizer.destroy() }
}
