package app.deft.ui.dashboard

import androidx.compose.runtime.MutableState
import app.deft.config.ConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reading value through the MutableState subscribes any composable or snapshot observer doing the
 * read, so it sees later error changes; runWrite stores an empty string here after a successful
 * block.
 */
private fun errorValue(errorState: MutableState<String>): String = errorState.value

/**
 * Assigning value goes through the Compose snapshot system, so every composable that read this
 * state is scheduled to recompose with the new text.
 */
private fun setErrorValue(errorState: MutableState<String>, s: String) {
    errorState.value = s
}

/**
 * Each field below has the same pair shape: a getter that returns the current value and a setter
 * that replaces it whole. Nothing is parsed or validated here, so numeric-looking fields such as
 * the dock radius stay raw strings until some caller converts them.
 */
private fun accentValue(accentState: MutableState<String>): String = accentState.value

private fun setAccentValue(accentState: MutableState<String>, s: String) {
    accentState.value = s
}

private fun dockRadiusValue(dockRadiusState: MutableState<String>): String = dockRadiusState.value

private fun setDockRadiusValue(dockRadiusState: MutableState<String>, s: String) {
    dockRadiusState.value = s
}

private fun dockAlphaValue(dockAlphaState: MutableState<String>): String = dockAlphaState.value

private fun setDockAlphaValue(dockAlphaState: MutableState<String>, s: String) {
    dockAlphaState.value = s
}

private fun searchCenterValue(searchCenterState: MutableState<String>): String = searchCenterState.value

private fun setSearchCenterValue(searchCenterState: MutableState<String>, s: String) {
    searchCenterState.value = s
}

private fun wallpaperValue(wallpaperState: MutableState<String>): String = wallpaperState.value

private fun setWallpaperValue(wallpaperState: MutableState<String>, s: String) {
    wallpaperState.value = s
}

private fun typeScaleValue(typeScaleState: MutableState<String>): String = typeScaleState.value

private fun setTypeScaleValue(typeScaleState: MutableState<String>, s: String) {
    typeScaleState.value = s
}

/**
 * Count, size and token fields are held as text, so a partial or empty entry such as "1" or "" is
 * kept exactly as typed and never rejected at this layer.
 */
private fun recentsCountValue(recentsCountState: MutableState<String>): String = recentsCountState.value

private fun setRecentsCountValue(recentsCountState: MutableState<String>, s: String) {
    recentsCountState.value = s
}

private fun searchOpenDpValue(searchOpenDpState: MutableState<String>): String = searchOpenDpState.value

private fun setSearchOpenDpValue(searchOpenDpState: MutableState<String>, s: String) {
    searchOpenDpState.value = s
}

private fun searchSnapValue(searchSnapState: MutableState<String>): String = searchSnapState.value

private fun setSearchSnapValue(searchSnapState: MutableState<String>, s: String) {
    searchSnapState.value = s
}

private fun agentOpenDpValue(agentOpenDpState: MutableState<String>): String = agentOpenDpState.value

private fun setAgentOpenDpValue(agentOpenDpState: MutableState<String>, s: String) {
    agentOpenDpState.value = s
}

private fun agentSnapValue(agentSnapState: MutableState<String>): String = agentSnapState.value

private fun setAgentSnapValue(agentSnapState: MutableState<String>, s: String) {
    agentSnapState.value = s
}

private fun maxTextValue(maxTextState: MutableState<String>): String = maxTextState.value

private fun setMaxTextValue(maxTextState: MutableState<String>, s: String) {
    maxTextState.value = s
}

private fun maxBinaryValue(maxBinaryState: MutableState<String>): String = maxBinaryState.value

private fun setMaxBinaryValue(maxBinaryState: MutableState<String>, s: String) {
    maxBinaryState.value = s
}

private fun maxFilesValue(maxFilesState: MutableState<String>): String = maxFilesState.value

private fun setMaxFilesValue(maxFilesState: MutableState<String>, s: String) {
    maxFilesState.value = s
}

private fun maxPackageValue(maxPackageState: MutableState<String>): String = maxPackageState.value

private fun setMaxPackageValue(maxPackageState: MutableState<String>, s: String) {
    maxPackageState.value = s
}

private fun apiBaseValue(apiBaseState: MutableState<String>): String = apiBaseState.value

private fun setApiBaseValue(apiBaseState: MutableState<String>, s: String) {
    apiBaseState.value = s
}

private fun modelValue(modelState: MutableState<String>): String = modelState.value

private fun setModelValue(modelState: MutableState<String>, s: String) {
    modelState.value = s
}

private fun maxTokensValue(maxTokensState: MutableState<String>): String = maxTokensState.value

private fun setMaxTokensValue(maxTokensState: MutableState<String>, s: String) {
    maxTokensState.value = s
}

private fun contextWindowValue(contextWindowState: MutableState<String>): String = contextWindowState.value

private fun setContextWindowValue(contextWindowState: MutableState<String>, s: String) {
    contextWindowState.value = s
}

private fun apiKeyValue(apiKeyState: MutableState<String>): String = apiKeyState.value

private fun setApiKeyValue(apiKeyState: MutableState<String>, s: String) {
    apiKeyState.value = s
}

private fun hasKeyValue(hasKeyState: MutableState<Boolean>): Boolean = hasKeyState.value

private fun setHasKeyValue(hasKeyState: MutableState<Boolean>, z: Boolean) {
    hasKeyState.value = z
}

/**
 * Each setter touches only its own state, so setting rawOpen leaves rawPath and rawBody unchanged;
 * a caller must set those separately.
 */
private fun rawOpenValue(rawOpenState: MutableState<Boolean>): Boolean = rawOpenState.value

private fun setRawOpenValue(rawOpenState: MutableState<Boolean>, z: Boolean) {
    rawOpenState.value = z
}

private fun rawPathValue(rawPathState: MutableState<String>): String = rawPathState.value

private fun setRawPathValue(rawPathState: MutableState<String>, s: String) {
    rawPathState.value = s
}

private fun rawBodyValue(rawBodyState: MutableState<String>): String = rawBodyState.value

private fun setRawBodyValue(rawBodyState: MutableState<String>, s: String) {
    rawBodyState.value = s
}

/** Runs [block] on the IO dispatcher and stores its outcome in the error state. */
private fun runWrite(scope: kotlinx.coroutines.CoroutineScope, errorState: MutableState<String>, block: () -> Unit) {
    // launch returns at once and the caller does not wait for block; after withContext resumes,
    // the result is written back on the dispatcher of the scope's context, not on IO.
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            // Success yields "", which clears any earlier error; failure yields the exception
            // message, or toString when message is null, so an IllegalStateException with no
            // message becomes "java.lang.IllegalStateException".
            runCatching { block(); "" }.getOrElse { it.message ?: it.toString() }
        }
        // Setting the error after every write, successful or not, means the shown text always
        // reflects the most recent write to finish. It does not necessarily reflect the last one
        // launched, since two launched writes may finish in either order.
        setErrorValue(errorState, result)
    }
}

/**
 * The accent state is read when this function runs, not when a write is scheduled, so a change
 * made before it runs is what reaches the store.
 */
private fun applyAccentTheme(store: ConfigStore, accentState: MutableState<String>) {
    // trim strips leading and trailing whitespace before the store sees the value, so " teal " is
    // saved as "teal" and an all-blank field is passed as an empty string.
    store.setTheme(accentValue(accentState).trim())
}
