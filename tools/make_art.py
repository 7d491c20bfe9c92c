#!/usr/bin/env python3
"""Writes the stand-in art under src/main/res/drawable: one solid shape each, in colours that tell the
drawables of one screen apart.

  python3 tools/make_art.py

An image that the code only shows is an XML shape; one that code decodes as a bitmap is a small PNG
(a filled circle on a clear ground). Run from anywhere; it rewrites only the files listed below."""
import os

from make_bundle import write_rgba

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DRAWABLE = os.path.join(ROOT, "src/main/res/drawable")

SHAPE = ('<?xml version="1.0" encoding="utf-8"?>\n'
         '<shape xmlns:android="http://schemas.android.com/apk/res/android" android:shape="%s">\n'
         '    <solid android:color="#%s"/>\n%s'
         '    <size android:width="%ddp" android:height="%ddp"/>\n'
         '</shape>\n')
# a white edge keeps a button apart from the side panel, which takes the game's cover colour (BookCoverType.colorForType)
EDGE = '    <stroke android:width="2dp" android:color="#ffffff"/>\n'

# name: (shape, colour, width dp, height dp[, edge])
SHAPES = {
    # game creator: the book cover button shows the game's cover type (BookCoverType.coverResourceFromInt)
    "book_green": ("rectangle", "43a047", 32, 40, EDGE),
    "book_green_pattern": ("rectangle", "a5d6a7", 32, 40, EDGE),
    "book_purple": ("rectangle", "8e24aa", 32, 40, EDGE),
    "book_purple_pattern": ("rectangle", "ce93d8", 32, 40, EDGE),
    "book_pink": ("rectangle", "ec407a", 32, 40, EDGE),
    "book_pink_pattern": ("rectangle", "f8bbd0", 32, 40, EDGE),
    "book_red": ("rectangle", "c62828", 32, 40, EDGE),
    "book_red_pattern": ("rectangle", "ef9a9a", 32, 40, EDGE),
    "book_yellow": ("rectangle", "fdd835", 32, 40, EDGE),
    "book_blue": ("rectangle", "1e88e5", 32, 40, EDGE),
    "book_in_progress": ("rectangle", "9e9e9e", 32, 40, EDGE),
    # game creator: a recorded question's play button (ImageUtils.imageResourceForPlayButton)
    "play": ("oval", "3cb043", 32, 32),
    # game creator side panel: home and share apart from each other, the edit pencil and the panel colours
    "home_btn": ("rectangle", "37474f", 32, 32),
    "ic_share": ("rectangle", "00897b", 32, 32),
    "pencil_blue": ("rectangle", "0fa6db", 32, 32, EDGE),
    "pencil_red": ("rectangle", "e02020", 32, 32, EDGE),
    "back_blue": ("rectangle", "0fa6db", 32, 32, EDGE),
    "stop_blue": ("oval", "0fa6db", 32, 32, EDGE),
    # guides (GuideActivity): one colour a slide; the artist guide lies on its light blue background
    "welcome_guide_1": ("rectangle", "ffb74d", 400, 300),
    "welcome_guide_2": ("rectangle", "4db6ac", 400, 300),
    "welcome_guide_3": ("rectangle", "9575cd", 400, 300),
    "welcome_guide_4": ("rectangle", "f06292", 400, 300),
    "artist_guide_1": ("rectangle", "ffd54f", 400, 300),
    "artist_guide_2": ("rectangle", "81c784", 400, 300),
    "artist_guide_3": ("rectangle", "e57373", 400, 300),
}

# edit fields (game name, web search): a grey field that turns white with a blue edge when focused
STATES = {
    "edittext_modified_states": ('<?xml version="1.0" encoding="utf-8"?>\n'
        '<selector xmlns:android="http://schemas.android.com/apk/res/android">\n'
        '    <item android:state_focused="true">\n'
        '        <shape><solid android:color="#ffffff"/><stroke android:width="2dp" android:color="#0fa6db"/></shape>\n'
        '    </item>\n'
        '    <item>\n'
        '        <shape><solid android:color="#eeeeee"/><stroke android:width="1dp" android:color="#9e9e9e"/></shape>\n'
        '    </item>\n'
        '</selector>\n'),
}

# name: (size px, colour): decoded as bitmaps (GameGraphicsState, GcmIntentService)
CIRCLES = {
    "star_score": (30, "ffc800"),
    "ic_launcher": (48, "3f7fbf"),
    "ic_notification_large": (64, "fb8c00"),
}


def circle_png(out, size, colour):
    fill, clear = bytes.fromhex(colour + "ff"), b"\0\0\0\0"
    r = size / 2.0
    write_rgba(out, size, size, [[fill if (x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2 <= (r - 1) ** 2 else clear
                                  for x in range(size)] for y in range(size)])


def write(name, ext, writer):
    for other in ("xml", "png"):
        path = os.path.join(DRAWABLE, name + "." + other)
        if other != ext and os.path.exists(path):
            os.remove(path)
    writer(os.path.join(DRAWABLE, name + "." + ext))


if __name__ == "__main__":
    for name, (shape, colour, w, h, *edge) in SHAPES.items():
        write(name, "xml", lambda p: open(p, "w").write(SHAPE % (shape, colour, "".join(edge), w, h)))
    for name, text in STATES.items():
        write(name, "xml", lambda p: open(p, "w").write(text))
    for name, (size, colour) in CIRCLES.items():
        write(name, "png", lambda p: circle_png(p, size, colour))
    print("wrote", len(SHAPES) + len(STATES) + len(CIRCLES), "drawables")
