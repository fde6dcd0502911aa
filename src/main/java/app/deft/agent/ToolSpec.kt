package app.deft.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** One tool offered to the model: its name, description, JSON-schema parameters and [kind]. */
data class ToolSpec(val name: String, val description: String, val parameters: JsonObject, val kind: ToolKind) {
    /** A READ spec whose schema is given as JSON text. */
    constructor(name: String, description: String, parametersJson: String) :
        this(name, description, Json.parseToJsonElement(parametersJson).jsonObject, ToolKind.READ)
}
