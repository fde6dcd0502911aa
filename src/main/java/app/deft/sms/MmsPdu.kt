package app.deft.sms

import java.io.ByteArrayOutputStream

/** A downloaded MMS (m-retrieve-conf): its sender, subject and body parts. */
data class RetrievedMms(val from: String?, val subject: String?, val parts: List<MmsPart>)

/**
 * The binary MMS PDU format (OMA MMS encapsulation over WSP encoding), for the three PDUs Deft
 * handles: the WAP-push notification of a new message (m-notification-ind), the downloaded message
 * (m-retrieve-conf) and an outgoing message (m-send-req). Only the header fields those need are
 * read; every other header is skipped by its WSP value shape.
 */
object MmsPdu {
    private const val MESSAGE_TYPE = 0x0C
    private const val TYPE_SEND_REQ = 0x80
    private const val TYPE_NOTIFICATION_IND = 0x82
    private const val TYPE_RETRIEVE_CONF = 0x84

    private const val CONTENT_LOCATION = 0x03
    private const val CONTENT_TYPE = 0x04
    private const val FROM = 0x09
    private const val MMS_VERSION = 0x0D
    private const val SUBJECT = 0x16
    private const val TO = 0x17
    private const val TRANSACTION_ID = 0x18

    /** Part header: Content-Location (WSP header 0x0E). */
    private const val PART_CONTENT_LOCATION = 0x0E

    /** Content-type parameters: charset, and the name/filename ones (WSP 1.1 and 1.4 codes). */
    private const val PARAM_CHARSET = 0x01
    private val PARAM_NAMES = setOf(0x05, 0x06, 0x17, 0x18)

    private const val ADDRESS_PRESENT = 0x80
    private const val CHARSET_UTF8 = 106

    /** The well-known content types of the WSP table that MMS parts use. */
    private val WELL_KNOWN_TYPES = mapOf(
        0x03 to "text/plain",
        0x1D to "image/gif",
        0x1E to "image/jpeg",
        0x20 to "image/png",
        0x21 to "image/vnd.wap.wbmp",
        0x23 to "application/vnd.wap.multipart.mixed",
        0x26 to "application/vnd.wap.multipart.alternative",
        0x33 to "application/vnd.wap.multipart.related",
    )

    /** The notification of a new message, or null when [data] is not an m-notification-ind. */
    fun parseNotification(data: ByteArray): MmsNotification? = runCatching {
        val headers = Reader(data).headers()
        if (headers.type != TYPE_NOTIFICATION_IND) return@runCatching null
        MmsNotification(headers.from.orEmpty(), headers.subject.orEmpty(), headers.contentLocation.orEmpty())
    }.getOrNull()

    /** The downloaded message, or null when [bytes] are not a readable m-retrieve-conf. */
    fun parseRetrieve(bytes: ByteArray): RetrievedMms? = runCatching {
        val reader = Reader(bytes)
        val headers = reader.headers()
        if (headers.type != TYPE_RETRIEVE_CONF) return@runCatching null
        val parts = if (headers.multipart) reader.parts() else emptyList()
        RetrievedMms(headers.from, headers.subject, parts)
    }.getOrNull()

