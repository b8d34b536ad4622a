#!/usr/bin/env python3
"""Stand-in for an outside MCP server (none can be reached here). Python 3 standard library only.

Speaks MCP's streamable HTTP transport (protocol 2025-03-26) the plain-JSON way: every JSON-RPC
request POSTed to /mcp gets one application/json reply; notifications get 202; DELETE ends the
session. It serves one real tool, `add` (the sum of two numbers, a read-only tool).

    python3 stubs/mcp/server.py [--port N]     (0 or no port: a free one; prints "port N")
"""
import argparse, json, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TOOLS = [{
    "name": "add",
    "description": "Adds two numbers.",
    "inputSchema": {"type": "object", "properties": {"a": {"type": "number"}, "b": {"type": "number"}},
                    "required": ["a", "b"]},
    "annotations": {"readOnlyHint": True},
}]


def answer(method, params):
    if method == "initialize":
        return {"protocolVersion": params.get("protocolVersion", "2025-03-26"), "capabilities": {"tools": {}},
                "serverInfo": {"name": "stub-mcp", "version": "1"}}
    if method == "tools/list":
        return {"tools": TOOLS}
    if method == "tools/call" and params.get("name") == "add":
        args = params.get("arguments") or {}
        total = args.get("a", 0) + args.get("b", 0)
        return {"content": [{"type": "text", "text": str(total)}], "isError": False}
    raise LookupError(method)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def send(self, code, body=None, headers=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        for k, v in headers:
            self.send_header(k, v)
        if body is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path.split("?")[0] != "/mcp":
            return self.send(404)
        msg = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if "id" not in msg:
            return self.send(202)
        headers = [("Mcp-Session-Id", uuid.uuid4().hex)] if msg.get("method") == "initialize" else []
        try:
            reply = {"jsonrpc": "2.0", "id": msg["id"], "result": answer(msg.get("method"), msg.get("params") or {})}
        except LookupError as e:
            reply = {"jsonrpc": "2.0", "id": msg["id"], "error": {"code": -32601, "message": f"unknown: {e}"}}
        self.send(200, reply, headers)

    def do_DELETE(self):
        self.send(200)


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    server = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print(f"port {server.server_port}", flush=True)
    server.serve_forever()
