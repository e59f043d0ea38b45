#!/usr/bin/env python3
"""Stand-in for the app's gateway server (the back end the Android client talks to).

It replaces, for runs and tests on one machine:
  * the gateway itself (HTTPS, paths /opmgw, /opux incl. the secure WebSocket /opux/ws),
  * its SSO/token service (/opops), its xAPI record store (/oplrs) and registration service
    (/opregister on register.*.example), the sign-up language service (signup.example/opcentral)
    and the file host (files.example/cmw/dist/android/...).
Everything is answered from the JSON files in stubs/server/data, copied at first start into
<state>/data.json and changed there by what the client sends (Python 3 standard library only).

Start:  python3 stubs/server/server.py --port N --state DIR
It writes into DIR: cert.pem/key.pem (self-made, SAN = every host below), truststore.jks
(password "changeit"), hosts (a JVM hosts file pointing the host names at 127.0.0.1), data.json,
files/ (generated packages), uploads/. It prints "READY <port>" once listening; SIGTERM stops it.
The JVM under test takes: -Djavax.net.ssl.trustStore=DIR/truststore.jks
  -Djavax.net.ssl.trustStorePassword=changeit -Djdk.net.hosts.file=DIR/hosts
Hosts named in the code without a port (registration, sign-up, files) are reached on 443: run with
--port 443, or add --extra-port 443, when those flows are used. gateway_url (from registration)
carries --port when it is not 443; production_url is always the Host the client used.

Protocol notes where the client leaves the choice to us (its sync driver is not in the code):
  GET  G/state/<UK>                  flags of the sections changed since the last acknowledge
  GET  G/sync2/<UK>                  full sync object;  G/sync2/<UK>/<timestamp> delta since then
  GET  G/syncchange/<UK>/?full=y     full sync object;  G/syncchange/<UK> delta since last ack
  GET  G/syncitem/<UK>/<id>/<type>   delta object holding one item (type: name or 1..6)
  POST G/acknowledge/<UK>            marks the last served sync as received
A delta carries "sections" (the names Parser.parseDirtySections matches) and "timestamp".
(G = /opmgw/rst)
"""
import argparse
import base64
import binascii
import copy
import datetime
import glob
import hashlib
import io
import json
import os
import re
import secrets
import shutil
import signal
import ssl
import struct
import subprocess
import sys
import threading
import time
import urllib.parse
import uuid
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA_DIR = os.path.join(HERE, "data")

# The two tables of security/Encryption.java: clear text char c is sent as KEY2[KEY1.index(c)].
KEY1 = "Sh6l:GLMZjp1.Fki5D8dQaB2tAqP@H9-KO0ueEryzxUIcn_4fs3bNYX;w7v|WComgV RTJ*({~/<%\\}$=`&!)[#>,+]^"
KEY2 = "J-so1M8LKO3_DWj t:awGnVX0CIx|94Bmr7H6;ESle.NckFp@APTvzZgUyYbuRhdiq5f2Q&~^(}#*,[+%{=!/<`)$\\>]"

# Host names the client code names (Request, LoginScreen, RegistrationFragment, Onboarding,
# Path, Downloader, MainFragment, Phrases); customer-specific ones are added from the data.
CODE_HOSTS = [
    "localhost", "signup.example", "files.example", "development.service.example",
    "register.service.example", "register.regservice.example", "register.reghost.example",
    "register.vendor.example", "content.example", "content.vendor.example",
    "activities.example", "www.company.example",
]
REG_SUFFIXES = ["service.example", "regservice.example", "reghost.example", "vendor.example"]

SECTION_TYPES = ["nugget", "course", "scorm", "testset", "skillprofile", "activity"]
TYPE_ALIASES = {
    "nugget": "nugget", "nuggets": "nugget", "file_locker": "nugget",
    "course": "course", "courses": "course",
    "scorm": "scorm", "scormcourse": "scorm", "scorm_course": "scorm", "scormcourses": "scorm",
    "testset": "testset", "testsets": "testset", "assessmentset": "testset", "test": "testset",
    "skillprofile": "skillprofile", "skillprofiles": "skillprofile", "curriculum": "skillprofile",
    "activity": "activity", "activities": "activity",
}
TYPE_CODES = {1: "course", 2: "nugget", 3: "scorm", 4: "testset", 5: "skillprofile", 6: "activity"}
DATA_KEY = {"nugget": "nuggets", "course": "courses", "scorm": "scorm", "testset": "testsets",
            "skillprofile": "skillprofiles", "activity": "activities"}
# Assignment status codes as the UI reads them: 6 not started, 4 provisionally complete,
# 2 complete, 1 passed, 3 failed.
ST_NEW, ST_PROV, ST_DONE, ST_PASSED, ST_FAILED = 6, 4, 2, 1, 3
# A test's results display as the client reads it (an int): 0 nothing, 1 the score, 2 every answer
# with the correct ones marked (the data names them).
RESULTS_DISPLAY = {"none": 0, "score": 1, "all": 2}


def log(*a):
    print(time.strftime("%H:%M:%S"), *a, file=sys.stderr, flush=True)


def now_str(t=None):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t if t is not None else time.time()))


def md5_hex(b):
    return hashlib.md5(b).hexdigest()


# ---------------------------------------------------------------------------------------------
# User key (UK) decoding: the reverse of Encryption.encryptCredentials / encryptString.

def decode_uk(text):
    """Returns the clear text of a user key, or None when it is no valid key."""
    if not text:
        return None
    text = urllib.parse.unquote(text).strip()
    raw = None
    for alt in (None, b"-_"):
        try:
            s = text.encode("ascii")
            if alt is None and (b"-" in s or b"_" in s):
                continue
            pad = b"=" * (-len(s.rstrip(b"=")) % 4)
            raw = base64.b64decode(s.rstrip(b"=") + pad, altchars=alt, validate=True)
            break
        except (binascii.Error, ValueError, UnicodeEncodeError):
            raw = None
    if raw is None:
        return None
    try:
        enc = raw.decode("utf-8")
    except UnicodeDecodeError:
        return None
    out = []
    for ch in enc:
        i = KEY2.find(ch)
        if i < 0:
            return None
        out.append(KEY1[i])
    clear = "".join(out)
    if re.match(r"^u:.*\|p:.*\|d:", clear, re.S) or re.match(r"^t:.*\|k:", clear, re.S):
        return clear
    return None


def parse_uk(clear):
    """Splits 'u:..|p:..|d:..|m:..|e:..|g:..' or 't:..|k:..' into a dict keyed by letter."""
    fields = {}
    parts = re.split(r"\|(?=[updmegtk]:)", clear)
    for p in parts:
        if len(p) >= 2 and p[1] == ":":
            fields[p[0]] = p[2:]
    return fields


# ---------------------------------------------------------------------------------------------
# Small file makers (packages are built at start from the data, so sizes and MD5s are real).

def make_png(w=16, h=16, rgb=(40, 110, 200)):
    row = b"\x00" + bytes(rgb) * w
    raw = row * h

    def chunk(t, d):
        c = struct.pack(">I", len(d)) + t + d
        return c + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def make_pdf(title):
    text = title.replace("(", "").replace(")", "")
    objs = [
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R "
        "/Resources << /Font << /F1 5 0 R >> >> >>",
        None,
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    ]
    stream = "BT /F1 14 Tf 20 100 Td (%s) Tj ET" % text
    objs[3] = "<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream)
    out = "%PDF-1.4\n"
    offs = []
    for i, o in enumerate(objs):
        offs.append(len(out))
        out += "%d 0 obj\n%s\nendobj\n" % (i + 1, o)
    xref = len(out)
    out += "xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
    out += "".join("%010d 00000 n \n" % o for o in offs)
    out += "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return out.encode("latin-1")


