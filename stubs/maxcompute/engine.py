"""Stand-in for MaxCompute's storage and SQL engine, used by server.py (the stand-in service).

Tables are kept in the SDK local runner's warehouse layout (<project>/__tables__/<t>/__schema__,
CSV data files with NULL as \\N, partitions as key=value directories), so MapReduce jobs run by the
local runner read what SQL wrote and the other way round. A SQL script runs on an in-memory sqlite3
database: the tables it names are loaded from the warehouse, each statement is translated from
MaxCompute SQL, and written tables go back to the warehouse.
"""

import csv
import importlib.util
import io
import math
import os
import re
import shutil
import sqlite3
import sys

NULL = '\\N'
INT_TYPES = {'BIGINT', 'INT', 'SMALLINT', 'TINYINT'}
FLOAT_TYPES = {'DOUBLE', 'FLOAT', 'DECIMAL'}
HERE = os.path.dirname(os.path.abspath(__file__))
PY_TYPES = {'bigint': int, 'double': float, 'string': str, 'boolean': bool}


class SqlError(Exception):
    pass


# ---------------------------------------------------------------- warehouse

class Warehouse:
    def __init__(self, root):
        self.root = os.path.abspath(root)

    def table_dir(self, p, t):
        # Names are case-insensitive: an existing table is found in any case, and a new one keeps
        # the case it is given, as the local runner looks a job's tables up by the name it gives.
        d = os.path.join(self.root, p, '__tables__')
        if not os.path.isdir(os.path.join(d, t)) and os.path.isdir(d):
            t = next((n for n in sorted(os.listdir(d)) if n.lower() == t.lower()), t)
        return os.path.join(d, t)

    def resource_path(self, p, name):
        return os.path.join(self.root, p, '__resources__', name)

    def function_path(self, p, name):
        return os.path.join(self.root, p, '__functions__', name.lower())

    def schema(self, p, t):
        f = os.path.join(self.table_dir(p, t), '__schema__')
        if not os.path.isfile(f):
            return None
        d = {}
        with open(f, encoding='utf-8') as fh:
            for line in fh:
                line = line.strip()
                if line and not line.startswith('#') and '=' in line:
                    k, v = line.split('=', 1)
                    d[k.strip()] = v.strip()
        split = lambda s: [tuple(c.strip().split(':', 1)) for c in s.split(',') if c.strip()]
        return {'name': os.path.basename(self.table_dir(p, t)), 'columns': split(d.get('columns', '')),
                'partitions': split(d.get('partitions', '')), 'mtime': os.path.getmtime(f)}

    def create(self, p, t, columns, partitions):
        d = self.table_dir(p, t)
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, '__schema__'), 'w', encoding='utf-8') as fh:
            fh.write('project=%s\ntable=%s\ncolumns=%s\n' % (p, t, ','.join('%s:%s' % c for c in columns)))
            if partitions:
                fh.write('partitions=%s\n' % ','.join('%s:%s' % c for c in partitions))

    def drop(self, p, t):
        shutil.rmtree(self.table_dir(p, t), ignore_errors=True)

    def rename(self, p, t, new):
        s = self.schema(p, t)
        os.rename(self.table_dir(p, t), self.table_dir(p, new))
        self.create(p, new, s['columns'], s['partitions'])

    def partition_dir(self, p, t, spec):
        return os.path.join(self.table_dir(p, t), *['%s=%s' % kv for kv in spec])

    def partitions(self, p, t, s):
        """[(spec, dir)] of a table; a table without partition keys is one with spec []."""
        keys = [k for k, _ in s['partitions']]
        out = []

        def walk(d, spec):
            if len(spec) == len(keys):
                out.append((spec, d))
                return
            for name in sorted(os.listdir(d)):
                k, _, v = name.partition('=')
                if os.path.isdir(os.path.join(d, name)) and k.lower() == keys[len(spec)].lower():
                    walk(os.path.join(d, name), spec + [(keys[len(spec)], v)])
        walk(self.table_dir(p, t), [])
        return out

    @staticmethod
    def data_files(d):
        return [os.path.join(d, f) for f in sorted(os.listdir(d))
                if os.path.isfile(os.path.join(d, f)) and not f.startswith(('__', '.'))]

    def rows(self, p, t, s):
        types = [ty for _, ty in s['columns']]
        for spec, d in self.partitions(p, t, s):
            pvals = [v for _, v in spec]
            for f in self.data_files(d):
                with open(f, encoding='utf-8', newline='') as fh:
                    for rec in csv.reader(fh):
                        if rec:
                            yield [from_text(v, ty) for v, ty in zip(rec, types)] + pvals

    def write(self, p, t, spec, rows, types, overwrite):
        """Writes rows into a table or partition directory; returns (records, bytes)."""
        d = self.partition_dir(p, t, spec)
        os.makedirs(d, exist_ok=True)
        old = self.data_files(d)
        if overwrite:
            for f in old:
                os.remove(f)
        buf = io.StringIO()
        w = csv.writer(buf, lineterminator='\n')
        for r in rows:
            w.writerow([to_text(v, ty) for v, ty in zip(r, types)])
        data = buf.getvalue().encode('utf-8')
        if rows or overwrite:
            n = 0 if overwrite else len(old)
            while os.path.exists(os.path.join(d, 'part-%05d' % n)):
                n += 1
            with open(os.path.join(d, 'part-%05d' % n), 'wb') as fh:
                fh.write(data)
        return len(rows), len(data)


