#!/usr/bin/env python3
"""Developer helper (not part of the build): finds the largest set of sources that compiles as it stands,
by dropping every file the compilers report, until both pass; then writes build/not-yet-built.txt.
Usage: build/find-built.py [--from-all]   (default: start from the files built now)"""
import os, re, subprocess, sys
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src = os.path.join(root, 'src/main/java')
allf = sorted(os.path.relpath(os.path.join(d, f), src) for d, _, fs in os.walk(src) for f in fs if f.endswith(('.kt', '.java')))
lst = os.path.join(root, 'build/not-yet-built.txt')
out = [l.split('#')[0].strip() for l in open(lst)]
cand = set(allf) if '--from-all' in sys.argv else set(allf) - set(out)
err = re.compile(r'^(?:src/main/java/)?(\S+?\.(?:kt|java)):\d+(?::\d+)?: error')
while True:
    with open('/tmp/fb.list', 'w') as f:
        f.write(''.join(f'src/main/java/{p}\n' for p in sorted(cand)))
    r = subprocess.run([os.path.join(root, 'build/kc.sh'), '/tmp/fb.list', '/tmp/fb-out'], cwd=root, capture_output=True, text=True)
    bad = {m.group(1) for l in r.stdout.splitlines() if (m := err.match(l))}
    bad = {b[len(src) + 1:] if b.startswith(src) else b for b in bad}
    print(f'{len(cand)} files, {len(bad)} with errors', flush=True)
    if r.returncode == 0:
        break
    if not bad:
        sys.exit('compiler failed without naming a file:\n' + r.stdout[-3000:] + r.stderr[-3000:])
    cand -= bad
header = [l for l in open(lst) if l.startswith('#')]
with open(lst, 'w') as f:
    f.writelines(header)
    f.write(''.join(p + '\n' for p in allf if p not in cand))
print(f'built: {len(cand)} of {len(allf)}')
