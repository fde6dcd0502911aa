package app.deft.bridge.modules

/**
 * Payloads of the NFC Forum well-known Text and URI records.
 */
internal object NdefPayloads {
    /** URI identifier codes 0x00–0x23: the prefix each code stands for. */
    private val URI_PREFIXES = listOf(
        "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
        "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://",
        "ftp://", "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:",
        "sips:", "tftp:", "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://",
        "file://", "urn:epc:id:", "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:",
        "urn:nfc:",
    )

    /** (language, text) of a Text record; null when the payload is malformed. */
    fun decodeText(payload: ByteArray): Pair<String, String>? {
        if (payload.isEmpty()) return null
        val status = payload[0].toInt()
        // Bit 7 marks UTF-16; the low six bits give the language code's length.
        val langLength = status and 0x3F
        if (1 + langLength > payload.size) return null
        val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
        val lang = String(payload, 1, langLength, Charsets.US_ASCII)
        val text = String(payload, 1 + langLength, payload.size - 1 - langLength, charset)
        return lang to text
    }

    /** The full URI of a URI record; null when the payload is empty or its code unknown. */
    fun decodeUri(payload: ByteArray): String? {
        if (payload.isEmpty()) return null
        val prefix = URI_PREFIXES.getOrNull(payload[0].toInt() and 0xFF) ?: return null
        return prefix + String(payload, 1, payload.size - 1, Charsets.UTF_8)
    }

    /** A UTF-8 Text record payload for [text] in [lang]. */
    fun encodeText(text: String, lang: String): ByteArray {
        val langBytes = lang.toByteArray(Charsets.US_ASCII)
        require(langBytes.size <= 0x3F) { "lang too long" }
        return byteArrayOf(langBytes.size.toByte()) + langBytes + text.toByteArray(Charsets.UTF_8)
    }

    /** A URI record payload for [uri], abbreviated with the longest matching prefix code. */
    fun encodeUri(uri: String): ByteArray {
        val code = URI_PREFIXES.indices.drop(1)
            .filter { uri.startsWith(URI_PREFIXES[it]) }
            .maxByOrNull { URI_PREFIXES[it].length } ?: 0
        return byteArrayOf(code.toByte()) + uri.substring(URI_PREFIXES[code].length).toByteArray(Charsets.UTF_8)
    }
}
