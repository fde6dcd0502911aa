package app.deft.webview

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

// Step lists for apps.verify and apps.preview: parsed and validated here, then handed as data to a
// runner in the page (RUN_JS) that runs the steps one at a time. POLL_JS reads back how far the run
// got and which bridge calls the page made; report turns that into text.
//
// Bridge fakes are passed to the page as config (bridgeConfigJs): the allowed methods and, per
// method, the reply to return.
object VerifyScript {
    // Bounds on the input so one call cannot make the page runner wait without limit.
    const val MAX_STEPS = 40
    const val MAX_WAIT_MS = 3000
    const val MAX_EMIT_MS = 1000
    const val DEFAULT_EMIT_MS = 20
    const val MAX_JSON = 32 * 1024
    /**
     * The runner in RUN_JS writes this retry window as the literal 1500 rather than reading this
     * constant, so the two values must be changed together.
     */
    const val RETRY_MS = 1500 // assert/emit: re-check until the condition holds
    /**
     * Passed to the runner as scriptMs. Every retry, wait and emit feed is cut short at the
     * deadline this sets, so one run cannot outlast it.
     */
    const val SCRIPT_MS = 12_000L // total wall-clock the runner will spend

    // Reads the run state and the bridge calls, and marks the progress so far as seen by the poller.
    const val POLL_JS = "(function(){var V=window.__deftVerify,R=window.__deftRun;if(R)R.seen=R.done;return JSON.stringify({r:R||null,c:V?V.calls:[],more:V?V.more:0})})()"

    /**
     * What this step list is for, which decides which ops are accepted.
     *  - [VERIFY] accepts `emit` to fake bridge events, but not `ask`.
     *  - [PREVIEW] accepts `ask` to have the user act, but not `emit`.
     */
    enum class Mode { VERIFY, PREVIEW }