def from_text(v, ty):
    if v == NULL:
        return None
    ty = ty.upper()
    if ty in INT_TYPES:
        return int(v)
    if ty in FLOAT_TYPES:
        return float(v)
    if ty == 'BOOLEAN':
        return 1 if v.lower() == 'true' else 0
    return v


def fmt(v):
    if isinstance(v, float):
        if math.isnan(v):
            return 'NaN'
        if math.isinf(v):
            return 'Infinity' if v > 0 else '-Infinity'
        return repr(v)
    return str(v)


def to_text(v, ty):
    """Value to the CSV text of a column of MaxCompute type ty."""
    if v is None:
        return NULL
    ty = ty.upper()
    try:
        if ty in INT_TYPES:
            return str(int(v) if not isinstance(v, str) else int(float(v)) if '.' in v else int(v))
        if ty in FLOAT_TYPES:
            return fmt(float(v))
    except ValueError:
        return NULL
    if ty == 'BOOLEAN':
        return 'true' if str(v).lower() in ('1', 'true', '1.0') else 'false'
    return fmt(v)


def sqlite_type(ty):
    ty = ty.upper()
    return 'INTEGER' if ty in INT_TYPES else 'REAL' if ty in FLOAT_TYPES else 'BOOLEAN' if ty == 'BOOLEAN' else 'TEXT'


# ---------------------------------------------------------------- tokens

TOKEN = re.compile(r"""(?P<ws>\s+)|(?P<c>--[^\n]*|/\*.*?\*/)
  |(?P<str>'(?:[^'\\]|\\.|'')*'|"(?:[^"\\]|\\.)*")|(?P<id>`[^`]*`|[A-Za-z_][A-Za-z_0-9]*)
  |(?P<num>(?:\d+\.?\d*|\.\d+)(?:[eE][-+]?\d+)?)|(?P<op><=>|<>|!=|==|<=|>=|\|\||.)""", re.S | re.X)
ESCAPES = {'n': '\n', 't': '\t', 'r': '\r', '0': '\0'}


class Tok:
    def __init__(self, kind, text):
        self.kind, self.text = kind, text

    @property
    def up(self):
        return self.text.upper() if self.kind == 'id' else self.text

    @property
    def name(self):
        return self.text.strip('`').lower()

    def sql(self):
        if self.kind == 'str':
            s = re.sub(r"\\(.)|''", lambda m: ESCAPES.get(m.group(1), m.group(1)) if m.group(1) else "'",
                       self.text[1:-1], flags=re.S)
            return "'" + s.replace("'", "''") + "'"
        return self.text


