#!/usr/bin/env python3
# Stand-in for the SDK's backend HTTP JSON gateway, for local runs and the example.
#
# It serves only the endpoints and methods the library calls. Sign-in is a plain stand-in: any
# credentials get a user (with a stable id derived from the credentials) and a JWT in the
# X-Authorization response header. Nothing is verified. Everything else does the real work in
# memory: tokens, opt-in flags, devices and their associations, user preferences and analytics
# events. All state is lost when the process stops.
# Not called by the library, for the person running it: PUT /sso/settings/configs/{type} with a
# JSON object stores the settings the library reads; GET /_events and GET /_mail show the
# analytics events received and the mails that would have been sent.
#
# Usage: python3 stubs/gateway/gateway.py PORT     (listens on 127.0.0.1 only)
# Set GATEWAY_TOKEN_TTL (seconds, default 3600) to try token refresh with short-lived tokens.

import base64
import json
import os
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

TOKEN_TTL = int(os.environ.get("GATEWAY_TOKEN_TTL", "3600"))

LOCK = threading.Lock()
USERS = {}    # user id -> user JSON (keys as the SDK's User model, "isActive" = opt-in flag)
TOKENS = {}   # token -> {"userID", "exp"}
DEVICES = {}  # device id -> device JSON (+ "userID", "associations")
PREFS = {}    # user id -> {key: value}
CONFIGS = {}  # settings type -> settings object
EVENTS = []   # {"userID", "receivedAt", "event"}
MAIL = []     # {"type", "email", "at"} - the mails that would have been sent


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


class Raw(str):
    """A body sent as plain text, not JSON-encoded (string preferences)."""


# ---------------------------------------------------------------- tokens

def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode("ascii")


def claims_of(token):
    """Payload claims of a JWT-shaped string, or {} when it is not one."""
    try:
        part = token.split(".")[1]
        data = json.loads(base64.urlsafe_b64decode(part + "=" * (-len(part) % 4)))
        return data if isinstance(data, dict) else {}
    except (IndexError, ValueError):
        return {}


def issue_token(user_id):
    now = int(time.time())
    exp = now + TOKEN_TTL
    header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    payload = b64url(json.dumps({"userID": user_id, "exp": exp, "iat": now,
                                 "jti": uuid.uuid4().hex}).encode())
    token = "%s.%s.%s" % (header, payload, b64url(uuid.uuid4().bytes + uuid.uuid4().bytes))
    TOKENS[token] = {"userID": user_id, "exp": exp}
    return token


def auth(headers, allow_expired=False):
    """The user of the X-Authorization token; 401 when it is missing, unknown or expired."""
    entry = TOKENS.get(headers.get("X-Authorization", ""))
    if entry is None:
        raise HttpError(401, "unknown or missing token")
    if not allow_expired and entry["exp"] <= time.time():
        raise HttpError(401, "token expired")
    return USERS[entry["userID"]]


def opted_in(headers):
    """Like auth, but a user who opted out is refused with 403."""
    user = auth(headers)
    if not user["isActive"]:
        raise HttpError(403, "user opted out")
    return user


# ---------------------------------------------------------------- users and devices

def user_agent(headers):
    try:
        ua = json.loads(headers.get("X-User-Agent") or "{}")
        return ua if isinstance(ua, dict) else {}
    except ValueError:
        return {}


def touch_device(user_id, ua):
    pid = str(ua.get("physicalDeviceId") or "")
    did = str(uuid.uuid5(uuid.NAMESPACE_URL, "device:%s|%s" % (user_id, pid)))
    dev = DEVICES.setdefault(did, {"id": did, "userID": user_id, "associations": []})
    for k in ("make", "model", "osVersion", "deviceType", "name", "physicalDeviceId", "sdkVersion"):
        if ua.get(k) is not None:
            dev[k] = ua[k]
    return dev


def user_for(key, profile, verified=True):
    """The user of one set of credentials; the id is derived from them, so it is stable."""
    uid = str(uuid.uuid5(uuid.NAMESPACE_URL, "user:" + key))
    user = USERS.setdefault(uid, {"id": uid, "deviceID": None, "email": None, "firstName": None,
                                  "lastName": None, "isVerified": verified, "isActive": True,
                                  "customerID": None})
    for k in ("email", "firstName", "lastName"):
        if isinstance(profile.get(k), str) and profile[k]:
            user[k] = profile[k]
    return user


def sign_in(user, headers):
    """Binds the user to the calling device and answers the user with a fresh token."""
    dev = touch_device(user["id"], user_agent(headers))
    user["deviceID"] = dev["id"]
    return 200, user, {"X-Authorization": issue_token(user["id"])}


