#!/usr/bin/env python3
"""Stand-in for the MaxCompute (ODPS) REST endpoint, for running the project's code here.

    python3 stubs/maxcompute/server.py PORT WAREHOUSE_DIR

Listens on 127.0.0.1:PORT; programs take http://127.0.0.1:PORT/api as their endpoint. It answers the
requests odps-sdk-core sends for the calls the project makes: SQL tasks and their instances, tables
and partitions, file/py/table resources, functions, LogView. Data lives in WAREHOUSE_DIR in the
layout of the SDK's local MapReduce runner (see engine.py), for any project named in a request.
"""

import email.utils
import hashlib
import itertools
import json
import os
import re
import shutil
import sys
import threading
import time
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

import engine

LOCK = threading.Lock()
INSTANCES = {}   # id -> {status, start, end, tasks: {name: {status, result, format, summary}}}
COUNTER = itertools.count(1)
PARTS = {}       # temporary resource parts: name -> bytes


def now():
    return email.utils.formatdate(usegmt=True)


def cdata(s):
    return '<![CDATA[%s]]>' % s.replace(']]>', ']]]]><![CDATA[>')


def esc(s):
    return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;')


class NotFound(Exception):
    pass


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    wh = None

    def log_message(self, fmt, *args):
        sys.stderr.write('[maxcompute] ' + fmt % args + '\n')

    def do_GET(self):
        self.handle_request('GET')

    def do_POST(self):
        self.handle_request('POST')

    def do_PUT(self):
        self.handle_request('PUT')

    def do_DELETE(self):
        self.handle_request('DELETE')

    def reply(self, code, body=b'', headers=None, ctype='application/xml'):
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(code)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('x-odps-request-id', 'standin')
        self.end_headers()
        self.wfile.write(body)

    def error(self, code, kind, msg):
        self.reply(code, '<?xml version="1.0" encoding="UTF-8"?>\n<Error><Code>%s</Code><Message>%s</Message>'
                   '<RequestId>standin</RequestId><HostId>127.0.0.1</HostId></Error>' % (kind, cdata(msg)))

    def location(self, path):
        return 'http://%s%s/%s' % (self.headers.get('Host'), self.base, path)

    def handle_request(self, method):
        url = urlsplit(self.path)
        self.query = parse_qs(url.query, keep_blank_values=True)
        self.body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        parts = [unquote(p) for p in url.path.split('/') if p]
        try:
            if 'logview' in parts and parts[-1] == 'host':
                return self.reply(200, 'http://127.0.0.1:%d/logview' % self.server.server_port, ctype='text/plain')
            i = parts.index('projects')
            self.base = '/' + '/'.join(p for p in parts[:i + 2])
            project, rest = parts[i + 1], parts[i + 2:]
            route = {'instances': self.instances, 'tables': self.tables, 'resources': self.resources,
                     'registration': self.functions, 'authorization': self.authorization}.get(rest[0] if rest else '')
            if route is None:
                raise NotFound('no such object: ' + url.path)
            if route == self.instances:
                return route(method, project, rest[1:])
            with LOCK:
                route(method, project, rest[1:])
        except NotFound as e:
            self.error(404, 'NoSuchObject', str(e))
        except ValueError as e:
            self.error(404, 'NoSuchObject', 'no such object: %s (%s)' % (url.path, e))
        except engine.SqlError as e:
            self.error(409, 'ObjectAlreadyExists' if 'exists' in str(e) else 'InvalidParameter', str(e))
        except Exception as e:
            self.log_message('%s %s failed: %r', method, self.path, e)
            self.error(500, 'InternalServerError', repr(e))

    # ---------------------------------------------------------------- instances
    def instances(self, method, project, rest):
        if method == 'POST' and not rest:
            job = ET.fromstring(self.body)
            iid = time.strftime('%Y%m%d%H%M%S', time.gmtime()) + 'standin%06d' % next(COUNTER)
            tasks = list(job.find('Job/Tasks'))
            inst = INSTANCES[iid] = {'status': 'Running', 'start': now(), 'tasks': {
                t.findtext('Name'): {'status': 'Running', 'format': 'text', 'result': '', 'summary': {}} for t in tasks}}

            def work():
                with LOCK:
                    for task in tasks:
                        inst['tasks'][task.findtext('Name')] = self.run_task(project, task)
                inst['end'], inst['status'] = now(), 'Terminated'
            worker = threading.Thread(target=work, daemon=True)
            worker.start()
            worker.join(5)   # most scripts are done by then, so the client's first poll sees the end
            return self.reply(201, headers={'Location': self.location('instances/' + iid)})
        if rest and rest[0].startswith('mr_') and rest[0] not in INSTANCES:
            # A MapReduce job of the SDK's local runner: it ran in the client, so it is over and has
            # no task here (callers then count the output table with SQL).
            INSTANCES[rest[0]] = {'status': 'Terminated', 'start': now(), 'end': now(), 'tasks': {}}
        if not rest or rest[0] not in INSTANCES:
            raise NotFound('ODPS-0130131:Instance not found')
        inst = INSTANCES[rest[0]]
        head = '<?xml version="1.0" encoding="UTF-8"?>\n'
        if method == 'PUT':
            return self.reply(200)
        tasks = inst['tasks']
        if 'result' in self.query:
            body = ''.join('<Task Type="SQL"><Name>%s</Name><Result Transform="false" Format="%s">%s</Result>'
                           '<Status>%s</Status></Task>' % (esc(n), t['format'], cdata(t['result']), t['status'])
                           for n, t in tasks.items())
            return self.reply(200, head + '<Instance><Tasks>%s</Tasks></Instance>' % body)
        if 'taskstatus' in self.query:
            body = ''.join('<Task Type="SQL"><Name>%s</Name><StartTime>%s</StartTime><EndTime>%s</EndTime>'
                           '<Status>%s</Status></Task>' % (esc(n), inst['start'], inst.get('end', now()), t['status'])
                           for n, t in tasks.items())
            return self.reply(200, head + '<Instance><Status>%s</Status><Tasks>%s</Tasks></Instance>'
                              % (inst['status'], body))
        if 'instancesummary' in self.query:
            t = tasks.get(self.query.get('taskname', [''])[0])
            if t is None:
                raise NotFound('ODPS-0130131:Task not found')
            summary = {'JsonSummary': json.dumps(t['summary']), 'Summary': summary_text(t['summary'])}
            return self.reply(200, json.dumps({'Instance': summary}), ctype='application/json')
        return self.reply(200, head + '<Instance><Status>%s</Status></Instance>' % inst['status'],
                          headers={'x-odps-owner': 'ALIYUN$standin', 'x-odps-start-time': inst['start'],
                                   'x-odps-end-time': inst.get('end', now())})

    def run_task(self, project, task):
        script = engine.Script(self.wh, project)
        try:
            if task.tag != 'SQL':
                raise engine.SqlError('ODPS-0110999:only SQL tasks run here, got ' + task.tag)
            script.run(task.findtext('Query') or '')
            result = engine.result_csv(*script.result) if script.result else ''
            return {'status': 'Success', 'format': 'csv', 'result': result,
                    'summary': {'Outputs': script.outputs, 'Inputs': {}}}
        except Exception as e:
            self.log_message('SQL failed: %s', e)
            return {'status': 'Failed', 'format': 'text', 'result': str(e), 'summary': {'Outputs': script.outputs}}
        finally:
            script.db.close()

    def authorization(self, method, project, rest):
        self.reply(200, '<?xml version="1.0" encoding="UTF-8"?>\n<Authorization><Result>standin-%s</Result>'
                        '</Authorization>' % hashlib.md5(self.body).hexdigest())

    # ---------------------------------------------------------------- tables
    def tables(self, method, project, rest):
        s = self.wh.schema(project, rest[0]) if rest else None
        if s is None:
            raise NotFound('ODPS-0130131:Table not found - %s.%s' % (project, rest[0] if rest else ''))
        t = s['name']
        parts = self.wh.partitions(project, t, s)
        size = sum(os.path.getsize(f) for _, d in parts for f in self.wh.data_files(d))
        mtime = int(s['mtime'])
        if 'partition' in self.query:
            spec = {k.strip().lower(): v.strip().strip('\'"') for k, _, v in
                    (kv.partition('=') for kv in self.query['partition'][0].split(','))}
            if not any({k.lower(): v for k, v in p} == spec for p, _ in parts):
                raise NotFound('ODPS-0130131:Partition not found')
            return self.reply(200, '<?xml version="1.0" encoding="UTF-8"?>\n<Partition><Schema>%s</Schema></Partition>'
                              % cdata(json.dumps({'createTime': mtime, 'lastDDLTime': mtime, 'lastModifiedTime': mtime,
                                                  'lastAccessTime': mtime, 'partitionSize': 0, 'partitionRecordNum': -1})))
        col = lambda c: {'name': c[0], 'type': c[1].lower(), 'comment': '', 'label': '', 'isNullable': True}
        schema = {'tableName': t, 'comment': '', 'owner': 'ALIYUN$standin', 'createTime': mtime,
                  'lastModifiedTime': mtime, 'lastDDLTime': mtime, 'lastAccessTime': mtime, 'isVirtualView': False,
                  'lifecycle': -1, 'size': size, 'columns': [col(c) for c in s['columns']],
                  'partitionKeys': [col(c) for c in s['partitions']]}
        date = email.utils.formatdate(mtime, usegmt=True)
        self.reply(200, '<?xml version="1.0" encoding="UTF-8"?>\n<Table><Name>%s</Name><TableId>%s</TableId>'
                        '<Owner>ALIYUN$standin</Owner><Project>%s</Project><Comment></Comment>'
                        '<CreationTime>%s</CreationTime><LastModifiedTime>%s</LastModifiedTime><Type>MANAGED_TABLE</Type>'
                        '<Schema>%s</Schema></Table>' % (t, t, project, date, date, cdata(json.dumps(schema))))

    # ---------------------------------------------------------------- resources
    def resources(self, method, project, rest):
        name = rest[0] if rest else self.headers.get('x-odps-resource-name')
        rtype = self.headers.get('x-odps-resource-type', '')
        path = self.wh.resource_path(project, name) if name else None
        if 'rIsPart' in self.query:
            PARTS[name] = self.body
            return self.reply(201, headers={'Location': self.location('resources/' + name)})
        if method in ('POST', 'PUT') and name:
            if method == 'POST' and os.path.exists(path):
                raise engine.SqlError('ODPS-0110061:Resource already exists - ' + name)
            if method == 'PUT' and not os.path.exists(path):
                raise NotFound('ODPS-0130131:Resource not found - ' + name)
            remove(path)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            if rtype == 'table':
                os.makedirs(path)
                with open(os.path.join(path, '__ref__'), 'w') as fh:
                    fh.write(table_ref(self.wh, project, self.headers.get('x-odps-copy-table-source', '')) + '\n')
            else:
                data = self.body
                if 'rOpMerge' in self.query:
                    data = b''.join(PARTS.pop(line.split('|', 1)[1].strip())
                                    for line in self.body.decode().splitlines() if '|' in line)
                with open(path, 'wb') as fh:
                    fh.write(data)
            return self.reply(201 if method == 'POST' else 200,
                              headers={'Location': self.location('resources/' + name)})
        if not path or not os.path.exists(path):
            raise NotFound('ODPS-0130131:Resource not found - %s' % name)
        if method == 'DELETE':
            remove(path)
            return self.reply(204)
        table = os.path.isdir(path)
        headers = {'x-odps-resource-name': name, 'x-odps-owner': 'ALIYUN$standin',
                   'x-odps-resource-type': 'table' if table else resource_type(name),
                   'x-odps-creation-time': now(), 'Last-Modified': now()}
        if table:
            with open(os.path.join(path, '__ref__')) as fh:
                headers['x-odps-copy-table-source'] = fh.readline().strip()
            return self.reply(200, headers=headers)
        with open(path, 'rb') as fh:
            data = fh.read()
        headers['x-odps-resource-size'] = str(len(data))
        headers['Content-MD5'] = hashlib.md5(data).hexdigest()
        self.reply(200, b'' if 'meta' in self.query else data, headers=headers, ctype='application/octet-stream')

    # ---------------------------------------------------------------- functions
    def functions(self, method, project, rest):
        if rest[:1] != ['functions']:
            raise NotFound('no such object')
        if method == 'POST' and len(rest) == 1:
            f = ET.fromstring(self.body)
            name = f.findtext('Alias')
            path = self.wh.function_path(project, name)
            if os.path.exists(path):
                raise engine.SqlError('ODPS-0110061:Function already exists - ' + name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'w') as fh:
                fh.write('\n'.join([f.findtext('ClassType')] + [r.text for r in f.iter('ResourceName')]))
            return self.reply(201, headers={'Location': self.location('registration/functions/' + name)})
        path = self.wh.function_path(project, rest[1]) if len(rest) > 1 else ''
        if not os.path.isfile(path):
            raise NotFound('ODPS-0130131:Function not found - %s' % rest[-1])
        if method == 'DELETE':
            os.remove(path)
            return self.reply(204)
        with open(path) as fh:
            cls, *res = fh.read().split('\n')
        self.reply(200, '<?xml version="1.0" encoding="UTF-8"?>\n<Function><Alias>%s</Alias><ClassType>%s</ClassType>'
                        '<Resources>%s</Resources><Owner>ALIYUN$standin</Owner><CreationTime>%s</CreationTime>'
                        '</Function>' % (esc(rest[1]), esc(cls), ''.join('<ResourceName>%s</ResourceName>' % esc(r)
                                                                       for r in res), now()))