def tokenize(sql):
    toks = []
    for m in TOKEN.finditer(sql):
        if m.lastgroup not in ('ws', 'c'):
            toks.append(Tok(m.lastgroup, m.group()))
    return toks


def statements(sql):
    out, cur = [], []
    for t in tokenize(sql):
        if t.text == ';':
            out.append(cur) if cur else None
            cur = []
        else:
            cur.append(t)
    return out + ([cur] if cur else [])


def close_paren(toks, i):
    """Index of the ')' matching the '(' at i."""
    depth = 0
    for j in range(i, len(toks)):
        depth += {'(': 1, ')': -1}.get(toks[j].text, 0)
        if depth == 0:
            return j
    raise SqlError('unbalanced parentheses')


def split_commas(toks):
    parts, cur, depth = [], [], 0
    for t in toks:
        depth += {'(': 1, ')': -1}.get(t.text, 0)
        if t.text == ',' and depth == 0:
            parts.append(cur)
            cur = []
        else:
            cur.append(t)
    return parts + ([cur] if cur else [])


def join(toks):
    return ' '.join(t.sql() for t in toks)


# ---------------------------------------------------------------- sqlite functions

class CountIf:
    def __init__(self):
        self.n = 0

    def step(self, v):
        self.n += 1 if v else 0

    def finalize(self):
        return self.n


class WmConcat:
    def __init__(self):
        self.sep, self.vals = '', []

    def step(self, sep, v):
        self.sep = sep
        if v is not None:
            self.vals.append(fmt(v))

    def finalize(self):
        return self.sep.join(self.vals)


def register(db):
    db.create_aggregate('count_if', 1, CountIf)
    db.create_aggregate('wm_concat', 2, WmConcat)
    db.create_function('nvl', 2, lambda a, b: b if a is None else a)
    db.create_function('concat', -1, lambda *a: None if None in a else ''.join(fmt(x) for x in a))


# ---------------------------------------------------------------- scripts

