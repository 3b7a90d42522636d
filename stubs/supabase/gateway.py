#!/usr/bin/python3
"""A stand-in for the Supabase project the app talks to: its HTTP side.

Speaks the part of Supabase Auth (GoTrue, /auth/v1) and PostgREST (/rest/v1) that supabase-kt
3.1.4 sends for RemoteRepository.kt, over the database schema.sql sets up, where the real work
is done. Also GET /stub/outbox?email=…: the "emails" (signup codes, invite links), oldest first.
Started by `start`, which passes the settings in the environment.
"""
import json
import os
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import psycopg2
import psycopg2.pool
from psycopg2 import sql

ANON_KEY = os.environ['IMONIT_SUPABASE_ANON_KEY']
TTL = int(os.environ.get('IMONIT_SUPABASE_JWT_EXPIRY', '3600'))
OUTBOX = os.environ['IMONIT_SUPABASE_OUTBOX']
pool = psycopg2.pool.ThreadedConnectionPool(1, 50, os.environ['IMONIT_SUPABASE_DSN'])
outbox_lock = threading.Lock()

PUBLIC_RPCS = {'invite_info', 'accept_invite'}  # the invite link opens before sign-in
OPS = {'eq': '=', 'neq': '<>', 'gt': '>'}  # and in: the filters RemoteRepository uses
# GoTrue's statuses for these; anything else is 400. The client only needs some 4xx.
AUTH_STATUS = {'user_already_exists': 422, 'weak_password': 422, 'otp_expired': 403, 'otp_invalid': 403, 'bad_jwt': 403}


