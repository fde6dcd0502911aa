package app.deft.workspace

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PathsAndJcsTest {
    @After
    fun restore() = DeftPaths.setActive(DeftPaths.defaultLimits())

    @Test
    fun pathsAreCanonicalAndStayInsideTheApp() {
        assertEquals("a/b/c.js", DeftPaths.parse("./a//b/./c.js").normalized)
        for (bad in listOf("", "/etc/passwd", "a/../../x", "..", "a\\b", "a\u0000b", ".", "./"))
            assertThrows(bad, IllegalArgumentException::class.java) { DeftPaths.parse(bad) }
    }

    @Test
    fun limitsClampToTheirRangesAndBoundEachFile() {
        val l = DeftPaths.clampLimits(1, Int.MAX_VALUE, 5000, 20 * 1024 * 1024)
        assertEquals(DeftPaths.Limits(512 * 1024L, 8 * 1024 * 1024L, 1024, 20 * 1024 * 1024L), l)
        DeftPaths.setActive(l)
        val text = DeftPaths.parse("index.html")
        val image = DeftPaths.parse("img/a.png")
        DeftPaths.requireContentSize(text, 512 * 1024)
        assertThrows(IllegalArgumentException::class.java) { DeftPaths.requireContentSize(text, 512 * 1024 + 1) }
        // Binary files take the binary cap, or the one a package is verified under.
        DeftPaths.requireContentSize(image, 8L * 1024 * 1024)
        assertThrows(IllegalArgumentException::class.java) { DeftPaths.requireContentSize(image, 11L, binaryCap = 10L) }
        // Exactly maxFiles files are allowed; overwriting never counts as a new file.
        DeftPaths.requireFileBudget(1023, newFile = true)
        DeftPaths.requireFileBudget(1024, newFile = false)
        assertThrows(IllegalArgumentException::class.java) { DeftPaths.requireFileBudget(1024, newFile = true) }
        assertEquals(DeftPaths.Caps(100L * 1024 * 1024 * 1024, 100L * 1024 * 1024 * 1024), DeftPaths.largeCaps(100L * 1024 * 1024 * 1024))
        assertEquals(DeftPaths.normalCaps(), DeftPaths.largeCaps(1))
    }

    @Test
    fun canonicalJsonFollowsRfc8785() {
        // The RFC's own sample (section 3.2.2): sorted keys, ECMAScript numbers, minimal escapes.
        val input = """{"numbers": [333333333.33333329, 1E30, 4.50, 2e-3, 0.000000000000000000000000001],
            "string": "\u20ac${'$'}\u000F\u000aA'\u0042\u0022\u005c\\\"\/", "literals": [null, true, false]}"""
        val expected = "{\"literals\":[null,true,false],\"numbers\":[333333333.3333333,1e+30,4.5,0.002,1e-27]," +
            "\"string\":\"€$\\u000f\\nA'B\\\"\\\\\\\\\\\"/\"}"
        assertEquals(expected, DeftJcs.of(Json.parseToJsonElement(input).jsonObject))
        // Keys sort by UTF-16 code units.
        val keys = """{"\u20ac":1,"\r":2,"\ufb33":3,"1":4,"\ud83d\ude00":5,"\u0080":6,"\u00f6":7}"""
        assertEquals("{\"\\r\":2,\"1\":4,\"\u0080\":6,\"ö\":7,\"€\":1,\"\ud83d\ude00\":5,\"\ufb33\":3}",
            DeftJcs.of(Json.parseToJsonElement(keys).jsonObject))
        assertEquals("{\"a\":[0,100,1e+21,123456789012345680000,-1.5]}",
            DeftJcs.of(Json.parseToJsonElement("""{"a":[-0.0,1e2,1e21,123456789012345678901,-1.50]}""").jsonObject))
    }
}
