#!/usr/bin/env python3
"""STAND-IN for the internet provider's two servers: the customer API that JadApiClient calls and
the technician API that TechnicianApiClient calls. The real servers can't be reached from here.

Usage: api_server.py PORT [STATE_FILE]   (PORT 0 picks a free port; the line it prints names it)

Listens on 127.0.0.1 only and answers every path the two clients call (any prefix, e.g. /api/v1/).
Its data starts as a copy of seed.json beside this file (dates written "@today", "@today-2 10:00:00"
are fixed to the day the copy is made) in STATE_FILE, by default state.json beside this file; every
change is saved there, so a restart keeps what was done. Every reply is computed from that state
and the request. The line measurement of diagnostic.php is the stand-in part: it reads the line
state stored for the customer instead of asking the network equipment.
"""
import datetime
import json
import os
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
STATE = {}
STATE_FILE = os.path.join(HERE, "state.json")
STATUS_NAMES = {"open": ("Abierto", 1), "closed": ("Cerrado", 2)}


class Reply(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def resolve_dates(value, today):
    if isinstance(value, dict):
        return {key: resolve_dates(item, today) for key, item in value.items()}
    if isinstance(value, list):
        return [resolve_dates(item, today) for item in value]
    match = re.fullmatch(r"@today([+-]\d+)?( .*)?", value) if isinstance(value, str) else None
    if match:
        day = today + datetime.timedelta(days=int(match.group(1) or 0))
        return day.isoformat() + (match.group(2) or "")
    return value


def load_state():
    if not os.path.exists(STATE_FILE):
        with open(os.path.join(HERE, "seed.json"), encoding="utf-8") as handle:
            seed = resolve_dates(json.load(handle), datetime.date.today())
        seed.update(tokens={}, actions=[], manualRefreshes={})
        STATE.update(seed)
        save_state()
    with open(STATE_FILE, encoding="utf-8") as handle:
        STATE.update(json.load(handle))


def save_state():
    temp = STATE_FILE + ".tmp"
    with open(temp, "w", encoding="utf-8") as handle:
        json.dump(STATE, handle, ensure_ascii=False, indent=1)
    os.replace(temp, STATE_FILE)


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def digits(text):
    return re.sub(r"\D", "", str(text))


def customer_by_id(customer_id):
    return next(customer for customer in STATE["customers"] if customer["id"] == customer_id)


def check_document(customer, document):
    if not digits(document) or digits(document) not in (digits(customer["document"]), digits(customer["cuit"])):
        raise Reply(403, "El DNI/CUIT no coincide con el titular de la cuenta")


def new_token(kind, owner_id):
    token = secrets.token_hex(24)
    STATE["tokens"][token] = {"kind": kind, "id": owner_id}
    return token


def technician_json(technician):
    return {key: technician[key] for key in ("id", "name", "username", "role")}


def job_json(ticket):
    customer = customer_by_id(ticket["customerId"])
    name, status_id = STATUS_NAMES[ticket["status"]]
    return {
        "id": ticket["id"], "status": name, "statusId": status_id, "area": ticket["area"],
        "category": ticket["category"], "priority": ticket["priority"], "customerCode": customer["code"],
        "customerName": customer["name"], "customerStatus": customer["status"], "plan": customer["plan"],
        "city": customer["city"], "address": customer["address"], "latitude": customer["latitude"],
        "longitude": customer["longitude"], "visitDate": ticket["visitDate"],
        "visitTimeStart": ticket["visitTimeStart"], "visitTimeEnd": ticket["visitTimeEnd"],
        "detail": ticket["detail"], "createdAt": ticket["createdAt"], "updatedAt": ticket["updatedAt"],
    }


def diagnose(customer):
    enabled = customer["status"] == "Habilitado"
    reachable = customer["line"]["reachable"]
    loss = customer["line"]["packetLoss"] if reachable else 100.0
    if not enabled:
        status, title, message = "suspended", "Servicio suspendido", "Tu cuenta está suspendida. Regularizá tu deuda para volver a navegar."
    elif not reachable:
        status, title, message = "offline", "Tu equipo no responde", "Revisá que el equipo esté encendido y con la luz de fibra en verde."
    elif loss > 5:
        status, title, message = "degraded", "Conexión inestable", f"Se pierde el {loss:g} % de los paquetes. Reiniciá el equipo; si sigue, pedí una visita."
    else:
        status, title, message = "ok", "Tu conexión funciona bien", "Tu equipo responde y la línea no pierde paquetes."
    return {"status": status, "title": title, "message": message, "accountEnabled": enabled,
            "reachable": reachable, "packetLoss": loss}


def customer_api(name, customer, body):
    if name == "account.php":
        fields = ("id", "code", "name", "address", "city", "debt", "overdueDebt", "status", "phones", "email",
                  "plan", "latitude", "longitude")
        return {"customer": {key: customer[key] for key in fields}, "bills": customer["bills"],
                "payments": customer["payments"], "notices": customer["notices"],
                "notificationTopics": customer["notificationTopics"], "updatedAt": now()}
    if name == "diagnostic.php":
        return diagnose(customer)
    check_document(customer, body.get("document", ""))
    if name == "phone.php":
        number, detail = str(body.get("number", "")).strip(), str(body.get("detail", "")).strip()
        if not number:
            raise Reply(422, "Ingresá el número de teléfono")
        if int(body.get("id") or 0) == 0:
            ids = [phone["id"] for other in STATE["customers"] for phone in other["phones"]]
            phone = {"id": max(ids, default=0) + 1}
            customer["phones"].append(phone)
        else:
            phone = next((phone for phone in customer["phones"] if phone["id"] == int(body["id"])), None)
            if phone is None:
                raise Reply(404, "No encontramos ese teléfono en tu cuenta")
        phone.update(number=number, detail=detail)
        return {"ok": True, "phone": phone}
    customer.update(latitude=float(body["latitude"]), longitude=float(body["longitude"]),
                    locationAccuracyMeters=float(body.get("accuracyMeters", 0)))
    return {"ok": True}


def technician_api(name, technician, query, body):
    if name == "tech-jobs.php":
        status = query.get("status", ["open"])[0]
        if status not in STATUS_NAMES:
            raise Reply(400, "Estado de tickets desconocido")
        limit = STATE["settings"]["manualRefreshLimit"]
        key = f"{technician['id']}:{datetime.date.today().isoformat()}"
        used = STATE["manualRefreshes"].get(key, 0)
        if query.get("force", ["0"])[0] == "1":
            if used >= limit:
                raise Reply(429, f"Ya usaste las {limit} actualizaciones manuales de hoy")
            used = STATE["manualRefreshes"][key] = used + 1
        jobs = [job_json(ticket) for ticket in STATE["tickets"]
                if ticket["technicianId"] == technician["id"] and ticket["status"] == status]
        return {"technician": technician_json(technician), "jobs": jobs, "updatedAt": now(),
                "refreshPolicy": {"manualLimit": limit, "manualRemaining": limit - used,
                                  "automaticMinutes": STATE["settings"]["automaticRefreshMinutes"]}}
    ticket_id = int(query["ticketId"][0]) if name == "tech-job-contact.php" else int(body.get("ticketId", 0))
    ticket = next((ticket for ticket in STATE["tickets"]
                   if ticket["id"] == ticket_id and ticket["technicianId"] == technician["id"]), None)
    if ticket is None:
        raise Reply(404, "El ticket no está asignado a este técnico")
    customer = customer_by_id(ticket["customerId"])
    if name == "tech-job-contact.php":
        phones = [dict(phone, whatsapp="https://wa.me/" + digits(phone["number"])) for phone in customer["phones"]]
        history = sorted((other for other in STATE["tickets"]
                          if other["customerId"] == customer["id"] and other["id"] != ticket["id"]),
                         key=lambda other: other["updatedAt"], reverse=True)[:5]
        return {"phones": phones, "recentTickets": [
            {"id": other["id"], "status": STATUS_NAMES[other["status"]][0], "category": other["category"],
             "date": other["updatedAt"], "detail": other["detail"]} for other in history]}
    action_id = str(body.get("actionId", ""))
    if not action_id:
        raise Reply(400, "Falta el identificador de la acción")
    if action_id in STATE["actions"]:
        return {"ok": True, "duplicate": True}
    entry = {"actionId": action_id, "at": now()}
    if name == "tech-job-status.php":
        if body.get("status") not in STATUS_NAMES:
            raise Reply(422, "Estado de ticket desconocido")
        ticket.update(status=body["status"], updatedAt=now())
        entry.update(status=body["status"], note=body.get("note", ""), photos=body.get("photos", []),
                     photosPublic=bool(body.get("photosPublic")))
    elif name == "tech-job-detail.php":
        detail = str(body.get("detail", "")).strip()
        if not detail:
            raise Reply(422, "Escribí la novedad del soporte")
        ticket.update(detail=detail, updatedAt=now())
        entry.update(detail=detail)
    else:
        customer.update(latitude=float(body["latitude"]), longitude=float(body["longitude"]),
                        locationAccuracyMeters=float(body.get("accuracyMeters", 0)))
        entry.update(latitude=customer["latitude"], longitude=customer["longitude"])
    ticket.setdefault("history", []).append(entry)
    STATE["actions"].append(action_id)
    return {"ok": True}


CUSTOMER_PATHS = {"account.php": "GET", "diagnostic.php": "GET", "phone.php": "POST", "customer-location.php": "POST"}
TECHNICIAN_PATHS = {"tech-jobs.php": "GET", "tech-job-contact.php": "GET", "tech-job-status.php": "POST",
                    "tech-job-detail.php": "POST", "tech-job-location.php": "POST"}


def handle(method, url, headers, body):
    name = url.path.rsplit("/", 1)[-1]
    query = parse_qs(url.query)
    if name == "login.php" and method == "POST":
        identifier = str(body.get("identifier", "")).strip()
        for customer in STATE["customers"]:
            if identifier and (identifier.upper() == customer["code"].upper() or digits(identifier) in (
                    digits(customer["document"]), digits(customer["cuit"])) and digits(identifier)):
                return {"token": new_token("customer", customer["id"]), "customer": {"name": customer["name"]}}
        raise Reply(401, "No encontramos un cliente con ese DNI, CUIT o código")
    if name == "tech-login.php" and method == "POST":
        for technician in STATE["technicians"]:
            if technician["username"] == body.get("username") and technician["password"] == body.get("password"):
                return {"token": new_token("technician", technician["id"]), "technician": technician_json(technician)}
        raise Reply(401, "Usuario o contraseña incorrectos")
    paths = CUSTOMER_PATHS if name in CUSTOMER_PATHS else TECHNICIAN_PATHS
    if paths.get(name) != method:
        raise Reply(404, "No existe ese servicio")
    token = headers.get("Authorization", "").removeprefix("Bearer ").strip()
    session = STATE["tokens"].get(token)
    kind = "customer" if paths is CUSTOMER_PATHS else "technician"
    if session is None or session["kind"] != kind:
        raise Reply(401, "Sesión inválida o vencida")
    if kind == "customer":
        return customer_api(name, customer_by_id(session["id"]), body)
    technician = next(item for item in STATE["technicians"] if item["id"] == session["id"])
    return technician_api(name, technician, query, body)


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
            with LOCK:
                code, reply = 200, handle(self.command, urlparse(self.path), self.headers, body)
                save_state()
        except Reply as error:
            code, reply = error.code, {"message": str(error)}
        except (ValueError, KeyError, TypeError):
            code, reply = 400, {"message": "Solicitud inválida"}
        data = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = answer


def main():
    global STATE_FILE
    if len(sys.argv) > 2:
        STATE_FILE = os.path.abspath(sys.argv[2])
    load_state()
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print(f"Listening on http://127.0.0.1:{server.server_port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
