#!/usr/bin/env python3
"""Stand-in for the app's remote API, which can't be had here.

One HTTPS backend answers every host name the app names (stubs/hosts points them at this
machine). POST form fields in, JSON {"code": 1|0, "msg": ..., "data": ...} out; code 1 is success.
Rates, orders with their status and tracking events, shipping requests and bindings live in the
data file, read on each request and written when something is stored: turning a request into an
order, or moving an order on, is an edit of that file.

    python3 stubs/server.py --data stubs/data.json --cert target/stub/server.pem [--port 443]
"""
import argparse
import json
import math
import secrets
import ssl
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

STATUS_TEXT = {1: "已提交", 2: "打包处理中", 3: "打包完成待支付", 4: "已支付",
               5: "运输中", 6: "已签收", 7: "异常"}
REQUIRED = (("country", "请选择收件国家"), ("address", "请填写详细收件地址"),
            ("receive", "请填写收件人姓名"), ("phone", "请填写收件人电话"))
lock = threading.Lock()


class Refused(Exception):
    pass


def load():
    with open(args.data, encoding="utf-8") as f:
        return json.load(f)


def save(data):
    with open(args.data, "w", encoding="utf-8") as f:
        json.dump(data, f, ensure_ascii=False, indent=1)


def order_by(data, number):
    return next((o for o in data["orders"] if number in (o["ordersn"], o.get("internationalsn"))), None)


def country(data, form):
    return [{"name": name} for name in data["rates"]]


def compute(data, form):
    try:
        weight = float(form.get("weight", ""))
    except ValueError:
        weight = float("nan")
    if not weight > 0 or math.isinf(weight):
        raise Refused("重量要大于 0")
    routes = []
    for r in data["rates"].get(form.get("country", ""), []):
        extra = max(0.0, weight - r["first_kg"])
        total = r["first_price"] + math.ceil(round(extra / r["step_kg"], 6)) * r["step_price"]
        routes.append({"name": r["name"], "totalprice": "%.2f" % total,
                       "rule": r["rule"], "content": r["content"]})
    routes.sort(key=lambda r: float(r["totalprice"]))
    return {"list": routes}


def coupon_create(data, form):
    coins = form.get("coins", "")
    if not coins.isdigit() or int(coins) == 0 or int(coins) % 100:
        raise Refused("抵扣金须为 100 的整数倍")
    return {"code": "FC" + secrets.token_hex(4).upper(), "amount": int(coins) // 100}


def shipreq_create(data, form):
    for field, msg in REQUIRED:
        if not form.get(field, "").strip():
            raise Refused(msg)
    req = {k: form.get(k, "") for k in ("country", "prince", "city", "zipcode", "address", "receive",
                                        "phone", "email", "desc", "weigh", "pack_type", "remark",
                                        "device", "token")}
    req.update(id=max([r["id"] for r in data["requests"]], default=0) + 1,
               status=0, createtime=int(time.time()), order_sn="")
    data["requests"].append(req)
    save(data)
    return {"id": req["id"]}


def shipreq_list(data, form):
    out = []
    mine = [r for r in data["requests"] if r["device"] == form.get("device")]
    for r in sorted(mine, key=lambda r: (r["createtime"], r["id"]), reverse=True):
        item = {k: r.get(k, "") for k in ("country", "receive", "city", "address", "desc", "weigh")}
        item.update(status=r["status"], status_text="已转订单" if r["status"] == 1 else "待处理",
                    createtime_text=time.strftime("%Y-%m-%d %H:%M", time.localtime(r["createtime"])))
        order = order_by(data, r.get("order_sn")) if r["status"] == 1 else None
        if order:
            item.update(order_sn=order["ordersn"], internationalsn=order.get("internationalsn", ""),
                        order_status_text=STATUS_TEXT.get(order["status"], "状态未知"))
        out.append(item)
    return out


def bind(data, form):
    order = next((o for o in data["orders"] if o["ordersn"] == form.get("ordersn", "").strip()), None)
    if order is None:
        raise Refused("订单号不存在，请核对后再试")
    token = form.get("token") or secrets.token_hex(16)
    bound = data["bindings"].setdefault(token, [])
    if order["ordersn"] not in bound:
        bound.append(order["ordersn"])
    save(data)
    return {"token": token}


def my_orders(data, form):
    bound = data["bindings"].get(form.get("token", ""), [])
    return [{k: o.get(k, "") for k in ("id", "ordersn", "internationalsn", "status")}
            for o in data["orders"] if o["ordersn"] in bound]


def track(data, form):
    out = []
    for number in filter(None, (n.strip() for n in form.get("orderids", "").split(","))):
        order = order_by(data, number)
        out.append({"orderid": number, "list": order["events"] if order else []})
    return out


ROUTES = {"/api/index/country": country, "/api/index/compute": compute,
          "/api/user/couponCreate": coupon_create, "/api/user/shipreqCreate": shipreq_create,
          "/api/user/shipreqList": shipreq_list, "/api/user/bind": bind,
          "/api/user/myOrders": my_orders, "/api/index/track": track}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        handler = ROUTES.get(self.path.split("?")[0])
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        status, reply = 200, {"code": 1, "msg": "ok"}
        if handler is None:
            status, reply = 404, {"code": 0, "msg": "not found: " + self.path}
        else:
            try:
                with lock:
                    reply["data"] = handler(load(), form)
            except Refused as e:
                reply = {"code": 0, "msg": str(e)}
        out = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == "__main__":
    p = argparse.ArgumentParser()
    p.add_argument("--data", required=True)
    p.add_argument("--cert", required=True, help="PEM with the certificate and its key")
    p.add_argument("--port", type=int, default=443)
    args = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stub API on https://127.0.0.1:%d, data %s" % (args.port, args.data), flush=True)
    server.serve_forever()
