#!/usr/bin/env bash
# Builds src/main/resources/survey.suz, the survey contained in the program, from the plain
# files in this folder: a zip of info.txt, options.xml, survey.xml (and survey.css, multimedia/,
# img/ when present), then every byte XOR 5. Fixed entry times keep the output the same for the
# same input. Run: bash src/main/survey/make-suz.sh
set -euo pipefail
cd "$(dirname "$0")"
python3 - <<'PY'
import os, zipfile, io
files = ["info.txt", "options.xml", "survey.xml"]
if os.path.exists("survey.css"):
    files.append("survey.css")
for top in ("multimedia", "img"):
    for root, dirs, names in os.walk(top):
        dirs.sort()
        for n in sorted(names):
            files.append(os.path.join(root, n).replace(os.sep, "/"))
buf = io.BytesIO()
with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
    for f in files:
        info = zipfile.ZipInfo(f, date_time=(2025, 1, 1, 12, 0, 0))
        info.compress_type = zipfile.ZIP_DEFLATED
        info.external_attr = 0o644 << 16
        with open(f, "rb") as fh:
            z.writestr(info, fh.read())
data = bytes(b ^ 5 for b in buf.getvalue())
with open("../resources/survey.suz", "wb") as out:
    out.write(data)
print("survey.suz: %d entries, %d bytes" % (len(files), len(data)))
PY
