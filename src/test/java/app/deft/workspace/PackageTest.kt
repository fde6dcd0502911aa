package app.deft.workspace

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Signed packages (DeftPackage) and project zips (AppArchive). */
class PackageTest {
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun zip(entries: List<Pair<String, ByteArray>>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
    }.toByteArray()

    /** A package signed over the canonical form of [manifest]; [extra] entries ride along unsigned. */
    private fun pack(
        files: Map<String, ByteArray>,
        caps: List<String> = emptyList(),
        outerCaps: List<String>? = caps,
        extra: List<Pair<String, ByteArray>> = emptyList(),
        tamper: (String) -> String = { it },
    ): ByteArray {
        val manifest = buildJsonObject {
            put("id", "notes")
            put("capabilities", buildJsonArray { caps.forEach { add(JsonPrimitive(it)) } })
            put("files", buildJsonArray {
                files.forEach { (p, b) -> add(buildJsonObject { put("sha256", sha256(b)); put("path", p) }) }
            })
        }
        val sig = Signature.getInstance("Ed25519").apply {
            initSign(keys.private); update(DeftJcs.of(manifest).toByteArray())
        }.sign()
        val envelope = JsonObject(buildMap {
            put("manifest", manifest)
            put("signature", JsonPrimitive(Base64.getEncoder().encodeToString(sig)))
            put("publicKey", JsonPrimitive(publicKey))
            outerCaps?.let { put("capabilities", buildJsonArray { it.forEach { c -> add(JsonPrimitive(c)) } }) }
        })
        // Pretty or reordered envelope text does not matter: the signature covers the canonical form.
        return zip(listOf(DeftPackage.PACKAGE_FILE to tamper(envelope.toString()).toByteArray()) + files.toList() + extra)
    }

    private val app = mapOf(
        "manifest.json" to """{"id":"notes","version":"1.2.0"}""".toByteArray(),
        "index.html" to "<!doctype html><p>hi</p>".toByteArray(),
    )

    @Test
    fun signedPackageVerifiesAndInstalls() {
        val dest = Files.createTempDirectory("pkg").toFile().resolve("notes")
        val v = DeftPackage.install(dest, pack(app, caps = listOf("torch")))
        assertEquals("notes", v.id)
        assertEquals("1.2.0", v.version)
        assertEquals(publicKey, v.publicKey)
        assertArrayEquals(app.getValue("index.html"), File(dest, "index.html").readBytes())
        assertTrue(DeftPackage.looksSigned(pack(app)))
        assertFalse(DeftPackage.looksSigned(zip(app.toList())))
    }

    private fun refused(message: String, bytes: ByteArray) {
        val e = assertThrows(IllegalArgumentException::class.java) { DeftPackage.verify(bytes) }
        assertTrue(e.message, e.message!!.startsWith(message))
    }

    @Test
    fun forgedOrMalformedPackagesAreRefused() {
        refused("bad signature", pack(app, tamper = { it.replace("\"notes\"", "\"other\"") }))
        // The signed envelope of a good package, with other bytes for a listed file.
        refused("hash mismatch", zip(listOf(DeftPackage.PACKAGE_FILE to envelopeOf(pack(app)),
            "manifest.json" to app.getValue("manifest.json"), "index.html" to "changed".toByteArray())))
        refused("extra file", pack(app, extra = listOf("smuggled.js" to "x".toByteArray())))
        refused("zip-slip", pack(app, extra = listOf("../evil.js" to "x".toByteArray())))
        refused("permission mismatch", pack(app, caps = listOf("torch"), outerCaps = listOf("torch", "sms.send")))
        refused("non-canonical path", pack(app + ("a//b.js" to "x".toByteArray())))
        refused("missing deft-package.json", zip(app.toList()))
    }

    private fun envelopeOf(pkg: ByteArray): ByteArray =
        java.util.zip.ZipInputStream(pkg.inputStream()).use { z ->
            generateSequence { z.nextEntry }.first { it.name == DeftPackage.PACKAGE_FILE }; z.readBytes()
        }

    @Test
    fun updatesKeepTheKeyAndNeverGoBack() {
        DeftPackage.requireNotDowngrade("1.2.0", "1.2.0")
        DeftPackage.requireNotDowngrade(null, "0.1.0")
        assertThrows(IllegalArgumentException::class.java) { DeftPackage.requireNotDowngrade("2.0.0", "2.0.0-rc.1") }
        assertThrows(IllegalArgumentException::class.java) { DeftPackage.requireSameKey("A", "B") }
        assertTrue(DeftPackage.compareVersions("1.10.0", "1.9.9") > 0)
    }

    @Test
    fun projectZipRoundTripsAndRejectsEscapes() {
        val src = Files.createTempDirectory("src").toFile()
        File(src, "css").mkdirs()
        File(src, "index.html").writeText("<p>x</p>")
        File(src, "css/app.css").writeText("p{}")
        val out = ByteArrayOutputStream()
        AppArchive.export(src, out)
        val dest = Files.createTempDirectory("dest").toFile()
        val report = AppArchive.import(dest, out.toByteArray().inputStream())
        assertEquals(AppArchive.ImportReport(2, emptyList()), report)
        assertEquals("p{}", File(dest, "css/app.css").readText())

        // A file over its size cap is skipped; escapes and duplicates reject the whole archive.
        val big = zip(listOf("ok.txt" to "y".toByteArray(), "big.js" to ByteArray(512 * 1024 + 1)))
        val skipped = AppArchive.import(Files.createTempDirectory("d").toFile(), big.inputStream())
        assertEquals(1, skipped.files)
        assertTrue(skipped.skipped.single().startsWith("big.js:"))
        for (bad in listOf(zip(listOf("../x.js" to ByteArray(1))), zip(listOf("a.js" to ByteArray(1), "./a.js" to ByteArray(1)))))
            assertThrows(IllegalArgumentException::class.java) { AppArchive.import(Files.createTempDirectory("d").toFile(), bad.inputStream()) }
        assertThrows(IllegalArgumentException::class.java) { AppArchive.import(Files.createTempDirectory("d").toFile(), zip(emptyList()).inputStream()) }
    }
}
