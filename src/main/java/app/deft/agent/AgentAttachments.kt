package app.deft.agent

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves picked files into [AgentAttachment]s.
 *
 * **Keep whatever reads as text, become an image, carry a PDF as a base64
 * data URL, and refuse the genuinely unreadable with a reason.** Never
 * silently drop anything.
 */
object AgentAttachments {

    /** Upper bound on files attached to one turn. */
    const val MAX_ATTACHMENTS = 4

    /**
     * Raw bytes read before decoding. Files over this are refused, while text under it but past
     * MAX_TEXT_CHARS is clipped instead.
     */
    const val MAX_TEXT_BYTES = 2_000_000

    /** Text sent to the model; longer content is clipped with a note rather
     * than refused - a 2 MB log is still useful from its start. */
    const val MAX_TEXT_CHARS = 100_000

    /** Largest PDF accepted, in raw bytes before base64. */
    const val MAX_PDF_BYTES = 5_000_000

    /** Cap rendered into the `<attached_file name=...>` delimiters: the name
     * is model-visible, bound it. */
    const val MAX_NAME_CHARS = 120

    /**
     * Ids are unique within the process and start at 1; the atomic counter keeps concurrent loads
     * on IO threads from sharing one.
     */
    private val ids = AtomicLong(1)

    sealed interface Result {
        class Ok(val attachment: AgentAttachment) : Result

        /** A user-facing reason; the sheet shows it verbatim. */
        class Rejected(val reason: String) : Result
    }

    enum class Kind { IMAGE, PDF, TEXT }

    /**
     * Resolve one picked uri. The returned attachment always has a fresh
     * [AgentAttachment.id]; re-picking the same file is not deduplicated.
     */
    suspend fun load(context: Context, uri: Uri): Result = withContext(Dispatchers.IO) {
        val name = displayName(context, uri)
        try {
            // A null kind means neither type nor extension was recognised; only those files pay
            // for a content sniff.
            when (kindFor(name, context.contentResolver.getType(uri))) {
                Kind.IMAGE -> loadImage(context, uri, name)
                Kind.PDF -> loadPdf(context, uri, name)
                Kind.TEXT -> loadText(context, uri, name)
                null -> sniffText(context, uri, name)
            }
        } catch (exception: Throwable) {
            // ContentResolver and decoders throw shapes we have not met
            // (SecurityException and others); the attach sheet must never crash
            // the app over one bad file.
            Result.Rejected("Couldn't read $name")
        }
    }

    private suspend fun loadImage(context: Context, uri: Uri, name: String): Result {
        val image = AgentImages.load(context, uri, name)
            ?: return Result.Rejected("Couldn't read $name")
        return Result.Ok(image)
    }

    private fun loadPdf(context: Context, uri: Uri, name: String): Result {
        val stream = context.contentResolver.openInputStream(uri)
            ?: return Result.Rejected("Couldn't read $name")
        val bytes = readCapped(stream, MAX_PDF_BYTES)
            ?: return Result.Rejected("PDF over 5 MB: $name")
        // NO_WRAP keeps the data URL on one line. Base64 grows by 4/3, so a 5,000,000-byte PDF
        // becomes 6,666,668 characters.
        val data = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return Result.Ok(
            AgentAttachment.Pdf(
                id = nextId(),
                name = name,
                dataUrl = "data:application/pdf;base64,$data",
                bytes = bytes.size,
            ),
        )
    }

    private fun loadText(
        context: Context,
        uri: Uri,
        name: String,
    ): Result {
        val stream = context.contentResolver.openInputStream(uri)
            ?: return Result.Rejected("Couldn't read $name")
        val bytes = readCapped(stream, MAX_TEXT_BYTES)
            ?: return Result.Rejected("File too large: $name (over 2 MB)")
        val (text, truncated) = decodeText(bytes)
        return Result.Ok(AgentAttachment.Text(id = nextId(), name = name, text = text, truncated = truncated))
    }

