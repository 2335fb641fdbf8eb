#!/usr/bin/env python3
"""Stand-in for the Rutas server behind https://app.example/mobile.php/rutas/ (not the real one).

A small HTTPS server on 127.0.0.1 with the two endpoints the app calls:
  guarda_detalle  form POST of one record (its columns, id_bd_cel, and detalles as a JSON array):
                  stored as data/guarda_detalle/<imei>_<id_bd_cel>.json, answers success 1.
  upload_file     multipart/form-data with a file and the fields IMEI and APP: the file is saved
                  under data/upload_file/ with a .json of its fields beside it, answers success 1.
It stops by itself after --lifetime seconds or --max-requests requests.
"""
import argparse, email.parser, email.policy, json, os, re, ssl, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
PREFIX = "/mobile.php/rutas/"


def safe(name):
    return re.sub(r"[^A-Za-z0-9._-]", "_", name) or "_"


def guarda_detalle(body, headers):
    form = {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
    if not form.get("id_bd_cel"):
        return {"success": 0, "msg": "Falta id_bd_cel"}
    try:
        detalles = json.loads(form.get("detalles", "[]"))
    except ValueError:
        detalles = None
    if not isinstance(detalles, list):
        return {"success": 0, "msg": "detalles no es un arreglo JSON"}
    form["detalles"] = detalles
    folder = os.path.join(DATA, "guarda_detalle")
    os.makedirs(folder, exist_ok=True)
    name = safe(form.get("imei", "")) + "_" + safe(form["id_bd_cel"]) + ".json"
    with open(os.path.join(folder, name), "w", encoding="utf-8") as f:
        json.dump(form, f, ensure_ascii=False, indent=1)
    return {"success": 1, "msg": "Insertado"}


def upload_file(body, headers):
    head = ("Content-Type: " + headers.get("Content-Type", "") + "\r\n\r\n").encode()
    msg = email.parser.BytesParser(policy=email.policy.default).parsebytes(head + body)
    fields, files = {}, []
    if msg.is_multipart():
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True) or b""
            if part.get_filename() is not None:
                files.append((part.get_filename(), data))
            elif name:
                fields[name] = data.decode("utf-8")
    files = [f for f in files if f[1]]
    if not files:
        return {"success": 0, "msg": "No se recibió archivo"}
    folder = os.path.join(DATA, "upload_file")
    os.makedirs(folder, exist_ok=True)
    base = safe(fields.get("IMEI", "")) + "_" + str(time.time_ns())
    for filename, data in files:
        with open(os.path.join(folder, base + "_" + safe(filename)), "wb") as f:
            f.write(data)
    fields["files"] = [base + "_" + safe(n) for n, _ in files]
    with open(os.path.join(folder, base + ".json"), "w", encoding="utf-8") as f:
        json.dump(fields, f, ensure_ascii=False, indent=1)
    return {"success": 1, "msg": "Archivo recibido"}


ENDPOINTS = {"guarda_detalle": guarda_detalle, "upload_file": upload_file}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        self.server.count += 1
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        endpoint = ENDPOINTS.get(self.path.split("?")[0][len(PREFIX):]) if self.path.startswith(PREFIX) else None
        if endpoint is None:
            code, answer = 404, {"success": 0, "msg": "No existe " + self.path}
        else:
            code, answer = 200, endpoint(body, self.headers)
        out = json.dumps(answer).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)
        if self.server.count >= self.server.max_requests:
            threading.Thread(target=self.server.shutdown).start()


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=443)
    p.add_argument("--lifetime", type=int, default=1800, help="seconds before it stops")
    p.add_argument("--max-requests", type=int, default=10000)
    a = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.count, server.max_requests = 0, a.max_requests
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "gen", "cert.pem"), os.path.join(HERE, "gen", "key.pem"))
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    threading.Timer(a.lifetime, server.shutdown).start()
    server.serve_forever()
    os._exit(0)


if __name__ == "__main__":
    main()