class Script:
    """Runs one SQL script (the Query of one SQL task) for a project."""

    def __init__(self, wh, project):
        self.wh, self.project = wh, project
        self.db = sqlite3.connect(':memory:')
        register(self.db)
        self.loaded = set()
        self.udtfs = 0
        self.outputs = {}    # "<project>.<table>" -> [records, bytes]
        self.result = None   # (header, rows) of the last SELECT

    def run(self, sql):
        for st in statements(sql):
            self.statement(st)

    # -- names and loading
    def table_name(self, toks, i):
        """(table, next index) of a possibly project-qualified name at i."""
        if i + 2 < len(toks) and toks[i + 1].text == '.' and toks[i + 2].kind == 'id':
            if toks[i].name != self.project.lower():
                raise SqlError('project %s not found' % toks[i].name)
            i += 2
        return toks[i].text.strip('`'), i + 1

    def unload(self, t):
        t = t.lower()
        if t in self.loaded:
            self.db.execute('DROP TABLE IF EXISTS "%s"' % t)
            self.loaded.discard(t)

    def load(self, t):
        t = t.lower()
        s = self.wh.schema(self.project, t)
        if t in self.loaded or s is None:
            return
        cols = s['columns'] + s['partitions']
        self.db.execute('CREATE TABLE "%s" (%s)' % (t, ', '.join('"%s" %s' % (n, sqlite_type(ty)) for n, ty in cols)))
        self.db.executemany('INSERT INTO "%s" VALUES (%s)' % (t, ','.join('?' * len(cols))),
                            self.wh.rows(self.project, t, s))
        self.loaded.add(t)

    def need(self, t):
        s = self.wh.schema(self.project, t)
        if s is None:
            raise SqlError('ODPS-0130131:Table not found - %s.%s' % (self.project, t))
        return s

    # -- statements
    def statement(self, st):
        u = [t.up for t in st]
        if u[0] == 'SET':
            return
        if u[:2] == ['CREATE', 'TABLE']:
            return self.create(st)
        if u[:2] == ['DROP', 'TABLE']:
            t, _ = self.table_name(st, 4 if u[2:4] == ['IF', 'EXISTS'] else 2)
            if u[2:4] != ['IF', 'EXISTS']:
                self.need(t)
            self.unload(t)
            return self.wh.drop(self.project, t)
        if u[:2] == ['ALTER', 'TABLE']:
            return self.alter(st)
        if 'INSERT' in u:
            i = u.index('INSERT')
            return self.insert(st[i:], st[:i])
        if u[0] in ('SELECT', 'WITH', '(', 'FROM'):
            cur = self.query(st)
            self.result = (column_names([d[0] for d in cur.description or []]), cur.fetchall())
            return
        raise SqlError('unsupported statement: ' + join(st)[:200])

    def create(self, st):
        u = [t.up for t in st]
        i = 2
        exists = u[2:5] == ['IF', 'NOT', 'EXISTS']
        if exists:
            i = 5
        t, i = self.table_name(st, i)
        if self.wh.schema(self.project, t) is not None:
            if exists:
                return
            raise SqlError('ODPS-0110061:Table or view already exists - %s.%s' % (self.project, t))
        if i < len(st) and st[i].text == '(':
            j = close_paren(st, i)
            cols = column_defs(st[i + 1:j])
            parts = []
            if 'PARTITIONED' in u[j:]:
                k = u.index('PARTITIONED', j) + 2
                parts = column_defs(st[k + 1:close_paren(st, k)])
            return self.wh.create(self.project, t, cols, parts)
        if 'AS' not in u[i:]:
            raise SqlError('unsupported CREATE TABLE')
        self.query(st[u.index('AS', i) + 1:], temp='__ctas')
        rows = self.db.execute('SELECT * FROM __ctas').fetchall()
        info = self.db.execute('PRAGMA temp.table_info(__ctas)').fetchall()
        names, decl = column_names([r[1] for r in info]), [r[2].upper() for r in info]
        self.db.execute('DROP TABLE temp.__ctas')
        types = [column_type(d, [r[k] for r in rows]) for k, d in enumerate(decl)]
        self.wh.create(self.project, t, list(zip(names, types)), [])
        self.output(t, self.wh.write(self.project, t, [], rows, types, True))

    def alter(self, st):
        u = [t.up for t in st]
        t, i = self.table_name(st, 2)
        self.need(t)
        if u[i:i + 2] != ['RENAME', 'TO']:
            raise SqlError('unsupported ALTER TABLE')
        new, _ = self.table_name(st, i + 2)
        if self.wh.schema(self.project, new) is not None:
            raise SqlError('ODPS-0110061:Table or view already exists - %s.%s' % (self.project, new))
        self.unload(t)
        self.wh.rename(self.project, t, new)

    def insert(self, st, with_clause):
        u = [t.up for t in st]
        overwrite = u[1] == 'OVERWRITE'
        i = 3 if u[2] == 'TABLE' else 2
        t, i = self.table_name(st, i)
        s = self.need(t)
        spec = []
        if i < len(st) and u[i] == 'PARTITION':
            j = close_paren(st, i + 1)
            spec = partition_spec(st[i + 2:j], s)
            i = j + 1
        query = with_clause + st[i:]
        if i < len(st) and u[i] == 'VALUES':
            query = tokenize('SELECT * FROM') + st[i:] + tokenize('AS __v')
        cur = self.query(query)
        rows = cur.fetchall()
        types = [ty for _, ty in s['columns']]
        static = [kv for kv in spec if kv[1] is not None]
        dynamic = len(spec) - len(static)
        if rows and len(rows[0]) != len(types) + dynamic:
            raise SqlError('ODPS-0130071:insert into %s: %d columns given, %d expected'
                           % (t, len(rows[0]), len(types) + dynamic))
        groups = {}
        for r in rows:
            key = tuple(static + [(k, fmt(v)) for (k, _), v in zip(spec[len(static):], r[len(types):])])
            groups.setdefault(key, []).append(r[:len(types)])
        if not groups and not dynamic:
            groups[tuple(static)] = []
        self.unload(t)
        for key, grp in groups.items():
            self.output(t, self.wh.write(self.project, t, list(key), grp, types, overwrite))

    def output(self, t, counts):
        o = self.outputs.setdefault('%s.%s' % (self.project, t), [0, 0])
        o[0] += counts[0]
        o[1] += counts[1]

    # -- queries
    def query(self, toks, temp=None):
        sql = self.translate(toks)
        try:
            if temp:
                return self.db.execute('CREATE TEMP TABLE %s AS %s' % (temp, sql))
            return self.db.execute(sql)
        except sqlite3.Error as e:
            raise SqlError('ODPS-0130071:Semantic analysis exception - %s' % e)

    def outer_joins(self, toks):
        """sqlite makes no automatic index for a FULL or RIGHT join, so a large one would compare
        every row pair: both operands become temp tables indexed on their ON columns."""
        u = [t.up for t in toks]
        for i in range(1, len(toks) - 1):
            if u[i] != 'JOIN' or 'FULL' not in u[i - 2:i] and 'RIGHT' not in u[i - 2:i]:
                continue
            left = operand_back(toks, i - 2 - (u[i - 1] == 'OUTER'))
            right = operand_forward(toks, i + 1)
            if not left or not right or right[1] >= len(toks) or u[right[1]] != 'ON' \
                    or toks[right[0]].text.startswith('__join_'):
                continue
            cols = {left[2]: [], right[2]: []}
            for e in range(right[1] + 1, len(toks) - 2):
                if u[e] in JOIN_END:
                    break
                if toks[e].name in cols and toks[e + 1].text == '.' and toks[e + 2].name not in cols[toks[e].name]:
                    cols[toks[e].name].append(toks[e + 2].name)
            for start, end, alias, body in (right, left):
                self.udtfs += 1
                tmp = '__join_%d' % self.udtfs
                self.db.execute('CREATE TEMP TABLE %s AS %s' % (tmp, self.translate(body)))
                if cols[alias]:
                    self.db.execute('CREATE INDEX temp.%s_i ON %s (%s)' % (tmp, tmp, ', '.join('"%s"' % c for c in cols[alias])))
                toks = toks[:start] + tokenize('%s %s' % (tmp, alias)) + toks[end:]
            return self.outer_joins(toks)
        return toks

    def translate(self, toks):
        toks = self.outer_joins(list(toks))
        out = []
        i = 0
        while i < len(toks):
            t = toks[i]
            nxt = toks[i + 1].text if i + 1 < len(toks) else ''
            if t.kind == 'id' and nxt == '.' and t.name == self.project.lower() \
                    and i + 2 < len(toks) and toks[i + 2].kind == 'id':
                i += 2
                continue
            if t.kind == 'id':
                self.load(t.name)
            if t.up == 'SELECT' and i + 2 < len(toks) and toks[i + 2].text == '(' \
                    and os.path.exists(self.wh.function_path(self.project, toks[i + 1].name)):
                j = close_paren(toks, i + 2)
                if j + 2 < len(toks) and toks[j + 1].up == 'AS' and toks[j + 2].text == '(':
                    toks = self.udtf(toks, i, j)
                    continue
            if t.up == 'FROM' and nxt.upper() == 'VALUES':
                toks[i + 1:] = values_table(toks[i + 2:])
            if t.text == '/':
                out.append(Tok('op', '* 1.0 /'))
            elif t.up == 'IF' and nxt == '(':
                out.append(Tok('id', 'IIF'))
            elif t.up == 'STRING' and out and out[-1].up == 'AS':
                out.append(Tok('id', 'TEXT'))
            else:
                out.append(t)
            i += 1
        return join(out)

    def udtf(self, toks, i, j):
        """Runs `SELECT fn(args) AS (names) FROM ...` at toks[i:] through the Python UDTF
        registered as fn; returns toks with that SELECT replaced by a read of its rows."""
        k = close_paren(toks, j + 2)
        names = [n[0].name for n in split_commas(toks[j + 3:k])]
        depth, end = 0, len(toks)
        for e in range(k + 1, len(toks)):
            depth += {'(': 1, ')': -1}.get(toks[e].text, 0)
            if depth < 0:
                end = e
                break
        cls, sig = self.udtf_class(toks[i + 1].name)
        ins, outs = [[PY_TYPES.get(x.strip().lower(), lambda v: v) for x in side.split(',') if x.strip()]
                     for side in sig.split('->')] if sig else ([], [])
        rows = []
        fn = cls()
        fn._collector = rows.append
        for r in self.query(tokenize('SELECT') + toks[i + 3:j] + toks[k + 1:end]).fetchall():
            fn.process(*[None if v is None else (c(v) if c else v) for v, c in zip(r, ins + [None] * len(r))])
        fn.close()
        self.udtfs += 1
        tmp = '__udtf_%d' % self.udtfs
        types = ['%s' % sqlite_type(x.strip()) for x in sig.split('->')[1].split(',')] if sig else [''] * len(names)
        self.db.execute('CREATE TEMP TABLE %s (%s)' % (tmp, ', '.join('"%s" %s' % nt for nt in zip(names, types))))
        self.db.executemany('INSERT INTO %s VALUES (%s)' % (tmp, ','.join('?' * len(names))),
                            [[int(v) if isinstance(v, bool) else v for v in r] for r in rows])
        return toks[:i] + tokenize('SELECT * FROM ' + tmp) + toks[end:]

    def udtf_class(self, fname):
        with open(self.wh.function_path(self.project, fname), encoding='utf-8') as fh:
            lines = fh.read().split('\n')
        module, _, cls = lines[0].rpartition('.')
        for res in lines[1:]:
            path = self.wh.resource_path(self.project, res)
            if res.rsplit('.', 1)[0] == module and os.path.isfile(path):
                if HERE not in sys.path:
                    sys.path.insert(0, HERE)
                spec = importlib.util.spec_from_file_location(module, path)
                mod = importlib.util.module_from_spec(spec)
                spec.loader.exec_module(mod)
                c = getattr(mod, cls)
                return c, getattr(c, '_signature', None)
        raise SqlError('ODPS-0130071:function %s: class %s not found in its resources' % (fname, lines[0]))