    // Runs the steps one at a time and reports progress through window.__deftRun, which POLL_JS
    // reads. A step that runs page code first waits briefly (about 400ms) until the poller has seen
    // the progress so far, so a handler that blocks the page is charged to its own step.
    private val RUN_JS = """
        function (steps, scriptMs) {
          var V = window.__deftVerify, run = {done: 0, fail: null, end: false};
          window.__deftRun = run;
          var deadline = Date.now() + scriptMs, i = 0, held = -1, holdUntil = 0;
          function norm(s) { return String(s == null ? '' : s).replace(/\s+/g, ' ').trim(); }
          function clip(s) { s = String(s); return s.length > 60 ? s.slice(0, 60) + '…' : s; }
          function visible(el) {
            if (!el || !el.isConnected) return false;
            var r = el.getBoundingClientRect();
            if (r.width <= 0 || r.height <= 0) return false;
            var cs = getComputedStyle(el);
            return cs.visibility !== 'hidden' && cs.display !== 'none';
          }
          function finish(msg) { if (msg != null) run.fail = String(msg); run.end = true; }
          function pass() { run.done++; setTimeout(next, 0); }
          // check() returns null once the step holds, else why not; retried until RETRY_MS or the deadline.
          function retry(check, ok) {
            var until = Math.min(Date.now() + 1500, deadline), last;
            (function tick() {
              try { last = check(); } catch (e) { finish(e && e.name === 'SyntaxError' ? 'invalid CSS selector' : String(e)); return; }
              if (last == null) { try { ok(); } catch (e) { finish(String(e)); } return; }
              if (Date.now() >= until) { finish(Date.now() >= deadline ? 'script time limit reached; ' + last : last); return; }
              setTimeout(tick, 50);
            })();
          }
          function q(sel) { return document.querySelector(sel); }
          function shown(sel) { var el = q(sel); return !el ? 'no element matches' : visible(el) ? null : 'element is not visible'; }
          function check(s) {
            var el = q(s.sel), t;
            if (s.check === 'exists') return !!el === s.want ? null : (el ? 'an element matches' : 'no element matches');
            if (s.check === 'visible') { var v = visible(el); return v === s.want ? null : (!el ? 'no element matches' : v ? 'got visible' : 'got hidden'); }
            if (!el) return 'no element matches';
            if (s.check === 'text') { t = norm(el.innerText); return t === norm(s.want) ? null : 'got "' + clip(t) + '"'; }
            if (s.check === 'contains') { t = norm(el.innerText); return t.indexOf(norm(s.want)) >= 0 ? null : 'got "' + clip(t) + '"'; }
            if (s.check === 'value') { t = el.value == null ? '' : String(el.value); return t === s.want ? null : 'got "' + clip(t) + '"'; }
            var a = el.getAttribute(s.name);
            return a === s.want ? null : (a == null ? 'got no ' + s.name : 'got ' + s.name + '="' + clip(a) + '"');
          }
          function next() {
            if (i >= steps.length) { finish(null); return; }
            if (Date.now() >= deadline) { finish('script time limit reached'); return; }
            // A step that runs page code first waits (briefly) for the poller to see the progress so far, so a
            // handler that blocks the page is blamed on its own step, not on an earlier one.
            var op = steps[i].op;
            if (op === 'click' || op === 'type' || op === 'emit') {
              if (held !== i) { held = i; holdUntil = Date.now() + 400; }
              if (run.seen !== run.done && Date.now() < holdUntil) { setTimeout(next, 10); return; }
            }
            var s = steps[i++];
            if (s.op === 'click') retry(function () { return shown(s.sel); }, function () {
              var el = q(s.sel); el.scrollIntoView({block: 'center'}); el.click(); pass();
            });
            else if (s.op === 'scroll') retry(function () { return q(s.sel) ? null : 'no element matches'; }, function () {
              q(s.sel).scrollIntoView({block: 'center'}); pass();
            });
            else if (s.op === 'type') retry(function () {
              var w = shown(s.sel); return w || ('value' in q(s.sel) ? null : 'element has no value (not an input)');
            }, function () {
              var el = q(s.sel);
              if (el.focus) el.focus();
              el.value = s.text;
              el.dispatchEvent(new Event('input', {bubbles: true}));
              el.dispatchEvent(new Event('change', {bubbles: true}));
              pass();
            });
            else if (s.op === 'wait') setTimeout(pass, Math.max(0, Math.min(s.ms, deadline - Date.now())));
            else if (s.op === 'emit') retry(function () {
              return !V ? 'no bridge in this page' : V.count(s.event) ? null : 'nothing listens for ' + s.event + ' (no on() subscription yet)';
            }, function () {
              var items = Array.isArray(s.data) ? s.data : [s.data], k = 0;
              (function feed() {
                if (k >= items.length) { pass(); return; }
                if (Date.now() >= deadline) { finish('script time limit reached after ' + k + ' items'); return; }
                V.emit(s.event, items[k++]);
                if (k >= items.length) pass(); else setTimeout(feed, s.ms);
              })();
            });
            else retry(function () { return check(s); }, pass);
          }
          next();
        }
    """.trimIndent()

    /** What an ask step shows the user (see [Mode.PREVIEW]): the [text], optional choices, an
     *  optional answer box type, and the expected choice. */
    data class AskSpec(
        val text: String,
        val options: List<String> = emptyList(),
        /** "text" or "number": an answer box instead of choices. */
        val input: String? = null,
        /** The option the agent expects, one of [options]. */
        val expect: String? = null,
    )

    /** One parsed step: a short [label] for report lines, and the [json] object the page runner gets. */
    data class Step(val label: String, val json: JsonObject) {
        /** The ask spec when this is an ask step, read back from its JSON. */
        val ask: AskSpec? get() {
            if ((json["op"] as? JsonPrimitive)?.contentOrNull != "ask") return null
            return AskSpec(
                json["text"].text().orEmpty(),
                (json["options"] as? JsonArray).orEmpty().mapNotNull { it.text() },
                json["input"].text(),
                json["expect"].text(),
            )
        }
    }

    // The step shapes named in error messages, per mode.
    private const val SHAPES =
        "a step is one of {\"click\":sel} {\"scroll\":sel} {\"type\":sel,\"text\":s} {\"wait\":ms} " +
        "{\"assert\":sel, one of \"text\"|\"contains\"|\"visible\"|\"exists\"|\"value\"|\"attr\"} " +
        "{\"emit\":event,\"data\":obj|[obj],\"ms\":n}"
    private const val PREVIEW_SHAPES =
        "a step is one of {\"click\":sel} {\"scroll\":sel} {\"type\":sel,\"text\":s} {\"wait\":ms} " +
        "{\"assert\":sel, one of \"text\"|\"contains\"|\"visible\"|\"exists\"|\"value\"|\"attr\"} " +
        "{\"ask\":\"what the user should do\"}, optionally with \"options\":[2..6 choices] and " +
        "\"expect\":one of them, or \"input\":\"text\"|\"number\""

