#!/usr/bin/env python3
"""Stand-in licence gateway for Entitlements, loopback only; it refuses every key and grants nothing.

Usage: python3 stubs/gateway.py PORT
GET  /api/health/entitlements -> 404, body "error=invalid_key"
POST /api/health/consume      -> {"ok":false,"error":"invalid_key"}
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Refuse(BaseHTTPRequestHandler):
    def answer(self, status, body, kind):
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] == "/api/health/entitlements":
            self.answer(404, "error=invalid_key\n", "text/plain")
        else:
            self.answer(404, "error=not_found\n", "text/plain")

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path == "/api/health/consume":
            self.answer(200, '{"ok":false,"error":"invalid_key"}', "application/json")
        else:
            self.answer(404, "error=not_found\n", "text/plain")


HTTPServer(("127.0.0.1", int(sys.argv[1])), Refuse).serve_forever()
