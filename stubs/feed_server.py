#!/usr/bin/env python3
"""Stand-in for the weekly feed server, which can't be reached from here.

It serves, from releases.json and stores.json beside it:
  /last-week.xml, /this-week.xml, /next-week.xml   the releases of that week as RDF (?size= sets
                                                   the size of the images the feed names)
  /covers/<size>/<identifier>.jpg                  a cover placeholder, <size> pixels high
  /thumbs/<size>/<identifier>-thumb                its thumbnail, an eighth of that
  /location/<lat>/<lon>/                           the stores within 50 miles of that point, as KML
  /logos/<slug>.png, /storefronts/<slug>.png       a store's logo and storefront placeholders

Weeks run Sunday to Saturday around today; a release's date is its "day" (0 is Sunday) of the
week that its "week" (-1 last, 0 this, 1 next) names. Events start "starts_in" days from today.

    python3 stubs/feed_server.py [port]    (port 0 picks a free one; the first line says which)
"""
import datetime
import json
import math
import os
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
WEEKS = {"last-week": -1, "this-week": 0, "next-week": 1}
NEARBY_MILES = 50


def load(name):
    with open(os.path.join(HERE, name)) as f:
        return json.load(f)


def week_start(today, week):
    sunday = today - datetime.timedelta(days=(today.weekday() + 1) % 7)
    return sunday + datetime.timedelta(weeks=week)


def release_date(release, today):
    return week_start(today, release["week"]) + datetime.timedelta(days=release["day"])


def png(width, height, rgb):
    """A solid-colour PNG."""
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body))
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def colour(name):
    value = zlib.crc32(name.encode())
    return (64 + value % 160, 64 + (value >> 8) % 160, 64 + (value >> 16) % 160)


def week_feed(base, week, size, today):
    start = week_start(today, week)
    end = start + datetime.timedelta(days=6)
    title = "%s - %s" % (start.strftime("%b %d"), end.strftime("%b %d, %Y"))
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           '<rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" '
           'xmlns:fc="http://weekly-feed.example/ns#" fc:title=%s>' % quoteattr(title)]
    for release in load("releases.json"):
        date = release_date(release, today)
        if not start <= date <= end:
            continue
        ident = release["identifier"]
        out.append("<rdf:Description>")
        for key in ("series", "issue", "publisher", "price", "description"):
            out.append("<fc:%s>%s</fc:%s>" % (key, escape(release[key]), key))
        out.append("<fc:identifier>%s</fc:identifier>" % escape(ident))
        out.append("<fc:publish_date>%s</fc:publish_date>" % date.isoformat())
        out.extend("<fc:writer>%s</fc:writer>" % escape(w) for w in release.get("writers", []))
        out.extend("<fc:illustrator>%s</fc:illustrator>" % escape(a) for a in release.get("illustrators", []))
        out.extend('<fc:illustrator fc:role="cover">%s</fc:illustrator>' % escape(a)
                   for a in release.get("cover_artists", []))
        out.append("<fc:cover>%scovers/%d/%s.jpg</fc:cover>" % (base, size, ident))
        out.append("<fc:thumbnail>%sthumbs/%d/%s-thumb</fc:thumbnail>" % (base, size, ident))
        out.extend("<fc:%s/>" % flag for flag in ("mature", "variant", "reprint", "trade") if release.get(flag))
        out.append("</rdf:Description>")
    out.append("</rdf:RDF>")
    return "\n".join(out)


def miles(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 3958.8 * 2 * math.asin(math.sqrt(a))


def stores_kml(base, lat, lon, today):
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           '<kml xmlns="http://www.opengis.net/kml/2.2" xmlns:fc="http://weekly-feed.example/ns#"><Document>']
    for store in load("stores.json"):
        if miles(lat, lon, store["latitude"], store["longitude"]) > NEARBY_MILES:
            continue
        out.append("<Placemark>")
        out.append("<name>%s</name>" % escape(store["name"]))
        out.append("<address>\n%s\n</address>" % escape("\n".join(store["address"])))
        out.append("<Point><coordinates>%s,%s,0</coordinates></Point>" % (store["longitude"], store["latitude"]))
        if "phone" in store:
            out.append("<phoneNumber>%s</phoneNumber>" % escape(store["phone"]))
        for key in ("email", "url", "slug", "facebook", "twitter"):
            if key in store:
                out.append("<fc:%s>%s</fc:%s>" % (key, escape(store[key]), key))
        out.append("<fc:logo>%slogos/%s.png</fc:logo>" % (base, store["slug"]))
        out.append("<fc:storefront>%sstorefronts/%s.png</fc:storefront>" % (base, store["slug"]))
        for day, hours in store["hours"].items():
            out.append("<fc:%s>%s</fc:%s>" % (day, hours, day))
        for event in store["events"]:
            start = today + datetime.timedelta(days=event["starts_in"])
            end = start + datetime.timedelta(days=event["days"] - 1)
            out.append("<fc:event><fc:headline>%s</fc:headline><fc:description>%s</fc:description>"
                       % (escape(event["headline"]), escape(event["description"])))
            if "url" in event:
                out.append("<fc:url>%s</fc:url>" % escape(event["url"]))
            out.append("<fc:promo_start>%s</fc:promo_start><fc:promo_end>%s</fc:promo_end>"
                       "<fc:event_start>%s</fc:event_start><fc:event_end>%s</fc:event_end></fc:event>"
                       % ((start - datetime.timedelta(days=7)).isoformat(), end.isoformat(),
                          start.isoformat(), end.isoformat()))
        out.append("</Placemark>")
    out.append("</Document></kml>")
    return "\n".join(out)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        parts = [p for p in url.path.split("/") if p]
        base = "http://%s/" % self.headers.get("Host")
        today = datetime.date.today()
        try:
            if len(parts) == 1 and parts[0].endswith(".xml") and parts[0][:-4] in WEEKS:
                size = int(parse_qs(url.query).get("size", ["480"])[0])
                self.send(week_feed(base, WEEKS[parts[0][:-4]], size, today).encode(), "application/rdf+xml")
            elif len(parts) == 3 and parts[0] in ("covers", "thumbs"):
                ident = parts[2][:-4] if parts[0] == "covers" else parts[2][:-6]
                release = next(r for r in load("releases.json") if r["identifier"] == ident)
                height = max(8, int(parts[1]) // (1 if parts[0] == "covers" else 8))
                self.send(png(height * 2 // 3, height, colour(release["publisher"])), "image/png")
            elif len(parts) == 3 and parts[0] == "location":
                self.send(stores_kml(base, float(parts[1]), float(parts[2]), today).encode(),
                          "application/vnd.google-earth.kml+xml")
            elif len(parts) == 2 and parts[0] in ("logos", "storefronts") and parts[1].endswith(".png"):
                slug = parts[1][:-4]
                next(s for s in load("stores.json") if s["slug"] == slug)
                self.send(png(64, 64, colour(slug)) if parts[0] == "logos" else png(320, 160, colour(slug)[::-1]),
                          "image/png")
            else:
                self.send_error(404)
        except (StopIteration, ValueError):
            self.send_error(404)

    def send(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("feed stand-in on http://127.0.0.1:%d/" % server.server_port, flush=True)
    server.serve_forever()