    /**
     * An m-send-req to [to] (a phone number or an e-mail address) carrying [body] as a UTF-8 text
     * part and [attachment] as a part of type [mime]. Throws when there is no recipient or nothing
     * to send.
     */
    fun encodeSendReq(to: String, body: String?, mime: String?, attachment: ByteArray?): ByteArray {
        val recipient = to.trim()
        require(recipient.isNotEmpty()) { "to required" }
        require(!body.isNullOrEmpty() || attachment != null) { "body or attachment required" }
        val out = ByteArrayOutputStream()
        out.header(MESSAGE_TYPE); out.write(TYPE_SEND_REQ)
        out.header(TRANSACTION_ID); out.text("T" + java.lang.Long.toHexString(System.currentTimeMillis()))
        out.header(MMS_VERSION); out.write(0x80 or 0x12) // 1.2
        // From: insert-address-token, the carrier fills in the sender.
        out.header(FROM); out.write(1); out.write(0x81)
        out.header(TO); out.text(if ('@' in recipient) recipient else "$recipient/TYPE=PLMN")
        out.header(CONTENT_TYPE); out.write(0x80 or 0x23) // application/vnd.wap.multipart.mixed

        val parts = ArrayList<Pair<ByteArray, ByteArray>>()
        if (!body.isNullOrEmpty()) {
            // text/plain; charset=utf-8 in the general form.
            val type = byteArrayOf(3, (0x80 or 0x03).toByte(), (0x80 or PARAM_CHARSET).toByte(), (0x80 or CHARSET_UTF8).toByte())
            parts.add(type to body.toByteArray(Charsets.UTF_8))
        }
        if (attachment != null) {
            val media = ByteArrayOutputStream().apply { text(mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream") }.toByteArray()
            val headers = ByteArrayOutputStream()
            headers.valueLength(media.size); headers.write(media)
            headers.header(PART_CONTENT_LOCATION); headers.text("attachment")
            parts.add(headers.toByteArray() to attachment)
        }
        out.uintvar(parts.size)
        for ((headers, data) in parts) {
            out.uintvar(headers.size)
            out.uintvar(data.size)
            out.write(headers)
            out.write(data)
        }
        return out.toByteArray()
    }

    // ── encoding ──────────────────────────────────────────────────────────────────────────

    private fun ByteArrayOutputStream.header(field: Int) = write(0x80 or field)

    /** Text-string: quoted when it starts with a high octet, null-terminated. */
    private fun ByteArrayOutputStream.text(s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        if (bytes.isNotEmpty() && (bytes[0].toInt() and 0x80) != 0) write(0x7F)
        write(bytes)
        write(0)
    }

    private fun ByteArrayOutputStream.valueLength(n: Int) {
        if (n <= 30) write(n) else { write(31); uintvar(n) }
    }

    private fun ByteArrayOutputStream.uintvar(n: Int) {
        var shift = 28
        while (shift > 0 && (n ushr shift) == 0) shift -= 7
        while (shift > 0) {
            write(((n ushr shift) and 0x7F) or 0x80)
            shift -= 7
        }
        write(n and 0x7F)
    }

    // ── decoding ──────────────────────────────────────────────────────────────────────────

    private class Headers {
        var type = -1
        var from: String? = null
        var subject: String? = null
        var contentLocation: String? = null
        var multipart = false
    }

    private class ContentType(val mime: String, val charset: Int?, val name: String?)

    private class Reader(private val b: ByteArray, var pos: Int = 0) {
        fun u8(): Int = b[pos++].toInt() and 0xFF
        fun peek(): Int = b[pos].toInt() and 0xFF

        fun uintvar(): Int {
            var n = 0
            while (true) {
                val c = u8()
                n = (n shl 7) or (c and 0x7F)
                if ((c and 0x80) == 0) return n
            }
        }

        /** Value-length: a short length, or 31 followed by a uintvar. */
        fun valueLength(): Int = u8().let { if (it == 31) uintvar() else it }

        fun textString(): String {
            if (peek() == 0x7F) pos++
            val start = pos
            while (b[pos].toInt() != 0) pos++
            return String(b, start, pos++ - start, Charsets.UTF_8)
        }

        /** Encoded-string-value: a text string, or a length, a charset and a text string. */
        fun encodedString(): String {
            if (peek() > 31) return textString()
            val len = valueLength()
            val end = pos + len
            val charset = integer()
            if (peek() == 0x7F) pos++
            var stop = pos
            while (stop < end && b[stop].toInt() != 0) stop++
            val s = String(b, pos, stop - pos, charsetOf(charset))
            pos = end
            return s
        }

        /** Skips one WSP value by the shape of its first octet. */
        fun skipValue() {
            val first = peek()
            when {
                first <= 30 -> pos += 1 + first
                first == 31 -> { pos++; val n = uintvar(); pos += n }
                first < 128 -> textString()
                else -> pos++
            }
        }

        fun from(): String? {
            val len = valueLength()
            val end = pos + len
            val value = if (u8() == ADDRESS_PRESENT) encodedString() else null
            pos = end
            // "+15551234567/TYPE=PLMN" → "+15551234567".
            return value?.substringBefore("/TYPE=")
        }

        fun headers(): Headers {
            val h = Headers()
            while (pos < b.size) {
                val field = u8()
                if ((field and 0x80) == 0) { pos--; textString(); skipValue(); continue }
                when (field and 0x7F) {
                    MESSAGE_TYPE -> h.type = u8()
                    FROM -> h.from = from()
                    SUBJECT -> h.subject = encodedString()
                    CONTENT_LOCATION -> h.contentLocation = textString()
                    CONTENT_TYPE -> {
                        // The content type is the last header; the body follows.
                        h.multipart = contentType().mime.contains("multipart")
                        return h
                    }
                    else -> skipValue()
                }
            }
            return h
        }

        fun contentType(): ContentType {
            val first = peek()
            if (first >= 0x80) return ContentType(WELL_KNOWN_TYPES[u8() and 0x7F] ?: "application/octet-stream", null, null)
            if (first > 31) return ContentType(textString(), null, null)
            val len = valueLength()
            val end = pos + len
            val mime = when {
                peek() >= 0x80 -> WELL_KNOWN_TYPES[u8() and 0x7F] ?: "application/octet-stream"
                peek() <= 30 -> { val n = u8(); pos += n; "application/octet-stream" }
                else -> textString()
            }
            var charset: Int? = null
            var name: String? = null
            while (pos < end) {
                val p = peek()
                if (p < 0x80) { textString(); if (pos < end) skipValue(); continue }
                val code = u8() and 0x7F
                when {
                    code == PARAM_CHARSET -> charset = integer()
                    code in PARAM_NAMES -> name = textString()
                    else -> skipValue()
                }
            }
            pos = end
            return ContentType(mime, charset, name)
        }

        /** Short or long integer. */
        fun integer(): Int {
            val first = u8()
            if (first >= 0x80) return first and 0x7F
            var n = 0
            repeat(first) { n = (n shl 8) or u8() }
            return n
        }

        fun parts(): List<MmsPart> {
            val count = uintvar()
            val out = ArrayList<MmsPart>(count)
            repeat(count) {
                val headersLen = uintvar()
                val dataLen = uintvar()
                val headersEnd = pos + headersLen
                val type = contentType()
                var location: String? = null
                while (pos < headersEnd) {
                    val field = u8()
                    if (field == (0x80 or PART_CONTENT_LOCATION)) location = textString()
                    else if (field < 0x80) { pos--; textString(); skipValue() }
                    else skipValue()
                }
                pos = headersEnd
                val data = b.copyOfRange(pos, pos + dataLen)
                pos += dataLen
                val text = if (type.mime.startsWith("text/")) String(data, charsetOf(type.charset)) else null
                out.add(MmsPart(type.mime, type.name ?: location ?: "part$it", data, text))
            }
            return out
        }

        fun charsetOf(mib: Int?) = when (mib) {
            3 -> Charsets.US_ASCII
            4 -> Charsets.ISO_8859_1
            1000 -> Charsets.UTF_16
            else -> Charsets.UTF_8
        }
    }
}
