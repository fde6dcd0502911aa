package app.deft.data

import androidx.room.TypeConverter
import app.deft.catalog.Capability
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Stores a capability list as a JSON array of capability ids; unknown ids are dropped on read. */
class PermissionConverters {
    @TypeConverter
    fun fromCapabilities(caps: List<Capability>): String = capabilityIdsJson(caps)

    @TypeConverter
    fun toCapabilities(json: String): List<Capability> =
        runCatching { Json.parseToJsonElement(json).jsonArray.map { it.jsonPrimitive.content } }
            .getOrDefault(emptyList())
            .mapNotNull { Capability.fromId(it) }
}

/** The JSON array of [caps]' ids, as `requiredCapabilitiesJson` stores it. */
fun capabilityIdsJson(caps: List<Capability>): String = JsonArray(caps.map { JsonPrimitive(it.id) }).toString()