def resource_type(name):
    ext = name.rsplit('.', 1)[-1].lower()
    return {'py': 'py', 'jar': 'jar'}.get(ext, 'file')


def table_ref(wh, project, source):
    """`t`, `p.t` or `t partition(k='v', ..)` -> the local runner's `p.t` or `p.t(k=v,..)`, with the
    table's name in the case of its folder."""
    m = re.match(r"\s*(?:(\w+)\.)?(\w+)\s*(?:partition\s*\((.*)\))?\s*$", source, re.I)
    if not m:
        raise engine.SqlError('ODPS-0110999:bad table resource source: ' + source)
    p = m.group(1) or project
    table = '%s.%s' % (p, os.path.basename(wh.table_dir(p, m.group(2))))
    if not m.group(3):
        return table
    spec = ','.join('%s=%s' % (k.strip(), v.strip().strip('\'"')) for k, _, v in
                    (kv.partition('=') for kv in m.group(3).split(',')))
    return '%s(%s)' % (table, spec)


def remove(path):
    if os.path.isdir(path):
        shutil.rmtree(path)
    elif os.path.exists(path):
        os.remove(path)


def summary_text(summary):
    return 'Outputs:\n' + ''.join('    %s: %d (%d bytes)\n' % (t, n[0], n[1]) for t, n in summary['Outputs'].items())


def main():
    if len(sys.argv) != 3:
        sys.exit('usage: server.py PORT WAREHOUSE_DIR')
    Handler.wh = engine.Warehouse(sys.argv[2])
    os.makedirs(Handler.wh.root, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print('MaxCompute stand-in on http://127.0.0.1:%d/api, warehouse %s'
          % (server.server_port, Handler.wh.root), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