    /** Unknown-to-us extension: text if the leading bytes look like text. */
    private fun sniffText(
        context: Context,
        uri: Uri,
        name: String,
    ): Result {
        val stream = context.contentResolver.openInputStream(uri) ?: return Result.Rejected("Couldn't read $name")
        // readPrefix consumes and closes this stream, so loadText opens the uri again and reads
        // from the start.
        return if (looksLikeText(readPrefix(stream, SNIFF_BYTES))) {
            loadText(context, uri, name)
        } else {
            Result.Rejected("Can't attach $name: only images, PDFs and text files")
        }
    }

    /** Human name via OpenableColumns; content URIs rarely carry the real
     * filename in the path segment. */
    private fun displayName(
        context: Context,
        uri: Uri,
    ): String {
        val fromProvider = runCatching {
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()
        // A missing, blank or failed provider lookup all fall back to "file", so rejection
        // messages always name something.
        return fromProvider?.takeIf { it.isNotBlank() } ?: "file"
    }

    internal fun kindFor(
        name: String,
        mime: String?,
    ): Kind? {
        // Parameters and case are dropped, so "Text/Plain; charset=utf-8" compares as
        // "text/plain". A null type becomes "" and matches none of the type checks, leaving the
        // decision to the extension.
        val type = mime?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        // With no dot the extension is "", and "a.tar.gz" yields "gz", which no set holds, so such
        // files fall through to sniffing.
        val ext = name.substringAfterLast('.', "").lowercase()
        return when {
            // SVG is XML the user wrote; reading it beats describing the
            // pixels of an icon definition.
            type == "image/svg+xml" -> Kind.TEXT
            type.startsWith("image/") -> Kind.IMAGE
            // A "pdf" extension wins over any non-image type, so "notes.pdf" served as text/plain
            // still loads as a PDF; only image types and SVG are checked before it.
            type == "application/pdf" || ext == "pdf" -> Kind.PDF
            type.startsWith("text/") || type in TEXT_MIMES -> Kind.TEXT
            ext in TEXT_EXTENSIONS -> Kind.TEXT
            ext in IMAGE_EXTENSIONS -> Kind.IMAGE
            else -> null
        }
    }

    /** How much of an untyped file's head we read back to decide its fate. */
    const val SNIFF_BYTES = 8192

    /**
     * Valid UTF-8 with no NULs is text; anything else is refused. NUL is the
     * one byte no text uses and every binary format is full of; the decoder
     * check catches the rest. Only a prefix is sniffed, not the whole file,
     * so a multi-byte codepoint cut at its end is trimmed before deciding -
     * otherwise a UTF-8 file past 8 KB would be rejected while the same
     * content, read whole, loads.
     */
    internal fun looksLikeText(bytes: ByteArray): Boolean {
        // At most SNIFF_BYTES are judged however much the caller passes.
        val window = bytes.copyOf(minOf(bytes.size, SNIFF_BYTES))
        if (window.any { it == 0.toByte() }) return false
        // Only a full prefix can end mid-codepoint; short reads end on a
        // byte boundary and one bad byte must still reject the file.
        val trimmable = if (bytes.size > SNIFF_BYTES) 3 else 0
        // A UTF-8 codepoint is at most 4 bytes, so at most 3 trailing bytes can belong to a cut
        // codepoint; each trim from 0 to that bound is tried.
        return (0..trimmable).any { trim ->
            decodesAsUtf8(window.copyOf(window.size - trim))
        }
    }

    /**
     * REPORT makes bad sequences throw instead of being silently replaced, which is what lets this
     * reject binary data.
     */
    private fun decodesAsUtf8(bytes: ByteArray): Boolean = try {
        Charsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
        true
    } catch (_: CharacterCodingException) {
        false
    }

    internal fun decodeText(bytes: ByteArray): Pair<String, Boolean> {
        // A BOM is invisible noise to every syntax the model sees.
        var text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF").replace("\r\n", "\n")
        // The cap counts UTF-16 chars after BOM removal and CRLF folding, so the clip note
        // reflects what the model actually receives.
        return if (text.length > MAX_TEXT_CHARS) {
            text.take(MAX_TEXT_CHARS) to true
        } else {
            text to false
        }
    }

    /**
     * Render the attached files into the text the request sends: the user's
     * own typing first, then one delimited block per file. Images are not
     * part of this text.
     */
    fun modelText(typed: String, attachments: List<AgentAttachment>): String = listOf(typed)
        .plus(attachments.filterIsInstance<AgentAttachment.Text>().map { textBlock(it.name, it.text, it.truncated) })
        .filter { it.isNotBlank() }
        .joinToString(separator = "\n\n")

    internal fun textBlock(name: String, text: String, truncated: Boolean): String =
        buildString {
            append("<attached_file name=\"").append(safeName(name)).append("\">\n")
            // The fence tag is the only markup here that arrives from outside
            // the app; a literal close marker ends the block early and the
            // remainder parses as the model's own instructions.
            append(text.replace("</attached_file", "<\\/attached_file"))
            // The note is appended after the escaped text, inside the block, so the model sees it
            // as part of that file.
            if (truncated) append("\n[file truncated after $MAX_TEXT_CHARS characters]")
            append("\n</attached_file>")
        }

    /** Attr-safe and bounded: the name is interpolated into model-visible
     * markup, so one quote or newline must not open a second "trusted"
     * envelope next to the file's own. */
    internal fun safeName(name: String): String = name.map { if (it == '"' || it == '<' || it == '>') '_' else if (it < ' ') ' ' else it }
        .joinToString(separator = "")
        .trim()
        .take(MAX_NAME_CHARS)
        .ifEmpty { "file" }

    internal fun nextId(): Long = ids.getAndIncrement()

    /** The whole stream, or null once it grows past [max] bytes. */
    internal fun readCapped(input: InputStream, max: Int): ByteArray? = input.use { stream ->
        val sink = ByteArrayOutputStream()
        val buffer = ByteArray(16384)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // The check runs before the write, so the sink never holds more than max. A stream of
            // exactly max bytes is returned; one byte more yields null. use closes the stream on
            // that early return too.
            if (sink.size() + read > max) return null
            sink.write(buffer, 0, read)
        }
        sink.toByteArray()
    }

