#!/usr/bin/env python3
"""Stand-in for the event server, which can't be had here: a small HTTP server on this machine,
written from the app's callers (Network.kt, Global.kt, LoginActivity, ScanActivity, ListActivity).

POST /api/login  JSON {login_id, password}: 200 with a new api_token and the user's event data
                 from users.json, 401 for a wrong pair, 400 for a malformed body.
POST /api/read   JSON {session_id or syuttensha_id, toroku_id, terminal_number, read_at} with
                 "Authorization: Bearer <api_token>": 401 for a token it did not issue, 400 for a
                 missing field, else the read is recorded and 200.

Run: python3 stubs/event_server.py [port]   (the app's url_login and url_read use port 18931)
"""
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

USERS = {u["login_id"]: u for u in json.load(open(os.path.join(os.path.dirname(__file__), "users.json")))}
ANSWER = ("is_admin", "project_name", "session_id", "syuttensha_id", "display_name")
tokens = {}
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return self.answer(400)
        if not isinstance(body, dict):
            return self.answer(400)
        if self.path == "/api/login":
            self.login(body)
        elif self.path == "/api/read":
            self.read(body)
        else:
            self.answer(404)

    def login(self, body):
        if "login_id" not in body or "password" not in body:
            return self.answer(400)
        user = USERS.get(body["login_id"])
        if user is None or user["password"] != body["password"]:
            return self.answer(401)
        token = secrets.token_hex(16)
        with lock:
            tokens[token] = user["login_id"]
        self.answer(200, dict({"api_token": token}, **{k: user[k] for k in ANSWER}))

    def read(self, body):
        auth = self.headers.get("Authorization", "")
        with lock:
            login_id = tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if login_id is None:
            return self.answer(401)
        event = body.get("session_id") or body.get("syuttensha_id")
        if not event or any(not body.get(k) for k in ("toroku_id", "terminal_number", "read_at")):
            return self.answer(400)
        print("read", login_id, event, body["toroku_id"], body["read_at"], flush=True)
        self.answer(200, {"result": "ok"})

    def answer(self, status, data=None):
        out = json.dumps(data if data is not None else {"status": status}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18931
    server = ThreadingHTTPServer(("localhost", port), Handler)
    print("event server on port", port, flush=True)
    server.serve_forever()
