package app.deft.bridge.modules

// Abort one listening session's recognizer, capturing any failure.
internal fun cancelRecognizer(entry: Listening): Result<Unit> = runCatching { entry.recognizer.cancel() }