def make_zip(files):
    bio = io.BytesIO()
    with zipfile.ZipFile(bio, "w", zipfile.ZIP_DEFLATED) as z:
        for name, content in files:
            info = zipfile.ZipInfo(name, date_time=(2026, 12, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_STORED if name == "mimetype" else zipfile.ZIP_DEFLATED
            z.writestr(info, content)
    return bio.getvalue()


def html_page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title></head>"
            "<body><h1>%s</h1>%s</body></html>" % (title, title, body))


def make_course_zip(name, pad_kb=0, aus=()):
    # pad_kb: a large course, padded with bytes that do not compress (data "pad_kb"); aus: a cmi5 course's lessons,
    # each of which sends "completed" for its registration to the endpoint it is launched with
    pad = [("media.bin", b"".join(hashlib.sha256(b"%d" % i).digest() for i in range(pad_kb * 32)))] if pad_kb else []
    lessons = [(a["file"], html_page(a["title"], "<button onclick='done()'>Done</button><script>var q = new URLSearchParams(location.search);"
             "function done() { var id = q.get('registration') + '-' + Date.now(); fetch(q.get('endpoint') + 'statements?statementId=' + id, "
             "{method: 'PUT', headers: {'Content-Type': 'application/json', 'X-Experience-API-Version': '1.0.3'}, body: JSON.stringify({id: id, "
             "actor: JSON.parse(q.get('actor')), verb: {id: 'http://adlnet.gov/expapi/verbs/completed'}, object: {id: q.get('activityId')}, "
             "context: {registration: q.get('registration')}})}); }</script>")) for a in aus]
    return make_zip(pad + lessons + [("index.html", html_page(name, "<p>Lesson 1 of %s.</p><a href='page2.html'>Next</a>" % name)),
                     ("page2.html", html_page(name, "<p>Lesson 2. You are done.</p>")),
                     ("tincan.xml", "<?xml version='1.0'?><tincan><activities><activity id='http://activities.example/activities/%s'>"
                      "<name>%s</name><launch>index.html</launch></activity></activities></tincan>" % (re.sub(r"\W", "", name), name))])


def make_scorm_zip(name, scos):
    res = "".join("<resource identifier='r%s' type='webcontent' adlcp:scormtype='sco' href='%s'><file href='%s'/></resource>"
                  % (s["sco_id"], s["sco_launch"], s["sco_launch"]) for s in scos)
    items = "".join("<item identifier='i%s' identifierref='r%s'><title>%s</title></item>" % (s["sco_id"], s["sco_id"], s["sco_title"]) for s in scos)
    manifest = ("<?xml version='1.0'?><manifest identifier='m1' version='1.2' xmlns='http://www.imsproject.org/xsd/imscp_rootv1p1p2' "
                "xmlns:adlcp='http://www.adlnet.org/xsd/adlcp_rootv1p2'><organizations default='o1'><organization identifier='o1'>"
                "<title>%s</title>%s</organization></organizations><resources>%s</resources></manifest>" % (name, items, res))
    files = [("imsmanifest.xml", manifest)]
    for s in scos:
        files.append((s["sco_launch"], html_page(s["sco_title"], "<script>var api=window.parent.API||window.API;"
                      "if(api){api.LMSInitialize('');api.LMSSetValue('cmi.core.lesson_status','completed');api.LMSCommit('');}</script>")))
    return make_zip(files)


def make_epub(name):
    container = ("<?xml version='1.0'?><container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'>"
                 "<rootfiles><rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>")
    opf = ("<?xml version='1.0'?><package xmlns='http://www.idpf.org/2007/opf' version='2.0' unique-identifier='id'>"
           "<metadata xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:title>%s</dc:title><dc:identifier id='id'>stub-%s</dc:identifier>"
           "<dc:language>en</dc:language></metadata><manifest><item id='c1' href='chapter1.xhtml' media-type='application/xhtml+xml'/>"
           "<item id='ncx' href='toc.ncx' media-type='application/x-dtbncx+xml'/></manifest><spine toc='ncx'><itemref idref='c1'/></spine></package>"
           % (name, abs(hash(name)) % 10000))
    ncx = ("<?xml version='1.0'?><ncx xmlns='http://www.daisy.org/z3986/2005/ncx/' version='2005-1'><head/><docTitle><text>%s</text></docTitle>"
           "<navMap><navPoint id='n1' playOrder='1'><navLabel><text>Chapter 1</text></navLabel><content src='chapter1.xhtml'/></navPoint></navMap></ncx>" % name)
    ch = ("<?xml version='1.0' encoding='utf-8'?><html xmlns='http://www.w3.org/1999/xhtml'><head><title>Chapter 1</title></head>"
          "<body><h1>Chapter 1</h1><p>The first chapter of %s.</p></body></html>" % name)
    return make_zip([("mimetype", "application/epub+zip"), ("META-INF/container.xml", container),
                     ("OEBPS/content.opf", opf), ("OEBPS/toc.ncx", ncx), ("OEBPS/chapter1.xhtml", ch)])


SCORM_JS = {
    "json2.js": "/* JSON is native in the WebView; this file keeps the player's include list whole. */\n"
                "if (typeof JSON === 'undefined') { var JSON = { stringify: function (o) { return String(o); } }; }\n",
    # The viewer page (PlayScormFragment.produceHTML) makes API = new GenericAPIAdaptor (1.2) or API_1484_11 = new SCORM2004(),
    # calls updateData() every 15 s and checkInteractions(); updateData() on closing. The app's bridge (JSInterface.onSave)
    # takes "opscorm=" + the JSON of the 1.2 names it stores, read here through the viewer's own hello(), and "opinteractions=".
    "clientserver.js": (
        "function opSend(s) { try { if (window.JStoJ) { JStoJ.onSave(s); } } catch (e) {} }\n"
        "function updateData(exit) {\n"
        "  var v = typeof hello === 'function' ? hello().split('|~|') : [], o = {}, k = ['cmi.core.lesson_location', 'cmi.core.score.raw',\n"
        "    'cmi.core.lesson_status', 'cmi.core.session_time', 'cmi.core.exit', 'cmi.core.score.min', 'cmi.core.score.max', 'cmi.suspend_data'];\n"
        "  if (v.length < k.length) { return; }\n"
        "  for (var i = 0; i < k.length; i++) { o[k[i]] = v[i] === 'BLANK' ? '' : v[i]; }\n"
        "  if (exit) { o.exit = 'true'; }\n"
        "  opSend('opscorm=' + encodeURIComponent(JSON.stringify(o)));\n"
        "}\n"
        "function checkInteractions() {\n"
        "  var api = scorm_version == '1.2' ? API : API_1484_11;\n"
        "  if (api && api.interactions.length) { opSend('opinteractions=' + encodeURIComponent(JSON.stringify({ interactions: api.interactions }))); }\n"
        "}\n"
        "function opInteraction(api, k, v) { var m = /^cmi\\.interactions\\.(\\d+)\\.(.+)$/.exec(k);\n"
        "  if (m) { (api.interactions[m[1]] = api.interactions[m[1]] || {})[m[2]] = String(v); } return !!m; }\n"),
    "op_lms_api.js": (
        "function cmiNode(v) { return { cmivalue: v }; }\n"
        "function GenericAPIAdaptor() {\n"
        "  this.cmi = { core: { lesson_location: cmiNode(''), lesson_status: cmiNode('not attempted'), session_time: cmiNode(''),\n"
        "    exit: cmiNode(''), entry: cmiNode('ab-initio'), student_id: cmiNode(''), student_name: cmiNode(''),\n"
        "    score: { raw: cmiNode(''), min: cmiNode(''), max: cmiNode('') } }, suspend_data: cmiNode(''), launch_data: cmiNode('') };\n"
        "  this.err = '0'; this.interactions = [];\n"
        "}\n"
        "GenericAPIAdaptor.prototype = {\n"
        "  node: function (k) { var n = this; var p = k.split('.'); for (var i = 0; i < p.length; i++) { n = n && n[p[i]]; } return n; },\n"
        "  LMSInitialize: function () { return 'true'; },\n"
        "  LMSGetValue: function (k) { var n = this.node(k); this.err = n ? '0' : '401'; return n ? n.cmivalue : ''; },\n"
        "  LMSSetValue: function (k, v) { if (opInteraction(this, k, v)) { return 'true'; } var n = this.node(k);\n"
        "    if (!n) { this.err = '401'; return 'false'; } n.cmivalue = String(v); return 'true'; },\n"
        "  LMSCommit: function () { updateData(); return 'true'; },\n"
        "  LMSFinish: function () { checkInteractions(); updateData(true); return 'true'; },\n"
        "  LMSGetLastError: function () { return this.err; }, LMSGetErrorString: function (c) { return 'error ' + c; },\n"
        "  LMSGetDiagnostic: function (c) { return 'error ' + c; } };\n"),
    "op_lms_api_2004.js": (
        "function SCORM2004() { this.data = { 'cmi.completion_status': 'unknown', 'cmi.location': '', 'cmi.suspend_data': '' }; this.err = '0'; this.interactions = []; }\n"
        "SCORM2004.prototype = {\n"
        "  Initialize: function () { return 'true'; }, Terminate: function () { checkInteractions(); updateData(true); return 'true'; },\n"
        "  GetValue: function (k) { return this.data[k] === undefined ? '' : this.data[k]; },\n"
        "  SetValue: function (k, v) { if (!opInteraction(this, k, v)) { this.data[k] = String(v); } return 'true'; },\n"
        "  Commit: function () { updateData(); return 'true'; },\n"
        "  GetLastError: function () { return this.err; }, GetErrorString: function (c) { return 'error ' + c; },\n"
        "  GetDiagnostic: function (c) { return 'error ' + c; } };\n"),
}


def make_imp(title, slides=3):
    """A slide show in the player's .imp stream (impatica/core/ImIplayer.open): header "DK", a member
    table, the film (member 1: a slide is a coloured frame, then a frame that waits for a key) and its
    labels (member 3: "<n>-0" marks slide n's start and "<n>-1" its wait, so that the player's
    filmMarker, which looks back from the label it stands on, moves one slide with next or previous)."""
    def u(n):
        out = [n & 0x7f]
        n >>= 7
        while n:
            out.insert(0, (n & 0x7f) | 0x80)
            n >>= 7
        return bytes(out)
    seed = md5_hex(title.encode())
    film = bytes([16]) + u(320) + u(240) + bytes([0x0b]) + u(10)
    for k in range(slides):
        film += bytes([18, int(seed[2 * k:2 * k + 2], 16), 80, 160, 0x0d]) + u(1) + bytes([21]) + u(0) + bytes([0x0d]) + u(1)
    names = [("%d-%d" % (k // 2 + 1, k % 2)).encode() for k in range(2 * slides)]
    off = 8 + 8 * len(names)
    labels = struct.pack("<I", len(names))
    for k, nm in enumerate(names):
        labels += struct.pack("<II", off, k + 1)
        off += len(nm)
    labels += struct.pack("<I", off) + b"".join(names)
    table = u(1) + bytes([4]) + u(len(film)) + u(3) + bytes([9]) + u(len(labels)) + u(0) + u(0)
    return b"DK\0\0\0\0" + u(3) + table + film + labels


def make_file(name, title):
    ext = name.rsplit(".", 1)[-1].lower()
    if ext == "imp":
        return make_imp(title)
    if ext == "png":
        seed = md5_hex(name.encode())
        return make_png(rgb=(int(seed[0:2], 16), int(seed[2:4], 16), int(seed[4:6], 16)))
    if ext == "pdf":
        return make_pdf(title)
    if ext == "epub":
        return make_epub(title)
    if ext == "csv":
        return ("item,price\n%s,10\nwidget,25\n" % title).encode()
    if ext == "mp4":
        # ftyp box only: a tiny, honest placeholder for a video asset
        return struct.pack(">I4s4sI4s4s", 24, b"ftyp", b"isom", 512, b"isom", b"mp41")
    if ext == "txt":
        return ("%s\n" % title).encode()
    return html_page(title, "").encode()


# ---------------------------------------------------------------------------------------------
# The store: data.json plus the generated files.

class Store:
    def __init__(self, state_dir):
        self.dir = state_dir
        self.path = os.path.join(state_dir, "data.json")
        self.files_dir = os.path.join(state_dir, "files")
        self.up_dir = os.path.join(state_dir, "uploads")
        os.makedirs(self.files_dir, exist_ok=True)
        os.makedirs(self.up_dir, exist_ok=True)
        self.lock = threading.RLock()
        if os.path.exists(self.path):
            with open(self.path) as f:
                self.db = json.load(f)
        else:
            db = {}
            for fn in sorted(glob.glob(os.path.join(DATA_DIR, "*.json"))):
                with open(fn) as f:
                    db.update(json.load(f))
            start = int(time.time() * 1000)
            db["rt"] = {"seq": start, "ack": {}, "served": {}, "ustate": {}, "msgstate": {}, "deleted": [],
                        "tokens": {t: {"user_id": u, "kind": "login"} for t, u in db.get("tokens", {}).items()},
                        "nonces": {}, "attempts": [], "pagetime": [], "scos": {}, "scorm_interactions": [],
                        "logaccess": [], "xapi": [], "serials": {}, "uploads": [],
                        "gdpr": {}, "timezone": {}, "userprefs": {}, "gamepeers": {}, "socket_last": {},
                        "initialized": {}, "next_id": 1000}
            for key in ("nuggets", "courses", "scorm", "testsets", "skillprofiles", "activities",
                        "announcements", "notifications", "games", "shortcuts"):
                for item in db.get(key, []):
                    item["_mod"] = start
            db.pop("tokens", None)
            self.db = db
            self.save()
        self.sockets = {}  # user id -> list of WebSocket sessions
        self.build_files()

    def save(self):
        with self.lock:
            tmp = self.path + ".tmp"
            with open(tmp, "w") as f:
                json.dump(self.db, f, indent=1, sort_keys=True)
            os.replace(tmp, self.path)

    @property
    def rt(self):
        return self.db["rt"]

    def bump(self):
        with self.lock:
            s = max(self.rt["seq"] + 1, int(time.time() * 1000))
            self.rt["seq"] = s
            return s

    def new_id(self):
        with self.lock:
            self.rt["next_id"] += 1
            return self.rt["next_id"]

    # -- files ------------------------------------------------------------------------------
    def build_files(self):
        want = {}
        for n in self.db.get("nuggets", []):
            want[n["file"]] = n["name"]
            if n.get("alt_file"):
                want[n["alt_file"]] = n["name"]
            if n.get("image"):
                want[n["image"]] = n["name"]
        for key in ("courses", "scorm", "testsets", "skillprofiles", "activities"):
            for a in self.db.get(key, []):
                if a.get("image"):
                    want[a["image"]] = a.get("name", a.get("activity_name", ""))
        for c in self.db.get("customers", []):
            for node in c.get("hierarchy", {}).get("nodes", []):
                if node.get("image"):
                    want[node["image"]] = node["name"]
        for g in self.db.get("games", []):
            want[g["thumbnail_image"]] = g["game_name"]
            for b in g.get("badges", []) + g.get("trophies", []):
                want[b["badge_file"]] = b["badge_title"]
        for s in self.db.get("shortcuts", []):
            want[s["thumbnail_image"]] = s["shortcut_name"]
        for a in self.db.get("forum_attachments", {}).values():
            want[a["file"]] = a["name"]
        for uf in self.db.get("user_files", []):
            want[uf["file"]] = uf["title"]
        for name, title in want.items():
            self.ensure_file(name, lambda t=title, n=name: make_file(n, t))
        for c in self.db.get("courses", []):
            self.ensure_file(c["file"], lambda c=c: make_course_zip(c["name"], c.get("pad_kb", 0), c.get("aus", [])))
        for s in self.db.get("scorm", []):
            self.ensure_file(s["file"], lambda s=s: make_scorm_zip(s["name"], s["scos"]))
        for n in self.db.get("nuggets", []):
            if n["file"].endswith(".zip"):
                self.ensure_file(n["file"], lambda n=n: make_course_zip(n["name"]), force=True)
        for s in self.db.get("shortcuts", []):
            self.ensure_file(s["file"], lambda s=s: make_zip([
                ("index.html", html_page(s["shortcut_name"], "<div id='ui'>%s</div><script src='ui.js'></script>" % s["shortcut_description"])),
                ("ui.js", "var ws = null; /* %s */" % s["shortcut_name"])]))
        for c in self.db.get("customers", []):
            # the client decodes the brand file itself as the logo image (FileUtils.getBrandingImage)
            self.ensure_file(c["branding"]["file"], lambda: make_png(64, 32, (200, 60, 40)))
            self.ensure_file("hierarchy_thumbs_%d.zip" % c["id"], lambda c=c: make_zip(
                [(n["image"], self.file_bytes(n["image"])) for n in c.get("hierarchy", {}).get("nodes", []) if n.get("image")]))
        for q in [q for t in self.db.get("tests", []) for q in t["questions"] if q.get("asset_id")]:
            self.ensure_file("asset%d.png" % q["asset_id"], lambda: make_png(32, 32, (10, 160, 90)))
        for js, text in SCORM_JS.items():
            self.ensure_file(js, lambda text=text: text.encode(), force=True)
        self.ensure_file("scorm_api.zip", lambda: make_zip(list(SCORM_JS.items())), force=True)
        self.ensure_file("avatar_default.png", lambda: make_png(24, 24, (120, 120, 120)))
        # the app package a newer version names (users.json: uma's widget_url); the client only hands it to the installer
        self.ensure_file("update.apk", lambda: make_zip([("AndroidManifest.xml", "update package stand-in"), ("classes.dex", "dex\n035\0")]))

    def ensure_file(self, name, maker, force=False):
        p = os.path.join(self.files_dir, name)
        if force or not os.path.exists(p):
            with open(p, "wb") as f:
                f.write(maker())

    def file_path(self, name):
        p = os.path.join(self.files_dir, os.path.basename(name))
        return p if os.path.exists(p) else None

    def file_bytes(self, name):
        p = self.file_path(name)
        if not p:
            return b""
        with open(p, "rb") as f:
            return f.read()

    def file_info(self, name):
        b = self.file_bytes(name)
        return len(b), md5_hex(b)

    # -- lookups ------------------------------------------------------------------------------
    def customer(self, cid=None):
        cs = self.db["customers"]
        for c in cs:
            if c["id"] == cid:
                return c
        return cs[0]

    def user(self, uid):
        for u in self.db["users"]:
            if u["id"] == uid:
                return u
        return None

    def user_by_login(self, login):
        for u in self.db["users"]:
            if u["login"].lower() == (login or "").lower():
                return u
        return None

    def group(self, gid):
        for g in self.db.get("groups", []):
            if str(g["id"]) == str(gid):
                return g
        return None

    def issue_token(self, uid, kind="login"):
        with self.lock:
            tok = "%s-%s" % (kind[:3], secrets.token_hex(12))
            self.rt["tokens"][tok] = {"user_id": uid, "kind": kind, "issued": int(time.time())}
            self.save()
            return tok

    def auth(self, uk_clear):
        """The user a decoded key names, or None. Password, OpenID nonce and token forms."""
        if not uk_clear:
            return None
        f = parse_uk(uk_clear)
        if "t" in f:
            t = self.rt["tokens"].get(f["t"])
            return self.user(t["user_id"]) if t else None
        login, pw = f.get("u", ""), f.get("p", "")
        if login == "openid":
            uid = self.rt["nonces"].get(pw)
            return self.user(uid) if uid else None
        u = self.user_by_login(login)
        if u and u["password"] == pw:
            return u
        return None

    # -- per-user assignment state -------------------------------------------------------------
    def items(self, typ):
        return self.db.get(DATA_KEY[typ], [])

    def item(self, typ, iid):
        for it in self.items(typ):
            if it["id"] == iid:
                return it
        return None

    def ust(self, uid, typ, iid, create=False):
        us = self.rt["ustate"].setdefault(str(uid), {})
        k = "%s:%d" % (typ, iid)
        if create and k not in us:
            us[k] = {"_mod": 0}
        return us.get(k)

    def touch(self, uid, typ, iid, **vals):
        with self.lock:
            st = self.ust(uid, typ, iid, create=True)
            st.update(vals)
            st["_mod"] = self.bump()
            return st

    def is_assigned(self, uid, typ, it):
        st = self.ust(uid, typ, it["id"])
        if st and "assigned" in st:
            return st["assigned"]
        return uid in it.get("assigned", [])

    def mod_of(self, uid, typ, it):
        st = self.ust(uid, typ, it["id"]) or {}
        m = max(it.get("_mod", 0), st.get("_mod", 0))
        for x in it.get("items", []) if typ == "skillprofile" else []:
            m = max(m, (self.ust(uid, TYPE_ALIASES.get(x["type"], x["type"]), x["id"]) or {}).get("_mod", 0))
        return m

    def log_delete(self, uid, section, iid):
        with self.lock:
            self.rt["deleted"].append({"uid": uid, "section": section, "id": iid, "seq": self.bump()})


STORE = None
ARGS = None


# ---------------------------------------------------------------------------------------------
# Building the JSON the client's parsers read.

def gateway_host(host_header):
    return (host_header or "").strip().lower()


def environment(u, host, cust_id=None):
    c = STORE.customer(u["cust_id"] if u else cust_id)
    env = copy.deepcopy(c["environment"])
    hv = c.get("hierarchy", {}).get("version", 0)
    env.update({
        "gateway_version": c.get("gateway_version", "7.0.0"),
        "real_gateway_version": c.get("gateway_version", "7.0.0"),
        "production_url": host, "staging_url": host, "gateway_url": host,
        "xapi_endpoint": host + "/oplrs/rst", "mobile_sso_url": host + c.get("sso_path", "/opops") if u and u.get("tokens") else "",
        "hierarchy_ver": hv,
    })
    if u:
        uid = u["id"]
        langs = STORE.db.get("languages", [])
        code = STORE.rt["userprefs"].get(str(uid), {}).get("preferredlanguage") or \
            next((l["code"] for l in langs if l["langid"] == u.get("lang_id")), env.get("pref_lang", "en"))
        g = STORE.rt["gdpr"].get(str(uid), {})
        env.update({
            "user_id": uid, "user_name": u["full_name"], "user_organization": u.get("organization", ""),
            "mymedia": [{"id": 1, "name": "pictures", "desc": "Pictures"}, {"id": 2, "name": "videos", "desc": "Videos"},
                        {"id": 3, "name": "podcasts", "desc": "Podcasts"}],
            "pref_lang": code, "user_timezone": STORE.rt["timezone"].get(str(uid), u.get("timezone", "UTC")),
            "assigned_groups": [{"id": gid} for gid in u.get("groups", [])],
            "gdpr_accepted": g.get("accepted", "Pending"), "gdpr_accepted_date": g.get("date", ""),
            "gdpr_enabled": "On" if u.get("gdpr_required") else env.get("gdpr_enabled", "Off"),
            "group_name": ", ".join(STORE.group(gid)["name"] for gid in u.get("groups", []) if STORE.group(gid)),
        })
        env.update(u.get("environment", {}))  # per-user settings of the data (users.json "environment")
        sc = default_shortcut(uid)
        env["shortcut"] = sc.get("menu", "plus_menu") if sc else "none"
        alts = [s for s in STORE.db.get("shortcuts", []) if uid in s.get("alt_for", [])]
        if alts:
            size, _ = STORE.file_info(alts[0]["file"])
            env.update({"opui_id": alts[0]["shortcut_id"], "opui_ver": alts[0].get("_mod", 1) % 100000, "opui_file_size": size})
    return env


def common_fields(uid, typ, it):
    st = STORE.ust(uid, typ, it["id"]) or {}
    d = {
        "id": it["id"], "name": it.get("name", it.get("activity_name", "")), "description": it.get("description", ""),
        "duration": it.get("duration", 0), "duration_secs": it.get("duration", 0) * 60,
        "status": st.get("status", ST_NEW), "approved": True, "optional": bool(it.get("optional", False)),
        "metatags": it.get("metatags", ""), "display_tags": it.get("metatags", ""),
        "user_rating": True, "rating": float(avg_rating(typ, it)), "rating_user": float(st.get("rating", 0)),
        "user_like": st.get("like", ""), "likes": it.get("likes", 0) + likes_count(typ, it["id"]),
        "favorite": bool(st.get("favorite", False)), "favorite_date": st.get("favorite_date", "1970-01-01 00:00:00"),
        "assigned_date": st.get("assigned_date", "2026-12-01 00:00:00"), "completed_date": st.get("completed_date", ""),
        "due_date": it.get("due_date", "1970-01-01 00:00:00"), "language": it.get("language", "en"),
        "linked_forum": it.get("linked_forum", 0), "wifi_only": bool(it.get("wifi_only", False)), "required_time": False,
        "notes": "", "recommended": False, "equivalent_completion": False, "foreign_source": "",
        "obj_user_points": st.get("points", 0),
    }
    if it.get("image"):
        size, h = STORE.file_info(it["image"])
        d["image"], d["image_size"] = h, size
    else:
        d["image"] = ""
    return d


def cmi5_menu(uid, it):
    """A cmi5 course's lessons as the player reads them (PlayCourseFragment, XApiPutHandler): the JSON of its AUs, each
    launched in the course folder with its registration and satisfied once the record store holds its completion, and
    the menu's HTML (a checkbox a lesson, by registration id)."""
    u = STORE.user(uid)
    actor = {"objectType": "Agent", "name": u["full_name"], "account": {"homePage": "https://" + STORE.customer(u["cust_id"])["gateway_host"], "name": u["login"]}}
    aus, html = [], ""
    for a in it["aus"]:
        reg = str(uuid.uuid5(uuid.NAMESPACE_URL, "%d/%d/%s" % (uid, it["id"], a["id"])))
        launch = "http://localhost:8080/%s?endpoint=%s&registration=%s&activityId=%s&actor=%s" % (a["file"], urllib.parse.quote(
            "http://localhost:8080/oplrs/rst/", safe=""), reg, urllib.parse.quote("http://activities.example/cmi5/%d/%s" % (it["id"], a["id"]),
            safe=""), urllib.parse.quote(json.dumps(actor), safe=""))
        done = any(isinstance(x.get("context"), dict) and x["context"].get("registration") == reg and isinstance(x.get("verb"), dict)
                   and str(x["verb"].get("id", "")).rsplit("/", 1)[-1] in ("completed", "passed") for x in STORE.rt["xapi"])
        aus.append({"au_id": a["id"], "title": a["title"], "au_launch": launch, "is_satisfied": done})
        html += "<p><input type=\"checkbox\" id=\"%s\"%s disabled> <a href=\"#\" onclick=\"loadAu('%s')\">%s</a></p>" % (
            reg, " checked" if done else "", launch, a["title"])
    return json.dumps({"au_list": aus}), html


def avg_rating(typ, it):
    rs = [st["rating"] for us in STORE.rt["ustate"].values() for k, st in us.items()
          if k == "%s:%d" % (typ, it["id"]) and "rating" in st]
    base = it.get("rating")
    if base is not None:
        rs.append(base)
    return round(sum(rs) / len(rs), 2) if rs else 0.0


def likes_count(typ, iid):
    return sum(1 for us in STORE.rt["ustate"].values() for k, st in us.items()
               if k == "%s:%d" % (typ, iid) and st.get("like") == "like")


def test_info(uid, test_ids):
    tests = []
    for tid in test_ids:
        atts = [a for a in STORE.rt["attempts"] if a["uid"] == uid and a["test_id"] == tid]
        last = atts[-1] if atts else None
        tests.append({"id": tid, "test_id": tid, "sco_status": last["status"] if last else ST_NEW,
                      "attempts": len(atts), "score": last["score"] if last else 0, "version_no": 1})
    return tests


def build_item(uid, typ, it):
    d = common_fields(uid, typ, it)
    if typ == "nugget":
        size, h = STORE.file_info(it["file"])
        d.update({"type": it["type"], "asset_filename": it["file"], "asset_hash": md5_hex(h.encode()) if it.get("bad_hash") else h, "asset_filesize": size,
                  "mime_type": it.get("mime_type", "")})
        if it.get("alt_locker_id"):
            asize, ah = STORE.file_info(it["alt_file"])
            d.update({"alt_locker_id": it["alt_locker_id"], "alt_filename": it["alt_file"], "alt_hash": ah, "alt_filesize": asize})
    elif typ == "course":
        size, h = STORE.file_info(it["file"])
        d.update({"zip_filesize": size, "zip_hash": h, "course_type": it.get("course_type", "html")})
        if it.get("aus"):
            d["cmi5_menu_json"], d["cmi5_menu_html"] = cmi5_menu(uid, it)
    elif typ == "scorm":
        size, h = STORE.file_info(it["file"])
        u = STORE.user(uid)
        saved = STORE.rt["scos"].get(str(uid), {})
        scos = []
        for s in it["scos"]:
            sv = saved.get("%d:%s" % (it["id"], s["sco_id"]), {})
            scos.append({"sco_id": s["sco_id"], "sco_launch": s["sco_launch"], "sco_title": s["sco_title"],
                         "lesson_location": sv.get("sco_bookmark", ""), "data_from_lms": "", "core_entry": "resume" if sv else "ab-initio",
                         "lesson_status": sv.get("sco_status_code", "not attempted"), "suspend_data": sv.get("suspend_data", ""),
                         "sco_user_score": sv.get("sco_user_score", ""), "sco_time_spent": sv.get("sco_time_spent", "0000:00:00"),
                         "sco_max_score": s.get("sco_max_score", ""), "sco_min_score": s.get("sco_min_score", ""),
                         "sco_exit_code": sv.get("sco_exit_code", "")})
        d.update({"image_size": d.get("image_size", 0), "zip_filesize": size, "zip_hash": h,
                  "scorm_version": it.get("scorm_version", "1.2"), "user_name": u["login"], "cust_id": str(u["cust_id"]),
                  "user_id": str(uid), "scorm_course_id": it.get("scorm_course_id", str(it["id"])), "scos": scos})
    elif typ == "testset":
        d["test_info"] = test_info(uid, it.get("tests", []))
    elif typ == "skillprofile":
        items = []
        done = 0
        for x in it.get("items", []):
            sub = STORE.item(TYPE_ALIASES.get(x["type"], x["type"]), x["id"])
            sst = STORE.ust(uid, TYPE_ALIASES.get(x["type"], x["type"]), x["id"]) or {}
            status = sst.get("status", ST_NEW)
            done += status in (ST_DONE, ST_PASSED, ST_PROV)
            items.append({"type": x["type"], "id": x["id"], "mobile": True, "name": sub.get("name", "") if sub else "",
                          "sequence": x.get("sequence", 0), "description": sub.get("description", "") if sub else "", "sco_status": status})
        n = len(items) or 1
        d.update({"type": it.get("type", "curriculum"), "in_order": it.get("in_order", False), "show_prompts": True,
                  "skills_required": len(items), "percent_complete": int(100 * done / n), "has_progressboard": False,
                  "items": items, "term_date": "", "reinforced_by_id": 0, "reinforced_by": "", "reinforced_date": ""})
        if done == len(items) and items and d["status"] == ST_NEW:
            d["status"] = ST_DONE
    elif typ == "activity":
        st = STORE.ust(uid, typ, it["id"]) or {}
        d.update({"activity_name": it["activity_name"], "activity_desc": it["activity_desc"], "closure": it["closure"],
                  "date_due": it["date_due"], "activity_type": it["activity_type"], "upload_file": it["upload_file"],
                  "user_status": st.get("user_status", "assigned"), "activity_comment": st.get("comment", ""),
                  "updated": st.get("update_date", ""), "can_user_complete": True,
                  "comments": it.get("comments", []) + st.get("comments", [])})
    if typ in ("nugget", "course", "scorm"):
        linked = [ts for ts in STORE.db.get("testsets", []) if it["id"] in ts.get("for_items", [])]
        d["test_info"] = test_info(uid, [t for ts in linked for t in ts["tests"]]) if linked else []
    return d


def user_items(uid, typ):
    return [it for it in STORE.items(typ) if STORE.is_assigned(uid, typ, it)]


def build_test(uid, t):
    atts = [a for a in STORE.rt["attempts"] if a["uid"] == uid and a["test_id"] == t["id"]]
    last = atts[-1] if atts else None
    return {"id": t["id"], "name": t["name"], "description": t.get("description", ""), "retakes": t.get("retakes", 0),
            "restarts": 0, "attempts": len(atts), "last_score": last["score"] if last else 0,
            "status": last["status"] if last else ST_NEW, "require_answers": True, "results_display": RESULTS_DISPLAY.get(t.get("results_display", "all"), 2),
            "test_type": t.get("test_type", "test"), "question_presentation": "single", "params": {},
            "questions": [{"id": q["id"], "type": q["type"], "text": q["text"], "asset_id": q.get("asset_id", 0),
                           "remediation_correct": "Correct.", "remediation_wrong": "Not quite.", "comment_tag": "",
                           "answers": [{"id": a["id"], "text": a["text"], "correct": a["correct"]} for a in q["answers"]]}
                          for q in t["questions"]]}


def user_tests(uid):
    ids = set()
    for typ in ("testset",):
        for it in user_items(uid, typ):
            ids.update(it.get("tests", []))
    return [build_test(uid, t) for t in STORE.db.get("tests", []) if t["id"] in ids]


def msg_state(uid, kind, mid):
    return STORE.rt["msgstate"].setdefault(str(uid), {}).get("%s:%d" % (kind, mid), {})


def notifications(uid):
    out = []
    for m in STORE.db.get("notifications", []):
        st = msg_state(uid, "notification", m["id"])
        if (m.get("users") == "all" or uid in m.get("users", [])) and not st.get("deleted"):
            out.append({"id": m["id"], "date": m["date"], "title": m["title"], "text": m["text"], "viewed": bool(st.get("viewed", False))})
    return out


def announcements(uid):
    out = []
    for m in STORE.db.get("announcements", []):
        st = msg_state(uid, "announcement", m["id"])
        if (m.get("users") == "all" or uid in m.get("users", [])) and not st.get("deleted"):
            out.append({"id": m["id"], "start_date": m["start_date"], "end_date": m["end_date"], "title": m["title"],
                        "text": m["text"], "viewed": bool(st.get("viewed", False)), "urgent": m.get("urgent", False), "author": m.get("author", "")})
    return out


def playlists(uid):
    out = []
    for p in STORE.db.get("playlists", []):
        if uid in p.get("users", []):
            out.append({"id": p["id"], "name": p["name"], "type": p["type"], "items": p["items"]})
    return out


def languagelist(u):
    # "default" is the language the client applies (Parser.parseLanguages): the user's own
    code = environment(u, "")["pref_lang"]
    return {"default": next((l["langid"] for l in STORE.db.get("languages", []) if l["code"] == code), STORE.db.get("default_language", 1)),
            "languages": [{"langid": l["langid"], "code": l["code"], "name": l["name"], "version": l["version"]}
                          for l in STORE.db.get("languages", [])]}


def branding(u):
    c = STORE.customer(u["cust_id"])
    size, _ = STORE.file_info(c["branding"]["file"])
    return {"id": c["branding"]["id"], "filesize": size, "filename": c["branding"]["file"]}


def shortcut_json(s):
    size, h = STORE.file_info(s["file"])
    isize, ih = STORE.file_info(s["thumbnail_image"])
    return {"id": s["id"], "shortcut_id": s["shortcut_id"], "shortcut_name": s["shortcut_name"],
            "shortcut_description": s.get("shortcut_description", ""), "shortcut_filename": s["file"],
            "shortcut_filesize": size, "shortcut_filehash": h, "thumbnail_image": ih, "image_size": isize,
            "test_player": s.get("test_player", "native")}


def default_shortcut(uid):
    for s in STORE.db.get("shortcuts", []):
        if uid in s.get("default_for", []):
            return s
    return None


def shortcut_section(uid):
    s = default_shortcut(uid)
    if s:
        return shortcut_json(s)
    return {"id": 0, "shortcut_id": 0, "shortcut_filename": "", "shortcut_name": "", "shortcut_filesize": 0, "shortcut_filehash": ""}


def alt_shortcuts(uid):
    return [shortcut_json(s) for s in STORE.db.get("shortcuts", []) if uid in s.get("alt_for", [])]


def game_points(g, uid):
    pts = g.get("base_points", {}).get(str(uid), 0)
    for o in g.get("objects", []):
        st = STORE.ust(uid, TYPE_ALIASES.get(o["obj_type"], o["obj_type"]), o["obj_id"]) or {}
        if st.get("status") in (ST_DONE, ST_PASSED):
            pts += o["obj_points"]
    return pts


def game_json(g, uid):
    isize, ih = STORE.file_info(g["thumbnail_image"])
    return {"game_id": g["game_id"], "game_type": g["game_type"], "game_name": g["game_name"], "game_desc": g["game_desc"],
            "game_start": g["game_start"], "game_end": g["game_end"], "game_points": g["game_points"],
            "user_points": game_points(g, uid), "thumbnail_image": ih, "thumbnail_size": isize, "pub_ver": g.get("pub_ver", 1),
            "lb_show_master": g.get("lb_show_master", True), "lb_show_group": g.get("lb_show_group", True),
            "lb_show_challenge": g.get("lb_show_challenge", True), "params": {},
            "game_groups": [{"group_id": gr["group_id"], "group_name": gr["group_name"]} for gr in g.get("groups", []) if uid in gr.get("members", [])],
            "objects": game_objects(g, uid)}


def game_objects(g, uid):
    """The game's objects as the user sees them (the client's game list parses them; cat_status 1 = assigned, 2 = can assign)."""
    objs = []
    for o in g.get("objects", []):
        typ = TYPE_ALIASES.get(o["obj_type"], o["obj_type"])
        st = STORE.ust(uid, typ, o["obj_id"]) or {}
        got = st.get("status") in (ST_DONE, ST_PASSED)
        objs.append({"obj_id": o["obj_id"], "obj_points": o["obj_points"], "obj_type": o["obj_type"], "file_type": "",
                     "obj_title": o["obj_title"], "obj_desc": o["obj_desc"], "obj_user_points": o["obj_points"] if got else 0,
                     "obj_user_accel": 0, "obj_status": st.get("status", ST_NEW), "metatags": "",
                     "cat_status": 1 if STORE.is_assigned(uid, typ, STORE.item(typ, o["obj_id"]) or {"id": 0}) else 2})
    return objs


def user_games(uid):
    return [g for g in STORE.db.get("games", []) if uid in g.get("users", [])]


SECTIONS = {
    # section token (as matched by parseDirtySections) -> (sync key, item type)
    "nugget": ("nugget_assignments", "nugget"), "course": ("course_assignments", "course"),
    "scorm": ("scorm_assignments", "scorm"), "testset": ("testset_assignments", "testset"),
    "skillprofile": ("skillprofiles", "skillprofile"), "activity": ("activity_assignments", "activity"),
}
LIST_KEY = {"nugget": "nuggets", "course": "courses", "scorm": "courses", "testset": "testsets", "activity": "activities"}
DELTA_KEY = {"nugget": "nuggets", "course": "courses", "scorm": "scorm", "testset": "testsets",
             "skillprofile": "skillprofiles", "activity": "activities"}


def accesshours(u):
    """Access maps: one 'Y'/'N' per hour of the week from Monday 00:00 (util/AccessHoursUtils)."""
    spec = u.get("access_hours")
    if not spec:
        return STORE.customer(u["cust_id"])["accesshours"]
    hours = "".join("Y" if d in spec["days"] and spec["from"] <= h < spec["to"] else "N" for d in range(7) for h in range(24))
    weeks = set()
    for off in (-7, 0, 7):
        # keyed as AccessHoursUtils reads the week: the calendar's WEEK_OF_YEAR + 1 (weeks from Sunday, the week of
        # 1 January being week 1, as in the app's default locale)
        d = datetime.date.fromtimestamp(time.time() + off * 86400)
        last_day = d + datetime.timedelta(days=(5 - d.weekday()) % 7)
        w = 1 if last_day.year > d.year else int(d.strftime("%U")) + (datetime.date(d.year, 1, 1).weekday() != 6)
        weeks.add((d.year, w + 1))
    return {"limitaccess": True, "access": [{"year": y, "week": w, "accessmap": hours} for y, w in sorted(weeks)]}


def full_sync(u, host):
    uid = u["id"]
    out = {"status": 200, "vcode": 0, "vmsg": "", "timestamp": STORE.rt["seq"], "environment": environment(u, host)}
    for typ in SECTION_TYPES:
        items = [build_item(uid, typ, it) for it in user_items(uid, typ)]
        if typ == "skillprofile":
            out["skillprofiles"] = items
        elif typ == "scorm":
            out["scorm_courses"] = {"courses": items}
        else:
            out[SECTIONS[typ][0]] = {LIST_KEY[typ]: items}
    out["assessments"] = user_tests(uid)
    out["notifications"] = {"messages": notifications(uid)}
    out["announcements"] = {"messages": announcements(uid)}
    out["playlists"] = playlists(uid)
    c = STORE.customer(u["cust_id"])
    out["phonenumbers"] = c["phonenumbers"]
    out["branding"] = branding(u)
    out["languagelist"] = languagelist(u)
    out["accesshours"] = accesshours(u)
    out["shortcut"] = shortcut_section(uid)
    alts = alt_shortcuts(uid)
    if alts:  # only a user with alternates has them: their presence holds back the default (Parser.parseShortcut)
        out["alt_shortcuts"] = alts
    out["games"] = {"games": [game_json(g, uid) for g in user_games(uid)]}
    return out


def changed_sections(u, since):
    """Which sections hold changes for this user after seq `since` (0 = never synced)."""
    uid = u["id"]
    ch = set()
    for typ in SECTION_TYPES:
        if any(STORE.mod_of(uid, typ, it) > since for it in STORE.items(typ)
               if STORE.is_assigned(uid, typ, it) or (STORE.ust(uid, typ, it["id"]) or {}).get("_mod", 0) > since):
            ch.add(typ)
    for d in STORE.rt["deleted"]:
        if d["uid"] == uid and d["seq"] > since:
            ch.add(d["section"])
    ms = STORE.rt["msgstate"].get(str(uid), {})
    for kind, key in (("notification", "notifications"), ("announcement", "announcements")):
        if any(m.get("_mod", 0) > since for m in STORE.db.get(key, [])) or \
                any(k.startswith(kind) and v.get("_mod", 0) > since for k, v in ms.items()):
            ch.add(kind)
    if any(st.get("_mod", 0) > since for k, st in STORE.rt["ustate"].get(str(uid), {}).items() if k.startswith("testset")) or \
            any(a["uid"] == uid and a["seq"] > since for a in STORE.rt["attempts"]):
        ch.add("assess")
    if any(g.get("_mod", 0) > since for g in STORE.db.get("games", [])) or ("course" in ch or "nugget" in ch or "testset" in ch):
        ch.add("games")
    if any(s.get("_mod", 0) > since for s in STORE.db.get("shortcuts", [])):
        ch.add("shortcut")
    c = STORE.customer(u["cust_id"])
    if since == 0:
        ch.update(["assess", "notification", "announcement", "games", "shortcut"])
    if c.get("_mod", 0) > since or since == 0:
        ch.update(["env", "phone", "brand", "lang", "access", "playlist", "display_hierarchy"])
    if STORE.rt["userprefs"].get(str(uid), {}).get("_mod", 0) > since:
        ch.add("env")
    return ch


def delta_sync(u, host, since):
    uid = u["id"]
    ch = changed_sections(u, since)
    out = {"status": 200, "vcode": 0, "vmsg": "", "timestamp": STORE.rt["seq"]}
    names = []
    for typ in SECTION_TYPES:
        if typ not in ch:
            continue
        changed = [build_item(uid, typ, it) for it in user_items(uid, typ) if STORE.mod_of(uid, typ, it) > since]
        deleted = [{"id": d["id"]} for d in STORE.rt["deleted"] if d["uid"] == uid and d["section"] == typ and d["seq"] > since]
        k = DELTA_KEY[typ]
        out[SECTIONS[typ][0]] = {k + "_changed": changed, k + "_deleted": deleted}
        names.append({"skillprofile": "skillprofiles", "activity": "activity"}.get(typ, typ))
    if "assess" in ch:
        out["assessments"] = user_tests(uid)
        names.append("assessments")
    if "notification" in ch:
        nd = [{"id": int(k.split(":")[1])} for k, v in STORE.rt["msgstate"].get(str(uid), {}).items()
              if k.startswith("notification") and v.get("deleted") and v.get("_mod", 0) > since]
        out["notifications"] = {"notifications_changed": notifications(uid), "notifications_deleted": nd}
        names.append("notifications")
    if "announcement" in ch:
        out["announcements"] = {"messages": announcements(uid)}
        names.append("announcements")
    if "games" in ch:
        out["games"] = {"games_changed": [game_json(g, uid) for g in user_games(uid)], "games_deleted": []}
        names.append("games")
    if "shortcut" in ch or since == 0:
        out["shortcut"] = shortcut_section(uid)
        alts = alt_shortcuts(uid)
        if alts:
            out["ui1"] = {"ui1_changed": alts, "ui1_deleted": []}
            names.append("ui1")
    c = STORE.customer(u["cust_id"])
    if "env" in ch:
        out["environment"] = environment(u, host)
        names.append("environment")
    if "phone" in ch:
        out["phonenumbers"] = c["phonenumbers"]
        names.append("phonenumbers")
    if "brand" in ch:
        out["branding"] = branding(u)
        names.append("branding")
    if "lang" in ch:
        out["languagelist"] = languagelist(u)
        names.append("languagelist")
    if "access" in ch:
        out["accesshours"] = accesshours(u)
        names.append("accesshours")
    if "playlist" in ch:
        out["playlists"] = playlists(uid)
        names.append("playlists")
    if "display_hierarchy" in ch and c["environment"].get("has_hierarchy"):
        names.append("display_hierarchy")
    out["sections"] = ",".join(names)
    return out


def user_state_flags(u, since):
    ch = changed_sections(u, since)
    return {"status": 200, "vcode": 0, "vmsg": "", "courses": "course" in ch, "nuggets": "nugget" in ch,
            "notifications": "notification" in ch, "announcements": "announcement" in ch,
            "group_playlists": "playlist" in ch, "user_playlists": "playlist" in ch, "skillprofiles": "skillprofile" in ch,
            "environment": "env" in ch, "branding": "brand" in ch, "phonenumbers": "phone" in ch, "accessmap": "access" in ch,
            "assessments": "assess" in ch, "scormcourses": "scorm" in ch, "languages": "lang" in ch, "testsets": "testset" in ch,
            "synccourse": False, "syncnugget": False, "multiuser_group": False, "shortcut": "shortcut" in ch,
            "activities": "activity" in ch, "event": False, "display_hierarchy": "display_hierarchy" in ch}


def hierarchy_json(u):
    c = STORE.customer(u["cust_id"])
    h = c.get("hierarchy", {})
    zsize, zh = STORE.file_info("hierarchy_thumbs_%d.zip" % c["id"])
    nodes = []
    for seq, n in enumerate(h.get("nodes", [])):
        isize = STORE.file_info(n["image"])[0] if n.get("image") else 0
        items = [x for x in n.get("items", []) if STORE.item(TYPE_ALIASES[x["type"]], x["id"]) and
                 STORE.is_assigned(u["id"], TYPE_ALIASES[x["type"]], STORE.item(TYPE_ALIASES[x["type"]], x["id"]))]
        # field names of containers.HierarchyChild / HierarchyItem (read with Gson)
        nodes.append({"node_id": n["id"], "node_type": "folder", "node_title": n["name"], "external_url": "",
                      "parent_id": n.get("parent", 0), "image": n.get("image", ""), "sequence": seq + 1, "image_size": isize,
                      "style": "", "display_tags": "", "children": [],
                      "items": [{"item_id": x["id"], "item_type": x["type"]} for x in items]})
    return {"version": h.get("version", 0), "nodes": nodes, "thumbnail_zip": True, "thumbnail_hash": zh, "thumbnail_size": zsize}


# ---------------------------------------------------------------------------------------------
# Applying what the client sends.

def grade(t, answers_by_q):
    correct = 0
    graded = []
    for q in t["questions"]:
        a = answers_by_q.get(q["id"], {})
        ids = set()
        if a.get("answer_id_list"):
            ids = {int(x) for x in str(a["answer_id_list"]).split("|") if x.strip().lstrip("-").isdigit()}
        elif a.get("answer_id") not in (None, "", 0, "0"):
            ids = {int(a["answer_id"])}
        right = {x["id"] for x in q["answers"] if x["correct"]}
        ok = bool(ids) and ids == right
        correct += ok
        graded.append({"question_id": q["id"], "answer_ids": sorted(ids), "answer_text": a.get("answer_text", ""), "correct": ok})
    score = int(round(100.0 * correct / len(t["questions"]))) if t["questions"] else 0
    return score, correct, graded


def apply_updates(u, kind, body):
    """Stores one queued update batch (the wrappers of json/Constructor) and reflects it."""
    uid = u["id"]
    changed = set()
    with STORE.lock:
        if kind == "update":
            for up in body.get("updates", []):
                t, idt, iid, action = up.get("type", ""), up.get("id_type", ""), int(up.get("id", 0) or 0), up.get("action", "")
                typ = TYPE_ALIASES.get(idt, idt)
                if t == "assignment" and typ in DATA_KEY:
                    if action == "complete":
                        STORE.touch(uid, typ, iid, status=ST_DONE, completed_date=now_str())
                    elif action == "incomplete":
                        STORE.touch(uid, typ, iid, status=ST_PROV)
                    changed.add(typ)
                elif t == "assign" and typ in DATA_KEY and STORE.item(typ, iid):
                    STORE.touch(uid, typ, iid, assigned=True, assigned_date=now_str())
                    changed.add(typ)
                elif t == "unassign" and typ in DATA_KEY:
                    STORE.touch(uid, typ, iid, assigned=False)
                    STORE.log_delete(uid, typ, iid)
                    changed.add(typ)
                elif t in ("notification", "announcement"):
                    st = STORE.rt["msgstate"].setdefault(str(uid), {}).setdefault("%s:%d" % (t, iid), {})
                    if action == "delete":
                        st["deleted"] = True
                    else:
                        st["viewed"] = action == "read"
                    st["_mod"] = STORE.bump()
                    changed.add(t)
                elif t == "playlist":
                    STORE.touch(uid, typ if typ in DATA_KEY else "nugget", iid, playlist_sync=(action == "sync"))
                elif t in ("preferredlanguage", "setpassword"):
                    if t == "setpassword" and action:
                        u["password"] = action
                    prefs = STORE.rt["userprefs"].setdefault(str(uid), {})
                    if t == "preferredlanguage":
                        prefs["preferredlanguage"] = action
                    prefs["_mod"] = STORE.bump()
                    changed.add("env")
                elif t in ("skillprofile", "testset"):
                    STORE.touch(uid, t, iid)
                    changed.add(t)
                elif t == "access":
                    STORE.rt["logaccess"].append({"uid": uid, "type": idt, "id": iid, "action": action, "at": now_str()})
        elif kind == "assessment":
            for tr in body.get("tests", []):
                tid = int(tr.get("test_id", 0))
                t = next((x for x in STORE.db.get("tests", []) if x["id"] == tid), None)
                if not t:
                    continue
                score, ncorrect, graded = grade(t, {int(q.get("question_id", 0)): q for q in tr.get("questions", [])})
                status = ST_PASSED if score >= t.get("passing_score", 0) else ST_FAILED
                STORE.rt["attempts"].append({"uid": uid, "test_id": tid, "attempt_id": STORE.new_id(), "score": score,
                                             "correct": ncorrect, "status": status, "graded": graded, "date": now_str(),
                                             "id_type": tr.get("id_type", ""), "object_id": tr.get("object_id", 0), "seq": STORE.bump()})
                typ = TYPE_ALIASES.get(tr.get("id_type", ""), "testset")
                oid = int(tr.get("object_id", 0) or 0)
                if typ == "testset" and STORE.item("testset", oid):
                    ts = STORE.item("testset", oid)
                    done = all(any(a["uid"] == uid and a["test_id"] == x and a["status"] == ST_PASSED for a in STORE.rt["attempts"]) for x in ts["tests"])
                    STORE.touch(uid, "testset", oid, status=ST_PASSED if done else status, completed_date=now_str() if done else "")
                changed.update(["testset", "assess"])
        elif kind == "pagetime":
            for p in body.get("pagetime", []):
                STORE.rt["pagetime"].append(dict(p, uid=uid))
        elif kind == "scorm":
            for s in body.get("scos", []):
                cid = int(s.get("opls_course_id") or 0)
                STORE.rt["scos"].setdefault(str(uid), {})["%d:%s" % (cid, s.get("scorm_sco_id", ""))] = s
                code = str(s.get("sco_status_code", "")).lower()
                if STORE.item("scorm", cid):
                    # the app sends its status code (PlayScormFragment.addOrUpdateScormData: 2 completed or passed, 4 incomplete, 6 other)
                    st = int(code) if code.isdigit() else {"completed": ST_DONE, "passed": ST_PASSED, "failed": ST_FAILED}.get(code, ST_PROV)
                    STORE.touch(uid, "scorm", cid, status=st, completed_date=now_str() if st in (ST_DONE, ST_PASSED) else "")
                    changed.add("scorm")
        elif kind == "scorminteractions":
            STORE.rt["scorm_interactions"].extend(dict(x, uid=uid) if isinstance(x, dict) else {"uid": uid, "data": x}
                                                  for x in body.get("scormupdates", []))
        elif kind == "activities":
            for a in body.get("activities", []):
                aid = int(a.get("activity_id", 0))
                st = STORE.ust(uid, "activity", aid, create=True)
                comments = st.get("comments", [])
                if a.get("comment"):
                    comments = comments + [{"comment_user_id": uid, "comment_user_name": u["full_name"],
                                            "comment_date": now_str(), "comment_text": a["comment"]}]
                STORE.touch(uid, "activity", aid, update_date=a.get("update_date", now_str()), comment=a.get("comment", ""),
                            comments=comments, user_status="submitted")
                changed.add("activity")
        elif kind in ("ratings", "likes", "favorites"):
            for r in body.get(kind, []):
                if kind == "favorites":
                    typ, iid = TYPE_ALIASES.get(r.get("object", ""), r.get("object", "")), int(r.get("id", 0))
                else:
                    typ, iid = TYPE_ALIASES.get(r.get("item_type", ""), r.get("item_type", "")), int(r.get("item_id", 0))
                if typ not in DATA_KEY:
                    continue
                if kind == "ratings":
                    STORE.touch(uid, typ, iid, rating=float(r.get("rating", 0)))
                elif kind == "likes":
                    STORE.touch(uid, typ, iid, like=r.get("like", ""))
                else:
                    fav = r.get("action") == "add"
                    STORE.touch(uid, typ, iid, favorite=fav, favorite_date=now_str() if fav else "1970-01-01 00:00:00")
                changed.add(typ)
        elif kind == "gamepeers":
            for gp in body.get("gamepeers", []):
                peers = STORE.rt["gamepeers"].setdefault(str(uid), {}).setdefault(str(gp.get("game_id")), [])
                pid = int(gp.get("peer_id", 0))
                if gp.get("action") == "add" and pid not in peers:
                    peers.append(pid)
                elif gp.get("action") == "remove" and pid in peers:
                    peers.remove(pid)
        elif kind == "logaccess":
            for k, v in body.items():
                for x in (v if isinstance(v, list) else [v]):
                    STORE.rt["logaccess"].append({"uid": uid, "kind": k, "entry": x})
        STORE.save()
    if changed:
        push_changes(uid, changed)
    return changed


# ---------------------------------------------------------------------------------------------
# WebSocket (RFC 6455) sessions for /opux/ws.

WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
SOCKET_TYPES = {"courses": ("course", "CourseData"), "nuggets": ("nugget", "NuggetData"),
                "skillprofiles": ("skillprofile", "SkillProfileData"), "activities": ("activity", "ActivityData"),
                "testsets": ("testset", None)}


def socket_item(uid, typ, it):
    """An item in the field types of opux.data.* (Gson fails on a mismatched type)."""
    full = build_item(uid, typ, it)
    d = {"id": full["id"], "name": full["name"] or "", "metatags": full["metatags"], "display_tags": full["display_tags"],
         "favorite": full["favorite"], "favorite_date": full["favorite_date"], "assigned": True,
         "duration": int(full.get("duration", 0))}
    if typ in ("course", "nugget", "testset"):
        d.update({"due_date": full["due_date"], "approved": True, "optional": full["optional"], "language": full["language"]})
    if typ == "course":
        d.update({"zip_filesize": full["zip_filesize"], "zip_hash": full["zip_hash"], "course_type": full["course_type"]})
    if typ == "nugget":
        d.update({"type": full["type"], "asset_filename": full["asset_filename"], "asset_hash": full["asset_hash"],
                  "asset_filesize": full["asset_filesize"]})
    if typ == "activity":
        d.update({"description": full["activity_desc"], "status": str(full["user_status"])})
    if typ == "skillprofile":
        d.update({"type": full["type"]})
    return d


class WSSession:
    def __init__(self, handler):
        self.h = handler
        self.sock = handler.connection
        self.rfile = handler.rfile
        self.wlock = threading.Lock()
        self.user = None
        self.alive = True
        self.sent_seq = 0

    def send_frame(self, opcode, payload):
        hdr = bytes([0x80 | opcode])
        n = len(payload)
        if n < 126:
            hdr += bytes([n])
        elif n < 65536:
            hdr += bytes([126]) + struct.pack(">H", n)
        else:
            hdr += bytes([127]) + struct.pack(">Q", n)
        with self.wlock:
            self.sock.sendall(hdr + payload)

    def send_msg(self, mtype, payload, last_update=None):
        msg = {"message_type": mtype, "payload": payload,
               "last_update": int(last_update if last_update is not None else STORE.rt["seq"])}
        self.send_frame(1, json.dumps(msg).encode())

    def read_exact(self, n):
        b = b""
        while len(b) < n:
            chunk = self.rfile.read(n - len(b))
            if not chunk:
                raise EOFError()
            b += chunk
        return b

    def read_frame(self):
        b1, b2 = self.read_exact(2)
        fin, opcode = b1 & 0x80, b1 & 0x0f
        masked, n = b2 & 0x80, b2 & 0x7f
        if n == 126:
            n = struct.unpack(">H", self.read_exact(2))[0]
        elif n == 127:
            n = struct.unpack(">Q", self.read_exact(8))[0]
        mask = self.read_exact(4) if masked else None
        data = self.read_exact(n)
        if mask:
            data = bytes(c ^ mask[i % 4] for i, c in enumerate(data))
        return fin, opcode, data

    def run(self):
        frag_op, frag = None, b""
        try:
            while self.alive:
                fin, op, data = self.read_frame()
                if op == 0:
                    frag += data
                    if not fin:
                        continue
                    op, data, frag_op, frag = frag_op, frag, None, b""
                elif not fin and op in (1, 2):
                    frag_op, frag = op, data
                    continue
                if op == 8:
                    self.send_frame(8, data[:2] if len(data) >= 2 else b"")
                    break
                if op == 9:
                    self.send_frame(10, data)
                elif op == 1:
                    self.on_text(data.decode("utf-8", "replace"))
        except (EOFError, OSError, ValueError):
            pass
        finally:
            self.alive = False
            if self.user:
                with STORE.lock:
                    lst = STORE.sockets.get(self.user["id"], [])
                    if self in lst:
                        lst.remove(self)

    def on_text(self, text):
        try:
            m = json.loads(text)
        except ValueError:
            return
        mt, p = m.get("message_type"), m.get("payload") or {}
        if mt == "Initialize":
            tok = STORE.rt["tokens"].get(p.get("token") or "")
            u = STORE.user(tok["user_id"]) if tok else None
            if u is None:
                # no Authenticated here: the client stores its ids from that message whatever it says
                self.send_msg("ConnectionStatus", {"code": "InvalidLogin", "wait_time": 0})
                return
            self.user = u
            with STORE.lock:
                STORE.sockets.setdefault(u["id"], []).append(self)
            feats = {"assignments": {k: {"new_items": True, "updates": True, "deletions": True}
                                     for k in ("activities", "courses", "nuggets", "events", "skillprofiles", "testsets")}}
            for k in ("forums", "hierarchy", "news", "messages", "tests", "games", "polls"):
                feats[k] = {"new_items": True, "updates": True, "deletions": True}
            self.send_msg("Authenticated", {"authenticated": True, "cust_id": u["cust_id"], "user_id": u["id"],
                                            "lang_id": u.get("lang_id", 1), "features": feats})
        elif mt == "LastUpdates" and self.user:
            since = {x.get("type"): int(x.get("last_update", 0) or 0) for x in p.get("updates", [])}
            self.send_data(since, full=True)
        elif mt == "LastUpdate" and self.user:
            STORE.rt["socket_last"][str(self.user["id"])] = int(p.get("last_update", 0) or 0)

    def send_data(self, since, full=False):
        uid = self.user["id"]
        seq = STORE.rt["seq"]
        for stype, (typ, cls) in SOCKET_TYPES.items():
            if stype not in since:
                continue
            s = since[stype]
            items = [it for it in user_items(uid, typ) if STORE.mod_of(uid, typ, it) > s]
            dels = [{"object_type": typ, "object_id": d["id"]} for d in STORE.rt["deleted"]
                    if d["uid"] == uid and d["section"] == typ and d["seq"] > s]
            if cls and items:
                data = [socket_item(uid, typ, it) for it in items]
                self.send_msg(cls, {"name": typ, "data": data, "total_items": len(data), "clean_push": s == 0}, seq)
            if dels:
                self.send_msg("AssignmentDeletions", {"deletions": dels}, seq)
            if typ == "course" and full:
                for it in items:
                    self.send_file(it["file"], "course", it["id"])
            self.send_msg("LastUpdate", {"type": stype, "last_update": seq}, seq)
        if full:
            s = default_shortcut(uid)
            if s:
                self.send_file(s["file"], "shortcut", s["shortcut_id"])
            n = notifications(uid)
            if n:
                self.send_msg("NotificationData", {"name": "notification", "data": n, "total_items": len(n), "clean_push": True}, seq)
            a = announcements(uid)
            if a:
                self.send_msg("AnnouncementData", {"name": "announcement", "data": a, "total_items": len(a), "clean_push": True}, seq)
        self.send_msg("LastUpdate", {"type": "", "last_update": seq}, seq)
        self.sent_seq = seq

    def send_file(self, name, otype, oid):
        b = STORE.file_bytes(name)
        self.send_msg("FileInfo", {"file_name": name, "object_type": otype, "object_id": oid, "file_size": len(b),
                                   "hash": md5_hex(b), "extra": ""})
        self.send_frame(2, b)


def push_changes(uid, changed):
    """Tells the user's open sockets what changed and pushes the changed items."""
    socks = list(STORE.sockets.get(uid, []))
    if not socks:
        return
    hint = {"activities": "activity" in changed, "polls": False, "courses": "course" in changed, "testsets": "testset" in changed,
            "skillprofiles": "skillprofile" in changed, "deletions": False, "nuggets": "nugget" in changed,
            "events": False, "clean_push": False}
    for s in socks:
        try:
            s.send_msg("AssignmentUpdate", hint)
            if "notification" in changed or "announcement" in changed:
                s.send_msg("MessageUpdate", {"announcements": "announcement" in changed, "notifications": "notification" in changed,
                                             "deletions": False, "clean_push": False})
            s.send_data({st: s.sent_seq for st, (typ, _) in SOCKET_TYPES.items() if typ in changed})
        except OSError:
            pass


# ---------------------------------------------------------------------------------------------
# HTTP.

G_ENDPOINTS = [  # endpoint names under /opmgw/rst/, longest first where they share a prefix
    "game/activityfeed", "game/badges", "game/detail", "game/groupscores", "game/leaders", "game/list", "game/profile",
    "game/users", "game/gamepeers", "forum/approve", "forum/attach", "forum/comment", "forum/delete", "forum/items",
    "forum/list", "forum/post", "forum/remove", "acknowledge", "activities", "assessment", "browse", "checkfile",
    "favorites", "getenvironment", "getmystatus", "getrssdesc", "getrss", "rssfeeds", "gettestresults", "groupmembers",
    "hierarchy", "initialize", "languagelist", "language", "library2", "libraryhash", "likes", "logaccess", "pagetime",
    "passwordchanged", "password", "ratings", "register", "scorminteractions", "scorm", "serialnumber", "skillprofile",
    "state", "sync2", "syncchange", "syncitem", "timezone", "update", "userfiles", "userwipe", "validate",
]


# How many path segments follow the user key, per endpoint (the UK itself may hold '/').
TRAILING = {"language": {1}, "skillprofile": {1}, "serialnumber": {1}, "getrss": {1, 2}, "getrssdesc": {1},
            "forum/items": {2}, "forum/post": {2}, "forum/comment": {3}, "forum/delete": {2}, "forum/approve": {1},
            "forum/attach": {2}, "forum/remove": {1}, "game/badges": {1}, "game/detail": {1}, "game/leaders": {1},
            "game/groupscores": {1}, "game/users": {1, 2}, "game/activityfeed": {2}, "gettestresults": {3},
            "checkfile": {1}, "sync2": {0, 1}, "syncitem": {2}, "browse": {1}, "transaction": {1}}


def split_uk(segs, ep=None):
    """Finds the user key at the start of segs; returns (clear, raw, rest)."""
    want = TRAILING.get(ep, {0})
    found = []
    for k in range(len(segs), 0, -1):
        raw = "/".join(segs[:k])
        clear = decode_uk(raw)
        if clear:
            found.append((clear, raw, segs[k:]))
    for f in found:
        if len(f[2]) in want:
            return f
    if found:
        return found[0]
    return None, (segs[0] if segs else ""), segs[1:]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "GatewayStandIn/1.0"

    def log_message(self, fmt, *a):
        if ARGS and ARGS.verbose:
            log("%s %s" % (self.address_string(), fmt % a))

    # -- plumbing --
    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            out = b""
            while True:
                line = self.rfile.readline().strip()
                n = int(line.split(b";")[0], 16)
                if n == 0:
                    self.rfile.readline()
                    break
                out += self.rfile.read(n)
                self.rfile.readline()
            return out
        n = int(self.headers.get("Content-Length", 0) or 0)
        return self.rfile.read(n) if n else b""

    def json_body(self):
        b = self._body
        try:
            return json.loads(b.decode("utf-8")) if b.strip() else {}
        except ValueError:
            return {}

    def send(self, code, body, ctype="application/json", headers=None, pace=None):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype + ("; charset=utf-8" if ctype.startswith(("application/json", "text/")) else ""))
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            step = pace or max(len(body), 1)  # pace: bytes per piece, a piece every 0.2 s
            for i in range(0, max(len(body), 1), step):
                self.wfile.write(body[i:i + step])
                if pace:
                    time.sleep(0.2)

    def redirect(self, url):
        self.send(302, "", "text/html", {"Location": url})

    def host(self):
        return gateway_host(self.headers.get("Host", ""))

    def host_name(self):
        return self.host().split(":")[0]

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_HEAD(self):
        self.dispatch("GET")

    def dispatch(self, method):
        self._body = self.body() if method in ("POST", "PUT") else b""
        parsed = urllib.parse.urlsplit(self.path)
        self.query = urllib.parse.parse_qs(parsed.query, keep_blank_values=True)
        path = parsed.path
        try:
            self.route(method, path)
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # noqa: a stand-in answers 500 and logs, it never dies on a request
            log("error on %s %s: %r" % (method, self.path, e))
            import traceback
            traceback.print_exc()
            try:
                self.send(500, {"status": 500, "vmsg": "server error"})
            except OSError:
                pass

    def q(self, name, default=""):
        v = self.query.get(name)
        return v[0] if v else default

    # -- routing --
    def route(self, method, path):
        hn = self.host_name()
        segs = [s for s in path.split("/") if s != ""]
        if path.startswith("/opregister/rst/getreginfo"):
            return self.reginfo(segs[3:], hn)
        if path.startswith("/opcentral/rst/registration/"):
            return self.signup_languages(segs[3:])
        if path.startswith("/cmw/dist/android/"):
            return self.send_file_bytes(os.path.basename(path), plain=True)
        if path == "/opux/ws":
            return self.websocket()
        if path.startswith("/opux/page/gdpr"):
            return self.gdpr(segs[3:])
        if path.startswith("/opux/api/"):
            return self.opux_api(segs[2:], method)
        if path.startswith("/oplrs/rst/"):
            return self.lrs(method, segs[2:])
        if path.startswith("/opops/") or path == "/opops":
            return self.opops(method, segs)
        if path.startswith("/opmgw/nonce/"):
            return self.send(200, html_page("Signed in", "<p>You can return to the app.</p>"), "text/html")
        if path.startswith("/opmgw/openid"):
            return self.openid(method)
        if path.rstrip("/").endswith("/rst/sharedcatalog"):
            # Request.getSharedContentCatalogURL doubles "/opmgw/rst"; either form lands here
            return self.shared_catalog()
        if path.startswith("/opmgw/rst/"):
            rest = "/".join(segs[2:])
            for ep in G_ENDPOINTS:
                if rest == ep or rest.startswith(ep + "/"):
                    return self.gateway(method, ep, [s for s in rest[len(ep):].split("/") if s != ""])
            return self.send(404, {"status": 404, "vmsg": "unknown endpoint"})
        if path.startswith("/opmgw/"):
            name = segs[1] if len(segs) > 1 else ""
            if name in ("getfile", "getlockerfile"):
                return self.download(name)
            if name in ("uploadfile", "activityfile", "lockerfile", "uploadpic"):
                return self.upload(name)
        if path == "/ula":  # the licence agreement page (phrases about_tandclink, eula_url)
            return self.send(200, html_page("End user licence agreement", "<p>%s licenses this app to you for its learning services.</p>"
                                            % STORE.customer()["name"]), "text/html")
        if path in ("/", "/index.html"):
            return self.send(200, html_page(STORE.customer()["name"], "<p>Gateway stand-in.</p>"), "text/html")
        return self.send(404, {"status": 404, "vmsg": "not found"})

    # -- registration --
    def reginfo(self, segs, hn):
        code = urllib.parse.unquote(segs[0]) if segs else ""
        pw = urllib.parse.unquote("/".join(segs[1:])) if len(segs) > 1 else None
        reg = next((r for r in STORE.db.get("registrations", []) if r["code"].lower() == code.lower().rstrip("~")), None)
        account = hn.split(".")[0]
        accounts = {c.get("account") for c in STORE.db["customers"]}
        if reg is None or (account in accounts and account != STORE.customer(reg["cust_id"]).get("account")):
            return self.send(200, {"status": "404", "vmsg": "Unknown registration code"})
        c = STORE.customer(reg["cust_id"])
        env = c["environment"]
        gw = c["gateway_host"] + ("" if ARGS.port == 443 else ":%d" % ARGS.port)
        out = {"status": "200", "gateway_url": gw, "cust_id": c["id"], "pswd_length": env["pswd_length"],
               "pswd_type": "strong" if env["pswd_strong"] else ("complex" if env["pswd_complex"] else "simple"),
               "pswd_allow_change": env.get("change_pswd", True), "multiuser_group_id": 0, "token_reauth": env.get("token_reauth", ""),
               "password_type": "password", "pswd_phrase": "Enter the password your administrator gave you."}
        if reg.get("group_id"):
            g = STORE.group(reg["group_id"])
            out.update({"multiuser_group_id": g["id"], "user_login": str(g["id"]), "pswd": g["password"], "timeout": g.get("timeout", -1)})
            return self.send(200, out)
        u = STORE.user(reg["user_id"])
        if reg.get("sso"):
            out.update({"user_login": u["login"], "sso_redirect": "https://%s/opops" % gw, "token_reauth": "automatic", "password_type": "sso"})
            return self.send(200, out)
        if reg.get("token"):
            # token registration: a one-time code (no gateway login) and the SSO page where the user signs in
            out.update({"user_login": u["login"], "token": "reg-" + secrets.token_hex(8), "sso_redirect": "https://%s/opops" % gw,
                        "token_reauth": "automatic"})
            return self.send(200, out)
        if reg.get("password") is not None:
            if pw is None:
                out["password"] = True
                return self.send(200, out)
            if pw != reg["password"]:
                return self.send(200, {"status": "401", "vmsg": "Wrong registration password", "pswd_length": env["pswd_length"],
                                       "pswd_type": out["pswd_type"]})
        out["user_login"] = u["login"]
        if reg.get("send_password"):
            out["pswd"] = u["password"]
        return self.send(200, out)

    def signup_languages(self, segs):
        langs = STORE.db.get("signup_languages", [])

        def with_phrases(lang):
            full = next((l for l in STORE.db.get("languages", []) if l["code"] == lang["lang_code"]), None)
            return dict(lang, phrases=[{"k": k, "v": v} for k, v in (full or {}).get("phrases", {}).items()])
        if len(segs) > 1 and segs[1]:
            code = segs[1]
            lang = next((l for l in langs if l["lang_code"] == code), None)
            if not lang:
                return self.send(404, {"status": 404})
            return self.send(200, {"registration": [with_phrases(lang)]})
        # the list carries every language's phrases: the client stores each as its registration file
        return self.send(200, {"registration": [with_phrases(l) for l in langs]})

    # -- gateway REST (/opmgw/rst/<ep>/<UK>/...) --
    def gateway(self, method, ep, segs):
        host = self.host()
        if ep == "groupmembers":
            clear, _, rest = split_uk(segs)
            f = parse_uk(clear or "")
            g = STORE.group(f.get("u"))
            if not g or g["password"] != f.get("p"):
                return self.send(401, {"status": 401, "vcode": 1, "vmsg": "Invalid group"})
            users = [u for u in STORE.db["users"] if g["id"] in u.get("groups", [])]
            out = {"status": 200, "id": g["id"], "shared_group_id": g["id"], "name": g["name"], "timeout": g.get("timeout", -1),
                   "mobile_sso_url": g.get("mobile_sso_url", ""), "shared_content_catalog_id": g.get("shared_content_catalog_id", 0),
                   "users": [{"user_id": u["id"], "user_login": u["login"], "full_name": u["full_name"],
                              "token": STORE.issue_token(u["id"], "group")} for u in users]}
            return self.send(200, out)
        clear, raw, rest = split_uk(segs, ep)
        u = STORE.auth(clear)
        if ep == "register":
            return self.self_register(clear)
        if ep == "validate":
            return self.validate(clear, u)
        if u is None:
            f = parse_uk(clear or "")
            g = STORE.group(f.get("u"))
            if ep == "getenvironment" and g and g["password"] == f.get("p"):
                # a shared device registers with its group's credentials
                return self.send(200, {"status": 200, "environment": dict(environment(None, host, g["cust_id"]), group_name=g["name"])})
            return self.send(401, {"status": 401, "vcode": 1, "vmsg": "Invalid login"})
        uid = u["id"]
        body = self.json_body()
        if ep == "getenvironment":
            return self.send(200, {"status": 200, "environment": environment(u, host)})
        if ep == "initialize":
            STORE.rt["initialized"][str(uid)] = now_str()
            STORE.save()
            return self.send(200, {"status": 200})
        if ep in ("password", "passwordchanged"):
            if ep == "password" and method in ("POST", "PUT"):
                newpw = body.get("password", "")
                env = STORE.customer(u["cust_id"])["environment"]
                if len(newpw) < env.get("pswd_length", 0) or any(KEY1.find(ch) < 0 for ch in newpw):
                    return self.send(400, {"status": 400, "vcode": 2, "vmsg": "Password does not meet the rules"})
                with STORE.lock:
                    u["password"] = newpw
                    STORE.rt["userprefs"].setdefault(str(uid), {})["password_changed"] = now_str()
                    STORE.save()
            return self.send(200, {"status": 200, "vcode": 0, "vmsg": ""})
        if ep == "userwipe":
            with STORE.lock:
                for t in [t for t, v in STORE.rt["tokens"].items() if v["user_id"] == uid]:
                    del STORE.rt["tokens"][t]
                STORE.rt["serials"].pop(str(uid), None)
                wipes = STORE.rt.setdefault("wipes", {})
                wipes[str(uid)] = wipes.get(str(uid), 0) + 1
                STORE.save()
            return self.send(200, {"status": 200})
        if ep == "serialnumber":
            with STORE.lock:
                lst = STORE.rt["serials"].setdefault(str(uid), [])
                if rest and rest[0] not in lst:
                    lst.append(rest[0])
                STORE.save()
            return self.send(200, {"status": 200})
        if ep == "timezone":
            STORE.rt["timezone"][str(uid)] = body.get("timezone", "UTC")
            STORE.save()
            return self.send(200, {"status": 200})
        if ep == "state":
            return self.send(200, user_state_flags(u, STORE.rt["ack"].get(str(uid), 0)))
        if ep in ("sync2", "syncchange", "syncitem"):
            return self.sync(u, ep, rest, host)
        if ep == "acknowledge":
            with STORE.lock:
                STORE.rt["ack"][str(uid)] = STORE.rt["served"].get(str(uid), STORE.rt["seq"])
                STORE.save()
            return self.send(200, {"status": 200, "acknowledged": STORE.rt["ack"][str(uid)]})
        if ep in ("update", "assessment", "pagetime", "scorm", "scorminteractions", "activities", "ratings", "likes",
                  "favorites", "game/gamepeers", "logaccess"):
            ch = apply_updates(u, ep.split("/")[-1], body)
            return self.send(200, {"status": 200, "changed": sorted(ch)})
        if ep == "skillprofile":
            sid = int(rest[0]) if rest and rest[0].isdigit() else 0
            sp = STORE.item("skillprofile", sid)
            if not sp:
                return self.send(404, {"status": 404})
            STORE.touch(uid, "skillprofile", sid)
            STORE.save()
            return self.send(200, {"status": 200, "skillprofiles": [build_item(uid, "skillprofile", sp)]})
        if ep == "hierarchy":
            return self.send(200, hierarchy_json(u))
        if ep == "languagelist":
            return self.send(200, languagelist(u))
        if ep == "language":
            lid = int(rest[0]) if rest and rest[0].isdigit() else 0
            l = next((x for x in STORE.db.get("languages", []) if x["langid"] == lid), None)
            if not l:
                return self.send(404, {"status": 404})
            return self.send(200, {"langid": l["langid"], "code": l["code"], "name": l["name"], "version": l["version"],
                                   "phrases": [{"k": k, "v": v} for k, v in l["phrases"].items()]})
        if ep == "getmystatus":
            return self.mystatus(u)
        if ep == "gettestresults":
            return self.testresults(u, rest)
        if ep in ("library2", "libraryhash"):
            lib = self.library(u)
            if ep == "libraryhash":
                return self.send(200, {"status": 200, "libhash": md5_hex(json.dumps(lib, sort_keys=True).encode())})
            return self.send(200, dict(lib, status=200))
        if ep == "browse":
            # AssignmentFragment reports a browse (cellcast call) of one assignment
            aid = int(rest[0]) if rest and rest[0].isdigit() else 0
            with STORE.lock:
                STORE.rt["logaccess"].append({"uid": uid, "kind": "browse", "id": aid, "at": now_str()})
                STORE.save()
            return self.send(200, {"status": 200})
        if ep == "userfiles":
            return self.send(200, {"userfiles": self.userfiles(uid)})
        if ep == "checkfile":
            name = urllib.parse.unquote("/".join(rest))
            up = next((x for x in reversed(STORE.rt["uploads"]) if x["uid"] == uid and x["filename"] == name), None)
            return self.send(200, {"received": up["size"] if up else 0, "id": up["id"] if up else 0})
        if ep.startswith("forum/"):
            return self.forum(u, ep.split("/")[1], rest, body)
        if ep.startswith("game/"):
            return self.game(u, ep.split("/")[1], rest)
        if ep in ("rssfeeds", "getrss", "getrssdesc"):
            feeds = STORE.customer(u["cust_id"]).get("rss_feeds", [])
            if ep == "rssfeeds":
                return self.send(200, {"feeds": [{"id": f["id"], "name": f["name"]} for f in feeds]})
            fid = int(rest[0]) if rest and rest[0].isdigit() else 0
            f = next((x for x in feeds if x["id"] == fid), None)
            if not f:
                return self.send(404, {"status": 404})
            nodesc = ep == "getrss" and len(rest) > 1 and rest[1] == "nodesc"
            items = [dict(i) for i in f["items"]]
            if nodesc:
                for i in items:
                    i.pop("description", None)
            return self.send(200, {"id": f["id"], "name": f["name"], "items": items})
        return self.send(404, {"status": 404})

    def validate(self, clear, u):
        f = parse_uk(clear or "")
        if u is None:
            g = STORE.group(f.get("u"))
            if g and g["password"] == f.get("p"):
                return self.send(200, {"status": 200, "vcode": 0, "vmsg": "", "cust_id": g["cust_id"],
                                       "server_id": "stand-in", "sso_url": "", "pswd_length": 0})
            return self.send(401, {"status": 401, "vcode": 1, "vmsg": "Invalid user name or password"})
        env = STORE.customer(u["cust_id"])["environment"]
        out = {"status": 200, "vcode": 0, "vmsg": "", "pswd_length": env["pswd_length"], "pswd_strong": env["pswd_strong"],
               "complex_pswd": env["pswd_complex"], "cust_id": u["cust_id"], "user_id": u["id"], "server_id": "stand-in",
               "sso_url": ""}
        if "t" in f:
            out["reg_token"] = f["t"]
        elif u.get("sso"):
            out["sso_url"] = self.host() + "/opops"
        else:  # a password user gets a session token too (Parser.parseValidationInfo stores it for sync, GDPR and forums)
            out["reg_token"] = STORE.issue_token(u["id"])
        if u.get("wipe"):  # an administrator asked for this user's devices to be wiped
            out.update(vcode=6, vmsg="Device wipe requested")
        return self.send(200, out)

    def self_register(self, clear):
        f = parse_uk(clear or "")
        body = self.json_body()
        login = body.get("user_login") or f.get("u", "")
        reg = next((r for r in STORE.db.get("registrations", []) if r["code"] == f.get("p")), None)
        if not login or reg is None:
            return self.send(200, {"status": 401, "vmsg": "Registration refused"})
        if STORE.user_by_login(login):
            return self.send(200, {"status": 409, "vmsg": "User exists"})
        with STORE.lock:
            uid = STORE.new_id()
            pw = "pw%06d" % secrets.randbelow(1000000)
            STORE.db["users"].append({"id": uid, "cust_id": reg["cust_id"], "login": login, "password": pw, "full_name": login,
                                      "organization": "", "lang_id": 1, "timezone": "UTC", "groups": [],
                                      "mtn": body.get("mtn", ""), "esn": body.get("esn", "")})
            STORE.save()
        return self.send(200, {"status": 200, "user_login": login, "pswd": pw, "user_id": uid, "cust_id": reg["cust_id"]})

    def sync(self, u, ep, rest, host):
        uid = u["id"]
        ack = STORE.rt["ack"].get(str(uid), 0)
        if ep == "syncitem":
            a = rest[0] if rest else ""
            b = rest[1] if len(rest) > 1 else ""
            if a.isdigit() and not b.isdigit():
                iid, typ = int(a), TYPE_ALIASES.get(b, b)
            elif b.isdigit() and not a.isdigit():
                iid, typ = int(b), TYPE_ALIASES.get(a, a)
            else:
                iid, typ = int(a or 0), TYPE_CODES.get(int(b or 0), "")
            it = STORE.item(typ, iid) if typ in DATA_KEY else None
            if not it or not STORE.is_assigned(uid, typ, it):
                return self.send(404, {"status": 404, "vcode": 0, "vmsg": "No such item"})
            k = DELTA_KEY[typ]
            out = {"status": 200, "timestamp": STORE.rt["seq"],
                   "sections": {"skillprofile": "skillprofiles", "activity": "activity"}.get(typ, typ),
                   SECTIONS[typ][0]: {k + "_changed": [build_item(uid, typ, it)], k + "_deleted": []}}
            if typ == "testset":
                out["assessments"] = [build_test(uid, t) for t in STORE.db.get("tests", []) if t["id"] in it.get("tests", [])]
                out["sections"] += ",assessments"
            return self.send(200, out)
        full = (ep == "sync2" and not rest) or self.q("full") == "y" or (rest and rest[0] == "?full=y")
        since = ack
        if ep == "sync2" and rest:
            since = int(rest[0]) if rest[0].isdigit() else ack
        with STORE.lock:
            out = full_sync(u, host) if full else delta_sync(u, host, since)
            STORE.rt["served"][str(uid)] = out["timestamp"]
            STORE.save()
        return self.send(200, out)

    def mystatus(self, u):
        uid = u["id"]
        out = {"status": 200, "vcode": 0, "vmsg": "", "user_name": u["full_name"]}
        for typ, key in (("course", "courses"), ("nugget", "nuggets"), ("scorm", "courses"), ("testset", "testsets"),
                         ("skillprofile", "skillprofiles")):
            lst = out.get(key, [])
            for it in user_items(uid, typ):
                st = STORE.ust(uid, typ, it["id"]) or {}
                tests = []
                for tid in it.get("tests", []):
                    for a in [a for a in STORE.rt["attempts"] if a["uid"] == uid and a["test_id"] == tid]:
                        tests.append({"id": tid, "name": next(t["name"] for t in STORE.db["tests"] if t["id"] == tid),
                                      "score": a["score"], "user_attempt": a["attempt_id"], "status": a["status"], "review": True})
                spent = sum(max(0, int(p.get("end_utc", 0) or 0) - int(p.get("start_utc", 0) or 0)) for p in STORE.rt["pagetime"]
                            if p["uid"] == uid and TYPE_ALIASES.get(str(p.get("item_type", ""))) == typ and str(p.get("item_id")) == str(it["id"]))
                lst.append({"id": it["id"], "name": it["name"], "status": st.get("status", ST_NEW), "tests": tests, "time_spent": spent})
            out[key] = lst
        done = sum(1 for k in ("courses", "nuggets", "testsets") for x in out[k] if x["status"] in (ST_DONE, ST_PASSED))
        total = sum(len(out[k]) for k in ("courses", "nuggets", "testsets"))
        out.update({"completed": done, "assigned": total, "percent_complete": int(100 * done / total) if total else 0})
        return self.send(200, out)

    def testresults(self, u, rest):
        uid = u["id"]
        att_id = int(rest[-1]) if rest and rest[-1].isdigit() else 0
        lib_id = int(rest[-2]) if len(rest) > 1 and rest[-2].isdigit() else 0
        # the client names the test last (TestResultsFragment, MyStatusFragment): its latest attempt
        atts = [a for a in STORE.rt["attempts"] if a["uid"] == uid and (a["attempt_id"] == att_id or a["test_id"] == att_id or
                (att_id <= 0 and (a["test_id"] == lib_id or a.get("object_id") == lib_id)))]
        if not atts:
            return self.send(404, {"status": 404, "vmsg": "No such attempt"})
        a = atts[-1]
        t = next(t for t in STORE.db["tests"] if t["id"] == a["test_id"])
        qs = []
        for q, g in zip(t["questions"], a["graded"]):
            qs.append({"text": q["text"], "remediation": "Correct." if g["correct"] else "Not quite.", "type": q["type"], "graded": True,
                       "user_answer": bool(g["answer_ids"]), "user_text": g["answer_text"], "user_correct": g["correct"],
                       "answers": [{"correct_answer": x["correct"], "text": x["text"], "points": 1 if x["correct"] else 0,
                                    "type": q["type"], "graded": True, "user_answer": x["id"] in g["answer_ids"],
                                    "user_text": g["answer_text"], "user_correct": g["correct"]} for x in q["answers"]]})
        return self.send(200, {"assessment": {"name": t["name"], "results_display": RESULTS_DISPLAY.get(t.get("results_display", "all"), 2),
                                              "passing_score": t.get("passing_score", 0), "test_type": t.get("test_type", "test"),
                                              "test_score": a["score"], "user_attempt": a["attempt_id"], "number_graded": len(qs),
                                              "number_correct": a["correct"], "question_presentation": "single", "questions": qs}})

    def library(self, u):
        uid = u["id"]
        out = {"nuggets": [], "courses": [], "testsets": [], "skillprofiles": []}
        for typ, key in (("nugget", "nuggets"), ("course", "courses"), ("scorm", "courses"), ("testset", "testsets"),
                         ("skillprofile", "skillprofiles")):
            for it in STORE.items(typ):
                if not (it.get("catalog") or STORE.is_assigned(uid, typ, it)):
                    continue
                d = {"id": it["id"], "name": it["name"], "description": it.get("description", ""), "duration": it.get("duration", 0),
                     "metatags": it.get("metatags", ""), "rating": avg_rating(typ, it),
                     "assigned": STORE.is_assigned(uid, typ, it)}
                if typ == "nugget":
                    d.update({"type": it["type"], "mime_type": it.get("mime_type", "")})
                elif typ in ("course", "scorm"):
                    d["type"] = typ
                out[key].append(d)
        term = self.q("q") or self.q("search")
        if term:
            out = {k: [x for x in v if term.lower() in (x["name"] + " " + x["description"] + " " + x["metatags"]).lower()]
                   for k, v in out.items()}
        return out

    def userfiles(self, uid):
        out = []
        for f in STORE.db.get("user_files", []):
            if f["user_id"] == uid:
                size, _ = STORE.file_info(f["file"])
                out.append({"id": f["id"], "file": f["file"], "title": f["title"], "description": f["description"], "size": size,
                            "date": f["date"], "category": f.get("category", "")})
        for up in STORE.rt["uploads"]:
            if up["uid"] == uid and up["kind"] == "uploadfile":
                out.append({"id": up["id"], "file": up["filename"], "title": up["title"], "description": up["desc"], "size": up["size"],
                            "date": up["date"], "category": up["catid"]})
        return out

    def shared_catalog(self):
        cid = self.q("gid")
        groups = [g for g in STORE.db.get("groups", []) if str(g.get("shared_content_catalog_id")) == cid and g["password"] == self.q("pw")]
        cat = STORE.db.get("shared_catalogs", {}).get(cid)
        if not groups or not cat:
            return self.send(401, {"status": 401, "vmsg": "Unknown catalog or password"})
        items = []
        for x in cat["items"]:
            typ = TYPE_ALIASES.get(x["type"], x["type"])
            it = STORE.item(typ, x["id"])
            if it:
                items.append({"type": x["type"], "id": it["id"], "name": it["name"], "description": it.get("description", ""),
                              "duration": it.get("duration", 0), "metatags": it.get("metatags", "")})
        return self.send(200, {"status": 200, "catalog_id": int(cid), "name": cat["name"], "items": items})

    # -- forums --
    def forum(self, u, action, rest, body):
        uid = u["id"]
        forums = STORE.db.get("forums", [])
        ints = [int(x) if x.lstrip("-").isdigit() else 0 for x in rest]
        if action == "list":
            return self.send(200, {"forums": [{"id": f["id"], "name": f["name"], "desc": f.get("desc", "")} for f in forums]})
        if action in ("approve", "remove"):
            # both name a post or comment (ForumItemsFragment: its id), of whichever forum
            it = next((i for x in forums for p in x["items"] for i in [p] + p.get("comments", []) if i["msgid"] == (ints[0] if ints else 0)), None)
            if not it:
                return self.send(404, {"status": 404})
            with STORE.lock:
                it.update({"approved": "Y"} if action == "approve" else {"fileid": 0})
                STORE.save()
            return self.send(200, {"status": 200})
        if action == "attach":
            att = STORE.db.get("forum_attachments", {}).get(str(ints[0] if ints else 0))
            if not att:
                return self.send(404, {"status": 404})
            return self.send_file_bytes(att["file"])
        f = next((x for x in forums if x["id"] == (ints[0] if ints else -1)), None)
        if f is None:
            return self.send(404, {"status": 404, "vmsg": "No such forum"})

        def user_name(i):
            x = STORE.user(i)
            return x["full_name"] if x else "Someone"

        def view(it):
            size = STORE.file_info(STORE.db.get("forum_attachments", {}).get(str(it.get("fileid", 0)), {}).get("file", ""))[0] if it.get("fileid") else 0
            return {"msgid": it["msgid"], "userid": it["userid"], "user": user_name(it["userid"]), "msg": it["msg"], "time": it["time"],
                    "approved": it.get("approved", "Y"), "fileid": it.get("fileid", 0), "filesize": size,
                    "edit": "Y" if it["userid"] == uid or uid in f.get("managers", []) else "N",
                    "picfilesize": STORE.file_info("avatar_default.png")[0]}
        text = ""
        for k in ("msg", "message", "text", "post", "comment", "body"):
            if isinstance(body.get(k), str):
                text = body[k]
                break
        with STORE.lock:
            if action == "items":
                last = ints[1] if len(ints) > 1 else 0
                items = sorted(f["items"], key=lambda x: -x["msgid"])
                page = items[last:last + 16]
                out = {"status": 200, "itemcount": len(items), "mgr": "Y" if uid in f.get("managers", []) else "N",
                       "items": [dict(view(i), comments=[view(c) for c in i.get("comments", [])]) for i in page]}
                return self.send(200, out)
            if action == "post":
                target = ints[1] if len(ints) > 1 else 0
                if target:
                    it = next((i for i in f["items"] if i["msgid"] == target), None)
                    if not it:
                        return self.send(404, {"status": 404})
                    it["msg"] = text or it["msg"]
                else:
                    it = {"msgid": STORE.new_id(), "userid": uid, "msg": text, "time": now_str(), "approved": "Y",
                          "fileid": int(body.get("fileid", 0) or 0), "comments": []}
                    f["items"].append(it)
                STORE.save()
                return self.send(200, {"status": 200, "msgid": it["msgid"]})
            if action == "comment":
                item_id = ints[1] if len(ints) > 1 else 0
                cid = ints[2] if len(ints) > 2 else 0
                it = next((i for i in f["items"] if i["msgid"] == item_id), None)
                if not it:
                    return self.send(404, {"status": 404})
                if cid:
                    c = next((c for c in it["comments"] if c["msgid"] == cid), None)
                    if not c:
                        return self.send(404, {"status": 404})
                    c["msg"] = text or c["msg"]
                else:
                    c = {"msgid": STORE.new_id(), "userid": uid, "msg": text, "time": now_str(), "approved": "Y", "fileid": 0}
                    it["comments"].append(c)
                STORE.save()
                return self.send(200, {"status": 200, "msgid": c["msgid"]})
            if action == "delete":
                mid = ints[1] if len(ints) > 1 else 0
                before = len(f["items"])
                f["items"] = [i for i in f["items"] if i["msgid"] != mid]
                for i in f["items"]:
                    i["comments"] = [c for c in i.get("comments", []) if c["msgid"] != mid]
                STORE.save()
                return self.send(200, {"status": 200, "deleted": before != len(f["items"]) or True})
        return self.send(404, {"status": 404})

    # -- games --
    def game(self, u, action, rest):
        uid = u["id"]
        games = user_games(uid)
        ints = [int(x) if x.lstrip("-").isdigit() else 0 for x in rest]
        if action == "list":
            return self.send(200, {"status": 200, "games": [game_json(g, uid) for g in games]})
        if action == "profile":
            asize, ah = STORE.file_info(self.avatar_name(uid))
            total = sum(g["game_points"] for g in games)
            mine = sum(game_points(g, uid) for g in games)
            return self.send(200, {"profile": {"user_id": uid, "avatar": self.avatar_name(uid), "avatar_size": asize, "avatar_hash": ah,
                                               "user_name": u["full_name"], "user_title": u.get("organization", ""),
                                               "aggregate_points": mine, "user_game_points": mine, "total_game_points": total}})
        g = games[0] if games else None
        if action == "detail":
            # the path names a peer; the game is the user's current one (the client passes the game elsewhere)
            if not g:
                return self.send(404, {"status": 404})
            peer = ints[0] if ints else uid
            objs = game_objects(g, peer)
            return self.send(200, {"game": dict(game_json(g, peer), objects=objs), "objects": objs})
        if action == "badges":
            g = next((x for x in games if x["game_id"] == (ints[0] if ints else -1)), None)
            if not g:
                return self.send(404, {"status": 404})
            pts = game_points(g, uid)

            def b(x):
                size, _ = STORE.file_info(x["badge_file"])
                return {"badge_id": x["badge_id"], "badge_title": x["badge_title"], "badge_file": x["badge_file"],
                        "badge_file_size": size, "date": now_str()}
            return self.send(200, {"badges": [b(x) for x in g.get("badges", []) if pts >= x["threshold"]],
                                   "trophies": [b(x) for x in g.get("trophies", []) if pts >= x["threshold"]]})
        if not g:
            return self.send(404, {"status": 404})
        if action in ("leaders", "groupscores"):
            # the client passes the game id as the path's last segment
            g = next((x for x in games if x["game_id"] == ints[0]), g) if ints else g
            start = 0
        if action == "leaders":

            def entry(i):
                x = STORE.user(i)
                asize, ah = STORE.file_info(self.avatar_name(i))
                return {"user_id": i, "leader_points": game_points(g, i), "leader_accel": 0, "leader_name": x["full_name"],
                        "user_avatar": self.avatar_name(i), "avatar_size": asize, "avatar_hash": ah}
            leaders = sorted((entry(i) for i in g["users"]), key=lambda e: -e["leader_points"])
            peers = [entry(i) for i in STORE.rt["gamepeers"].get(str(uid), {}).get(str(g["game_id"]), []) if STORE.user(i)]
            asize, _ = STORE.file_info(self.avatar_name(uid))
            return self.send(200, {"game": dict(game_json(g, uid), user_avatar=self.avatar_name(uid), user_avatar_size=asize,
                                                leaders=leaders[start:start + 25], peers=peers)})
        if action == "groupscores":
            gs = []
            for gr in g.get("groups", []):
                total = sum(game_points(g, i) for i in gr["members"])
                factor = 1.0 / max(1, len(gr["members"]))
                gs.append({"group_id": gr["group_id"], "group_name": gr["group_name"], "group_type": gr["group_type"],
                           "group_size": len(gr["members"]), "total_points": total, "factor": factor,
                           "factored_points": int(total * factor)})
            gs.sort(key=lambda x: -x["factored_points"])
            return self.send(200, {"group_scores": gs[start:start + 25]})
        if action == "users":
            # path: <game id>/<name prefix>
            g = next((x for x in games if x["game_id"] == ints[0]), None) if ints else None
            if not g:
                return self.send(404, {"status": 404})
            prefix = urllib.parse.unquote(rest[1]) if len(rest) > 1 else ""
            users = []
            for i in g["users"]:
                x = STORE.user(i)
                if i != uid and x and x["full_name"].lower().startswith(prefix.lower()):
                    asize, ah = STORE.file_info(self.avatar_name(i))
                    users.append({"user_id": i, "user_name": x["full_name"], "avatar_size": asize, "avatar_hash": ah})
            return self.send(200, {"game": {"game_name": g["game_name"], "users": users}})
        if action == "activityfeed":
            # path: <timestamp of the newest entry wanted, 0 = latest>/<how many>
            ts = ints[0] if ints else 0
            count = ints[1] if len(ints) > 1 and ints[1] > 0 else 20
            # the entries of the user's games, each with its own game (a test attempt's: the game whose test set holds the test)
            mine = {x["game_id"]: x for x in games}
            feed = [e for e in STORE.db.get("activity_feed", []) if e["game"] in mine and (not ts or e["timestamp"] < ts)]
            for a in STORE.rt["attempts"]:
                gid = next((x["game_id"] for x in games if a["uid"] in x["users"] and any(a["test_id"] in (STORE.item("testset", o["obj_id"]) or {}).get("tests", [])
                            for o in x.get("objects", []) if TYPE_ALIASES.get(o["obj_type"]) == "testset")), None)
                if gid:
                    feed.append({"id": a["attempt_id"], "user_id": a["uid"], "timestamp": a["seq"], "action": "took",
                                 "event": "test", "game": gid, "object": str(a["test_id"])})
            feed.sort(key=lambda e: -e["timestamp"])
            page = feed[:count]
            out = [{"id": e["id"], "user_id": e["user_id"], "user": STORE.user(e["user_id"])["full_name"], "timestamp": e["timestamp"],
                    "action": e["action"], "event": e["event"], "game": mine[e["game"]]["game_name"], "object": e.get("object", "")} for e in page]
            return self.send(200, {"more": len(feed) > count, "feed": out})
        return self.send(404, {"status": 404})

    def avatar_name(self, uid):
        up = next((x for x in reversed(STORE.rt["uploads"]) if x["uid"] == uid and x["kind"] == "uploadpic"), None)
        return up["stored"] if up else "avatar_default.png"

    # -- files --
    def send_file_bytes(self, name, plain=False, data=None, pace=None):
        if data is None:
            p = STORE.file_path(name) or (os.path.join(STORE.up_dir, name) if os.path.exists(os.path.join(STORE.up_dir, name)) else None)
            if not p:
                return self.send(404, "not found", "text/plain")
            with open(p, "rb") as f:
                data = f.read()
        start = 0
        if self.headers.get("s", "").isdigit():
            start = int(self.headers["s"])
        rng = re.match(r"bytes=(\d+)-", self.headers.get("Range", ""))
        if rng:
            start = int(rng.group(1))
        if start > len(data):
            return self.send(416, "", "text/plain")
        extra = {"Content-MD5": base64.b64encode(hashlib.md5(data).digest()).decode(), "X-File-MD5": md5_hex(data),
                 "Accept-Ranges": "bytes"}
        if rng and start:
            extra["Content-Range"] = "bytes %d-%d/%d" % (start, len(data) - 1, len(data))
            return self.send(206, data[start:], "application/octet-stream", extra, pace)
        return self.send(200, data[start:], "application/octet-stream", extra, pace)

    def download(self, name):
        uk = self.headers.get("uk", "")
        u = STORE.auth(decode_uk(uk))
        if u is None:
            return self.send(401, {"status": 401})
        uid = u["id"]
        if name == "getlockerfile":
            fn = STORE.db.get("locker", {}).get(self.headers.get("lockerid", ""))
            return self.send_file_bytes(fn) if fn else self.send(404, {"status": 404})
        ft, iid = self.headers.get("ft", ""), self.headers.get("id", "0")
        iid = int(iid) if iid.lstrip("-").isdigit() else 0
        fn, data, pace = None, None, None
        if ft == "nuggetfile":
            it = STORE.item("nugget", iid)
            fn = it and it["file"]
        elif ft == "zipfile":
            it = STORE.item("course", iid) or STORE.item("scorm", iid)
            fn = it and it["file"]
            pace = it and it.get("pad_kb") and 16384  # a large course comes slowly, so a download can be broken off
        elif ft == "brandfile":
            fn = STORE.customer(u["cust_id"])["branding"]["file"]
        elif ft in ("opui", "shortcut"):
            # the client asks for its opui with id 0: the one its environment offers (opui_id)
            s = next((x for x in STORE.db.get("shortcuts", []) if iid in (x["shortcut_id"], x["id"]) or (ft == "opui" and not iid and uid in x.get("alt_for", []))), None)
            fn = s and s["file"]
        elif ft == "shortcutthumbnail":
            s = next((x for x in STORE.db.get("shortcuts", []) if iid in (x["shortcut_id"], x["id"])), None)
            fn = s and s["thumbnail_image"]
        elif ft == "hierarchy":
            data = json.dumps(hierarchy_json(u)).encode()
        elif ft == "hierarchythumbnailzip":
            fn = "hierarchy_thumbs_%d.zip" % u["cust_id"]
        elif ft == "hierarchythumbnail":
            n = next((x for x in STORE.customer(u["cust_id"]).get("hierarchy", {}).get("nodes", []) if x["id"] == iid), None)
            fn = n and n.get("image")
        elif ft == "asset":
            fn = "asset%d.png" % iid
        elif ft == "scorm":
            fn = "scorm_api.zip"
        elif ft == "picfile":
            fn = self.avatar_name(iid)
        elif ft == "forumfile":
            a = STORE.db.get("forum_attachments", {}).get(str(iid))
            fn = a and a["file"]
        elif ft in ("forumthumbnail", "picthumbnail"):
            fn = "avatar_default.png"
        elif ft == "gamethumbnail":
            g = next((x for x in STORE.db.get("games", []) if x["game_id"] == iid), None)
            fn = g and g["thumbnail_image"]
        elif ft == "gamebadge":
            b = next((b for g in STORE.db.get("games", []) for b in g.get("badges", []) + g.get("trophies", []) if b["badge_id"] == iid), None)
            fn = b and b["badge_file"]
        elif ft.endswith("image"):
            typ = TYPE_ALIASES.get(ft[:-5], ft[:-5])
            it = STORE.item(typ, iid) if typ in DATA_KEY else None
            it = it or (typ == "course" and STORE.item("scorm", iid))  # SCORM thumbnails come as courseimage
            fn = it and it.get("image")
        elif ft == "userfile":
            f = next((x for x in STORE.db.get("user_files", []) if x["id"] == iid and x["user_id"] == uid), None)
            fn = f and f["file"]
        if data is not None:
            return self.send_file_bytes(None, data=data)
        if not fn:
            return self.send(404, {"status": 404, "vmsg": "no file for ft=%s id=%s" % (ft, iid)})
        return self.send_file_bytes(fn, pace=pace)

    def upload(self, kind):
        u = STORE.auth(decode_uk(self.headers.get("uk", "")))
        if u is None:
            return self.send(401, "0", "text/plain")
        data = self._body
        name = os.path.basename(self.headers.get("filename", "upload.bin")) or "upload.bin"
        with STORE.lock:
            fid = STORE.new_id()
            stored = "%d_%s" % (fid, name)
            with open(os.path.join(STORE.up_dir, stored), "wb") as f:
                f.write(data)
            rec = {"id": fid, "uid": u["id"], "kind": kind, "filename": name, "stored": stored, "size": len(data), "md5": md5_hex(data),
                   "title": self.headers.get("filetitle", ""), "desc": self.headers.get("filedesc", ""),
                   "catid": self.headers.get("catid", "0"), "share": self.headers.get("share", "N"), "date": now_str(),
                   "activityid": self.headers.get("activityid"), "itemid": self.headers.get("itemid"),
                   "declared_size": self.headers.get("filesize")}
            STORE.rt["uploads"].append(rec)
            if kind == "activityfile" and (self.headers.get("activityid") or "").isdigit():
                STORE.touch(u["id"], "activity", int(self.headers["activityid"]), user_status="submitted", upload=stored)
            STORE.save()
        if kind == "activityfile":
            push_changes(u["id"], {"activity"})
        return self.send(200, "%d\n" % fid, "text/plain")

    # -- SSO, tokens, OpenID, GDPR, LRS, OPUX relay --
    def opops(self, method, segs):
        rest = segs[1:]
        if not rest:  # the SSO entry a registration redirects to: sign-in that ends at a nonce URL
            return self.openid(method)
        if rest[:1] == ["validate"] or rest[:1] == ["register"]:
            return self.sso_page()
        if rest[:1] == ["login"] and method == "POST":
            form = urllib.parse.parse_qs(self._body.decode("utf-8", "replace"))
            login, pw = form.get("user", [""])[0], form.get("password", [""])[0]
            u = STORE.user_by_login(login)
            if not u or u["password"] != pw:
                return self.sso_page(error="Wrong user name or password")
            return self.sso_result(u)
        if rest[:1] == ["opopsresult"]:
            return self.send(200, html_page("Done", "<p>Result %s</p>" % self.q("result")), "text/html")
        if rest[:1] == ["rst"]:
            r = rest[1:]
            if r[:1] == ["gettoken"]:
                u = STORE.auth(split_uk(r[1:])[0])
                if not u:
                    return self.send(200, {"status": 401, "vcode": 1, "vmsg": "Not authorized"})
                return self.send(200, {"status": 200, "token": STORE.issue_token(u["id"])})
            if r[:1] == ["transaction"]:
                if r[1:2] == ["stop"]:
                    with STORE.lock:
                        t = STORE.rt["tokens"].pop(r[2] if len(r) > 2 else "", None)
                        STORE.save()
                    return self.send(200, {"status": 200 if t else 404})
                clear, _, tail = split_uk(r[1:], "transaction")
                u = STORE.auth(clear)
                if not u or tail[:1] != ["start"]:
                    return self.send(401, {"status": 401})
                return self.send(200, {"status": 200, "token": STORE.issue_token(u["id"], "transaction")})
            if r[:1] == ["initgroupuser"]:
                g = STORE.group(r[1] if len(r) > 1 else "")
                who = r[2] if len(r) > 2 else ""
                pw = self.q("pw")
                u = STORE.user(int(who)) if who.isdigit() else STORE.user_by_login(who)
                ok = g and u and g["id"] in u.get("groups", []) and (pw in (g["password"], u["password"], u.get("email", "")) or who.isdigit())
                if not ok:
                    return self.send(401, {"status": 401})
                return self.send(200, {"status": 200, "token": STORE.issue_token(u["id"], "group")})
            if r[:1] == ["sharedgroup"]:
                g = STORE.group(r[1] if len(r) > 1 else "")
                if not g or g["password"] != self.q("pw"):
                    return self.send(401, {"status": 401})
                users = [u for u in STORE.db["users"] if g["id"] in u.get("groups", [])]
                return self.send(200, {"status": 200, "id": g["id"], "name": g["name"],
                                       "users": [{"user_id": u["id"], "user_login": u["login"], "full_name": u["full_name"]} for u in users]})
        return self.send(404, {"status": 404})

    def sso_page(self, error=""):
        u = STORE.auth(decode_uk(self.q("uk")))
        if u and not error:
            return self.sso_result(u)
        err = "<p class='error'>%s</p>" % error if error else ""
        form = ("%s<form method='post' action='/opops/login?%s'><input name='user' placeholder='User name'/>"
                "<input name='password' type='password'/><button type='submit'>Sign in</button></form>"
                % (err, urllib.parse.urlencode({k: v[0] for k, v in self.query.items()})))
        return self.send(200, html_page("Sign in", form), "text/html")

    def sso_result(self, u):
        tok = STORE.issue_token(u["id"])
        c = STORE.customer(u["cust_id"])
        q = urllib.parse.urlencode({"result": "OK", "cid": u["cust_id"], "lid": u.get("lang_id", 1), "uid": u["id"], "token": tok,
                                    "gwv": c.get("gateway_version", "7.0.0")})
        return self.redirect("https://%s/opops/opopsresult?%s" % (self.host(), q))

    def openid(self, method):
        if method == "POST":
            form = urllib.parse.parse_qs(self._body.decode("utf-8", "replace"))
            u = STORE.user_by_login(form.get("user", [""])[0])
            if not u or u["password"] != form.get("password", [""])[0]:
                return self.send(200, html_page("OpenID", "<p class='error'>Wrong user name or password</p>"), "text/html")
            nonce = secrets.token_hex(8)
            with STORE.lock:
                STORE.rt["nonces"][nonce] = u["id"]
                STORE.save()
            c = STORE.customer(u["cust_id"])
            gw = c["gateway_host"] + ("" if ARGS.port == 443 else ":%d" % ARGS.port)
            expires = int(time.time() * 1000) + 30 * 24 * 3600 * 1000
            return self.redirect("https://%s/opmgw/nonce/%s/gateway/%s/expires/%d/name/%s/display/true"
                                 % (gw, nonce, urllib.parse.quote(gw, safe=""), expires, urllib.parse.quote(u["full_name"])))
        form = "<form method='post' action='/opmgw/openid?op=y'><input name='user'/><input name='password' type='password'/><button>Sign in</button></form>"
        return self.send(200, html_page("OpenID sign in", form), "text/html")

    def gdpr(self, segs):
        tok = STORE.rt["tokens"].get(self.q("token"))
        u = STORE.user(tok["user_id"]) if tok else None
        if not u:
            return self.send(401, html_page("GDPR", "<p>Not signed in.</p>"), "text/html")
        if segs[:1] in (["accept"], ["decline"]):
            with STORE.lock:
                STORE.rt["gdpr"][str(u["id"])] = {"accepted": "Accept" if segs[0] == "accept" else "Decline", "date": now_str()}
                STORE.rt["userprefs"].setdefault(str(u["id"]), {})["_mod"] = STORE.bump()
                STORE.save()
            return self.send(200, html_page("Thank you", "<p>Your choice (%s) is saved.</p>" % segs[0]), "text/html")
        t = urllib.parse.quote(self.q("token"))
        body = ("<p>We process your learning records to run this service.</p><a id='accept' href='/opux/page/gdpr/accept?token=%s'>Accept</a> "
                "<a id='decline' href='/opux/page/gdpr/decline?token=%s'>Decline</a>" % (t, t))
        return self.send(200, html_page("Privacy", body), "text/html")

    def lrs(self, method, segs):
        auth = self.headers.get("Authorization", "")
        try:
            cred = base64.b64decode(auth.split(" ", 1)[1] + "==", altchars=b"-_").decode() if auth.startswith("Basic ") else ""
        except (binascii.Error, ValueError):
            cred = ""
        if ":" not in cred:
            return self.send(401, {"status": 401})
        op = segs[0] if segs else ""
        body = self.json_body()
        if op in ("opgenerate", "opstore", "statements") and method in ("POST", "PUT"):
            stmts = body if isinstance(body, list) else body.get("statements", [body]) if body else []
            ids = []
            with STORE.lock:
                for s in stmts:
                    s = dict(s) if isinstance(s, dict) else {"value": s}
                    s.setdefault("id", "%032x" % secrets.randbits(128))
                    s["stored"] = now_str()
                    STORE.rt["xapi"].append(s)
                    ids.append(s["id"])
                STORE.save()
            return self.send(200, ids)
        if op in ("opsearch", "statements"):
            crit = body if isinstance(body, dict) else {}
            crit.update({k: v[0] for k, v in self.query.items()})
            out = [s for s in STORE.rt["xapi"] if all(str(v) in json.dumps(s) for k, v in crit.items() if k not in ("ctype",))]
            return self.send(200, {"statements": out, "more": ""})
        return self.send(404, {"status": 404})

    def opux_api(self, segs, method="GET"):
        # the app's relay (ShortcutFragment) sends its token as the onpoint-token cookie, the page's links as ?token=
        cookie = re.search(r"onpoint-token=([^;\s]*)", self.headers.get("Cookie", ""))
        tok = STORE.rt["tokens"].get(self.q("token") or (cookie.group(1) if cookie else ""))
        u = STORE.user(tok["user_id"]) if tok else None
        if not u:
            return self.send(401, {"status": 401})
        uid = u["id"]
        if method in ("POST", "PUT"):
            # what the custom HTML interface sends through the relay (queued type 17) is kept as sent
            with STORE.lock:
                STORE.rt.setdefault("opux", []).append({"uid": uid, "path": "/".join(segs), "body": self._body.decode("utf-8", "replace"),
                                                        "at": now_str()})
                STORE.save()
            return self.send(200, {"status": 200})
        what = segs[0] if segs else ""
        typ = TYPE_ALIASES.get(what)
        if typ:
            return self.send(200, {"status": 200, "data": [build_item(uid, typ, it) for it in user_items(uid, typ)]})
        if what == "notifications":
            return self.send(200, {"status": 200, "data": notifications(uid)})
        if what == "announcements":
            return self.send(200, {"status": 200, "data": announcements(uid)})
        if what == "tests":
            return self.send(200, {"status": 200, "data": user_tests(uid)})
        if what == "games":
            return self.send(200, {"status": 200, "data": [game_json(g, uid) for g in user_games(uid)]})
        if what == "forums":
            return self.send(200, {"status": 200, "data": [{"id": f["id"], "name": f["name"]} for f in STORE.db.get("forums", [])]})
        if what == "user":
            return self.send(200, {"status": 200, "data": {"user_id": uid, "name": u["full_name"], "cust_id": u["cust_id"]}})
        return self.send(404, {"status": 404})

    # -- WebSocket upgrade --
    def websocket(self):
        key = self.headers.get("Sec-WebSocket-Key")
        if not key or "websocket" not in self.headers.get("Upgrade", "").lower():
            return self.send(400, {"status": 400, "vmsg": "WebSocket upgrade expected"})
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        self.connection.settimeout(None)
        sess = WSSession(self)
        sess.run()
        self.close_connection = True


# ---------------------------------------------------------------------------------------------
# Certificate, trust store and hosts file.

def all_hosts():
    names = list(CODE_HOSTS)
    for c in STORE.db["customers"]:
        names += c.get("hosts", []) + [c["gateway_host"]]
        names += ["%s.%s" % (c["account"], s) for s in REG_SUFFIXES]
    seen = []
    for n in names:
        if n not in seen:
            seen.append(n)
    return seen


def make_tls(state, hosts):
    cert, key = os.path.join(state, "cert.pem"), os.path.join(state, "key.pem")
    ts = os.path.join(state, "truststore.jks")
    marker = os.path.join(state, "cert.hosts")
    want = "\n".join(hosts)
    if not (os.path.exists(cert) and os.path.exists(ts) and os.path.exists(marker) and open(marker).read() == want):
        for p in (cert, key, ts):
            if os.path.exists(p):
                os.remove(p)
        san = ",".join(["DNS:%s" % h for h in hosts] + ["DNS:*.example", "IP:127.0.0.1"])
        cfg = os.path.join(state, "openssl.cnf")
        with open(cfg, "w") as f:
            f.write("[req]\ndistinguished_name=dn\nx509_extensions=ext\nprompt=no\n[dn]\nCN=%s\n"
                    "[ext]\nsubjectAltName=%s\nbasicConstraints=critical,CA:TRUE\nkeyUsage=digitalSignature,keyEncipherment,keyCertSign\n"
                    "extendedKeyUsage=serverAuth\n" % (hosts[1] if len(hosts) > 1 else "localhost", san))
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-sha256",
                        "-keyout", key, "-out", cert, "-config", cfg], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "gateway-stand-in", "-file", cert,
                        "-keystore", ts, "-storetype", "JKS", "-storepass", "changeit"], check=True, capture_output=True)
        with open(marker, "w") as f:
            f.write(want)
    with open(os.path.join(state, "hosts"), "w") as f:
        f.write("# JVM hosts file (-Djdk.net.hosts.file) written by stubs/server/server.py\n")
        f.write("".join("127.0.0.1 %s\n" % h for h in hosts))
    return cert, key


