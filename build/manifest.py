#!/usr/bin/env python3
"""Run by build/sources.sh: writes target/AndroidManifest.xml, the source manifest less the components whose class
is one of the project's files still on build/not-yet-built.txt (or not written yet) (the application keeps its element, without the
name), so that the host can start what is built. Usage: manifest.py SRC_MANIFEST SRC_JAVA NOT_BUILT OUT"""
import re, sys
src, java, notbuilt, out = sys.argv[1:]
left = {l.strip().rsplit('.', 1)[0].replace('/', '.') for l in open(notbuilt) if l.strip()}
m = open(src).read()
import os
def unbuilt(name):  # on the list, or a project package's class that no file holds yet
    path = os.path.join(java, *name.split('.'))
    return name in left or (os.path.isdir(os.path.dirname(path)) and not any(os.path.exists(path + e) for e in ('.kt', '.java')))
tags = 'activity|activity-alias|service|receiver|provider'
def drop(mo):
    return f'<!-- not yet built: {mo.group(2)} -->' if unbuilt(mo.group(2)) else mo.group(0)
m = re.sub(r'<(%s)\b[^>]*?android:name="([^"]+)"[^>]*?/>' % tags, drop, m, flags=re.S)
m = re.sub(r'<(%s)\b[^>]*?android:name="([^"]+)"[^>]*?[^/]>.*?</\1>' % tags, drop, m, flags=re.S)
m = re.sub(r'(<application\b[^>]*?)\s+android:name="([^"]+)"', lambda mo: mo.group(1) if unbuilt(mo.group(2)) else mo.group(0), m, flags=re.S)
open(out, 'w').write(m)
