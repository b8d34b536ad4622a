#!/usr/bin/env python3
"""Stand-in LLM API server for Mika (an LLM can't be had here). Python 3 standard library only.

Speaks the four wire formats the app's model clients use, streaming (SSE) included, plus model
listing. Paths are matched by their ending, so any base URL prefix works:
  POST .../chat/completions                      OpenAI-compatible Chat Completions
  POST .../responses                             OpenAI Responses
  POST .../v1/messages                           Anthropic Messages
  POST .../models/<m>:generateContent            Gemini (and :streamGenerateContent?alt=sse)
  GET  .../models (OpenAI; Anthropic when x-api-key is sent), .../v1beta/models (Gemini)
  POST .../audio/transcriptions                  OpenAI speech-to-text (multipart, a WAV "file")

Replies are computed from each request: lines of the latest user message that name an offered tool
followed by a JSON object are tool calls, made in order one per turn (counting the tool results
already in the request); after the last one it answers with text built from those results. With
no tool named it answers with text derived from the latest user message. A transcription is no
recognition: its text describes the uploaded audio (length and loudness, see describe_audio).
A model it does not list gets 404 (model_not_found). An API key starting with "bad" gets 401; a key "busy-N..." gets 429 (Retry-After: 0) on its
first N requests.

Start: python3 stubs/llm/llm_stub.py [--host 127.0.0.1] [--port 8765]   (prints "listening <port>")
"""
import argparse, email.parser, email.policy, io, json, math, re, struct, sys, threading, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODELS = ["stub-chat", "stub-vision"]
_busy, _lock = {}, threading.Lock()


def text_of(content):
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "\n".join(text_of(c.get("text", c.get("content", ""))) if isinstance(c, dict) else str(c) for c in content)
    return "" if content is None else str(content)


def events(wire, req):
    """The conversation as ("user", text) / ("call", id, name, args) / ("result", id, content)."""
    out = []
    if wire == "chat":
        for m in req.get("messages", []):
            if m.get("role") == "user":
                out.append(("user", text_of(m.get("content"))))
            elif m.get("role") == "tool":
                out.append(("result", m.get("tool_call_id"), text_of(m.get("content"))))
            for c in m.get("tool_calls") or []:
                out.append(("call", c["id"], c["function"]["name"], c["function"].get("arguments", "{}")))
    elif wire == "responses":
        for it in req.get("input", []):
            t = it.get("type", "message")
            if t == "message" and it.get("role") == "user":
                out.append(("user", text_of(it.get("content"))))
            elif t == "function_call":
                out.append(("call", it["call_id"], it["name"], it.get("arguments", "{}")))
            elif t == "function_call_output":
                out.append(("result", it["call_id"], text_of(it.get("output"))))
    elif wire == "anthropic":
        for m in req.get("messages", []):
            blocks = m["content"] if isinstance(m["content"], list) else [{"type": "text", "text": m["content"]}]
            texts = [b["text"] for b in blocks if b.get("type") == "text"]
            for b in blocks:
                if b.get("type") == "tool_use":
                    out.append(("call", b["id"], b["name"], json.dumps(b.get("input", {}))))
                elif b.get("type") == "tool_result":
                    out.append(("result", b["tool_use_id"], text_of(b.get("content"))))
            if m["role"] == "user" and texts:
                out.append(("user", "\n".join(texts)))
    else:  # gemini
        for c in req.get("contents", []):
            texts = [p["text"] for p in c.get("parts", []) if "text" in p]
            for p in c.get("parts", []):
                if "functionCall" in p:
                    fc = p["functionCall"]
                    out.append(("call", fc.get("id") or fc["name"], fc["name"], json.dumps(fc.get("args", {}))))
                elif "functionResponse" in p:
                    fr = p["functionResponse"]
                    out.append(("result", fr["name"], text_of(fr.get("response", {}).get("content", fr.get("response")))))
            if c.get("role") == "user" and texts:
                out.append(("user", "\n".join(texts)))
    return out


