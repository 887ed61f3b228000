#!/usr/bin/env python3
"""Stand-in for the word API that data/WordApiClient.kt calls (not the real server).

Serves every call the app makes, on data seeded from words.json beside this file and kept in
memory: sign-in, groups, paged and searched words, marks, review, wrong words and their per-group
counts, practice words and results (a wrong answer raises the word's error count), feedback
records and the report page that FeedbackRecord.openReport opens. Every reply is
{"code", "message", "data"}; an unknown or missing zzg-token gets code 401. Tokens live in memory,
so a restart expires every session.

    python3 stubs/wordapi.py --port 8080      # base URL http://127.0.0.1:8080/platform
"""
import argparse
import html
import json
import os
import threading
import uuid
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PREFIX = "/platform"
ISSUE_LABELS = {"phonetic": "音标有误", "pos": "词性有误", "chinese": "释义有误", "spelling": "拼写有误", "other": "其他"}
STATUS_LABELS = {0: "待处理", 1: "已处理", 2: "已忽略"}


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


class Store:
    """The seed data plus everything the app changes, guarded by one lock."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            seed = json.load(f)
        self.lock = threading.Lock()
        self.users = seed["users"]
        self.groups = seed["groups"]
        self.words = seed["words"]
        self.words_by_id = {w["id"]: w for w in self.words}
        # userId -> wordId -> [markStatus, errorCount]
        self.progress = {u: {k: list(v) for k, v in p.items()} for u, p in seed["progress"].items()}
        self.feedbacks = seed["feedbacks"]
        self.tokens = {}

    def group_name(self, group_id):
        return next((g["name"] for g in self.groups if g["id"] == group_id), "")

    def state(self, user, word_id):
        return self.progress.get(user["id"], {}).get(word_id, [0, 0])

    def word_json(self, user, w):
        mark, errors = self.state(user, w["id"])
        return {"id": w["id"], "english": w["english"], "chinese": w["chinese"], "phonetic": w["phonetic"],
                "markStatus": mark, "errorCount": errors, "groupName": self.group_name(w["groupId"])}

    def wrong_words(self, user, group_id=None):
        found = [w for w in self.words if (not group_id or w["groupId"] == group_id)
                 and self.state(user, w["id"])[1] > 0 and self.state(user, w["id"])[0] != 1]
        return sorted(found, key=lambda w: -self.state(user, w["id"])[1])


def page_of(store, user, words, query):
    page_no = max(int(query.get("pageNo", "1")), 1)
    page_size = max(int(query.get("pageSize", "20")), 1)
    start = (page_no - 1) * page_size
    return {"records": [store.word_json(user, w) for w in words[start:start + page_size]],
            "total": len(words), "pageNo": page_no, "pageSize": page_size}


def now():
    return datetime.now().strftime("%Y-%m-%dT%H:%M:%S")


def login(store, body):
    user = next((u for u in store.users if u["username"] == body.get("username")), None)
    if user is None or user["password"] != body.get("password"):
        raise ApiError(400, "用户名或密码错误")
    token = uuid.uuid4().hex
    store.tokens[token] = user["id"]
    return {"token": token, "userId": user["id"], "realName": user["realName"],
            "studentId": user["studentId"], "studentName": user["studentName"]}


def word_or_error(store, word_id):
    w = store.words_by_id.get(str(word_id))
    if w is None:
        raise ApiError(404, "单词不存在")
    return w


def handle(store, user, method, path, query, body):
    """Runs one authorised call; returns its data."""
    if method == "GET" and path == "/tutor/word/app/groups":
        return [{"id": g["id"], "name": g["name"],
                 "wordCount": sum(1 for w in store.words if w["groupId"] == g["id"])} for g in store.groups]
    if method == "GET" and path == "/tutor/word/app/words":
        search = query.get("search", "").strip().lower()
        words = [w for w in store.words if w["groupId"] == query.get("groupId")
                 and (not search or search in w["english"].lower() or search in w["chinese"])]
        return page_of(store, user, words, query)
    if method == "POST" and path == "/tutor/word/app/mark":
        w = word_or_error(store, body.get("wordId"))
        status = body.get("markStatus")
        if status not in (0, 1, 2, 3):
            raise ApiError(400, "标记状态无效")
        store.progress.setdefault(user["id"], {}).setdefault(w["id"], [0, 0])[0] = status
        return None
    if method == "GET" and path == "/tutor/word/app/review":
        mine = store.progress.get(user["id"], {})
        return [store.word_json(user, w) for w in store.words if w["id"] in mine and mine[w["id"]][0] != 1]
    if method == "GET" and path == "/tutor/word/app/wrong-words":
        return page_of(store, user, store.wrong_words(user, query.get("groupId")), query)
    if method == "GET" and path == "/tutor/word/app/wrong-words/group-stats":
        wrong = store.wrong_words(user)
        stats = [{"id": g["id"], "name": g["name"], "wordCount": sum(1 for w in wrong if w["groupId"] == g["id"])}
                 for g in store.groups]
        return [s for s in stats if s["wordCount"] > 0]
    if method == "GET" and path == "/tutor/word/app/practice/words":
        if query.get("scope") == "wrong":
            words = store.wrong_words(user)
        else:
            words = [w for w in store.words if not query.get("groupId") or w["groupId"] == query["groupId"]]
        return [store.word_json(user, w) for w in words]
    if method == "POST" and path == "/tutor/word/app/practice/result":
        items = body.get("items") or []
        wrong = []
        for item in items:
            w = word_or_error(store, item.get("wordId"))
            if not item.get("correct"):
                store.progress.setdefault(user["id"], {}).setdefault(w["id"], [0, 0])[1] += 1
                wrong.append(store.word_json(user, w))
        return {"correctCount": len(items) - len(wrong), "wrongCount": len(wrong), "wrongWords": wrong}
    if method == "POST" and path == "/tutor/word/app/feedback":
        w = word_or_error(store, body.get("wordId"))
        issues = [i for i in body.get("issueTypes") or [] if i]
        if not issues:
            raise ApiError(400, "请至少选择一个问题类型")
        record = {"id": "f%d" % (len(store.feedbacks) + 1), "userId": user["id"], "wordId": w["id"],
                  "issueTypes": ",".join(issues), "remark": (body.get("remark") or "").strip(),
                  "status": 0, "createTime": now(), "resolveTime": ""}
        store.feedbacks.append(record)
        return {"feedbackId": record["id"]}
    if method == "GET" and path == "/tutor/word/app/feedbacks":
        mine = [f for f in store.feedbacks if f["userId"] == user["id"]]
        mine.sort(key=lambda f: f["createTime"], reverse=True)
        out = []
        for f in mine:
            w = store.words_by_id[f["wordId"]]
            out.append({k: f[k] for k in ("id", "wordId", "issueTypes", "remark", "status", "createTime", "resolveTime")}
                       | {"english": w["english"], "phonetic": w["phonetic"], "chinese": w["chinese"],
                          "groupName": store.group_name(w["groupId"])})
        return out
    raise ApiError(404, "接口不存在")


def report_page(store, user, feedback_id):
    f = next((f for f in store.feedbacks if f["id"] == feedback_id and f["userId"] == user["id"]), None)
    if f is None:
        raise ApiError(404, "反馈不存在")
    w = store.words_by_id[f["wordId"]]
    issues = "、".join(ISSUE_LABELS.get(c, c) for c in f["issueTypes"].split(",") if c)
    rows = [("单词", "%s %s" % (w["english"], w["phonetic"])), ("释义", w["chinese"]), ("问题", issues),
            ("备注", f["remark"] or "无"), ("状态", STATUS_LABELS.get(f["status"], "待处理")),
            ("提交时间", f["createTime"].replace("T", " "))]
    body = "".join("<tr><th>%s</th><td>%s</td></tr>" % (html.escape(k), html.escape(v)) for k, v in rows)
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>反馈报告</title></head>"
            "<body><h1>单词反馈报告</h1><table>%s</table></body></html>" % body)


class Handler(BaseHTTPRequestHandler):
    store = None

    def reply(self, payload, content_type="application/json; charset=utf-8"):
        data = payload.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve(self, method):
        url = urlparse(self.path)
        path = url.path[len(PREFIX):] if url.path.startswith(PREFIX) else url.path
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            body = {}
            if method == "POST":
                raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
                try:
                    body = json.loads(raw or b"{}")
                except ValueError:
                    raise ApiError(400, "请求格式错误")
            with self.store.lock:
                if method == "POST" and path == "/auth/app-login":
                    data = login(self.store, body)
                else:
                    report = method == "GET" and path == "/tutor/word/app/feedback/report"
                    token = query.get("token") if report else self.headers.get("zzg-token")
                    user_id = self.store.tokens.get(token or "")
                    if user_id is None:
                        raise ApiError(401, "登录已过期，请重新登录")
                    user = next(u for u in self.store.users if u["id"] == user_id)
                    if report:
                        return self.reply(report_page(self.store, user, query.get("id")), "text/html; charset=utf-8")
                    data = handle(self.store, user, method, path, query, body)
            self.reply(json.dumps({"code": 200, "message": "success", "data": data}, ensure_ascii=False))
        except ApiError as e:
            self.reply(json.dumps({"code": e.code, "message": str(e), "data": None}, ensure_ascii=False))
        except (ValueError, TypeError, AttributeError):
            self.reply(json.dumps({"code": 400, "message": "参数错误", "data": None}, ensure_ascii=False))

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")



def main():
    parser = argparse.ArgumentParser(description="Stand-in for the word API")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "words.json"))
    args = parser.parse_args()
    Handler.store = Store(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("word API stand-in on http://127.0.0.1:%d%s" % (args.port, PREFIX), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
