#!/usr/bin/env python3
"""Stand-in for the community API server (HttpCore.HTTP_URL_OUT) and the report server
(WeGamersService.CRASHURL_OUT), in one process on a local port. The JVM reaches it through its
proxy settings, so http requests come in proxy form and https ones through CONNECT tunnels, in TLS
with a key for api.community.example that openssl makes at each start; it answers by path, whatever
the host.

    python3 stubs/community_server.py [PORT] [DATA]      (8099 and stubs/community.json)

The key and its certificate go to target/stand-in/community.p12 (password changeit), for the JVM's
trust store. The data file is read anew for every request; players and tokens are kept in memory.
"""
import json
import os
import ssl
import subprocess
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, 'community.json')
WEEK_MS = 7 * 24 * 3600 * 1000
KEYS = os.path.join(HERE, '..', 'target', 'stand-in')

players = {}  # (sdkId, accountId) -> uin
accounts = {}  # uin -> (sdkId, accountId)
tokens = {}  # accessToken -> (uin, expireAt)


def tls_context():
    os.makedirs(KEYS, exist_ok=True)
    key, cert = os.path.join(KEYS, 'key.pem'), os.path.join(KEYS, 'cert.pem')
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-keyout', key,
                    '-out', cert, '-subj', '/CN=api.community.example',
                    '-addext', 'subjectAltName=DNS:api.community.example'], check=True, capture_output=True)
    subprocess.run(['openssl', 'pkcs12', '-export', '-inkey', key, '-in', cert, '-passout', 'pass:changeit',
                    '-out', os.path.join(KEYS, 'community.p12')], check=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def now_ms():
    return int(time.time() * 1000)


def login(sdks, body):
    sdk, account = body.get('sdkId'), body.get('accountId')
    if not account:
        return 0, 'no account id', None
    if sdk not in sdks:
        return 0, 'unknown sdk id', None
    uin = players.setdefault((sdk, account), str(10000 + len(players)))
    accounts[uin] = (sdk, account)
    token, expire = uuid.uuid4().hex, now_ms() + WEEK_MS
    tokens[token] = (uin, expire)
    return 1, 'success', {'uin': uin, 'gameId': sdks[sdk]['gameId'], 'accessToken': token, 'bindUin': '0',
                          'headImgUrl': '', 'expireAt': expire,
                          'config': {'nextReqTime': sdks[sdk]['nextReqTime']}}


def check_token(sdks, token):
    uin, expire = tokens.get(token, (None, 0))
    if uin is None or expire < now_ms():
        return 0, 'token expired', None
    return 1, 'success', {'config': {'nextReqTime': sdks[accounts[uin][0]]['nextReqTime']}, 'headImg': ''}


def latest_notice(sdks, q):
    notices = [n for n in sdks.get(q.get('sdkid'), {}).get('notices', []) if n.get('lang') in (None, q.get('lang'))]
    if not notices:
        return 1, 'no notice', None
    return 1, 'success', {k: v for k, v in notices[-1].items() if k != 'lang'}


def mentions(sdks, q):
    if q.get('uin') not in accounts:
        return 0, 'unknown uin', None
    sdk, account = accounts[q['uin']]
    return 1, 'success', {'maxMentionSeq': sdks[sdk].get('mentions', {}).get(account, 0),
                          'nextReqTime': sdks[sdk]['nextReqTime']}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind='application/json'):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_request(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length).decode('utf-8') if length else ''
        with open(DATA, encoding='utf-8') as f:
            sdks = json.load(f)['sdks']
        path = url.path
        if path == '/submitText':
            print('report:', raw, flush=True)
            return self.answer(200, b'ok', 'text/plain')
        if any(urlsplit(n.get('imgUrl', '')).path == path for s in sdks.values() for n in s.get('notices', [])):
            with open(os.path.join(HERE, 'notice.png'), 'rb') as f:
                return self.answer(200, f.read(), 'image/png')
        if path == '/gameWebApi/user/login' and self.command == 'POST':
            code, msg, obj = login(sdks, json.loads(raw or '{}'))
        elif path.startswith('/gameWebApi/user/tokens/'):
            code, msg, obj = check_token(sdks, path.rsplit('/', 1)[1])
        elif path == '/gameWebApi/msg/getLastestCommunityMsg':
            code, msg, obj = latest_notice(sdks, q)
        elif path == '/gameWebApi/sns/getCommunityMentionSeq':
            code, msg, obj = mentions(sdks, q)
        else:
            return self.answer(404, b'{"code":0,"msg":"not found"}')
        self.answer(200, json.dumps({'code': code, 'msg': msg, 'obj': obj}).encode('utf-8'))

    do_GET = do_POST = handle_request

    def do_CONNECT(self):
        """Opens the tunnel; the requests in it are read and answered in TLS."""
        self.send_response(200, 'Connection established')
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile('rb')
        self.wfile = self.connection.makefile('wb')
        self.close_connection = False

    def log_message(self, fmt, *args):
        print(self.command, self.path, '->', args[1] if len(args) > 1 else '', flush=True)


if __name__ == '__main__':
    TLS = tls_context()
    print('community server on 127.0.0.1:%d, data %s' % (PORT, DATA), flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