def tool_schemas(wire, req):
    if wire == "chat":
        return {t["function"]["name"]: t["function"].get("parameters") or {} for t in req.get("tools", [])}
    if wire == "gemini":
        return {f["name"]: f.get("parameters") or {} for t in req.get("tools", []) for f in t.get("functionDeclarations", [])}
    return {t["name"]: t.get("input_schema") or t.get("parameters") or {} for t in req.get("tools", [])}


def tool_names(wire, req):
    return list(tool_schemas(wire, req))


def planned_calls(text, names, no_args=()):
    """Lines naming an offered tool with JSON arguments; a tool that takes none may be named alone."""
    calls = []
    for line in text.splitlines():
        for name in names:
            m = re.search(r"(?<![\w-])" + re.escape(name) + r"(?![\w-])\W*?(\{.*\})", line)
            if m:
                try:
                    calls.append((name, json.dumps(json.loads(m.group(1)))))
                except ValueError:
                    continue
                break
            if name in no_args and re.search(r"(?<![\w-])" + re.escape(name) + r"(?![\w-])", line):
                calls.append((name, "{}"))
                break
    return calls


def decide(wire, req):
    """("call", id, name, args) for the next planned tool call, else ("text", answer)."""
    evs, schemas = events(wire, req), tool_schemas(wire, req)
    names = list(schemas)
    no_args = {n for n, sc in schemas.items() if not sc.get("properties")}
    users = [i for i, e in enumerate(evs) if e[0] == "user"]
    for i in reversed(users):
        plan = planned_calls(evs[i][1], names, no_args)
        if plan:
            results = [e for e in evs[i + 1:] if e[0] == "result"]
            if len(results) < len(plan):
                name, args = plan[len(results)]
                return ("call", "call_%d" % (len(results) + 1), name, args)
            called = {e[1]: e[2] for e in evs[i + 1:] if e[0] == "call"}
            return ("text", "Done. " + "; ".join("%s: %s" % (called.get(r[1], r[1]), r[2]) for r in results))
    last = evs[users[-1]][1].strip() if users else ""
    first = next((l.strip() for l in last.splitlines() if l.strip()), "")
    return ("text", ("You said: " + first[:200]) if first else "Hello from the stand-in model.")


