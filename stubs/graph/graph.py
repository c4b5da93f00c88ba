#!/usr/bin/env python3
"""Stand-in for Microsoft Graph and its sign-in, written for this project's tests and runs.
Usage: python3 graph.py PORT DATAFILE. Binds 127.0.0.1, keeps the data in memory and serves the
token endpoint, mail folders, messages, attachments, contacts, photos, events and $batch."""
import base64, hashlib, hmac, json, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, unquote, urlencode, urlsplit

PORT, DATA = int(sys.argv[1]), json.load(open(sys.argv[2]))
KEY, LOCK, USERS = DATA['signingKey'].encode(), threading.Lock(), {}
# the operations of each collection: method, then the path below one of its items
ROUTES = {'mailFolders': 'GET GET/ GET/childFolders GET/messages POST/messages',
          'messages': 'GET GET/ GET/attachments POST/attachments',
          'contacts': 'GET POST GET/ GET/photo/$value PUT/photo/$value',
          'events': 'GET POST GET/ GET/attachments POST/attachments'}


class Fail(Exception):
    def __init__(self, status, code, msg):
        self.status, self.body = status, {'error': {'code': code, 'message': msg}}


def b64u(b): return base64.urlsafe_b64encode(b).rstrip(b'=').decode()
def unb64u(s): return base64.urlsafe_b64decode(s + '=' * (-len(s) % 4))
def sign(s): return b64u(hmac.new(KEY, s.encode(), hashlib.sha256).digest())
def now(): return time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime())
def new_id(): return 'AAMk' + uuid.uuid4().hex
def gone(x): raise Fail(404, 'ErrorItemNotFound', 'The specified object %s was not found in the store.' % x)
def ctype(res): return 'image/jpeg' if isinstance(res, bytes) else 'application/json'


def keep(u, kind, item):
    atts = item.pop('attachments', None) or []
    item.pop('singleValueExtendedProperties', None)
    if kind != 'contacts':
        item['hasAttachments'] = False
    u[kind].append(item)
    u['atts'][item['id']] = []
    for a in atts:
        add_att(u, item, a)
    return item


def add_att(u, item, a):
    a = dict({'@odata.type': '#microsoft.graph.fileAttachment', 'id': new_id(), 'isInline': False}, **a)
    a.setdefault('size', len(base64.b64decode(a.get('contentBytes') or '')))
    u['atts'][item['id']].append(a)
    item['hasAttachments'] = True
    return a


def load():
    for box in DATA['mailboxes']:
        u = USERS[box['userPrincipalName'].lower()] = USERS[box['id'].lower()] = dict(
            folders=[], messages=[], contacts=[], events=[], atts={}, photos={}, root=box['id'])
        todo = [(f, box['id']) for f in box['mailFolders']]
        for f, parent in todo:
            kids = f.pop('childFolders', [])
            todo += [(c, f['id']) for c in kids]
            for m in f.pop('messages', []):
                t = m['receivedDateTime']
                keep(u, 'messages', dict({'sender': m['from'], 'createdDateTime': t, 'lastModifiedDateTime': t,
                                          'sentDateTime': t, 'isDraft': False}, **m, parentFolderId=f['id']))
            u['folders'].append(dict(f, parentFolderId=parent, childFolderCount=len(kids)))
        for kind in ('contacts', 'events'):
            for c in box[kind]:
                if 'photo' in c:
                    u['photos'][c['id']] = base64.b64decode(c.pop('photo'))
                keep(u, kind, c)


def token(tenant, form):
    app = next((a for a in DATA['apps'] if a['clientId'] == form.get('client_id')), {})
    try:
        h, p = [json.loads(unb64u(x)) for x in form['client_assertion'].split('.')[:2]]
        ok = p['iss'] == p['sub'] == app['clientId'] and h['x5t'] == app['thumbprint'] and p['exp'] > time.time()
    except Exception:
        ok = 'secret' in app and form.get('client_secret') == app['secret'] and 'client_assertion' not in form
    for bad, st, err, code, text in (
            (tenant != DATA['tenant'] or not ok, 401, 'invalid_client', 7000215, 'Invalid client or secret.'),
            (app.get('secretExpired'), 401, 'invalid_client', 7000222, 'The provided client secret keys are expired.'),
            (not app.get('consented', True), 400, 'invalid_grant', 65001, 'The app has no admin consent.')):
        if bad:
            return st, {'error': err, 'error_codes': [code], 'error_description': 'AADSTS%d: %s' % (code, text)}
    head = b64u(b'{"typ":"JWT","alg":"HS256"}') + '.' + b64u(json.dumps({
        'aud': 'https://graph.microsoft.com', 'tid': tenant, 'appid': app['clientId'],
        'roles': app.get('roles', []), 'exp': int(time.time()) + 3600}).encode())
    return 200, {'token_type': 'Bearer', 'expires_in': 3600, 'ext_expires_in': 3600,
                 'access_token': head + '.' + sign(head)}


