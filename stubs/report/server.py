#!/usr/bin/env python3
"""Stand-in for the error-report service: takes POST /LogService/report (form fields tag, msg)
on 127.0.0.1 and keeps each report; GET /LogService/reports returns them as a JSON list."""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

reports = []
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/LogService/report":
            return self.reply(404, b"not found\n", "text/plain")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = parse_qs(body, keep_blank_values=True)
        report = {"tag": form.get("tag", [""])[0], "msg": form.get("msg", [""])[0]}
        with lock:
            reports.append(report)
        self.reply(200, b"ok\n", "text/plain")

    def do_GET(self):
        if self.path != "/LogService/reports":
            return self.reply(404, b"not found\n", "text/plain")
        with lock:
            data = json.dumps(reports).encode("utf-8")
        self.reply(200, data, "application/json")

    def reply(self, code, data, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