    private fun shapes(mode: Mode) = if (mode == Mode.PREVIEW) PREVIEW_SHAPES else SHAPES

    private val OPS = listOf("click", "scroll", "type", "emit", "wait", "assert", "ask")
    private val CHECKS = listOf("text", "contains", "visible", "exists", "value", "attr")

    // Longest ask text, in characters.
    const val MAX_ASK = 200
    private const val MAX_SELECTOR = 200

    // Most methods a bridge fake may list.
    private const val MAX_MOCKS = 64

    // A dotted method name, e.g. sensors.list.
    private val METHOD = Regex("[A-Za-z][A-Za-z0-9_.]{0,63}")

    // An event name for emit, e.g. sensors.reading.
    private val EVENT = Regex("[A-Za-z][A-Za-z0-9_.:-]{0,63}")

    /** The report text and the number of the failed step, if any. */
    data class Report(val text: String, val failedStep: Int?)

    /** The bridge config for the page as a JS expression: the allowed methods and the fake replies. */
    fun bridgeConfigJs(allowed: Collection<String>, mocks: JsonObject?): String = literal(buildJsonObject {
        put("allowed", JsonArray(allowed.map { JsonPrimitive(it) }))
        put("mocks", mocks ?: JsonObject(emptyMap()))
    })

    fun runJs(steps: List<Step>, scriptMs: Long = SCRIPT_MS): String =
        "($RUN_JS)(${literal(JsonArray(steps.map { it.json }))},$scriptMs)"

    /** How far the page got: the steps done, and, when not all of them passed, why. */
    data class Progress(val done: Int, val fail: String?)

    fun progress(size: Int, raw: String, lost: String? = null): Progress {
        val run = run(raw)
        /**
         * The page's count is clamped to 0..size, so a missing, negative or oversized value can
         * never index past the step labels. A poll without a run counts as 0 done.
         */
        val done = (run?.get("done") as? JsonPrimitive)?.intOrNull?.coerceIn(0, size) ?: 0
        /**
         * The page's fail text is trusted only once the run has ended. Before that, the caller's
         * lost reason (or "did not finish") explains the shortfall.
         */
        val fail = if ((run?.get("end") as? JsonPrimitive)?.booleanOrNull == true)
            (run?.get("fail") as? JsonPrimitive)?.contentOrNull else lost ?: "did not finish"
        /**
         * With every step done there is no failure to report, even if a stale fail text came back.
         */
        return Progress(done, if (done < size) fail else null)
    }

    /** The step block of a report: the passed steps, the failed one with its reason, and the rest
     *  either skipped after the failure or skipped because the run was [stopped]. Returns the block
     *  (newline-terminated) and the number of the failed step, null when none failed. */
    fun stepLines(labels: List<String>, done: Int, fail: String?, stopped: String? = null): Pair<String, Int?> {
        val out = StringBuilder("steps:")
        val n = labels.size
        // This is clamped again, so callers that pass their own done count are held to the labels
        // too.
        val d = done.coerceIn(0, n)
        for (idx in 0 until d) out.append("\nok ").append(idx + 1).append(' ').append(labels[idx])
        var failedStep: Int? = null
        when {
            d < n && fail != null -> {
                failedStep = d + 1
                out.append("\nFAIL ").append(failedStep).append(' ').append(labels[d])
                   .append(": ").append(WebViewFindings.clip(fail))
                // The skipped line appears only when steps remain after the failed one. A failure
                // on the last step has nothing to skip.
                if (failedStep < n) out.append("\nskipped ").append(range(failedStep + 1, n))
            }
            // Only consulted when nothing failed. A stop reason never overrides a real failure.
            d < n && stopped != null ->
                out.append("\nskipped ").append(range(d + 1, n)).append(": ").append(WebViewFindings.clip(stopped))
        }
        // The block always ends with a newline, so the "bridge calls" line can be appended
        // directly.
        out.append('\n')
        return out.toString() to failedStep
    }

