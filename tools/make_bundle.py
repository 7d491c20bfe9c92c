#!/usr/bin/env python3
"""Builds the games bundled in assets and small media for them.

  python3 tools/make_bundle.py
      zips src/main/bundle/<name>/ into src/main/assets/PreInstalledAlbums/<name>.zip for every
      filePath "PreInstalledAlbums/<name>.zip" listed in src/main/assets/PreInstalledAlbums/PreInstalledAlbums.plist
      (files only, no directory entries, stored, fixed dates).
  python3 tools/make_bundle.py png OUT.png W H RRGGBB [X0,Y0,X1,Y1,RRGGBB ...]   plain image with filled rectangles (RRGGBBAA for alpha)
  python3 tools/make_bundle.py mp3 OUT.mp3                                       short silent mp3
  python3 tools/make_bundle.py points OUT.plist X,Y X,Y ...                      closed path (points plist, image pixels)
  python3 tools/make_bundle.py data '{"originTransform": "[1,0,0,1,100,50]"}'  prints base64 of a plist dict (for <data>)
Plists are written without a DOCTYPE line (the JDK SAX parser would fetch the DTD)."""
import base64, json, os, re, struct, sys, zipfile, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(ROOT, "src/main/assets")
BUNDLE = os.path.join(ROOT, "src/main/bundle")


def build():
    plist = open(os.path.join(ASSETS, "PreInstalledAlbums/PreInstalledAlbums.plist")).read()
    for path in re.findall(r"<key>filePath</key>\s*<string>([^<]+)</string>", plist):
        name = os.path.basename(path)[:-len(".zip")]
        src = os.path.join(BUNDLE, name)
        with zipfile.ZipFile(os.path.join(ASSETS, path), "w", zipfile.ZIP_STORED) as z:
            for folder, dirs, files in sorted(os.walk(src)):
                dirs.sort()
                for f in sorted(files):
                    full = os.path.join(folder, f)
                    info = zipfile.ZipInfo(os.path.relpath(full, src), (2014, 1, 1, 0, 0, 0))
                    z.writestr(info, open(full, "rb").read())
        print("wrote", path)


def png(out, w, h, color, *rects):
    w, h = int(w), int(h)
    rgba = lambda c: bytes.fromhex(c + "ff" * (len(c) == 6))
    px = [[rgba(color)] * w for _ in range(h)]
    for r in rects:
        x0, y0, x1, y1, c = r.split(",")
        for y in range(int(y0), min(int(y1), h)):
            for x in range(int(x0), min(int(x1), w)):
                px[y][x] = rgba(c)
    write_rgba(out, w, h, px)


def write_rgba(out, w, h, px):
    """Writes rows of 4-byte RGBA pixels as a PNG."""
    raw = b"".join(b"\0" + b"".join(row) for row in px)
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    open(out, "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                          + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def mp3(out):
    # MPEG-1 layer III, 128 kbit/s, 44.1 kHz: frames of 417 bytes with zero side info decode to silence
    open(out, "wb").write((b"\xff\xfb\x90\x64" + b"\0" * 413) * 4)


def points(out, *xy):
    pts = [tuple(map(float, p.split(","))) for p in xy]
    pts.append(pts[0])
    items = "".join("<dict><key>type</key><integer>%d</integer><key>points</key><data>%s</data></dict>"
                    % (0 if i == 0 else 1, base64.b64encode(struct.pack("<ff", x, y)).decode())
                    for i, (x, y) in enumerate(pts))
    open(out, "w").write('<?xml version="1.0" encoding="UTF-8"?>\n<plist version="1.0"><array>%s</array></plist>\n' % items)


def data(js):
    def val(v):
        if isinstance(v, bool):
            return "<true/>" if v else "<false/>"
        if isinstance(v, int):
            return "<integer>%d</integer>" % v
        return "<string>%s</string>" % v
    body = "".join("<key>%s</key>%s" % (k, val(v)) for k, v in json.loads(js).items())
    xml = '<?xml version="1.0" encoding="UTF-8"?><plist version="1.0"><dict>%s</dict></plist>' % body
    print(base64.b64encode(xml.encode()).decode())


if __name__ == "__main__":
    cmd = sys.argv[1:] or ["build"]
    {"build": build, "png": png, "mp3": mp3, "points": points, "data": data}[cmd[0]](*cmd[1:])
