"""Stand-in for the syshop shop API, which can't be had here (not the real server).

Python 3 standard library only. Serves the goods of goods.tsv on 127.0.0.1:8089:
  POST /api        {"action": "category", "category_id", "page", "page_size", "timestamp"}
  GET /img/<id>.png  a plain orange placeholder picture
  GET /item/<id>     a plain page naming the goods
"""
import json
import math
import os
from http.server import BaseHTTPRequestHandler, HTTPServer

HOST, PORT = "127.0.0.1", 8089
HERE = os.path.dirname(os.path.abspath(__file__))
FIELDS = ["id", "category_id", "start_time", "goods_title", "goods_desc",
          "goods_ori_price", "goods_discount_price", "goods_discount", "sold_quantity"]

with open(os.path.join(HERE, "goods.tsv"), encoding="utf-8") as f:
    GOODS = [dict(zip(FIELDS, line.rstrip("\n").split("\t"))) for line in f if line.strip()]
with open(os.path.join(HERE, "blank.png"), "rb") as f:
    PNG = f.read()


def category(req, base):
    stamp = str(req.get("timestamp") or "")
    goods = sorted((g for g in GOODS if g["category_id"] == str(req.get("category_id"))
                    and (not stamp or g["start_time"] <= stamp)),
                   key=lambda g: g["start_time"], reverse=True)
    size, page = int(req.get("page_size") or 10), int(req.get("page") or 1)
    return {"error_code": "0000", "page_total": str(math.ceil(len(goods) / size)),
            "goods": [dict(g, goods_image=f"{base}/img/{g['id']}.png", click_url=f"{base}/item/{g['id']}")
                      for g in goods[(page - 1) * size:page * size]]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, kind, body):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        kind, _, name = self.path.strip("/").partition("/")
        goods = [g for g in GOODS if g["id"] == name.removesuffix(".png")]
        if kind == "img" and name.endswith(".png") and goods:
            self.answer(200, "image/png", PNG)
        elif kind == "item" and goods:
            page = f"<html><body><h1>{goods[0]['goods_title']}</h1><p>{goods[0]['goods_desc']}</p></body></html>"
            self.answer(200, "text/html; charset=utf-8", page.encode())
        else:
            self.answer(404, "text/plain", b"not found")

    def do_POST(self):
        if self.path != "/api":
            return self.answer(404, "text/plain", b"not found")
        req = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        if req.get("action") == "category":
            body = category(req, "http://" + self.headers["Host"])
        else:
            body = {"error_code": "1001", "page_total": "0", "goods": []}
        self.answer(200, "application/json; charset=utf-8", json.dumps(body, ensure_ascii=False).encode())


if __name__ == "__main__":
    HTTPServer((HOST, PORT), Handler).serve_forever()