JOIN_END = {'JOIN', 'LEFT', 'RIGHT', 'FULL', 'INNER', 'CROSS', 'WHERE', 'GROUP', 'ORDER', 'LIMIT', 'UNION', ')'}
KEYWORDS = JOIN_END | {'ON', 'AS', 'OUTER', 'FROM', 'SELECT'}


def operand_forward(toks, i):
    """(start, end, alias, select tokens) of a join operand `(query) [AS] a` or `t [[AS] a]` at i."""
    if toks[i].text == '(':
        j = close_paren(toks, i)
        body, e, alias = toks[i + 1:j], j + 1, None
    else:
        e = i + 3 if i + 2 < len(toks) and toks[i + 1].text == '.' else i + 1
        body, alias = tokenize('SELECT * FROM') + toks[i:e], toks[e - 1].name
    a = e + (e < len(toks) and toks[e].up == 'AS')
    if a < len(toks) and toks[a].kind == 'id' and toks[a].up not in KEYWORDS:
        alias, e = toks[a].name, a + 1
    return (i, e, alias, body) if alias else None


def operand_back(toks, k):
    """operand_forward for the operand that ends at k."""
    if toks[k].text == '.' or toks[k].kind != 'id' or toks[k].up in KEYWORDS:
        return None
    j = k - 1 - (toks[k - 1].up == 'AS')
    if toks[j].text == ')':
        depth = 0
        for s in range(j, -1, -1):
            depth += {')': 1, '(': -1}.get(toks[s].text, 0)
            if depth == 0:
                return operand_forward(toks, s)
        return None
    if toks[j].kind != 'id' or toks[j].up in KEYWORDS:
        j = k
    return operand_forward(toks, j - 2 if toks[j - 1].text == '.' else j)


