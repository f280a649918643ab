#!/bin/sh
# Stand-in for the source server's host script getagentpwd.sh <user@domain>: prints the encoded
# passwords of the account's POP agents (user.json "popAccounts", "username" and
# "encodedPassword") from the source store in $STUB_SOURCE (default var/source), in the layout
# cm.CMPopAccountExReader reads. An unknown account prints a non-zero retcode and exits 1.
exec python3 - "$1" "${STUB_SOURCE:-var/source}" <<'PY'
import json, os, sys, urllib.parse
user, _, domain = sys.argv[1].lower().partition('@')
path = os.path.join(sys.argv[2], domain, user, 'user.json')
if not domain or not os.path.isfile(path):
    print('[MAP:(size=1):...]\n\tretcode: [INT:19]\n]')
    sys.exit(1)
pops = json.load(open(path, encoding='utf-8')).get('popAccounts', [])
q = lambda v: urllib.parse.quote(str(v), safe='')
print('[MAP:(size=2):...]\n\tretcode: [INT:0]\n\tresult: [LIST:(size=%d):...]' % len(pops))
for p in pops:
    print('\t\tid=%s&username=%s&encodedPassword=%s' % (q(p.get('id', '')), q(p['username']), q(p['encodedPassword'])))
print(']')
PY