class Fail(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


def rest_fail(status, code, message):
    return Fail(status, {'code': code, 'message': message, 'details': None, 'hint': None})


def transaction(token, work):
    """Runs work(cur, signed_in) in one transaction that app.enter has scoped to the caller."""
    conn = pool.getconn()
    try:
        with conn, conn.cursor() as cur:
            cur.execute('SELECT app.enter(%s)', (token,))
            return work(cur, cur.fetchone()[0])
    finally:
        pool.putconn(conn)


def value(token, query, args):
    """The first value one query returns, run as the caller."""
    def work(cur, _):
        cur.execute(query, args)
        return cur.fetchone()[0]
    return transaction(token, work)


def flush_outbox():
    """Appends messages not yet written to the outbox file: time, to, kind, code, link."""
    def work(cur, _):
        cur.execute("WITH w AS (UPDATE app.outbox SET written = true WHERE NOT written RETURNING *)"
                    " SELECT app.iso(at), email, kind, code, coalesce(link, '') FROM w ORDER BY id")
        return cur.fetchall()
    with outbox_lock:
        rows = transaction(None, work)
        with open(OUTBOX, 'a') as f:
            f.writelines('\t'.join(r) + '\n' for r in rows)


def outbox(email):
    return value(None, "SELECT coalesce(json_agg(json_build_object('at', app.iso(at), 'email', email,"
                       " 'kind', kind, 'code', code, 'link', link) ORDER BY id), '[]')::text"
                       " FROM app.outbox WHERE %s IS NULL OR email = lower(%s)", (email, email))


def auth(method, route, query, body, token):
    """GoTrue: sign-up with an emailed code, verify, resend, password and refresh tokens."""
    b = body or {}
    grant = dict(query).get('grant_type')
    if method == 'POST' and route == 'signup':  # the user, no session: confirmation is on
        return 200, value(None, 'SELECT app.signup(%s, %s)::text', (b.get('email'), b.get('password')))
    if method == 'POST' and route == 'verify':
        return 200, value(None, 'SELECT app.verify(%s, %s, %s)::text', (b.get('email'), b.get('token'), TTL))
    if method == 'POST' and route == 'resend':
        value(None, 'SELECT app.resend(%s)::text', (b.get('email'),))
        return 200, {}
    if method == 'POST' and route == 'token' and grant == 'password':
        return 200, value(None, 'SELECT app.login(%s, %s, %s)::text', (b.get('email'), b.get('password'), TTL))
    if method == 'POST' and route == 'token' and grant == 'refresh_token':
        return 200, value(None, 'SELECT app.refresh(%s, %s)::text', (b.get('refresh_token'), TTL))
    if method == 'POST' and route == 'logout':  # scope=local: this session only
        value(token, 'WITH d AS (DELETE FROM app.sessions WHERE access_token = %s RETURNING 1)'
                     ' SELECT count(*) FROM d', (token,))
        return 204, None
    if method == 'GET' and route == 'user' and token:
        return 200, value(token, 'SELECT app.user_json(u)::text FROM app.users u WHERE id = app.uid()', ())
    if route == 'user':
        raise Fail(401, {'code': 401, 'error_code': 'no_authorization', 'msg': 'This endpoint requires a Bearer token'})
    raise Fail(404, {'code': 404, 'error_code': 'not_found', 'msg': 'no such endpoint'})


def select(cur, table, query):
    """GET /rest/v1/<table>?select=*&<col>=<op>.<value>&order=<col>.<dir>&limit=<n>."""
    cols, where, args, order, limit = VIEWS[table], [], [], [], None

    def column(name):
        if name not in cols:
            raise rest_fail(400, '42703', f'column {table}.{name} does not exist')
        return sql.Identifier(name)

    for key, val in query:
        if key in ('select', 'columns'):  # the client always selects every column
            continue
        if key == 'limit':
            limit = int(val)
        elif key == 'order':
            for part in val.split(','):
                name, *mods = part.split('.')
                order.append(sql.SQL('{} {}{}').format(
                    column(name), sql.SQL('DESC' if 'desc' in mods else 'ASC'),
                    sql.SQL(' NULLS FIRST' if 'nullsfirst' in mods else
                            ' NULLS LAST' if 'nullslast' in mods else '')))
        else:
            op, _, arg = val.partition('.')
            if op == 'in':  # in.(a,b,c), unquoted
                inner = arg.strip('()')
                where.append(sql.SQL('{}::text = ANY(%s)').format(column(key)))
                args.append(inner.split(',') if inner else [])
            elif op in OPS:  # the value's type comes from the column
                where.append(sql.SQL('{} ' + OPS[op] + ' %s').format(column(key)))
                args.append(arg)
            else:
                raise rest_fail(400, 'PGRST100', f'unsupported filter {key}={val}')
    q = sql.SQL('SELECT to_json(t)::text FROM api.{} t').format(sql.Identifier(table))
    if where:
        q += sql.SQL(' WHERE ') + sql.SQL(' AND ').join(where)
    if order:
        q += sql.SQL(' ORDER BY ') + sql.SQL(', ').join(order)
    if limit is not None:
        q += sql.SQL(' LIMIT %s')
        args.append(limit)
    cur.execute(q, args)
    return '[' + ','.join(r[0] for r in cur) + ']'


def rpc(cur, name, body):
    """POST /rest/v1/rpc/<name> with the p_* parameters as a JSON object (or no body)."""
    args = body or {}
    call = sql.SQL('api.{}({})').format(sql.Identifier(name), sql.SQL(', ').join(
        sql.SQL('{} => %s').format(sql.Identifier(k)) for k in args))
    values = [json.dumps(v) if isinstance(v, (dict, list)) else v for v in args.values()]
    if FUNCS[name]:  # returns void: 204 like PostgREST 12; supabase-kt then has an empty body
        cur.execute(sql.SQL('SELECT ') + call, values)
        return 204, None
    cur.execute(sql.SQL('SELECT to_json(') + call + sql.SQL(')::text'), values)
    return 200, cur.fetchone()[0]


def rest(method, route, query, body, token):
    """PostgREST: reads of the api views, feed_reactions insert/delete, and RPCs."""
    name = route[4:] if route.startswith('rpc/') else route
    known = FUNCS if route.startswith('rpc/') else VIEWS
    if name not in known:
        raise rest_fail(404, 'PGRST202' if known is FUNCS else '42P01', f'{route} not found')

    def work(cur, signed_in):
        if not signed_in and not (route.startswith('rpc/') and name in PUBLIC_RPCS):
            raise rest_fail(401, '42501', 'permission denied: sign in first')
        if route.startswith('rpc/') and method == 'POST':
            return rpc(cur, name, body)
        if method == 'GET':
            return 200, select(cur, name, query)
        if name == 'feed_reactions' and method == 'POST':  # Prefer: return=minimal
            for r in body if isinstance(body, list) else [body]:
                cur.execute('SELECT app.add_reaction(%s, %s, %s)',
                            (r.get('event_id'), r.get('member_id'), r.get('emoji')))
            return 201, None
        if name == 'feed_reactions' and method == 'DELETE':
            eq = {k: v[3:] for k, v in query if v.startswith('eq.')}
            cur.execute('SELECT app.remove_reaction(%s, %s, %s)',
                        (eq.get('event_id'), eq.get('member_id'), eq.get('emoji')))
            return 204, None
        raise rest_fail(405, 'PGRST105', f'{method} {route} not supported')
    return transaction(token, work)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        self.serve('GET')

    def do_POST(self):
        self.serve('POST')

    def do_DELETE(self):
        self.serve('DELETE')

    def serve(self, method):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qsl(url.query, keep_blank_values=True)
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        bearer = self.headers.get('Authorization', '')[len('Bearer '):]
        token = None if bearer in ('', ANON_KEY) else bearer  # the anon key means no session
        is_auth = url.path.startswith('/auth/v1/')
        try:
            body = json.loads(raw) if raw.strip() else None
            if url.path == '/stub/outbox':
                status, out = 200, outbox(dict(query).get('email'))
            elif self.headers.get('apikey') != ANON_KEY:
                raise Fail(401, {'message': 'Invalid API key'})
            elif is_auth:
                status, out = auth(method, url.path[len('/auth/v1/'):], query, body, token)
            elif url.path.startswith('/rest/v1/'):
                status, out = rest(method, url.path[len('/rest/v1/'):], query, body, token)
            else:
                raise Fail(404, {'message': 'not found'})
            if method == 'POST':
                flush_outbox()
        except Fail as f:
            status, out = f.status, f.body
        except psycopg2.Error as e:
            d = e.diag
            if is_auth:  # GoTrue's shape: supabase-kt reads error_code and msg
                status = AUTH_STATUS.get(d.message_primary, 400)
                out = {'code': status, 'error_code': d.message_primary, 'msg': d.message_detail}
            else:  # PostgREST's shape: the app matches its codes in message
                status = 401 if e.pgcode == '28000' else 403 if e.pgcode == '42501' else 400
                out = {'code': 'PGRST301' if e.pgcode == '28000' else e.pgcode,
                       'message': 'JWT expired' if e.pgcode == '28000' else d.message_primary,
                       'details': d.message_detail, 'hint': d.message_hint}
        except Exception as e:  # e.g. a body that is not JSON
            status, out = 400, rest_fail(400, 'PGRST102', repr(e)).body
        self.reply(status, out)

    def reply(self, status, out):
        data = b'' if out is None else (out if isinstance(out, str) else json.dumps(out)).encode()
        self.send_response(status)
        if out is not None:
            self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def load_catalog():
    """The api views (with their columns) and functions (and whether they return void)."""
    def work(cur, _):
        cur.execute("SELECT table_name::text, array_agg(column_name::text) FROM information_schema.columns"
                    " WHERE table_schema = 'api' GROUP BY 1")
        views = dict(cur.fetchall())
        cur.execute("SELECT proname::text, prorettype = 'void'::regtype FROM pg_proc"
                    " WHERE pronamespace = 'api'::regnamespace")
        return views, dict(cur.fetchall())
    return transaction(None, work)


if __name__ == '__main__':
    VIEWS, FUNCS = load_catalog()
    server = ThreadingHTTPServer((os.environ.get('IMONIT_SUPABASE_HOST', '127.0.0.1'),
                                  int(os.environ.get('IMONIT_SUPABASE_PORT', '54321'))), Handler)
    server.daemon_threads = True
    server.serve_forever()
