#!/usr/bin/env python3
"""Stand-in for the licence server (license/LicenseApi.kt): it always refuses.

It answers the three routes the app calls, under /api/v1, the way LicenseApi reads errors
({"error": {"code", "message"}}): a redeem is refused as an unknown code, an order can't be created,
and no order exists. It issues no licence, credential or order.

    python3 stubs/license/server.py [--port N]     (0 or no port: a free one; prints "port N")

Point the app at it with the system property mika.license.site=http://127.0.0.1:N
"""
import argparse, json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def refusal(path, method):
    if method == "POST" and path == "/api/v1/license/redeem":
        return 404, "LICENSE_NOT_FOUND", "No such activation code."
    if method == "POST" and path == "/api/v1/orders":
        return 403, "ORDERS_CLOSED", "Orders can't be created here."
    if method == "GET" and path.startswith("/api/v1/orders/"):
        return 404, "ORDER_NOT_FOUND", "No such order."
    return 404, "NOT_FOUND", "Unknown route."


class Handler(BaseHTTPRequestHandler):
    def answer(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            self.rfile.read(length)
        status, code, message = refusal(self.path.split("?")[0], method)
        body = json.dumps({"error": {"code": code, "message": message}}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    server = ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), Handler)
    print("port", server.server_address[1], flush=True)
    server.serve_forever()