def main():
    global STORE, ARGS
    ap = argparse.ArgumentParser(description="Stand-in for the app's gateway server")
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--state", required=True, help="folder for cert, trust store, hosts file and mutable data")
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--extra-port", type=int, action="append", default=[],
                    help="also listen here (e.g. 443 for the hosts the code names without a port)")
    ap.add_argument("--reset", action="store_true", help="start again from the shipped data")
    ap.add_argument("--verbose", action="store_true")
    ARGS = ap.parse_args()
    state = os.path.abspath(ARGS.state)
    os.makedirs(state, exist_ok=True)
    if ARGS.reset:
        for p in ("data.json", "files", "uploads"):
            p = os.path.join(state, p)
            if os.path.isdir(p):
                shutil.rmtree(p)
            elif os.path.exists(p):
                os.remove(p)
    STORE = Store(state)
    cert, key = make_tls(state, all_hosts())
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)

    class Server(ThreadingHTTPServer):
        daemon_threads = True
        allow_reuse_address = True
        request_queue_size = 64

        def get_request(self):
            sock, addr = self.socket.accept()
            sock.settimeout(120)
            return sock, addr

        def finish_request(self, request, client_address):
            try:
                request = ctx.wrap_socket(request, server_side=True)
            except (ssl.SSLError, OSError) as e:
                if ARGS.verbose:
                    log("TLS handshake failed: %r" % e)
                return
            self.RequestHandlerClass(request, client_address, self)

    httpd = Server((ARGS.bind, ARGS.port), Handler)
    ARGS.port = httpd.server_address[1]
    extras = [Server((ARGS.bind, p), Handler) for p in ARGS.extra_port]
    for x in extras:
        threading.Thread(target=x.serve_forever, kwargs={"poll_interval": 0.2}, daemon=True).start()

    def stop(signum, frame):
        for x in [httpd] + extras:
            threading.Thread(target=x.shutdown, daemon=True).start()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("READY %d" % httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever(poll_interval=0.2)
    finally:
        for x in [httpd] + extras:
            x.server_close()
        STORE.save()


if __name__ == "__main__":
    main()