def describe_audio(pcm, rate):
    """Plain text about 16-bit mono PCM: its length and RMS level, e.g. "1.5 s of audio, level 0.25"."""
    samples = struct.unpack("<%dh" % (len(pcm) // 2), pcm[:len(pcm) // 2 * 2])
    level = math.sqrt(sum(x * x for x in samples) / len(samples)) / 32768 if samples else 0.0
    return "%.1f s of %s" % (len(samples) / rate, "audio, level %.2f" % level if level >= 0.01 else "silence")


def transcription(content_type, body):
    """The text for a multipart /audio/transcriptions upload (its "file" part, a WAV)."""
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    for part in msg.iter_parts():
        if part.get_param("name", header="content-disposition") == "file":
            with wave.open(io.BytesIO(part.get_payload(decode=True))) as w:
                return describe_audio(w.readframes(w.getnframes()), w.getframerate())
    return None


def pieces(s):
    n = max(1, len(s) // 3)
    return [s[i:i + n] for i in range(0, len(s), n)] or [""]


def usage(req, out):
    return max(1, len(json.dumps(req)) // 4), max(1, len(out) // 4)


def render(wire, req, d, model, stream):
    """(status, content type, body text or list of SSE events)."""
    inp, outp = usage(req, d[-1])
    call = d[0] == "call"
    if wire == "chat":
        if not stream:
            msg = {"role": "assistant", "content": None if call else d[1]}
            if call:
                msg["tool_calls"] = [{"id": d[1], "type": "function", "function": {"name": d[2], "arguments": d[3]}}]
            return {"id": "chatcmpl-stub", "object": "chat.completion", "model": model,
                    "choices": [{"index": 0, "message": msg, "finish_reason": "tool_calls" if call else "stop"}],
                    "usage": {"prompt_tokens": inp, "completion_tokens": outp, "total_tokens": inp + outp}}
        def chunk(delta, finish=None):
            return (None, {"id": "chatcmpl-stub", "object": "chat.completion.chunk", "model": model,
                           "choices": [{"index": 0, "delta": delta, "finish_reason": finish}]})
        evs = [chunk({"role": "assistant", "content": ""})]
        if call:
            evs.append(chunk({"tool_calls": [{"index": 0, "id": d[1], "type": "function", "function": {"name": d[2], "arguments": ""}}]}))
            evs += [chunk({"tool_calls": [{"index": 0, "function": {"arguments": p}}]}) for p in pieces(d[3])]
        else:
            evs += [chunk({"content": p}) for p in pieces(d[1])]
        evs.append(chunk({}, "tool_calls" if call else "stop"))
        if (req.get("stream_options") or {}).get("include_usage"):
            evs.append((None, {"id": "chatcmpl-stub", "object": "chat.completion.chunk", "choices": [],
                               "usage": {"prompt_tokens": inp, "completion_tokens": outp, "total_tokens": inp + outp}}))
        return evs + [(None, "[DONE]")]
    if wire == "responses":
        item = ({"type": "function_call", "id": "fc_" + d[1], "call_id": d[1], "name": d[2], "arguments": d[3], "status": "completed"}
                if call else {"type": "message", "id": "msg_stub", "role": "assistant", "status": "completed",
                              "content": [{"type": "output_text", "text": d[1], "annotations": []}]})
        resp = {"id": "resp_stub", "object": "response", "status": "completed", "model": model, "output": [item],
                "usage": {"input_tokens": inp, "output_tokens": outp, "total_tokens": inp + outp}}
        if not stream:
            return resp
        evs = [("response.created", {"type": "response.created", "response": dict(resp, status="in_progress", output=[])})]
        if not call:
            evs += [("response.output_text.delta", {"type": "response.output_text.delta", "output_index": 0, "delta": p}) for p in pieces(d[1])]
        evs.append(("response.output_item.done", {"type": "response.output_item.done", "output_index": 0, "item": item}))
        return evs + [("response.completed", {"type": "response.completed", "response": resp})]
    if wire == "anthropic":
        block = {"type": "tool_use", "id": d[1], "name": d[2], "input": json.loads(d[3])} if call else {"type": "text", "text": d[1]}
        stop = "tool_use" if call else "end_turn"
        if not stream:
            return {"id": "msg_stub", "type": "message", "role": "assistant", "model": model, "content": [block],
                    "stop_reason": stop, "usage": {"input_tokens": inp, "output_tokens": outp}}
        evs = [("message_start", {"type": "message_start", "message": {"id": "msg_stub", "type": "message", "role": "assistant",
                "model": model, "content": [], "usage": {"input_tokens": inp, "output_tokens": 1}}})]
        if call:
            evs.append(("content_block_start", {"type": "content_block_start", "index": 0, "content_block": dict(block, input={})}))
            evs += [("content_block_delta", {"type": "content_block_delta", "index": 0, "delta": {"type": "input_json_delta", "partial_json": p}}) for p in pieces(d[3])]
        else:
            evs.append(("content_block_start", {"type": "content_block_start", "index": 0, "content_block": {"type": "text", "text": ""}}))
            evs += [("content_block_delta", {"type": "content_block_delta", "index": 0, "delta": {"type": "text_delta", "text": p}}) for p in pieces(d[1])]
        evs.append(("content_block_stop", {"type": "content_block_stop", "index": 0}))
        evs.append(("message_delta", {"type": "message_delta", "delta": {"stop_reason": stop}, "usage": {"output_tokens": outp}}))
        return evs + [("message_stop", {"type": "message_stop"})]
    part = {"functionCall": {"id": d[1], "name": d[2], "args": json.loads(d[3])}} if call else None
    meta = {"promptTokenCount": inp, "candidatesTokenCount": outp, "totalTokenCount": inp + outp}
    def cand(parts, finish=None):
        c = {"content": {"role": "model", "parts": parts}, "index": 0}
        if finish:
            c["finishReason"] = finish
        return c
    if not stream:
        return {"candidates": [cand([part] if call else [{"text": d[1]}], "STOP")], "usageMetadata": meta, "modelVersion": model}
    if call:
        return [(None, {"candidates": [cand([part], "STOP")], "usageMetadata": meta})]
    ps = pieces(d[1])
    return [(None, {"candidates": [cand([{"text": p}], "STOP" if i == len(ps) - 1 else None)]} | ({"usageMetadata": meta} if i == len(ps) - 1 else {}))
            for i, p in enumerate(ps)]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send(self, status, obj, headers=()):
        body = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def key(self):
        auth = self.headers.get("Authorization", "")
        return (auth[7:] if auth.startswith("Bearer ") else "") or self.headers.get("x-api-key") or self.headers.get("x-goog-api-key") or ""

    def refused(self):
        key = self.key()
        if key.startswith("bad"):
            self.send(401, {"error": {"message": "Invalid API key", "type": "authentication_error", "code": "invalid_api_key"}})
            return True
        m = re.match(r"busy-(\d+)", key)
        if m:
            with _lock:
                seen = _busy[key] = _busy.get(key, 0) + 1
            if seen <= int(m.group(1)):
                self.send(429, {"error": {"message": "Rate limit reached", "type": "rate_limit_error"}}, [("Retry-After", "0")])
                return True
        return False

    def do_GET(self):
        path = self.path.split("?")[0].rstrip("/")
        if self.refused():
            return
        if path.endswith("/v1beta/models"):
            self.send(200, {"models": [{"name": "models/" + m, "displayName": m, "inputTokenLimit": 128000,
                                        "supportedGenerationMethods": ["generateContent"]} for m in MODELS]})
        elif path.endswith("/models") and self.headers.get("x-api-key"):
            self.send(200, {"data": [{"type": "model", "id": m, "display_name": m} for m in MODELS],
                            "has_more": False, "first_id": MODELS[0], "last_id": MODELS[-1]})
        elif path.endswith("/models"):
            self.send(200, {"object": "list", "data": [{"id": m, "object": "model", "owned_by": "stub"} for m in MODELS]})
        else:
            self.send(404, {"error": {"message": "not found: " + path}})

    def do_POST(self):
        path = self.path.split("?")[0].rstrip("/")
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.refused():
            return
        if path.endswith("/audio/transcriptions"):
            text = transcription(self.headers.get("Content-Type", ""), raw)
            if text is None:
                return self.send(400, {"error": {"message": "no audio file"}})
            return self.send(200, {"text": text})
        req = json.loads(raw or b"{}")
        gm = re.search(r"/models/([^/:]+):(generateContent|streamGenerateContent)$", path)
        if path.endswith("/chat/completions"):
            wire, stream = "chat", bool(req.get("stream"))
        elif path.endswith("/responses"):
            wire, stream = "responses", req.get("stream", True)
        elif path.endswith("/messages"):
            wire, stream = "anthropic", bool(req.get("stream"))
        elif gm:
            wire, stream = "gemini", gm.group(2) == "streamGenerateContent"
        else:
            return self.send(404, {"error": {"message": "not found: " + path}})
        model = gm.group(1) if gm else req.get("model", MODELS[0])
        if model not in MODELS:
            return self.send(404, {"error": {"message": "The model `%s` does not exist" % model, "type": "invalid_request_error",
                                             "code": "model_not_found"}})
        out = render(wire, req, decide(wire, req), model, stream)
        if not stream:
            return self.send(200, out)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        for name, data in out:
            text = data if isinstance(data, str) else json.dumps(data)
            self.wfile.write(((("event: %s\n" % name) if name else "") + "data: %s\n\n" % text).encode())
            self.wfile.flush()
        self.close_connection = True


def main(handler=None, description="Stand-in LLM API server", port=8765):
    ap = argparse.ArgumentParser(description=description)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=port, help="0 picks a free port")
    a = ap.parse_args()
    server = ThreadingHTTPServer((a.host, a.port), handler or Handler)
    print("listening %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
