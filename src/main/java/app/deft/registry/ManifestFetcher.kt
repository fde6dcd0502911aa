package app.deft.registry

import kotlinx.serialization.json.Json

// Shared config for consent payloads: defaults are always encoded and unknown
// keys are ignored when decoding.
private val consentJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }

fun ConsentPayload.encode(): String = consentJson.encodeToString(ConsentPayload.serializer(), this)

fun decodeConsentPayload(raw: String): ConsentPayload = consentJson.decodeFromString(ConsentPayload.serializer(), raw)
