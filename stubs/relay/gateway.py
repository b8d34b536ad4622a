#!/usr/bin/env python3
"""Stand-in for a relay gateway: the user's own server that lets a computer reach the phone from
anywhere. None can be had here. Python 3 standard library only (the certificate is made with the
machine's openssl).

Speaks what the app's relay code sends and expects (src/main/java/com/pelberio/mika/core/remote/
RelayGateway.kt and RelayClient.kt), over HTTPS with a self-signed certificate for 127.0.0.1:
- POST /pair {"code"}: a pairing code the gateway issued (--code, used once) gives
  {"deviceToken": 43 base64url characters, "mcpUrl": "<origin>/mcp"}; any other code gets 401.
- DELETE /device with "Authorization: Bearer <deviceToken>": revokes the token (401 when unknown).
- GET /device, a WebSocket upgrade with the device token and "Mika-Relay-Protocol: 1": the phone's
  link (401 for an unknown token, 426 for another protocol). A newer link replaces an older one.
- Any other request is the computer's: it goes to the phone over its link as one JSON text frame
  {id, method, path, query, headers, body (Base64)}, and the phone's frame {id, status, headers,
  body} is the answer; 503 while no phone is linked, 504 when it does not answer within 60 s.

Start: python3 stubs/relay/gateway.py --cert FILE [--code CODE] [--host 127.0.0.1] [--port 0]
It writes its certificate (PEM) to FILE for clients to trust and prints "listening <port>", then
"code <CODE>" (a random code unless --code is given).
"""
import argparse, base64, json, os, secrets, ssl, subprocess, sys, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "doubao"))
from doubao_stub import Handler as WebSocket  # noqa: E402

codes = set()
tokens = set()
link = {"handler": None}
lock = threading.Lock()
waiting = {}  # request id -> [threading.Event, answer frame]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    upgrade, frame, write = WebSocket.upgrade, WebSocket.frame, WebSocket.write

    def log_message(self, *a):
        pass

    def reply(self, status, payload=None, headers=()):
        body = b"" if payload is None else payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(status)
        for k, v in headers:
            self.send_header(k, v)
        if payload is not None and not isinstance(payload, bytes):
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.lower().startswith("bearer ") else None

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        if self.path != "/pair":
            return self.forward()
        try:
            code = json.loads(self.body()).get("code")
        except ValueError:
            code = None
        with lock:
            if code not in codes:
                return self.reply(401, {"error": "unknown pairing code"})
            codes.discard(code)
            token = base64.urlsafe_b64encode(secrets.token_bytes(32)).rstrip(b"=").decode()
            tokens.add(token)
        self.reply(200, {"deviceToken": token, "mcpUrl": "https://%s/mcp" % self.headers["Host"]})

    def do_DELETE(self):
        if self.path != "/device":
            return self.forward()
        with lock:
            if self.bearer() not in tokens:
                return self.reply(401, {"error": "unknown device"})
            tokens.discard(self.bearer())
            old, link["handler"] = link["handler"], None
        if old is not None:
            old.connection.close()
        self.reply(204)

    def do_GET(self):
        if self.path != "/device":
            return self.forward()
        if self.bearer() not in tokens:
            return self.reply(401, {"error": "unknown device"})
        if self.headers.get("Mika-Relay-Protocol") != "1" or not self.headers.get("Sec-WebSocket-Key"):
            return self.reply(426, {"error": "relay protocol 1 over WebSocket"})
        self.upgrade()
        self.close_connection = True
        self.sending = threading.Lock()
        with lock:
            link["handler"] = self
        try:
            self.serve_link()
        finally:
            with lock:
                if link["handler"] is self:
                    link["handler"] = None

    do_PUT = do_PATCH = do_HEAD = lambda self: self.forward()

    def serve_link(self):
        """Reads the phone's frames: answers to forwarded requests, pings, the close."""
        while True:
            try:
                f = self.frame()
            except OSError:
                return
            if f is None:
                return
            opcode, data = f
            if opcode == 0x8:
                with self.sending:
                    return self.write(0x8, data[:2])
            if opcode == 0x9:
                with self.sending:
                    self.write(0xA, data)
            elif opcode == 0x1:
                answer = json.loads(data)
                with lock:
                    slot = waiting.get(answer.get("id"))
                if slot:
                    slot[1] = answer
                    slot[0].set()

    def forward(self):
        """The computer's request, over the phone's link."""
        body = self.body()
        with lock:
            phone = link["handler"]
        if phone is None:
            return self.reply(503, {"error": "the phone is not linked"})
        path, _, query = self.path.partition("?")
        rid = secrets.token_hex(8)
        slot = waiting[rid] = [threading.Event(), None]
        frame = {"id": rid, "method": self.command, "path": path, "query": query,
                 "headers": {k: v for k, v in self.headers.items()}, "body": base64.b64encode(body).decode()}
        try:
            with phone.sending:
                phone.write(0x1, json.dumps(frame).encode())
            answered = slot[0].wait(60)
        except OSError:
            answered = False
        finally:
            waiting.pop(rid, None)
        if not answered:
            return self.reply(504, {"error": "the phone did not answer"})
        answer = slot[1]
        headers = [(k, v) for k, v in (answer.get("headers") or {}).items() if k.lower() != "content-length"]
        self.send_response(answer.get("status", 502))
        for k, v in headers:
            self.send_header(k, v)
        data = base64.b64decode(answer.get("body") or "")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="Stand-in relay gateway")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=0, help="0 picks a free port")
    ap.add_argument("--cert", required=True, help="where to write the gateway's certificate (PEM)")
    ap.add_argument("--code", default=secrets.token_urlsafe(9), help="the pairing code it issues")
    a = ap.parse_args()
    key = os.path.join(tempfile.mkdtemp(), "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", a.cert,
                    "-days", "2", "-subj", "/CN=" + a.host, "-addext", "subjectAltName=IP:%s,DNS:localhost" % a.host],
                   check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(a.cert, key)
    server = ThreadingHTTPServer((a.host, a.port), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True)
    codes.add(a.code)
    print("listening %d\ncode %s" % (server.server_address[1], a.code), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
