#!/bin/sh
# Stand-in for the source server's host script getuidl.sh <user@domain>: prints what the
# account's POP agents have fetched (user.json "popAccounts", "uidls": the uids of a pop3 agent,
# folder to last uid of an imap agent) from the source store in $STUB_SOURCE (default
# var/source), as the mailbox attribute dump cm.CMPopAccountExReader reads: the imap agents first,
# each with its folders (quoted-printable GBK names) under STATS/FDR, then a STATS line, then the
# pop3 agents with their uids. The reader takes the folders of one imap agent only. An unknown
# account exits 1.
exec python3 - "$1" "${STUB_SOURCE:-var/source}" <<'PY'
import json, os, sys
user, _, domain = sys.argv[1].lower().partition('@')
path = os.path.join(sys.argv[2], domain, user, 'user.json')
if not domain or not os.path.isfile(path):
    print('no such account: ' + sys.argv[1])
    sys.exit(1)
pops = json.load(open(path, encoding='utf-8')).get('popAccounts', [])
imaps = [p for p in pops if p.get('type', '').lower() == 'imap']
pop3s = [p for p in pops if p.get('type', '').lower() == 'pop3']
size = lambda n: '[MAP:(size=%d):...]' % n
qp = lambda s: ''.join(chr(b) if chr(b).isalnum() and b < 128 or chr(b) in '._-' else '=%02X' % b for b in s.encode('gbk'))
print('Received: ' + size(1))
print('\tmboxattr: ' + size(1))
print('\t\tu: ' + size(len(imaps) + len(pop3s)))
for p in imaps:
    folders = p.get('uidls') or {}
    print('\t\t\t%s: %s\n\t\t\t\tSTATS: %s\n\t\t\t\t\tFDR: %s' % (p['username'], size(1), size(1), size(len(folders))))
    for name, last in folders.items():
        print('\t\t\t\t\t%s: %s\n\t\t\t\t\t\tlastUID: [LNG:%s]' % (qp(name), size(1), last))
if imaps:
    print('\t\t\tSTATS: ' + size(0))
for p in pop3s:
    uids = p.get('uidls') or []
    print('\t\t\t%s: %s' % (p['username'], size(len(uids))))
    for uid in uids:
        print('\t\t\t\t%s: [INT:1]' % uid)
PY
