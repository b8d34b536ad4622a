#!/usr/bin/env python3
"""Stand-in for Doubao's streaming speech recognition (wss://openspeech.bytedance.com/api/v3/sauc/
bigmodel_async), which can't be had here. Python 3 standard library only; plain ws://, any path.

Speaks the binary framing of src/main/java/com/pelberio/mika/voice/DoubaoProtocol.kt: each packet
is a 4-byte header (version 1, header size, message type and flags, serialization and compression),
an optional 4-byte sequence number, a 4-byte payload size and the gzip payload. It answers the full
client request (type 1) with an empty response, each audio packet (type 2) with a partial result and
the last audio packet (flag 0b10) with the final result (flag 0b11, negative sequence).
It recognises nothing: the text describes the audio received so far, e.g. "1.2 s of audio, level
0.25" (stubs/llm/llm_stub.py describe_audio). The handshake needs X-Api-Resource-Id and either
X-Api-Key or X-Api-App-Key with X-Api-Access-Key; otherwise, or when the key starts with "bad", it
answers 401.

Start: python3 stubs/doubao/doubao_stub.py [--host 127.0.0.1] [--port 0]   (prints "listening <port>")
"""
import base64, gzip, hashlib, json, os, struct, sys
from http.server import BaseHTTPRequestHandler

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "llm"))
from llm_stub import describe_audio, main as serve  # noqa: E402

RESOURCES = {"volc.seedasr.sauc.duration", "volc.seedasr.sauc.concurrent"}
GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"


def packet(flags, sequence, payload):
    """A full server response (type 0b1001), JSON serialization, gzip."""
    body = gzip.compress(json.dumps(payload).encode())
    seq = struct.pack(">i", sequence) if flags & 1 else b""
    return bytes([0x11, 0x90 | flags, 0x11, 0]) + seq + struct.pack(">I", len(body)) + body


def unpack(data):
    """(message type, flags, payload bytes) of a client packet."""
    head = 4 * (data[0] & 0x0F)
    kind, flags, compression = data[1] >> 4, data[1] & 0x0F, data[2] & 0x0F
    size = struct.unpack(">I", data[head:head + 4])[0]
    body = data[head + 4:head + 4 + size]
    return kind, flags, gzip.decompress(body) if compression == 1 else body


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def do_GET(self):
        h = self.headers
        key = h.get("X-Api-Key") or (h.get("X-Api-App-Key") and h.get("X-Api-Access-Key"))
        if h.get("X-Api-Resource-Id") not in RESOURCES or not key or key.startswith("bad") or not h.get("Sec-WebSocket-Key"):
            self.send_response(401)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        self.upgrade()
        self.session()
        self.close_connection = True

    def upgrade(self):
        """Accepts the WebSocket handshake."""
        accept = base64.b64encode(hashlib.sha1((self.headers["Sec-WebSocket-Key"] + GUID).encode()).digest()).decode()
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()

    def frame(self):
        """(opcode, payload) of the next client frame; None at end of stream."""
        head = self.rfile.read(2)
        if len(head) < 2:
            return None
        opcode, n = head[0] & 0x0F, head[1] & 0x7F
        if n == 126:
            n = struct.unpack(">H", self.rfile.read(2))[0]
        elif n == 127:
            n = struct.unpack(">Q", self.rfile.read(8))[0]
        mask = self.rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
        data = self.rfile.read(n)
        return opcode, bytes(b ^ mask[i % 4] for i, b in enumerate(data))

    def write(self, opcode, data):
        n = len(data)
        size = bytes([n]) if n < 126 else (bytes([126]) + struct.pack(">H", n) if n < 65536 else bytes([127]) + struct.pack(">Q", n))
        self.wfile.write(bytes([0x80 | opcode]) + size + data)
        self.wfile.flush()

    def session(self):
        pcm, sequence = b"", 1
        while True:
            f = self.frame()
            if f is None:
                return
            opcode, data = f
            if opcode == 0x8:
                return self.write(0x8, data[:2])
            if opcode == 0x9:
                self.write(0xA, data)
                continue
            if opcode != 0x2:
                continue
            kind, flags, body = unpack(data)
            if kind == 1:
                self.write(0x2, packet(1, sequence, {}))
            elif kind == 2:
                pcm += body
                sequence += 1
                last = bool(flags & 2)
                result = {"result": {"text": describe_audio(pcm, 16000)}}
                self.write(0x2, packet(3 if last else 1, -sequence if last else sequence, result))
                if last:
                    return self.write(0x8, struct.pack(">H", 1000))


if __name__ == "__main__":
    sys.exit(serve(Handler, "Stand-in Doubao streaming speech recognition", 0))
