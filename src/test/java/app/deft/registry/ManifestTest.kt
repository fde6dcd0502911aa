package app.deft.registry

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Manifest checks up to the app id, whose pattern the first commit leaves empty. */
class ManifestTest {
    private fun refused(raw: String): String =
        assertThrows(IllegalArgumentException::class.java) { DeftManifestParser.parse(raw) }.message!!

    @Test
    fun manifestsAreCheckedInOrderUpToTheAppId() {
        assertEquals("manifest.json must be an object", refused("[]"))
        assertTrue(refused("""{"deft":1,"requiredCapabilities":[]}""").startsWith("requiredCapabilities is rejected"))
        assertTrue(refused("""{"name":"x"}""").startsWith("manifest.json is missing deft"))
        assertEquals("unsupported deft version 2", refused("""{"deft":2}"""))
        // A well-formed current manifest stops at the id check (its literals are emptied).
        assertTrue(refused("""{"deft":1,"id":"notes","name":"Notes"}""").startsWith("manifest.json is missing"))
    }

    @Test
    fun networkOriginsMustBePublicHttpsHosts() {
        assertTrue(DeftManifestParser.validNetworkOrigin("https://api.example.com"))
        assertTrue(DeftManifestParser.validNetworkOrigin("https://api.example.com:8443"))
        for (bad in listOf("http://api.example.com", "https://localhost", "https://a.localhost", "https://x.app.deft.internal",
            "https://nodot", "https://a..b", "https://api.example.com/path"))
            assertFalse(bad, DeftManifestParser.validNetworkOrigin(bad))
        assertEquals(listOf("https://cdn.example.com"), DeftManifestParser.parseEmbeds(Json.parseToJsonElement("""["https://cdn.example.com","https://cdn.example.com"]""")))
        assertThrows(IllegalArgumentException::class.java) { DeftManifestParser.parseEmbeds(Json.parseToJsonElement("""["https://*"]""")) }
    }

    @Test
    fun toolSchemasAndCallArgumentsAreValidated() {
        val schema = Json.parseToJsonElement("""{"type":"object","required":["q"],"properties":{
            "q":{"type":"string","maxLength":5},"n":{"type":"integer","minimum":1,"maximum":3},
            "tags":{"type":"array","items":{"type":"string"}},"mode":{"type":"string","enum":["a","b"]}}}""").jsonObject
        assertNull(DeftToolsParser.schemaError(schema))
        fun args(s: String) = DeftToolsParser.argsError(schema, Json.parseToJsonElement(s).jsonObject)
        assertNull(args("""{"q":"hi","n":2,"tags":["x"],"mode":"a"}"""))
        assertNull(args("""{"q":"hi","n":null}"""))
        assertEquals("missing required argument 'q'", args("""{"n":2}"""))
        assertEquals("argument 'q' is longer than 5 characters", args("""{"q":"toolong"}"""))
        assertEquals("argument 'n' must be at most 3", args("""{"q":"a","n":4}"""))
        assertEquals("argument 'tags' must be an array of string", args("""{"q":"a","tags":[1]}"""))
        assertEquals("argument 'mode' must be one of a, b", args("""{"q":"a","mode":"c"}"""))
        assertTrue(args("""{"q":"a","x":1}""")!!.startsWith("unknown argument 'x'"))

        fun schemaErr(s: String) = DeftToolsParser.schemaError(Json.parseToJsonElement(s).jsonObject)
        assertEquals("unsupported schema keyword 'oneOf'", schemaErr("""{"type":"object","oneOf":[]}"""))
        assertEquals("required names an unknown property 'z'", schemaErr("""{"type":"object","required":["z"]}"""))
        assertEquals("property 'p': items must be {type: string|number|integer|boolean}",
            schemaErr("""{"type":"object","properties":{"p":{"type":"array","items":{"type":"object"}}}}"""))
        assertTrue(DeftToolsParser.parse(null).isEmpty())
        val nine = (1..9).joinToString(",", "[", "]") { """{"name":"t$it","description":"d","handler":"./t.js#f"}""" }
        assertEquals("at most 8 tools per app", runCatching { DeftToolsParser.parse(Json.parseToJsonElement(nine)) }.exceptionOrNull()?.message)
        assertTrue(runCatching { DeftToolsParser.parse(Json.parseToJsonElement("""[{"name":"Bad"}]""")) }
            .exceptionOrNull()!!.message!!.startsWith("tool name 'Bad'"))
    }
}