def sign_in_identity(endpoint, body, headers):
    """(key, profile, verified) for one IDP endpoint under /sso/auth, or None if unknown."""
    body = body if isinstance(body, dict) else {}

    def need(*names):
        for n in names:
            if not isinstance(body.get(n), str) or not body[n]:
                raise HttpError(400, "missing " + n)

    if endpoint == "/authenticate":
        need("email", "password")
        return "email:" + body["email"].lower(), body, False
    if endpoint == "/oauth":
        need("provider", "accessToken")
        profile = {}
        if body["provider"] == "apikey":  # accessToken is base64 of {"apikey", "email"}
            try:
                profile = json.loads(base64.b64decode(body["accessToken"]))
            except ValueError:
                raise HttpError(400, "bad apikey accessToken")
            profile = profile if isinstance(profile, dict) else {}
        return "%s:%s" % (body["provider"], profile.get("email") or body["accessToken"]), profile, True
    if endpoint == "/oidc":
        need("idToken")
        c = claims_of(body["idToken"])
        return "%s:%s" % (body.get("provider") or "oidc", c.get("sub") or body["idToken"]), c, True
    if endpoint == "/signedLogin":
        need("accessToken", "signature")
        return "signed:" + body["accessToken"], {}, True
    if endpoint == "/anonymous":
        return "anonymous:" + (user_agent(headers).get("physicalDeviceId") or uuid.uuid4().hex), {}, False
    if endpoint == "/jwtlogin/sessions":
        bearer = headers.get("Authorization", "")
        if not bearer.startswith("Bearer ") or not bearer[7:].strip():
            raise HttpError(401, "missing bearer token")
        c = claims_of(bearer[7:].strip())
        return "jwtlogin:" + str(c.get("sub") or c.get("email") or bearer[7:].strip()), c, True
    return None


# ---------------------------------------------------------------- routes

def parse_json(raw, required=True):
    if not raw.strip():
        if required:
            raise HttpError(400, "empty body")
        return None
    try:
        return json.loads(raw)
    except ValueError:
        raise HttpError(400, "body is not JSON")


def json_object(raw):
    body = parse_json(raw)
    if not isinstance(body, dict):
        raise HttpError(400, "body must be a JSON object")
    return body


def pref_value(raw):
    if not raw.strip():
        raise HttpError(400, "empty value")
    try:
        return json.loads(raw)
    except ValueError:
        return raw  # plain text is kept as a string


def own_device(user, did):
    dev = DEVICES.get(did)
    if dev is None or dev["userID"] != user["id"]:
        raise HttpError(404, "no such device")
    return dev


