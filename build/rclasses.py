#!/usr/bin/env python3
"""Checks the app's R.java ids against the linked R.txt, and writes each library's R class.

A library's classes.jar has no R class: its R names come from the AAR's R.txt, their values from
the R.txt that aapt wrote for the linked package (after build/restype.py).

Usage: rclasses.py linked-R.txt out-src aar-dir aar...
"""
import os, re, sys

linked, out, aar_dir, aars = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]


def read_rtxt(path):
    table = {}
    for line in open(path):
        m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)', line.strip())
        if m:
            table[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return table


values = read_rtxt(linked)

# The app's own ids stay as R.java gives them.
wrong = []
for rjava in ('src/main/java/dev/localtype/launcher/R.java', 'src/main/java/dev/localtype/modelkit/R.java'):
    kind = None
    for line in open(rjava):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static int (\w+) = (0x[0-9a-fA-F]+);', line)
        if m and kind:
            got = values.get((kind, m.group(1)), (None, 'none'))[1]
            if got == 'none' or int(got, 16) != int(m.group(2), 16):
                wrong.append('%s: %s.%s is %s, linked %s' % (rjava, kind, m.group(1), m.group(2), got))
if wrong:
    sys.exit('ids differ from R.java:\n' + '\n'.join(wrong))

classes = {}
for aar in aars:
    d = os.path.join(aar_dir, os.path.basename(aar)[:-4])
    rtxt = os.path.join(d, 'R.txt')
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    package = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1)
    fields = classes.setdefault(package, {})
    for key, (java_type, own) in read_rtxt(rtxt).items():
        fields[key] = (java_type, values.get(key, (java_type, own))[1])

for package, fields in classes.items():
    path = os.path.join(out, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for kind in sorted({k for k, _ in fields}):
            f.write('  public static final class %s {\n' % kind)
            for (k, name), (java_type, value) in sorted(fields.items()):
                if k == kind:
                    f.write('    public static %s %s = %s;\n' % (java_type, name, value))
            f.write('  }\n')
        f.write('}\n')
