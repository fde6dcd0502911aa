package app.deft.bridge.modules

// Detach this engine from the module if it is still the current one,
// then shut it down, capturing any failure.
internal fun releaseEngine(module: SpeechModule, current: Engine): Result<Unit> {
    // The identity check leaves alone a newer engine that has since replaced this one.
    if (module.engine === current) module.engine = null
    return runCatching { current.tts.shutdown() }
}
