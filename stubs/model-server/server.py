#!/usr/bin/env python3
"""Stand-in for the agent's model server (no model can be had here).

Speaks the protocol the app's model client uses: POST .../chat/completions with a Bearer key and
"stream": true, answered with OpenAI-style `data:` chunks ending with `data: [DONE]`. The reply is
computed from the request:
  - the last message is a tool result: a final text built from that result;
  - the last user message names some of the request's tools (each optionally followed by a JSON
    object of arguments): a streamed call of each, in the order named;
  - otherwise: a text drawn from the last user message.
A missing key gets 401, a malformed request or one with a tool call that no tool message answers
400, any path but /v1/chat/completions 404, each with {"error":{"message":...}}.

Start: python3 stubs/model-server/server.py [--port 8765]   (port 0 picks a free one)
and point filesDir/config/agent.toml at it: api_base = "http://127.0.0.1:<port>/v1"
"""
import argparse
import json
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

calls = 0


def text_of(content):
    """The text of a message content: a string, or the text parts of a list."""
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return " ".join(p.get("text", "") for p in content if isinstance(p, dict) and p.get("type") == "text")
    return ""


def tool_requests(text, tools):
    """(name, arguments) for each offered tool the text names, in order; a name inside arguments is no call."""
    names = [t.get("function", {}).get("name", "") for t in tools or []]
    hits = sorted((m.start(), n) for n in names if n for m in re.finditer(r"(?<![\w.])" + re.escape(n) + r"(?![\w.])", text))
    wanted, end = [], 0
    for at, name in hits:
        if at < end:
            continue
        end = at + len(name)
        rest = text[end:]
        args = "{}"
        brace = rest.find("{")
        if brace >= 0 and not rest[:brace].strip():
            try:
                obj, size = json.JSONDecoder().raw_decode(rest[brace:])
                args = json.dumps(obj)
                end += brace + size
            except ValueError:
                pass
        wanted.append((name, args))
    return wanted


def unanswered(messages):
    """Ids of the tool calls that no tool message answers."""
    asked = {c.get("id") for m in messages for c in m.get("tool_calls") or []}
    return asked - {m.get("tool_call_id") for m in messages if m.get("role") == "tool"}


def reply_for(req):
    """(text, tool calls) for a request."""
    global calls
    messages = req.get("messages") or []
    last = next((m for m in reversed(messages) if m.get("role") != "system"), messages[-1])
    if last.get("role") == "tool":
        result = text_of(last.get("content")).strip()
        first = result.splitlines()[0] if result else "(empty)"
        lines = len(result.splitlines())
        return f"{last.get('name') or 'The tool'} answered ({lines} lines): {first[:200]}", []
    user = next((m for m in reversed(messages) if m.get("role") == "user"), {})
    text = text_of(user.get("content")).strip()
    tool_calls = []
    for name, args in tool_requests(text, req.get("tools")):
        calls += 1
        tool_calls.append({"id": f"call_{calls}", "name": name, "arguments": args})
    if tool_calls:
        return "", tool_calls
    words = text.split()
    return (f"You wrote {len(words)} words: {text}" if words else "You sent an empty message."), []


class Handler(BaseHTTPRequestHandler):
    def fail(self, code, message):
        body = json.dumps({"error": {"message": message, "code": code}}).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def chunk(self, obj):
        self.wfile.write(b"data: " + json.dumps(obj).encode() + b"\n\n")
        self.wfile.flush()

    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            return self.fail(404, f"no route {self.path}")
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or not auth[7:].strip():
            return self.fail(401, "No API key")
        raw = self.rfile.read(int(self.headers.get("Content-Length", "0") or 0))
        try:
            req = json.loads(raw)
            assert req.get("messages")
        except (ValueError, AssertionError):
            return self.fail(400, "messages required")
        missing = unanswered(req["messages"])
        if missing:
            return self.fail(400, "no tool message answers " + ", ".join(sorted(missing)))
        text, tool_calls = reply_for(req)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.end_headers()
        base = {"id": "gen-stand-in", "object": "chat.completion.chunk", "model": req.get("model", "")}
        for piece in re.findall(r"\S+\s*", text):
            self.chunk({**base, "choices": [{"index": 0, "delta": {"content": piece}}]})
        for i, call in enumerate(tool_calls):
            half = len(call["arguments"]) // 2
            self.chunk({**base, "choices": [{"index": 0, "delta": {"tool_calls": [{"index": i, "id": call["id"], "type": "function",
                        "function": {"name": call["name"], "arguments": call["arguments"][:half]}}]}}]})
            self.chunk({**base, "choices": [{"index": 0, "delta": {"tool_calls": [{"index": i, "function": {"arguments": call["arguments"][half:]}}]}}]})
        usage = {"prompt_tokens": len(raw) // 4, "completion_tokens": (len(text) + len(json.dumps(tool_calls))) // 4}
        self.chunk({**base, "choices": [{"index": 0, "delta": {}, "finish_reason": "tool_calls" if tool_calls else "stop"}], "usage": usage})
        self.wfile.write(b"data: [DONE]\n\n")

    def log_message(self, fmt, *args):
        pass


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8765)
    server = ThreadingHTTPServer(("127.0.0.1", p.parse_args().port), Handler)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