def route(method, path, raw, headers):
    """Returns (status, body, extra headers). Raises HttpError for error answers."""
    seg = path.strip("/").split("/")
    allow = None  # the methods the matched path accepts

    # -- sign-in, token and account endpoints
    if path == "/sso/auth/refreshToken":
        allow = ("GET",)
        if method in allow:
            user = auth(headers, allow_expired=True)
            return 200, user, {"X-Authorization": issue_token(user["id"])}
    elif path == "/sso/auth/me":
        allow = ("GET",)
        if method in allow:
            return 200, auth(headers), {}
    elif path == "/sso/auth/activationStatus":
        allow = ("POST",)
        if method in allow:
            user = auth(headers)
            flag = json_object(raw).get("isActive")
            if not isinstance(flag, bool):
                raise HttpError(400, "isActive must be a boolean")
            user["isActive"] = flag
            return 200, {"isActive": flag}, {}
    elif path in ("/sso/auth/sendResetPasswordEmail", "/sso/auth/sendConfirmEmail"):
        allow = ("POST",)
        if method in allow:
            email = json_object(raw).get("email")
            if not isinstance(email, str) or "@" not in email:
                raise HttpError(400, "a valid email is required")
            kind = "resetPassword" if "Reset" in path else "confirmEmail"
            MAIL.append({"type": kind, "email": email, "at": int(time.time())})
            return 200, {}, {}
    elif path.startswith("/sso/auth/"):
        ident = sign_in_identity(path[len("/sso/auth"):], parse_json(raw, required=False), headers)
        if ident is not None:
            allow = ("POST",)
            if method in allow:
                return sign_in(user_for(*ident), headers)

    # -- devices
    elif path == "/sso/devices/xuseragent":
        allow = ("POST",)
        if method in allow:
            given = headers.get("X-Authorization", "")
            if not given:
                raise HttpError(401, "missing token")
            if given in TOKENS:  # a token issued here: same user, fresh token
                user = USERS[TOKENS[given]["userID"]]
            else:  # the client's own JWT is the credential
                c = claims_of(given)
                user = user_for("jwt:" + str(c.get("sub") or c.get("email") or given), c)
            extra = sign_in(user, headers)[2]
            return 200, DEVICES[user["deviceID"]], extra
    elif path == "/sso/devices":
        allow = ("PUT",)
        if method in allow:
            user = auth(headers)
            body = json_object(raw)
            dev = own_device(user, user.get("deviceID"))
            for k in ("make", "model", "osVersion", "name"):
                if k in body:
                    dev[k] = body[k]
            return 200, dev, {}
    elif len(seg) in (4, 5) and seg[:2] == ["sso", "devices"] and seg[3] == "associations":
        allow = ("POST",) if len(seg) == 4 else ("DELETE",)
        if method in allow:
            dev = own_device(auth(headers), seg[2])
            if method == "POST":
                ident = json_object(raw).get("deviceIdentifier")
                if not isinstance(ident, str) or not ident:
                    raise HttpError(400, "deviceIdentifier is required")
                if ident not in dev["associations"]:
                    dev["associations"].append(ident)
                return 201, {"deviceID": dev["id"], "associations": dev["associations"]}, {}
            aid = unquote(seg[4])
            if aid not in dev["associations"]:
                raise HttpError(404, "no such association")
            dev["associations"].remove(aid)
            return 200, {"deviceID": dev["id"], "associations": dev["associations"]}, {}

    # -- project settings
    elif len(seg) == 4 and seg[:3] == ["sso", "settings", "configs"]:
        allow = ("GET", "PUT")
        if method in allow:
            kind = unquote(seg[3])
            if method == "PUT":  # set by hand (see the top), so no token
                body = json_object(raw)
                settings = body.get("settings", body)
                if not isinstance(settings, dict):
                    raise HttpError(400, "settings must be a JSON object")
                CONFIGS[kind] = settings
            elif auth(headers) and kind not in CONFIGS:
                raise HttpError(404, "no settings of type " + kind)
            return 200, {"settings": CONFIGS[kind]}, {}

    # -- push token: the library only deletes it (on disconnect), which must answer 2xx
    elif path == "/push/token":
        allow = ("DELETE",)
        if method in allow:
            auth(headers)
            return 200, {}, {}

    # -- analytics
    elif path == "/context/ctxdata":
        allow = ("POST",)
        if method in allow:
            user = opted_in(headers)
            events = parse_json(raw)
            if not isinstance(events, list) or not all(isinstance(e, dict) for e in events):
                raise HttpError(400, "body must be a JSON array of objects")
            now = int(time.time())
            EVENTS.extend({"userID": user["id"], "receivedAt": now, "event": e} for e in events)
            return 200, {"received": len(events)}, {}

    # -- user preferences
    elif path == "/kernel/userpref":
        allow = ("POST", "DELETE")
        if method in allow:
            prefs = PREFS.setdefault(opted_in(headers)["id"], {})
            if method == "POST":
                data = json_object(raw).get("data")
                if not isinstance(data, dict):
                    raise HttpError(400, "data must be a JSON object")
                prefs.update(data)
                return 201, {"data": prefs}, {}
            prefs.clear()
            return 200, {"data": prefs}, {}
    elif len(seg) == 3 and seg[:2] == ["kernel", "userpref"]:
        allow = ("GET", "PUT", "POST", "DELETE")
        if method in allow:
            prefs = PREFS.setdefault(opted_in(headers)["id"], {})
            key = unquote(seg[2])
            if method == "POST":  # create (or replace)
                prefs[key] = pref_value(raw)
                return 201, prefs[key], {}
            if key not in prefs:
                raise HttpError(404, "no preference " + key)
            if method == "PUT":  # update an existing key only
                prefs[key] = pref_value(raw)
            elif method == "DELETE":
                return 200, {key: prefs.pop(key)}, {}
            value = prefs[key]
            return 200, Raw(value) if isinstance(value, str) else value, {}

    # -- debug views (no token)
    elif path == "/_events" and method == "GET":
        return 200, EVENTS, {}
    elif path == "/_mail" and method == "GET":
        return 200, MAIL, {}

    if allow is not None:
        raise HttpError(405, "method not allowed")
    raise HttpError(404, "not found")


# ---------------------------------------------------------------- HTTP plumbing

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "GatewayStandIn/1.0"

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace") if length > 0 else ""
        path = urlsplit(self.path).path.rstrip("/") or "/"
        try:
            with LOCK:
                status, body, extra = route(self.command, path, raw, self.headers)
        except HttpError as e:
            status, body, extra = e.status, {"error": e.message}, {}
        except Exception as e:  # a bug here should not kill the connection silently
            status, body, extra = 500, {"error": "%s: %s" % (type(e).__name__, e)}, {}
        if isinstance(body, Raw):
            data, ctype = body.encode("utf-8"), "text/plain; charset=utf-8"
        else:
            data = json.dumps(body, ensure_ascii=False, separators=(",", ":")).encode("utf-8")
            ctype = "application/json"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)
        print("%s %s %d" % (self.command, self.path, status), flush=True)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        pass  # one line per request is printed by handle_any


def main():
    if len(sys.argv) != 2 or not sys.argv[1].isdigit():
        print("usage: python3 gateway.py PORT", file=sys.stderr)
        sys.exit(2)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    print("gateway stand-in listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