    /**
     * Examples: range(3, 5) gives "3..5" and range(5, 5) gives "5".
     */
    private fun range(from: Int, to: Int) = if (from < to) "$from..$to" else "$from"

    /** The run reached its end, pass or fail. */
    fun ended(raw: String) = (run(raw)?.get("end") as? JsonPrimitive)?.booleanOrNull == true

    /** The poll result carries a run. */
    fun hasRun(raw: String) = run(raw) != null

    /** The step lines (when [steps] are given) followed by the bridge calls the page made, the first
     *  [MAX_CALLS_SHOWN] listed and the rest counted. */
    fun report(steps: List<Step>?, raw: String, lost: String? = null): Report {
        // A blank or malformed poll result parses to null. The report then shows no bridge calls,
        // and the step progress reads as 0 done.
        val obj = parse(raw)
        val out = StringBuilder()
        var failedStep: Int? = null
        if (steps != null) {
            val p = progress(steps.size, raw, lost)
            val (block, failed) = stepLines(steps.map { it.label }, p.done, p.fail)
            out.append(block)
            failedStep = failed
        }
        val calls = (obj?.get("c") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val more = (obj?.get("more") as? JsonPrimitive)?.intOrNull ?: 0
        // "none" is printed only when no call came back. Calls the page counted in more but did
        // not list still appear in the "+N more" tail.
        out.append("bridge calls: ").append(if (calls.isEmpty()) "none" else "")
           .append(calls.take(MAX_CALLS_SHOWN).joinToString(", ") { WebViewFindings.clip(it).take(100) })
        // The tail counts both the listed calls beyond MAX_CALLS_SHOWN and those the page only
        // counted. For example, 25 calls and more=3 give "… +8 more".
        val hidden = (calls.size - MAX_CALLS_SHOWN).coerceAtLeast(0) + more
        if (hidden > 0) out.append(", … +").append(hidden).append(" more")
        return Report(out.toString(), failedStep)
    }

    private const val MAX_CALLS_SHOWN = 20

    private fun parse(raw: String): JsonObject? =
        if (raw.isBlank()) null else runCatching { Json.parseToJsonElement(raw) as? JsonObject }.getOrNull()

    /**
     * The run state sits under "r", which POLL_JS writes as null when no run has started. That
     * null fails the cast, so it reads the same as no run.
     */
    private fun run(raw: String) = parse(raw)?.get("r") as? JsonObject

    // Normalizes an option for comparison with ESCAPES: case, apostrophes and trailing punctuation.
    private fun escapeKey(s: String): String = s.trim().lowercase()
        .replace('\u2019', '\'').replace("'", "").trimEnd { it in ".,!?;:…" }.trim()

    // Options the launcher's own Skip button already covers.
    private val ESCAPES = setOf(
        "skip", "cant tell", "cannot tell", "none of these", "n/a", "na",
        "not applicable", "doesnt fit", "dont know",
    )

    fun parseSteps(raw: JsonElement?, mode: Mode = Mode.VERIFY): List<Step>? {
        val root = decode(raw, "steps") ?: return null
        val arr = root as? JsonArray ?: throw IllegalArgumentException(
            "steps must be a JSON array of step objects; ${shapes(mode)}"
        )
        // An empty array reads the same as an absent one, so the caller sees null rather than a
        // run with no steps.
        if (arr.isEmpty()) return null // same as omitting it
        require(arr.size <= MAX_STEPS) { "at most $MAX_STEPS steps" }
        // Step numbers in errors are 1-based, which matches the numbers in the report lines.
        return arr.mapIndexed { idx, el -> step(idx + 1, el as? JsonObject ?: bad(idx + 1, "must be an object"), mode) }
    }

    fun parseBridge(raw: JsonElement?): JsonObject? {
        val root = decode(raw, "bridge") ?: return null
        val obj = root as? JsonObject ?: throw IllegalArgumentException(
            "bridge must be a JSON object of fake replies by method name, e.g. {\"sensors.list\":[...]}"
        )
        // The method count is checked before any name or reply is validated.
        require(obj.size <= MAX_MOCKS) { "bridge: at most $MAX_MOCKS methods" }
        return JsonObject(obj.mapValues { (method, value) ->
            require(method.matches(METHOD)) {
                "bridge: \"${clip(method)}\" is not a method name (e.g. sensors.list)"
            }
            // A reply that is exactly {"error":...} becomes an error with a code and a message;
            // anything else is wrapped as the value to return.
            val inner = (value as? JsonObject)?.takeIf { "error" in it && it.size == 1 }
                ?.get("error")
            // Every accepted reply has exactly one key, "value" or "error". This lets the page
            // tell an error apart from a value that happens to hold an "error" field.
            if (inner == null) JsonObject(mapOf("value" to value))
            else {
                // The code can be given directly, as {"error":"unsupported"}, or nested, as
                // {"error":{"code":"unsupported"}}. A nested object without a code falls through
                // to the check below.
                val code = ((inner as? JsonObject)?.get("code") ?: inner)
                    .let { (it as? JsonPrimitive)?.contentOrNull }
                require(!code.isNullOrBlank()) {
                    "bridge.$method: error needs a code, e.g. {\"error\":{\"code\":\"unsupported\",\"message\":\"...\"}}"
                }
                // Without a message, the code doubles as the message. Code and message are cut to
                // 64 and 300 characters.
                val msg = (inner as? JsonObject)?.get("message")?.let { (it as? JsonPrimitive)?.contentOrNull } ?: code
                buildJsonObject { put("error", buildJsonObject { put("code", code.take(64)); put("message", msg.take(300)) }) }
            }
        })
    }
    private fun step(n: Int, o: JsonObject, mode: Mode): Step = with(o) {
        // Keys that are not op names, such as "text" or "data", are checked per op by allow().
        val ops = keys.filter { it in OPS }
        fun badStep(msg: String): Nothing = bad(n, msg)
        fun allow(op: String, vararg extra: String) {
            for (k in keys) if (k != op && k !in extra) badStep("unknown key \"${clip(k)}\" for $op; ${shapes(mode)}")
        }
        fun sel(op: String): String = (this[op].text()
            ?: badStep("$op needs a CSS selector string"))
            .also { require(it.isNotBlank() && it.length <= MAX_SELECTOR) { "step $n: selector must be 1..$MAX_SELECTOR characters" } }
        // The listed ops leave out the one the current mode refuses, so the hint never suggests an
        // op that would then be rejected.
        if (ops.size != 1) badStep("needs exactly one of ${(OPS.filter { it != if (mode == Mode.PREVIEW) "emit" else "ask" }).joinToString()}; ${shapes(mode)}")
        val op = ops[0]
        if (mode == Mode.PREVIEW && op == "emit") badStep(
            "emit fakes bridge events and works only in apps.verify; apps.preview uses the real " +
                "bridge: use an ask step to have the user cause the real event")
        if (mode == Mode.VERIFY && op == "ask") badStep(
            "ask works only in apps.preview (the real bridge in the visible Preview); " +
                "apps.verify fakes events with emit")
        when (op) {
            "click", "scroll" -> {
                allow(op)
                val s = sel(op)
                return Step("$op ${clip(s)}", obj("op" to op, "sel" to s))
            }
            "ask" -> {
                allow(op, "options", "input", "expect")
                // Whitespace is collapsed before the length check, so runs of spaces and newlines
                // count as one character.
                val text = this[op].text()?.trim()?.replace(Regex("\\s+"), " ")
                    ?: badStep("ask needs the text to show the user")
                require(text.isNotEmpty() && text.length <= MAX_ASK) { "step $n: ask text must be 1..$MAX_ASK characters" }
                val options = this["options"]?.let { raw ->
                    val arr = raw as? JsonArray
                        ?: badStep("options must be an array of 2..6 strings")
                    require(arr.size in 2..6) { "step $n: options: give 2..6 choices" }
                    val opts = arr.map { el ->
                        val p = el as? JsonPrimitive
                        // Numbers and booleans are refused even though their content could be read
                        // as text.
                        if (p == null || !p.isString) badStep("options must be strings")
                        val s = p.content.trim().replace(Regex("\\s+"), " ")
                        require(s.isNotEmpty() && s.length <= 40) { "step $n: options: each choice is 1..40 characters" }
                        // The launcher always adds a Skip button, so such options are refused.
                        require(escapeKey(s) !in ESCAPES) {
                            "step $n: options: \"${clip(s)}\" is not needed, the launcher always adds a Skip button"
                        }
                        s
                    }
                    val seen = HashSet<String>()
                    // Duplicates are compared case-insensitively, so "Yes" and "yes" clash. The
                    // expect check below is exact and case-sensitive.
                    for (s in opts) if (!seen.add(s.lowercase())) badStep("options: \"${clip(s)}\" is listed twice")
                    opts
                }
                val input = this["input"]?.let { p ->
                    (p.text()?.takeIf { it == "text" || it == "number" })
                        ?: badStep("input must be \"text\" or \"number\"")
                }
                // An ask step gets either choices or an answer box, never both.
                require(input == null || options == null) { "step $n: input cannot be combined with options" }
                val expect = this["expect"]?.let { p ->
                    (p.text() ?: badStep("expect must be a string")).trim().replace(Regex("\\s+"), " ")
                }
                expect?.let {
                    // expect is compared after the same trim and whitespace collapse as the
                    // options. Case still has to match.
                    require(options != null) { "step $n: expect needs options, e.g. \"options\":[\"Yes\",\"No\"]" }
                    require(it in options) {
                        "step $n: expect \"${clip(it)}\" is not one of the options"
                    }
                }
                return Step("ask", buildJsonObject {
                    put("op", op); put("text", text)
                    options?.let { put("options", JsonArray(it.map { opt -> JsonPrimitive(opt) })) }
                    input?.let { put("input", it) }
                    expect?.let { put("expect", it) }
                })
            }
            "emit" -> {
                allow(op, "data", "ms")
                // A missing or non-text event becomes the empty string. That fails EVENT, because
                // the pattern needs a leading letter.
                val event = this["emit"].text() ?: ""
                require(event.matches(EVENT)) { "step $n: emit needs an event name, e.g. sensors.reading" }
                // Without data, one empty object is emitted.
                val data = this["data"] ?: JsonObject(emptyMap())
                require(data is JsonObject || data is JsonArray) {
                    "step $n: emit data must be an object or an array of objects"
                }
                // An empty array is refused, because the runner would then emit nothing and still
                // pass the step.
                require(data !is JsonArray || data.isNotEmpty()) { "step $n: emit data array is empty" }
                // Only an absent ms gets the default. An explicit null fails num() and is reported
                // as out of range.
                val ms = if (this["ms"] == null) DEFAULT_EMIT_MS
                    else this["ms"].num(0, MAX_EMIT_MS) ?: bad(n, "emit ms must be 0..$MAX_EMIT_MS")
                // The label shows the item count for arrays. For example, three items give "emit
                // sensors.reading ×3".
                val many = if (data is JsonArray) " ×${data.size}" else ""
                return Step("emit $event$many", JsonObject(mapOf(
                    "op" to JsonPrimitive(op), "event" to JsonPrimitive(event), "data" to data, "ms" to JsonPrimitive(ms))))
            }
            "type" -> {
                allow(op, "text")
                val s = sel(op)
                val text = this["text"].text() ?: bad(n, "type needs \"text\"")
                return Step("type ${clip(s)} ${quote(text)}", obj("op" to op, "sel" to s, "text" to text))
            }
            "wait" -> {
                allow(op)
                // A fractional value within range is accepted and truncated. For example, 12.7
                // waits 12 ms.
                val ms = this[op].num(0, MAX_WAIT_MS) ?: bad(n, "wait needs milliseconds 0..$MAX_WAIT_MS")
                return Step("wait $ms", obj("op" to op, "ms" to ms))
            }
            else -> { // assert: exactly one check, plus the selector
                // Unknown keys are reported before the count check, so a typo names the key
                // instead of just "needs exactly one".
                val extra = keys.filter { it != op }
                extra.firstOrNull { it !in CHECKS }?.let { badStep("unknown key \"${clip(it)}\" for assert; checks: ${CHECKS.joinToString()}") }
                require(extra.size == 1) { "step $n: assert needs exactly one of ${CHECKS.joinToString()}" }
                val s = sel(op)
                val check = extra[0]
                val v = this[check]
                when (check) {
                    "visible", "exists" -> {
                        // Only JSON true or false is accepted here. The strings "true" and "false"
                        // are refused.
                        val b = v.bool() ?: bad(n, "$check must be true or false")
                        // The passing state reads naturally: "assert #flash visible".
                        val want = if (check == "visible") (if (b) "visible" else "hidden") else if (b) "exists" else "absent"
                        return Step("assert ${clip(s)} $want", JsonObject(mapOf(
                            "op" to JsonPrimitive(op), "sel" to JsonPrimitive(s),
                            "check" to JsonPrimitive(check), "want" to JsonPrimitive(b))))
                    }
                    "attr" -> {
                        val m = v as? JsonObject
                            ?: bad(n, "attr must be one {\"name\":\"value\"} pair (value null = absent)")
                        require(m.size == 1) { "step $n: attr must be one {\"name\":\"value\"} pair (value null = absent)" }
                        val (id, want) = m.entries.first()
                        require(id.isNotBlank() && id.length <= 64) { "step $n: attr name must be 1..64 characters" }
                        // A null value asks the page for the attribute to be absent. The runner
                        // compares against getAttribute, which returns null for a missing
                        // attribute.
                        val expected = if (want is JsonNull) null else (want.text() ?: bad(n, "attr value must be a string or null"))
                        val what = expected?.let { quote(it) } ?: "absent"
                        return Step("assert ${clip(s)} attr ${clip(id)}=$what", JsonObject(mapOf(
                            "op" to JsonPrimitive(op), "sel" to JsonPrimitive(s), "check" to JsonPrimitive(check),
                            "name" to JsonPrimitive(id), "want" to JsonPrimitive(expected))))
                    }
                    else -> {
                        val expected = v.text() ?: bad(n, "$check must be a string")
                        return Step("assert ${clip(s)} $check ${quote(expected)}",
                            obj("op" to op, "sel" to s, "check" to check, "want" to expected))
                    }
                }
            }
        }
    }

    // Takes the value inline or as a JSON string (decoded one level); either way bounded by MAX_JSON.
    private fun decode(raw: JsonElement?, name: String): JsonElement? = when {
        raw == null || raw is JsonNull -> null
        // A JSON string is decoded exactly one level. A string that decodes to another string
        // stays that string, and the caller then rejects its type.
        raw is JsonPrimitive && raw.isString -> raw.content.let {
            // A blank string reads the same as an omitted value.
            if (it.isBlank()) null
            else {
                // The size is checked both before parsing and on the re-serialized result, so
                // inline and string-wrapped values are held to the same bound.
                require(it.length <= MAX_JSON) { "$name is too large (max ${MAX_JSON / 1024} KB)" }
                runCatching { Json.parseToJsonElement(it) }
                    .getOrElse { e -> throw IllegalArgumentException("$name is not valid JSON: ${clip(e.message.orEmpty())}") }
                    .also { el -> require(el.toString().length <= MAX_JSON) { "$name is too large (max ${MAX_JSON / 1024} KB)" } }
            }
        }
        else -> raw.also { require(it.toString().length <= MAX_JSON) { "$name is too large (max ${MAX_JSON / 1024} KB)" } }
    }

    // A value's JSON as a JS expression: JSON.parse of a string literal, with U+2028/U+2029 escaped.
    private fun literal(json: JsonElement): String = "JSON.parse(" + JsonPrimitive(json.toString()).toString()
        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")"

    private fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
    private fun JsonElement?.num(min: Int, max: Int): Int? =
        (this as? JsonPrimitive)?.doubleOrNull?.takeIf { it.isFinite() && it >= min && it <= max }?.toInt()
    private fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.contentOrNull

    // Numbers stay numbers; every other value becomes a string.
    private fun obj(vararg pairs: Pair<String, Any>): JsonObject = JsonObject(pairs.associate {
        // Int values such as ms stay JSON numbers, which the runner needs for setTimeout.
        // Everything else is sent as a string.
        it.first to when (val v = it.second) { is Number -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
    })

    // A step error names the step number.
    private fun bad(n: Int, msg: String): Nothing = throw IllegalArgumentException("step $n: $msg")
    /**
     * Whitespace is collapsed before clipping. A string over 60 characters keeps its first 60 and
     * gets "…".
     */
    private fun clip(s: String): String {
        val one = s.replace(Regex("\\s+"), " ")
        return if (one.length > 60) one.take(60) + "…" else one
    }
    /**
     * The text is clipped first and then JSON-quoted, so quotes and control characters show
     * escaped in labels.
     */
    private fun quote(s: String): String = JsonPrimitive(clip(s)).toString()
}