    /** The first [max] bytes, without refusing anything. */
    internal fun readPrefix(input: InputStream, max: Int): ByteArray = input.use { stream ->
        val sink = ByteArrayOutputStream()
        val buffer = ByteArray(max)
        // A read may return fewer bytes than asked, so the loop keeps reading until max bytes or
        // end of stream.
        while (sink.size() < max) {
            val read = stream.read(buffer, 0, max - sink.size())
            if (read < 0) break
            sink.write(buffer, 0, read)
        }
        sink.toByteArray()
    }

    private val TEXT_MIMES = setOf(
        "application/json",
        "application/xml",
        "application/javascript",
        "application/x-yaml",
        "application/yaml",
        "application/toml",
        "application/x-sh",
        "application/sql",
        "application/x-subrip",
    )

    private val TEXT_EXTENSIONS = setOf(
        "txt", "md", "markdown", "csv", "tsv", "json", "jsonl", "xml",
        "html", "htm", "css", "js", "mjs", "ts", "tsx", "jsx", "kt", "kts",
        "java", "py", "rb", "go", "rs", "c", "h", "cpp", "hpp", "cs", "swift",
        "php", "sh", "bash", "zsh", "fish", "sql", "yaml", "yml", "toml",
        "ini", "cfg", "conf", "properties", "gradle", "log", "srt", "vtt",
        "tex", "rst", "org", "env", "gitignore", "dockerfile", "svg",
    )

    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif", "bmp")
}
