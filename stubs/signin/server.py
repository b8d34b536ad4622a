#!/usr/bin/env python3
"""Stand-in for the ChatGPT account sign-in service that core/chatgpt/ChatGptAuth.kt talks to.

The real service is not in the project; this one plays its OAuth round (authorization code + PKCE):
  GET  /oauth/authorize  registers a client for host_id when none is given, then answers with a 302
                         to redirect_uri?code=..&state=..&client_id=.. (what a user's consent would do)
  POST /oauth/token      authorization_code (checks the code, client and PKCE verifier) or refresh_token;
                         answers access/refresh/id tokens (id token unsigned: iss, aud, sub, email, nonce, exp)
  POST /oauth/revoke     forgets a refresh token
A bad code, verifier or refresh token gets 400 {"error": "invalid_grant"}.

    python3 stubs/signin/server.py [--port N]   (0 or no port: a free one; prints "port N")

Point the app at it with the system property mika.chatgpt.issuer=http://127.0.0.1:N
"""
import argparse, base64, hashlib, json, secrets, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlencode, urlsplit, parse_qs


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    codes, refresh, clients = {}, {}, {}

    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *a):
            pass

        def reply(self, status, body=None, headers=()):
            data = json.dumps(body).encode() if body is not None else b""
            self.send_response(status)
            for k, v in headers:
                self.send_header(k, v)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def issuer(self):
            return "http://%s:%d" % self.server.server_address[:2]

        def tokens(self, grant):
            access, rt = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
            refresh[rt] = grant
            claims = {"iss": self.issuer(), "aud": grant["client_id"], "sub": "user-1",
                      "email": "user@example.com", "nonce": grant["nonce"], "exp": int(time.time()) + 3600}
            id_token = b64(b'{"alg":"none"}') + "." + b64(json.dumps(claims).encode()) + "."
            return {"access_token": access, "refresh_token": rt, "id_token": id_token, "expires_in": 3600,
                    "token_type": "Bearer", "scope": "openid email offline_access chatgpt.tokens.use.direct"}

        def do_GET(self):
            url = urlsplit(self.path)
            if url.path != "/oauth/authorize":
                return self.reply(404, {"error": "not_found"})
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            client = q.get("client_id") or clients.setdefault(q.get("host_id", ""), "client-" + secrets.token_hex(4))
            code = secrets.token_urlsafe(16)
            codes[code] = {"client_id": client, "challenge": q.get("code_challenge", ""),
                           "redirect_uri": q.get("redirect_uri", ""), "nonce": q.get("nonce", "")}
            target = q.get("redirect_uri", "") + "?" + urlencode({"code": code, "state": q.get("state", ""), "client_id": client})
            self.reply(302, headers=[("Location", target)])

        def do_POST(self):
            length = int(self.headers.get("Content-Length", "0"))
            form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
            path = urlsplit(self.path).path
            if path == "/oauth/revoke":
                refresh.pop(form.get("token", ""), None)
                return self.reply(200, {})
            if path != "/oauth/token":
                return self.reply(404, {"error": "not_found"})
            if form.get("grant_type") == "authorization_code":
                grant = codes.pop(form.get("code", ""), None)
                verifier = form.get("code_verifier", "").encode()
                if (grant is None or grant["client_id"] != form.get("client_id")
                        or grant["redirect_uri"] != form.get("redirect_uri")
                        or b64(hashlib.sha256(verifier).digest()) != grant["challenge"]):
                    return self.reply(400, {"error": "invalid_grant"})
                return self.reply(200, self.tokens(grant))
            if form.get("grant_type") == "refresh_token":
                grant = refresh.pop(form.get("refresh_token", ""), None)
                if grant is None or grant["client_id"] != form.get("client_id"):
                    return self.reply(400, {"error": "invalid_grant"})
                return self.reply(200, self.tokens(grant))
            self.reply(400, {"error": "unsupported_grant_type"})

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
