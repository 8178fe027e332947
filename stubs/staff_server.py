#!/usr/bin/env python3
"""Stands in for the staff server (the API under /software2025/api/ that ApiClient calls) and the
update server (the manifest AppUpdater reads at /software2025/public/downloads/ObviVo.json).
Works on stubs/seed.json's data; calls, notes and tokens live in memory while it runs.
Usage: python3 stubs/staff_server.py [port]   (or PORT=...; default 8765; listens on 127.0.0.1)"""
import json, os, re, secrets, sys, threading
from datetime import date, datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SEED = json.load(open(os.environ.get("SEED") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")))
API, WEB = "/software2025/api/", "/software2025/"
PAGE_SIZE = 20
lock = threading.Lock()
tokens, web_tokens, calls = {}, {}, []   # token -> user id; web token -> (user id, dashboard key); stored calls


class Fail(Exception):
    def __init__(self, code, message, errors=None):
        self.code, self.body = code, {"message": message, **({"errors": errors} if errors else {})}


def last10(s):
    return re.sub(r"\D", "", s or "")[-10:]


def mini(s):
    return {k: s.get(k) for k in ("id", "regno", "name", "mobile", "guardian_mobile", "join_status", "branch", "course")}


def student(sid):
    return next((s for s in SEED["students"] if s["id"] == sid), None)


def user_json(u):
    return {k: u.get(k) for k in ("id", "username", "name", "employee_id", "employee_name", "role", "branch")}


def call_json(c):
    s, u = student(c["student_id"]), next(u for u in SEED["staff"] if u["id"] == c["user_id"])
    keys = ("id", "direction", "phone", "duration_seconds", "call_datetime", "sim_label", "match_type", "note", "outcome")
    return {**{k: c[k] for k in keys}, "student": mini(s) if s else None, "staff_name": u["employee_name"] or u["name"]}


def match(phone):
    p = last10(phone)
    for field, kind in (("mobile", "student"), ("guardian_mobile", "guardian")):
        for s in SEED["students"]:
            if len(p) == 10 and last10(s[field]) == p:
                return s["id"], kind
    return None, None


def required(body, *fields):
    missing = {f: ["The %s field is required." % f.replace("_", " ")] for f in fields if body.get(f) in (None, "", [])}
    if missing:
        raise Fail(422, next(iter(missing.values()))[0], missing)


def dashboards_of(u):
    return [d for d in SEED["dashboards"] if d["key"] in u["dashboards"]]


def login(u, body, q, host):
    required(body, "username", "password")
    user = next((s for s in SEED["staff"] if s["username"] == body["username"] and s["password"] == body["password"]), None)
    if not user:
        raise Fail(401, "The username or password is incorrect.")
    token = secrets.token_hex(20)
    tokens[token] = user["id"]
    return {"token": token, "user": user_json(user)}


def sync(u, body, q, host):
    if not isinstance(body.get("calls"), list):
        raise Fail(422, "The calls field is required.", {"calls": ["The calls field is required."]})
    stored = dups = matched = 0
    for i, c in enumerate(body["calls"]):
        c = c if isinstance(c, dict) else {}
        if c.get("direction") not in ("incoming", "outgoing", "missed") or not c.get("phone"):
            raise Fail(422, "Call %d needs a phone and a direction." % (i + 1), {"calls.%d" % i: ["Invalid call."]})
        try:
            datetime.strptime(str(c.get("call_datetime")), "%Y-%m-%d %H:%M:%S")
        except ValueError:
            raise Fail(422, "Call %d has a bad call_datetime." % (i + 1), {"calls.%d.call_datetime" % i: ["Invalid date."]})
        key = (u["id"], c["phone"], c["call_datetime"], c["direction"])
        if any((x["user_id"], x["phone"], x["call_datetime"], x["direction"]) == key for x in calls):
            dups += 1
            continue
        sid, kind = match(c["phone"])
        matched += sid is not None
        calls.append({"id": len(calls) + 1, "user_id": u["id"], "phone": c["phone"], "direction": c["direction"],
                      "duration_seconds": int(c.get("duration_seconds") or 0), "call_datetime": c["call_datetime"],
                      "sim_label": c.get("sim_label"), "student_id": sid, "match_type": kind, "note": None, "outcome": None})
        stored += 1
    return {"success": True, "received": len(body["calls"]), "stored": stored, "duplicates": dups, "matched": matched}


def day_calls(u, body, q, host):
    day = (q.get("date") or [date.today().isoformat()])[0]
    try:
        date.fromisoformat(day)
    except ValueError:
        raise Fail(422, "The date must be YYYY-MM-DD.", {"date": ["The date must be YYYY-MM-DD."]})
    p = (q.get("page") or ["1"])[0]
    page = int(p) if p.isdigit() and int(p) > 0 else 1
    mine = sorted((c for c in calls if c["user_id"] == u["id"] and c["call_datetime"].startswith(day)),
                  key=lambda c: (c["call_datetime"], c["id"]), reverse=True)
    summary = {"total": len(mine), "matched": sum(c["student_id"] is not None for c in mine)}
    for d in ("incoming", "outgoing", "missed"):
        summary[d] = sum(c["direction"] == d for c in mine)
    chunk = mine[(page - 1) * PAGE_SIZE: page * PAGE_SIZE]
    return {"date": day, "summary": summary, "calls": [call_json(c) for c in chunk], "page": page,
            "next_page": page + 1 if page * PAGE_SIZE < len(mine) else None}


def note(u, body, q, host, cid):
    c = next((c for c in calls if c["id"] == cid), None)
    if not c:
        raise Fail(404, "Call not found.")
    required(body, "note")
    c["note"], c["outcome"] = body["note"], body.get("outcome") or c["outcome"]
    return {"success": True, "call": call_json(c)}


def student_detail(u, body, q, host, sid):
    s = student(sid)
    if not s:
        raise Fail(404, "Student not found.")
    theirs = sorted((c for c in calls if c["student_id"] == sid), key=lambda c: (c["call_datetime"], c["id"]), reverse=True)
    return {"student": s, "calls": [call_json(c) for c in theirs]}


def dashboards(u, body, q, host):
    mine = dashboards_of(u)
    return {"default_key": mine[0]["key"] if mine else None, "dashboards": mine}


def web_session(u, body, q, host):
    mine = dashboards_of(u)
    key = body.get("dashboard") or (mine[0]["key"] if mine else None)
    if key not in [d["key"] for d in mine]:
        raise Fail(404, "Unknown dashboard.")
    token = secrets.token_urlsafe(24)
    web_tokens[token] = (u["id"], key)
    return {"url": "https://%s%sstaff/web-session/%s?dashboard=%s" % (host, WEB, token, key)}


ROUTES = [  # method, path under API, handler, needs a signed-in user
    ("POST", r"staff/login", login, False), ("GET", r"staff/me", lambda u, *a: {"user": user_json(u)}, True),
    ("POST", r"staff/logout", None, True), ("POST", r"staff/calls/sync", sync, True),
    ("GET", r"staff/calls", day_calls, True), ("POST", r"staff/calls/(\d+)/note", note, True),
    ("GET", r"staff/students/(\d+)", student_detail, True), ("GET", r"staff/dashboards", dashboards, True),
    ("POST", r"staff/web-session", web_session, True),
]


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, headers=()):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for h in headers:
            self.send_header(*h)
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        url = urlsplit(self.path)
        if method == "GET" and url.path == WEB + "public/downloads/ObviVo.json":
            r = SEED["release"]
            return self.reply(200, {"version_code": r["version_code"], "version_name": r["version_name"],
                                    "min_version_code": r["min_version_code"], "notes": r["notes"],
                                    "url": "https://updates.example/software2025/public/downloads/" + r["file"]})
        m = re.fullmatch(re.escape(WEB) + r"staff/web-session/([\w-]+)", url.path)
        if method == "GET" and m:  # the portal's side of the web-session link: one use, then the dashboard
            with lock:
                hit = web_tokens.pop(m.group(1), None)
            dash = hit and next(d for d in SEED["dashboards"] if d["key"] == hit[1])
            return self.reply(302, {}, [("Location", WEB + dash["path"])]) if dash else self.reply(401, {"message": "Link expired."})
        path = url.path[len(API):] if url.path.startswith(API) else None
        for verb, pattern, fn, auth in ROUTES:
            m = path is not None and re.fullmatch(pattern, path.rstrip("/"))
            if not m:
                continue
            if verb != method:
                return self.reply(405, {"message": "Method not allowed."})
            try:
                body = {}
                if method == "POST":
                    raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
                    body = json.loads(raw or b"{}")
                    if not isinstance(body, dict):
                        raise Fail(422, "The body must be a JSON object.")
            except ValueError:
                return self.reply(400, {"message": "The body is not JSON."})
            try:
                with lock:
                    user = None
                    if auth:
                        h = self.headers.get("Authorization") or ""
                        uid = tokens.get(h[7:]) if h.startswith("Bearer ") else None
                        user = next((s for s in SEED["staff"] if s["id"] == uid), None)
                        if not user:
                            raise Fail(401, "Unauthenticated.")
                    if fn is None:  # logout
                        tokens.pop(h[7:], None)
                        return self.reply(200, {"success": True, "message": "Signed out."})
                    args = [int(g) for g in m.groups()]
                    return self.reply(200, fn(user, body, parse_qs(url.query), self.headers.get("Host") or "127.0.0.1", *args))
            except Fail as f:
                return self.reply(f.code, f.body)
        self.reply(404, {"message": "Not found."})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


if __name__ == "__main__":
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("PORT") or 8765)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("staff server on http://127.0.0.1:%d%s" % (port, API), flush=True)
    server.serve_forever()
