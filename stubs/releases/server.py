#!/usr/bin/env python3
"""Stand-in for the release feed that about/UpdateChecker.kt reads.

It serves, on every GET, what the given local file holds: a release document in the GitHub
"latest release" format that about/Releases.kt parses (tag_name, name, body, published_at, html_url,
assets[].name/browser_download_url/size/digest). The file is read again on each request.

    python3 stubs/releases/server.py RELEASE.json [--port N]   (0 or no port: a free one; prints "port N")

Point the app at it with the system property mika.releases.url=http://127.0.0.1:N/releases/latest
"""
import argparse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("release_file")
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            try:
                with open(args.release_file, "rb") as f:
                    body, status = f.read(), 200
            except OSError:
                body, status = b'{"message": "Not Found"}', 404
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *a):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("port", server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