def auth(h):
    try:
        head, body, sig = h.get('authorization', '').split('Bearer ', 1)[1].split('.')
        assert hmac.compare_digest(sig, sign(head + '.' + body))
        assert json.loads(unb64u(body))['exp'] > time.time()
    except Exception:
        raise Fail(401, 'InvalidAuthenticationToken', 'Access token is missing, invalid or expired.')


def call(m, path, query, h, raw):
    path = path.strip('/')
    s, q = path.split('/') + [''] * 3, dict(parse_qsl(query, keep_blank_values=True))
    kind, x, sub = s[2], s[3], '/'.join(s[4:]).strip('/')
    op = m + ('/' + sub if x else '')
    if s[0] != 'users' or op not in ROUTES.get(kind, '').split():
        raise Fail(400, 'BadRequest', "Resource not found for the segment '%s'." % path)

    def page(items):
        n, skip = 10, int(q.get('$skip', 0))
        for pref in h.get('prefer', '').split(','):
            k, _, v = pref.partition('=')
            n = int(v) if k.strip() == 'odata.maxpagesize' else n
        out = {'value': [msg(i) for i in items[skip:skip + n]]}
        if skip + n < len(items):
            out['@odata.nextLink'] = 'http://127.0.0.1:%d/v1.0/%s?%s' % (
                PORT, quote(path, safe='/$@'), urlencode(dict(q, **{'$skip': skip + n}), quote_via=quote, safe='$'))
        return 200, out

    def msg(i):
        if '0x0E08' not in q.get('$expand', '') or not (op == 'GET/messages' or kind == 'messages' and not sub):
            return i
        size = len(json.dumps(i)) + sum(len(base64.b64decode(a.get('contentBytes') or '')) for a in u['atts'][i['id']])
        return dict(i, singleValueExtendedProperties=[{'id': 'Integer 0x0E08', 'value': str(size)}])

    def body(**extra):
        try:
            return dict(json.loads(raw), **extra, id=new_id(), lastModifiedDateTime=now())
        except (ValueError, TypeError):
            raise Fail(400, 'BadRequest', 'Unable to read JSON request payload.')

    def new(**extra):
        return dict({'createdDateTime': now(), 'changeKey': new_id()}, **body(**extra))

    u = USERS.get(s[1].lower()) or gone(s[1])
    items = u['folders'] if kind == 'mailFolders' else u[kind]
    it = x and (next((i for i in items if i['id'] == x), None) or gone(x))
    if op == 'GET':
        return page([i for i in items if kind != 'mailFolders' or i['parentFolderId'] == u['root']])
    if op == 'GET/':
        return 200, msg(it)
    if op == 'GET/childFolders':
        return page([i for i in u['folders'] if i['parentFolderId'] == x])
    if op == 'GET/messages':
        return page([i for i in u['messages'] if i['parentFolderId'] == x])
    if op == 'GET/attachments':
        return page(u['atts'][x])
    if op == 'POST/attachments':
        return 201, add_att(u, it, body())
    if op == 'GET/photo/$value':
        return 200, u['photos'].get(x) or gone('photo')
    if op == 'PUT/photo/$value':
        u['photos'][x] = raw
        return 200, None
    return 201, keep(u, 'messages', new(parentFolderId=x)) if x else keep(u, kind, new())


def run(f):
    try:
        return f()
    except Fail as e:
        return e.status, e.body
    except Exception as e:
        return 500, {'error': {'code': 'InternalServerError', 'message': repr(e)}}


def batch(raw):
    out = []
    for r in json.loads(raw)['requests']:
        h, b, url = {k.lower(): v for k, v in (r.get('headers') or {}).items()}, r.get('body'), urlsplit(r['url'])
        b = json.dumps(b).encode() if isinstance(b, dict) else base64.b64decode(b or '')
        st, res = run(lambda: call(r['method'].upper(), unquote(url.path), url.query, h, b))
        out.append({'id': r['id'], 'status': st, 'headers': {'Content-Type': ctype(res)}})
        if res is not None:
            out[-1]['body'] = base64.b64encode(res).decode() if isinstance(res, bytes) else res
    return 200, {'responses': out}


def route(m, u, h, raw):
    p = unquote(u.path).strip('/').split('/')
    if p[1:] == ['oauth2', 'v2.0', 'token'] and m == 'POST':
        return token(p[0], dict(parse_qsl(raw.decode())))
    if p[0] != 'v1.0':
        raise Fail(404, 'NotFound', 'No such endpoint.')
    auth(h)
    if p[1:] == ['$batch'] and m == 'POST':
        return batch(raw)
    return call(m, '/'.join(p[1:]), u.query, h, raw)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def serve(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        h = {k.lower(): ','.join(self.headers.get_all(k)) for k in self.headers.keys()}
        with LOCK:
            st, res = run(lambda: route(self.command, urlsplit(self.path), h, raw))
        data = res if isinstance(res, bytes) else b'' if res is None else json.dumps(res).encode()
        self.send_response(st)
        self.send_header('Content-Type', ctype(res))
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = serve


if __name__ == '__main__':
    load()
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