def column_defs(toks):
    """[(name, TYPE)] from `name type [COMMENT '..'], ...`."""
    cols = []
    for part in split_commas(toks):
        words = [t for t in part if t.up != 'NOT' and t.up != 'NULL']
        end = next((n for n, t in enumerate(words) if t.up == 'COMMENT'), len(words))
        cols.append((words[0].name, ''.join(t.text for t in words[1:end]).upper()))
    return cols


def literal(t):
    return t.sql()[1:-1].replace("''", "'") if t.kind == 'str' else t.text


def partition_spec(toks, s):
    """[(key, value or None)] from `k='v', k2` in the order of the table's partition keys."""
    given = {part[0].name: literal(part[2]) if len(part) > 2 else None for part in split_commas(toks)}
    keys = [k for k, _ in s['partitions']]
    if set(given) != {k.lower() for k in keys}:
        raise SqlError('ODPS-0130071:partition spec does not match the keys of the table: ' + join(toks))
    return [(k, given[k.lower()]) for k in keys]


def values_table(toks):
    """`VALUES (..),(..) [AS] t(c1, c2)` -> a sqlite subquery naming the columns."""
    i = 0
    while i < len(toks) and toks[i].text == '(':
        i = close_paren(toks, i) + 1
        if i < len(toks) and toks[i].text == ',' and i + 1 < len(toks) and toks[i + 1].text == '(':
            i += 1
        else:
            break
    rest = toks[i + 1:] if i < len(toks) and toks[i].up == 'AS' else toks[i:]
    alias, cols = rest[0].name, []
    if len(rest) > 1 and rest[1].text == '(':
        j = close_paren(rest, 1)
        cols = [c[0].name for c in split_commas(rest[2:j])]
        rest = rest[j + 1:]
    else:
        rest = rest[1:]
    sel = ', '.join('column%d AS `%s`' % (n + 1, c) for n, c in enumerate(cols)) or '*'
    return tokenize('(SELECT %s FROM (VALUES' % sel) + toks[:i] + tokenize(')) ' + alias) + rest


def column_names(raw):
    names = []
    for n, d in enumerate(raw):
        name = d.strip('`"').split('.')[-1].lower()
        names.append(name if re.fullmatch(r'[a-z_][a-z0-9_]*', name) else '_c%d' % n)
    return names


def column_type(decl, values):
    if 'INT' in decl:
        return 'BIGINT'
    if any(x in decl for x in ('REAL', 'FLOA', 'DOUB')):
        return 'DOUBLE'
    if any(x in decl for x in ('TEXT', 'CHAR', 'CLOB')):
        return 'STRING'
    if decl == 'BOOLEAN':
        return 'BOOLEAN'
    vals = [v for v in values if v is not None]
    if vals and all(isinstance(v, int) for v in vals):
        return 'BIGINT'
    if vals and all(isinstance(v, (int, float)) for v in vals):
        return 'DOUBLE'
    return 'STRING'


def result_csv(header, rows):
    buf = io.StringIO()
    w = csv.writer(buf, lineterminator='\n')
    w.writerow(header)
    for r in rows:
        w.writerow([NULL if v is None else fmt(v) for v in r])
    return buf.getvalue()
