package app.deft.agent

import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the self-contained source evaluated for an `isolate`-runtime tool. Pure and deterministic —
 * no I/O, no clock.
 *
 * Contract: [source] uses plain function declarations, only the named handler is called with the JSON
 * params as its single argument, and it MUST return a JSON-serializable value. The tool's declarations
 * are wrapped in an IIFE and the result is JSON-encoded inside the script, so the host receives exactly
 * one string.
 */
object IsolateScript {

    /** Cap on guest heap. */
    const val MAX_HEAP_BYTES = 4L * 1024 * 1024

    /** Wall-clock deadline for one `eval` call. */
    const val EVAL_TIMEOUT_MS = 300L

    /** Cap on the handler's JSON result. */
    const val MAX_RESULT_BYTES = 64 * 1024

    /**
     * The one-expression source to evaluate: [source] in strict mode, then `fn(JSON.parse(params))`
     * JSON-encoded in place. Calling a missing/non-function [fn] throws an explicit error, and a
     * returned Promise is refused outright since handlers must be synchronous; `undefined` results
     * become JSON `null`.
     */
    fun build(source: String, fn: String, paramsJson: String): String {
        // JSON-encode the params string so hostile payloads (inner quotes, braces, newlines) can't
        // break out of the JSON.parse argument — it arrives as a valid JS string expression.
        val paramsLiteral = JsonPrimitive(paramsJson).toString()
        return buildString {
            append("(function(){\n")
            append("\"use strict\";\n")
            append(source)
            append("\n;\n")
            append("if(typeof ").append(fn).append("!=='function')")
            append("throw new Error('handler ").append(fn).append(" is not a function: define it as a plain function declaration');\n")
            append("var __r=").append(fn).append("(JSON.parse(").append(paramsLiteral).append("));\n")
            // Promise-typed returns fail hard.
            append("if(__r&&typeof __r.then==='function')throw new Error('isolate handlers must be synchronous (no promises)');\n")
            append("var __s=JSON.stringify(__r===undefined?null:__r);\n")
            append("return __s===undefined?'null':__s;\n")
            append("})()")
        }
    }
}
