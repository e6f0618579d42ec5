/*
 * A stand-in for the messenger backend, which can't be had here: a small working replacement that
 * answers the app's REST calls and Socket.IO events as the app's code uses them (MessengerApi,
 * SocketClient, PushTokenManager, AppUpdateManager, MessengerApp, the OAuth code). It keeps users,
 * sessions, chats, members, messages, reactions, pins, calls, public keys and device tokens in
 * memory, and files under the data folder: uploads/ (served back without auth), updates/
 * (version.json and the APK it names), crash-reports/ and archives/.
 *
 * Start: node stubs/server/server.js --port 8080 --data /tmp/messenger-data
 * Every host the app names (API, socket, push token, updates, crash reports, media, OAuth) is
 * served on this one port, so the app's one setting only has to swap the scheme and host.
 *
 * Log lines that tests read (stdout):
 *   listening on <port>                                     when ready
 *   CODE phone=<+digits> code=<4 digits> method=<sms|flash|voice>
 *   CODE email=<address> code=<4 digits> method=<email|flash>[ phone=<+digits>]
 *   OAUTH provider=<vk|yandex> login=<name> code=<code>      (or token=<access token>)
 *   PUSH user=<id> token=<device token> data=<json>          what would go to FCM for offline users
 *
 * OAuth: the provider pages are not rebuilt. GET /authorize stands for the provider's authorize
 * page (id.vk.com/authorize and oauth.yandex.ru/authorize both have that path): it takes the app's
 * query (client_id from auth/config picks the provider; redirect_uri, state, code_challenge,
 * code_challenge_method, response_type=code|token) plus an optional login=<account name>, signs
 * that provider account in at once and answers 302 to redirect_uri?code=...&state=...&device_id=...
 * (or #access_token=... for response_type=token). A test obtains a valid code by sending the
 * authorize URL the app built (its host pointed here) as a GET and reading that Location header (or
 * the OAUTH log line); it then plays the redirect back to the app (the callback URL or
 * lanletro://oauth/vk?code=...), and the app's own PKCE verifier matches. The redirect_uri
 * api/v1/messenger/auth/oauth/{vk,yandex}/callback bounces to lanletro://oauth/<provider>?<query>.
 * auth/oauth checks the code: issued here, for that provider, unused, not expired, and S256 of
 * code_verifier equal to the code_challenge given at authorize.
 */
'use strict';

const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');
const Busboy = require('busboy');

function arg(name, def) {
  const i = process.argv.indexOf('--' + name);
  return i > 0 && i + 1 < process.argv.length ? process.argv[i + 1] : def;
}

const PORT = Number(arg('port', process.env.PORT || 8080));
const HOST = arg('host', process.env.HOST || '127.0.0.1');
const DATA = path.resolve(arg('data', process.env.DATA_DIR || path.join(os.tmpdir(), 'messenger-data')));
const DIRS = {};
for (const d of ['uploads', 'updates', 'crash-reports', 'archives']) {
  DIRS[d] = path.join(DATA, d);
  fs.mkdirSync(DIRS[d], { recursive: true });
}

const CODE_TTL_MS = 5 * 60 * 1000;
const CODE_MAX_ATTEMPTS = 5;
const OAUTH_CODE_TTL_MS = 10 * 60 * 1000;
const VK_CLIENT_ID = process.env.VK_CLIENT_ID || 'vk-local';
const YANDEX_CLIENT_ID = process.env.YANDEX_CLIENT_ID || 'yandex-local';
// TURN/STUN servers handed to calls, e.g. ICE_URLS="stun:host:3478,turn:host:3478"; none by default.
const ICE_URLS = (process.env.ICE_URLS || '').split(',').map((s) => s.trim()).filter(Boolean);

// ── State ────────────────────────────────────────────────────────────────────

const users = new Map();        // id -> user record
const sessions = new Map();     // token -> user id
const codes = new Map();        // 'phone:+7…' | 'email:a@b' -> { code, expires, attempts }
const chats = new Map();        // id -> chat record
const messages = new Map();     // id -> message record
const uploads = new Map();      // stored file name -> mime
const deviceTokens = new Map(); // device token -> { userId, platform }
const oauthGrants = new Map();  // code -> { provider, account, challenge, method, expires }
const oauthTokens = new Map();  // provider access token -> { provider, account }
const calls = new Map();        // id -> call record
const online = new Map();       // user id -> Set of socket ids
let seqCounter = 0;

const now = () => new Date().toISOString();
const newId = () => crypto.randomUUID();
const hex = (bytes) => crypto.randomBytes(bytes).toString('hex');
const log = (line) => console.log(line);

class HttpError extends Error {
  constructor(status, code) { super(code); this.status = status; this.code = code; }
}
function fail(status, code) { throw new HttpError(status, code); }

// ── Users ────────────────────────────────────────────────────────────────────

function normPhone(raw) {
  const digits = String(raw || '').replace(/\D/g, '');
  return digits.length >= 10 && digits.length <= 15 ? '+' + digits : null;
}
function normEmail(raw) {
  const e = String(raw || '').trim().toLowerCase();
  return /^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(e) ? e : null;
}
const live = () => [...users.values()].filter((u) => !u.deleted);
const userByPhone = (p) => live().find((u) => u.phone === p);
const userByEmail = (e) => live().find((u) => u.email === e);

function createUser(fields) {
  const u = {
    id: newId(), phone: null, phoneVerified: false, email: null, emailVerified: false,
    fullName: null, username: null, avatarUrl: null, about: null, publicKey: null,
    vk: null, yandex: null, away: false, lastSeenAt: now(), deleted: false, createdAt: now(),
    ...fields,
  };
  users.set(u.id, u);
  return u;
}

const isOnline = (uid) => (online.get(uid)?.size || 0) > 0 && !users.get(uid)?.away;

function userJson(u, viewerId) {
  const self = u.id === viewerId;
  return {
    id: u.id,
    phone: u.phone,
    full_name: u.fullName,
    username: u.username,
    avatar_url: u.avatarUrl,
    about: u.about,
    is_online: isOnline(u.id),
    last_seen_at: u.lastSeenAt,
    public_key: u.publicKey,
    email: self ? u.email : null,
    phone_verified: u.phoneVerified,
    email_verified: u.emailVerified,
    vk_linked: !!u.vk,
    yandex_linked: !!u.yandex,
  };
}

function peerJson(u) {
  return {
    id: u.id, full_name: u.fullName, username: u.username, avatar_url: u.avatarUrl,
    is_online: isOnline(u.id), last_seen_at: u.lastSeenAt, phone: u.phone,
    public_key: u.publicKey, is_saved: false,
  };
}

function newSession(u) {
  const token = hex(32);
  sessions.set(token, u.id);
  return token;
}

function authResponse(u) {
  return { token: newSession(u), user: userJson(u, u.id) };
}

// Users who share a chat with uid (uid included): they get its presence and profile updates.
function relatedUsers(uid) {
  const ids = new Set([uid]);
  for (const c of chats.values()) if (c.members.has(uid)) for (const m of c.members.keys()) ids.add(m);
  return [...ids];
}

// ── Sign-in codes ───────────────────────────────────────────────────────────

function issueCode(key, label) {
  const code = String(crypto.randomInt(0, 10000)).padStart(4, '0');
  codes.set(key, { code, expires: Date.now() + CODE_TTL_MS, attempts: 0 });
  log(`CODE ${label.replace('{code}', code)}`);
}

function checkCode(key, code) {
  const c = codes.get(key);
  const given = String(code == null ? '' : code).trim();
  if (!/^\d{4}$/.test(given)) fail(400, 'invalid_code');
  if (!c) fail(400, 'code_not_found');
  if (Date.now() > c.expires) { codes.delete(key); fail(400, 'code_expired'); }
  if (given !== c.code) {
    c.attempts += 1;
    if (c.attempts >= CODE_MAX_ATTEMPTS) { codes.delete(key); fail(429, 'too_many_attempts'); }
    fail(400, 'wrong_code');
  }
  codes.delete(key);
}

const codeAnswer = (method, isNew) => ({
  ok: true, method, is_new_user: isNew, ttl: CODE_TTL_MS / 1000, resend_after: 60,
});

// ── Chats and messages ──────────────────────────────────────────────────────

function createChat(type, ownerId, memberIds, fields = {}) {
  const c = {
    id: newId(), type, title: null, avatarUrl: null, description: null, ownerId,
    members: new Map(), messages: [], pins: [], createdAt: now(), ...fields,
  };
  for (const id of memberIds) c.members.set(id, newMember());
  chats.set(c.id, c);
  return c;
}
const newMember = () => ({ readSeq: 0, clearedSeq: 0, hidden: false, pinned: false, muted: false });

function chatOf(uid, chatId) {
  const c = chats.get(chatId);
  if (!c) fail(404, 'chat_not_found');
  if (!c.members.has(uid)) fail(403, 'forbidden');
  return c;
}

function visible(c, uid) {
  const m = c.members.get(uid);
  return c.messages.filter((x) => x.seq > m.clearedSeq && !x.deletedFor.has(uid));
}

const readByOthers = (c, msg) =>
  [...c.members].some(([id, m]) => id !== msg.senderId && m.readSeq >= msg.seq);

function messageJson(msg) {
  const c = chats.get(msg.chatId);
  const sender = users.get(msg.senderId);
  const reply = msg.replyTo ? messages.get(msg.replyTo) : null;
  const read = c ? readByOthers(c, msg) : false;
  const gone = msg.deletedForAll;
  return {
    id: msg.id,
    chat_id: msg.chatId,
    sender_id: msg.senderId,
    type: msg.type,
    text: gone ? null : msg.text,
    media_url: gone ? null : msg.mediaUrl,
    media_meta: gone ? null : msg.mediaMeta,
    latitude: gone ? null : msg.latitude,
    longitude: gone ? null : msg.longitude,
    reply_to: msg.replyTo,
    status: read ? 'read' : 'sent',
    created_at: msg.createdAt,
    sender_name: sender?.fullName ?? null,
    sender_avatar: sender?.avatarUrl ?? null,
    reply_text: reply && !reply.deletedForAll ? reply.text : null,
    reply_type: reply ? reply.type : null,
    reply_sender: reply ? users.get(reply.senderId)?.fullName ?? null : null,
    reactions: msg.reactions,
    deleted: gone,
    is_deleted_for_all: gone,
    forwarded_from_name: msg.forwardedFromName,
    is_encrypted: msg.isEncrypted,
    edited_at: msg.editedAt,
    isRead: read,
    clientTempId: msg.clientTempId,
  };
}

function pinJson(msg) {
  return {
    messageId: msg.id,
    message_id: msg.id,
    text: msg.text,
    type: msg.type,
    senderName: users.get(msg.senderId)?.fullName ?? null,
    sender_id: msg.senderId,
    mediaUrl: msg.mediaUrl,
    messageAt: msg.createdAt,
  };
}
const pinsOf = (c) => c.pins.map((id) => messages.get(id)).filter(Boolean).map(pinJson);

function chatJson(c, uid) {
  const m = c.members.get(uid);
  const list = visible(c, uid).filter((x) => !x.deletedForAll);
  const last = list[list.length - 1];
  const pinned = c.pins.length ? messages.get(c.pins[0]) : null;
  const others = [...c.members.keys()].filter((id) => id !== uid).map((id) => users.get(id)).filter(Boolean);
  return {
    id: c.id,
    type: c.type,
    title: c.title,
    avatar_url: c.avatarUrl,
    description: c.description,
    unread_count: list.filter((x) => x.senderId !== uid && x.seq > m.readSeq).length,
    is_pinned: m.pinned,
    is_muted: m.muted,
    last_message_id: last ? last.id : null,
    last_message_text: last ? last.text : null,
    last_message_type: last ? last.type : null,
    last_message_at: last ? last.createdAt : null,
    last_message_sender: last ? last.senderId : null,
    last_message_read: last ? readByOthers(c, last) : false,
    is_saved: c.type === 'saved',
    pinned_message_id: pinned ? pinned.id : null,
    pinned_message_text: pinned ? pinned.text : null,
    pinned_message_type: pinned ? pinned.type : null,
    pinned_message_sender: pinned ? pinned.senderId : null,
    pinned_message_sender_name: pinned ? users.get(pinned.senderId)?.fullName ?? null : null,
    peers: c.type === 'saved' ? [] : others.map(peerJson),
  };
}

const lastActivity = (c, uid) => {
  const list = visible(c, uid);
  return list.length ? list[list.length - 1].createdAt : c.createdAt;
};

function savedChatOf(uid) {
  return [...chats.values()].find((c) => c.type === 'saved' && c.ownerId === uid)
    || createChat('saved', uid, [uid]);
}

function directChatOf(a, b) {
  return [...chats.values()].find((c) => c.type === 'direct' && c.members.has(a) && c.members.has(b));
}

const MESSAGE_TYPES = new Set(['text', 'image', 'file', 'voice', 'location']);

// Stores one message sent by uid and tells every member: msg:sent to the sending socket (with the
// tempId), msg:new to the other sockets, and a push line for members with no socket.
function postMessage(uid, chatId, f, socket) {
  const c = chatOf(uid, chatId);
  if (c.type === 'channel' && c.ownerId !== uid) fail(403, 'forbidden');
  const type = f.type || 'text';
  if (!MESSAGE_TYPES.has(type)) fail(400, 'invalid_type');
  if (type === 'text' && !String(f.text || '').trim()) fail(400, 'empty_message');
  if (['image', 'file', 'voice'].includes(type) && !f.mediaUrl) fail(400, 'media_required');
  if (type === 'location' && (typeof f.latitude !== 'number' || typeof f.longitude !== 'number')) fail(400, 'invalid_location');
  const reply = f.replyTo ? messages.get(f.replyTo) : null;
  const msg = {
    id: newId(), seq: ++seqCounter, chatId, senderId: uid, type,
    text: f.text ?? null, mediaUrl: f.mediaUrl ?? null, mediaMeta: f.mediaMeta ?? null,
    latitude: f.latitude ?? null, longitude: f.longitude ?? null,
    replyTo: reply && reply.chatId === chatId ? reply.id : null,
    forwardedFromName: f.forwardedFromName ?? null, isEncrypted: !!f.isEncrypted,
    createdAt: now(), editedAt: null, reactions: {}, deletedFor: new Set(), deletedForAll: false,
    clientTempId: f.tempId ?? null,
  };
  c.messages.push(msg);
  messages.set(msg.id, msg);
  for (const m of c.members.values()) m.hidden = false;
  const json = messageJson(msg);
  if (socket) socket.emit('msg:sent', { chatId, tempId: f.tempId ?? null, message: json });
  toUsers([...c.members.keys()], 'msg:new', { message: json }, socket);
  const senderName = users.get(uid)?.fullName || '';
  for (const id of c.members.keys()) {
    if (id === uid || isOnline(id) || c.members.get(id).muted) continue;
    push(id, {
      type: 'chat_message', chatId, senderName, avatarUrl: users.get(uid)?.avatarUrl || '',
      senderId: uid, messageId: msg.id, body: msg.isEncrypted ? '' : (msg.text || ''),
    });
  }
  return msg;
}

// Marks c read for uid up to messageId (or to the end) and tells the others what became read.
function markRead(uid, c, messageId) {
  const m = c.members.get(uid);
  const list = visible(c, uid);
  let upTo = list.length ? list[list.length - 1].seq : m.readSeq;
  if (messageId) {
    const target = messages.get(messageId);
    if (target && target.chatId === c.id) upTo = target.seq;
  }
  if (upTo <= m.readSeq) return;
  const ids = list.filter((x) => x.seq > m.readSeq && x.seq <= upTo && x.senderId !== uid).map((x) => x.id);
  m.readSeq = upTo;
  if (!ids.length) return;
  toUsers([...c.members.keys()], 'msg:read', {
    chatId: c.id, messageId: ids[ids.length - 1], readerId: uid, messageIds: ids,
  });
}

function messageOf(uid, chatId, messageId) {
  const msg = messages.get(messageId);
  if (!msg) fail(404, 'message_not_found');
  const c = chatOf(uid, msg.chatId);
  if (chatId && chatId !== c.id) fail(400, 'chat_mismatch');
  return { c, msg };
}

function react(uid, chatId, messageId, emoji) {
  const { c, msg } = messageOf(uid, chatId, messageId);
  if (!emoji) fail(400, 'invalid_emoji');
  const list = msg.reactions[emoji] || [];
  msg.reactions[emoji] = list.includes(uid) ? list.filter((x) => x !== uid) : [...list, uid];
  if (!msg.reactions[emoji].length) delete msg.reactions[emoji];
  toUsers([...c.members.keys()], 'msg:reaction', { chatId: c.id, messageId: msg.id, reactions: msg.reactions });
}

function edit(uid, chatId, messageId, text, isEncrypted) {
  const { c, msg } = messageOf(uid, chatId, messageId);
  if (msg.senderId !== uid || msg.deletedForAll) fail(403, 'forbidden');
  if (!String(text || '').trim()) fail(400, 'empty_message');
  msg.text = String(text);
  msg.isEncrypted = !!isEncrypted;
  msg.editedAt = now();
  toUsers([...c.members.keys()], 'msg:edited', {
    chatId: c.id, messageId: msg.id, text: msg.text, isEncrypted: msg.isEncrypted, editedAt: msg.editedAt,
  });
}

function remove(uid, chatId, messageId, forEveryone) {
  const { c, msg } = messageOf(uid, chatId, messageId);
  if (!forEveryone) {
    msg.deletedFor.add(uid);
    toUsers([uid], 'msg:delete', { chatId: c.id, messageId: msg.id });
    return;
  }
  const admin = c.ownerId === uid && (c.type === 'group' || c.type === 'channel');
  if (msg.senderId !== uid && !admin) fail(403, 'forbidden');
  msg.deletedForAll = true;
  toUsers([...c.members.keys()], 'msg:deleted', { chatId: c.id, messageId: msg.id });
  if (c.pins.includes(msg.id)) setPins(c, c.pins.filter((id) => id !== msg.id));
}

function setPins(c, ids) {
  c.pins = ids;
  toUsers([...c.members.keys()], 'chat:pins_updated', { chatId: c.id, pins: pinsOf(c) });
}

function pinOne(c, messageId) {
  const msg = messages.get(messageId);
  if (!msg || msg.chatId !== c.id || msg.deletedForAll) fail(404, 'message_not_found');
  setPins(c, [msg.id, ...c.pins.filter((id) => id !== msg.id)]);
}

// ── Socket.IO fan-out, presence and push ────────────────────────────────────

let io = null;

function toUsers(ids, event, payload, exceptSocket) {
  if (!io || !ids.length) return;
  let target = io.to(ids.map((id) => 'user:' + id));
  if (exceptSocket) target = target.except(exceptSocket.id);
  target.emit(event, payload);
}

function presenceChanged(uid) {
  toUsers(relatedUsers(uid), 'user:online', { userId: uid, isOnline: isOnline(uid) });
}

function userChanged(u) {
  for (const id of relatedUsers(u.id)) toUsers([id], 'user:updated', { user: userJson(u, id) });
}

// FCM can't be had here: a push that the backend would send is written to the log instead.
function push(uid, data) {
  for (const [token, t] of deviceTokens) {
    if (t.userId === uid) log(`PUSH user=${uid} token=${token} data=${JSON.stringify(data)}`);
  }
}

// ── Calls ────────────────────────────────────────────────────────────────────

function callOf(uid, callId) {
  const call = calls.get(callId);
  if (!call || (call.callerId !== uid && call.calleeId !== uid)) return null;
  return call;
}
const otherParty = (call, uid) => (call.callerId === uid ? call.calleeId : call.callerId);

function finishCall(call, status) {
  if (call.endedAt) return false;
  call.status = status;
  call.endedAt = Date.now();
  return true;
}

function callJson(call, uid) {
  const outgoing = call.callerId === uid;
  const peer = users.get(outgoing ? call.calleeId : call.callerId);
  const durationSec = call.acceptedAt && call.endedAt ? Math.round((call.endedAt - call.acceptedAt) / 1000) : 0;
  return {
    id: call.id, peerId: peer?.id ?? null, peerName: peer?.fullName ?? null,
    peerAvatarUrl: peer?.avatarUrl ?? null, outgoing, video: call.video,
    status: call.status, durationSec, at: new Date(call.createdAt).toISOString(),
  };
}

// ── HTTP plumbing ────────────────────────────────────────────────────────────

const routes = [];
function route(method, pattern, auth, handler) {
  const re = new RegExp('^' + pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)') + '$');
  routes.push({ method, re, auth, handler });
}
const API = '/api/v1/messenger/';

function send(res, status, obj, headers = {}) {
  const body = JSON.stringify(obj);
  res.writeHead(status, {
    'Content-Type': 'application/json; charset=utf-8',
    'Content-Length': Buffer.byteLength(body),
    'Cache-Control': 'no-store',
    ...headers,
  });
  res.end(body);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const raw = Buffer.concat(chunks).toString('utf8');
      if (!raw.trim()) return resolve({});
      try { resolve(JSON.parse(raw)); } catch (e) { reject(new HttpError(400, 'invalid_json')); }
    });
    req.on('error', reject);
  });
}

function authUser(req) {
  const m = /^Bearer\s+(\S+)$/.exec(req.headers.authorization || '');
  const uid = m ? sessions.get(m[1]) : null;
  if (!uid || !users.get(uid) || users.get(uid).deleted) fail(401, 'unauthorized');
  return uid;
}

const baseUrl = (req) => `http://${req.headers.host || `${HOST}:${PORT}`}`;

async function serveFile(res, file, type) {
  const st = await fs.promises.stat(file).catch(() => null);
  if (!st || !st.isFile()) fail(404, 'not_found');
  res.writeHead(200, { 'Content-Type': type, 'Content-Length': st.size });
  fs.createReadStream(file).pipe(res);
}

// ── Auth ─────────────────────────────────────────────────────────────────────

route('POST', API + 'auth/request-code', false, ({ body }) => {
  const phone = normPhone(body.phone) || fail(400, 'invalid_phone');
  const method = ['sms', 'flash', 'voice'].includes(body.method) ? body.method : 'sms';
  issueCode('phone:' + phone, `phone=${phone} code={code} method=${method}`);
  return codeAnswer(method, !userByPhone(phone));
});

route('POST', API + 'auth/request-email', false, ({ body }) => {
  const email = normEmail(body.email) || fail(400, 'invalid_email');
  if (body.mode === 'flash') {
    const phone = normPhone(body.phone) || fail(400, 'invalid_phone');
    issueCode('email:' + email, `email=${email} code={code} method=flash phone=${phone}`);
    return codeAnswer('flash', !userByEmail(email));
  }
  issueCode('email:' + email, `email=${email} code={code} method=email`);
  return codeAnswer('email', !userByEmail(email));
});

route('POST', API + 'auth/verify-code', false, ({ body }) => {
  const phone = normPhone(body.phone) || fail(400, 'invalid_phone');
  checkCode('phone:' + phone, body.code);
  let u = userByPhone(phone);
  if (!u) u = createUser({ phone });
  u.phoneVerified = true;
  if (body.full_name && !u.fullName) u.fullName = String(body.full_name).trim() || null;
  return authResponse(u);
});

// Signs in (or up) by an e-mail code; a new account also takes the phone if no one else has it.
function emailSignIn(body) {
  const email = normEmail(body.email) || fail(400, 'invalid_email');
  let u = userByEmail(email);
  const phone = body.phone ? normPhone(body.phone) || fail(400, 'invalid_phone') : null;
  if (!u && phone && userByPhone(phone)) fail(409, 'phone_taken');
  checkCode('email:' + email, body.code);
  const isNew = !u;
  if (!u) u = createUser({ email, phone });
  u.emailVerified = true;
  if (body.full_name && !u.fullName) u.fullName = String(body.full_name).trim() || null;
  return { u, isNew };
}

route('POST', API + 'auth/verify-email', false, ({ body }) => {
  const { u, isNew } = emailSignIn(body);
  return { ok: true, ...authResponse(u), is_new_user: isNew };
});

route('POST', API + 'auth/verify-email-flash', false, ({ body }) => authResponse(emailSignIn(body).u));

route('POST', API + 'auth/confirm-email', true, ({ body, uid }) => {
  const email = normEmail(body.email) || fail(400, 'invalid_email');
  const other = userByEmail(email);
  if (other && other.id !== uid) fail(409, 'email_taken');
  checkCode('email:' + email, body.code);
  const u = users.get(uid);
  u.email = email;
  u.emailVerified = true;
  userChanged(u);
  return { ok: true, user: userJson(u, uid) };
});

route('POST', API + 'auth/confirm-phone', true, ({ body, uid }) => {
  const phone = normPhone(body.phone) || fail(400, 'invalid_phone');
  const other = userByPhone(phone);
  if (other && other.id !== uid) fail(409, 'phone_taken');
  checkCode('phone:' + phone, body.code);
  const u = users.get(uid);
  u.phone = phone;
  u.phoneVerified = true;
  userChanged(u);
  return { ok: true, user: userJson(u, uid) };
});

// Phone and name with no code: opens a new account whose phone stays unverified until
// confirm-phone; a phone that already has an account is refused.
route('POST', API + 'auth/login', false, ({ body }) => {
  const phone = normPhone(body.phone) || fail(400, 'invalid_phone');
  const name = String(body.full_name || '').trim() || fail(400, 'invalid_name');
  if (userByPhone(phone)) fail(409, 'phone_taken');
  return authResponse(createUser({ phone, fullName: name, avatarUrl: body.avatar_url || null }));
});

route('GET', API + 'auth/config', false, () => ({
  methods: { sms: true, flash: true, email: true, vk: true, yandex: true },
  vk_client_id: VK_CLIENT_ID,
  yandex_client_id: YANDEX_CLIENT_ID,
}));

const s256 = (v) => crypto.createHash('sha256').update(v).digest('base64url');

route('POST', API + 'auth/oauth', false, ({ body }) => {
  const provider = body.provider;
  if (provider !== 'vk' && provider !== 'yandex') fail(400, 'provider_disabled');
  let account;
  if (body.access_token) {
    const t = oauthTokens.get(body.access_token);
    if (!t || t.provider !== provider) fail(401, 'invalid_token');
    account = t.account;
  } else {
    const g = oauthGrants.get(body.code);
    oauthGrants.delete(body.code);
    if (!g || g.provider !== provider || Date.now() > g.expires) fail(400, 'invalid_grant');
    if (g.challenge) {
      const verifier = String(body.code_verifier || '');
      if ((g.method === 'S256' ? s256(verifier) : verifier) !== g.challenge) fail(400, 'invalid_grant');
    }
    account = g.account;
  }
  const u = live().find((x) => x[provider] === account.id)
    || createUser({ fullName: account.name, [provider]: account.id });
  return authResponse(u);
});

// Unlinks that provider's account from the signed-in user.
route('DELETE', API + 'auth/oauth/:provider', true, ({ params, uid }) => {
  if (params.provider !== 'vk' && params.provider !== 'yandex') fail(400, 'provider_disabled');
  const u = users.get(uid);
  u[params.provider] = null;
  userChanged(u);
  return { ok: true, user: userJson(u, uid) };
});

// The provider's authorize page, played by the stand-in (see the top of this file).
route('GET', '/authorize', false, ({ query, res }) => {
  const clientId = query.get('client_id');
  const provider = clientId === VK_CLIENT_ID ? 'vk' : clientId === YANDEX_CLIENT_ID ? 'yandex' : null;
  if (!provider) fail(400, 'invalid_client');
  const redirect = query.get('redirect_uri') || fail(400, 'invalid_request');
  const login = query.get('login') || 'user' + hex(3);
  const account = { id: `${provider}:${login}`, name: query.get('name') || login };
  const state = query.get('state');
  const out = new URLSearchParams();
  let target;
  if (query.get('response_type') === 'token') {
    const token = provider === 'vk' ? 'vk1.a.' + hex(32) : 'y0_' + hex(256);
    oauthTokens.set(token, { provider, account });
    out.set('access_token', token);
    if (state) out.set('state', state);
    target = `${redirect}#${out}`;
    log(`OAUTH provider=${provider} login=${login} token=${token}`);
  } else {
    const code = hex(16);
    oauthGrants.set(code, {
      provider, account, challenge: query.get('code_challenge'),
      method: query.get('code_challenge_method') || 'plain', expires: Date.now() + OAUTH_CODE_TTL_MS,
    });
    out.set('code', code);
    if (state) out.set('state', state);
    if (provider === 'vk') out.set('device_id', newId());
    target = `${redirect}${redirect.includes('?') ? '&' : '?'}${out}`;
    log(`OAUTH provider=${provider} login=${login} code=${code}`);
  }
  res.writeHead(302, { Location: target, 'Cache-Control': 'no-store' });
  res.end();
});

// The backend's redirect_uri: hands the provider's answer on to the app's deep link.
route('GET', API + 'auth/oauth/:provider/callback', false, ({ params, query, res }) => {
  res.writeHead(302, { Location: `lanletro://oauth/${params.provider}?${query}`, 'Cache-Control': 'no-store' });
  res.end();
});

// ── Profile and users ───────────────────────────────────────────────────────

route('GET', API + 'profile', true, ({ uid }) => ({ ok: true, user: userJson(users.get(uid), uid) }));

function updateProfile({ body, uid }) {
  const u = users.get(uid);
  const name = body.full_name ?? body.name;
  if (name != null) u.fullName = String(name).trim() || fail(400, 'invalid_name');
  const about = body.about ?? body.bio;
  if (about != null) u.about = String(about);
  if (body.username != null) {
    const un = String(body.username).trim().replace(/^@/, '');
    if (!un) u.username = null;
    else {
      if (!/^[A-Za-z0-9_]{3,32}$/.test(un)) fail(400, 'invalid_username');
      if (live().some((x) => x.id !== uid && (x.username || '').toLowerCase() === un.toLowerCase())) fail(409, 'username_taken');
      u.username = un;
    }
  }
  if (body.avatar_url != null) u.avatarUrl = String(body.avatar_url) || null;
  userChanged(u);
  return { ok: true, user: userJson(u, uid) };
}
route('PUT', API + 'profile', true, updateProfile);
route('POST', API + 'profile', true, updateProfile);

route('GET', API + 'users/search', true, ({ query, uid }) => {
  const q = (query.get('q') || '').trim().toLowerCase().replace(/^@/, '');
  if (!q) return { results: [] };
  const digits = q.replace(/\D/g, '');
  const byPhone = /^[\d\s+()-]+$/.test(q) && digits.length >= 3;
  const results = live().filter((u) => u.id !== uid && (
    (u.fullName || '').toLowerCase().includes(q)
    || (u.username || '').toLowerCase().includes(q)
    || (byPhone && (u.phone || '').includes(digits))
  ));
  return { results: results.slice(0, 50).map((u) => userJson(u, uid)) };
});

route('GET', API + 'users/:id', true, ({ params, uid }) => {
  const u = users.get(params.id) || fail(404, 'user_not_found');
  return { ok: true, user_id: u.id, user: userJson(u, uid) };
});

route('GET', API + 'users/:id/key', true, ({ params }) => {
  const u = users.get(params.id) || fail(404, 'user_not_found');
  return { user_id: u.id, full_name: u.fullName, public_key: u.publicKey };
});

route('POST', API + 'contacts/match', true, ({ body, uid }) => {
  if (!Array.isArray(body.phones)) fail(400, 'invalid_phones');
  // Phone-book numbers come in any format (8 999…, +7 (999)…): the last ten digits decide.
  const tails = new Set(body.phones.map((p) => String(p).replace(/\D/g, '').slice(-10)).filter((p) => p.length === 10));
  const results = live().filter((u) => u.id !== uid && u.phone && tails.has(u.phone.replace(/\D/g, '').slice(-10)));
  return { results: results.map((u) => userJson(u, uid)) };
});

route('POST', API + 'keys', true, ({ body, uid }) => {
  const key = body.public_key || body.publicKey;
  if (!key || typeof key !== 'string') fail(400, 'invalid_key');
  const u = users.get(uid);
  u.publicKey = key;
  userChanged(u);
  return { ok: true, public_key: key };
});

route('POST', API + 'presence', true, ({ body, uid }) => {
  const u = users.get(uid);
  u.away = !body.online;
  u.lastSeenAt = now();
  presenceChanged(uid);
  return { ok: true };
});

// Deleting an account: its data and the client's snapshot go to archives/, then the account is
// closed (sessions dropped, phone, e-mail and username freed, sockets cut).
route('POST', API + 'account/archive', true, ({ body, uid }) => {
  const u = users.get(uid);
  const file = `${uid}-${Date.now()}.json`;
  const snapshot = {
    user: userJson(u, uid),
    chats: [...chats.values()].filter((c) => c.members.has(uid)).map((c) => c.id),
    archived_at: now(),
    client_data: body.client_data ?? null,
  };
  fs.writeFileSync(path.join(DIRS.archives, file), JSON.stringify(snapshot, null, 2));
  Object.assign(u, {
    deleted: true, phone: null, email: null, username: null, vk: null, yandex: null,
    publicKey: null, fullName: 'Удалённый аккаунт', avatarUrl: null, about: null,
  });
  for (const [t, id] of sessions) if (id === uid) sessions.delete(t);
  for (const [t, d] of deviceTokens) if (d.userId === uid) deviceTokens.delete(t);
  if (io) io.in('user:' + uid).disconnectSockets(true);
  return { ok: true, file };
});

route('POST', API + 'device-token', true, ({ body, uid }) => {
  if (!body.token) fail(400, 'invalid_token');
  deviceTokens.set(String(body.token), { userId: uid, platform: body.platform || 'android' });
  return { ok: true };
});

route('DELETE', API + 'device-token', true, ({ body, uid }) => {
  const t = deviceTokens.get(String(body.token || ''));
  if (t && t.userId === uid) deviceTokens.delete(String(body.token));
  return { ok: true };
});

// ── Chats ────────────────────────────────────────────────────────────────────

route('GET', API + 'chats', true, ({ uid }) => {
  const list = [...chats.values()].filter((c) => c.members.has(uid) && !c.members.get(uid).hidden);
  list.sort((a, b) => (b.members.get(uid).pinned - a.members.get(uid).pinned)
    || lastActivity(b, uid).localeCompare(lastActivity(a, uid)));
  return { chats: list.map((c) => chatJson(c, uid)) };
});

route('POST', API + 'chats', true, ({ body, uid }) => {
  if (body.type === 'direct') {
    const peer = users.get(body.peer_id);
    if (!peer || peer.deleted) fail(404, 'user_not_found');
    if (peer.id === uid) return { chat_id: savedChatOf(uid).id, created: false };
    const existing = directChatOf(uid, peer.id);
    if (existing) {
      existing.members.get(uid).hidden = false;
      return { chat_id: existing.id, created: false };
    }
    return { chat_id: createChat('direct', uid, [uid, peer.id]).id, created: true };
  }
  if (body.type !== 'group' && body.type !== 'channel') fail(400, 'invalid_type');
  const title = String(body.title || '').trim() || fail(400, 'invalid_title');
  const ids = (Array.isArray(body.user_ids) ? body.user_ids : [])
    .filter((id) => users.get(id) && !users.get(id).deleted && id !== uid);
  const c = createChat(body.type, uid, [uid, ...new Set(ids)], { title });
  return { chat_id: c.id, created: true };
});

route('GET', API + 'saved', true, ({ uid }) => {
  const c = savedChatOf(uid);
  c.members.get(uid).hidden = false;
  return { chat_id: c.id };
});

route('GET', API + 'chats/:id', true, ({ params, uid }) => {
  const c = chatOf(uid, params.id);
  return {
    ok: true,
    chat: {
      id: c.id, type: c.type, title: c.title, avatar_url: c.avatarUrl,
      description: c.description, member_count: c.members.size,
    },
    members: [...c.members.keys()].map((id) => users.get(id)).filter(Boolean).map((u) => userJson(u, uid)),
  };
});

route('PATCH', API + 'chats/:id', true, ({ params, body, uid }) => {
  const m = chatOf(uid, params.id).members.get(uid);
  if (body.is_pinned != null) m.pinned = !!body.is_pinned;
  if (body.is_muted != null) m.muted = !!body.is_muted;
  return { ok: true, is_pinned: m.pinned, is_muted: m.muted };
});

// A direct chat or Saved messages is cleared and hidden for the caller (it comes back with the
// next message); a group or channel is left.
route('DELETE', API + 'chats/:id', true, ({ params, uid }) => {
  const c = chatOf(uid, params.id);
  if (c.type === 'direct' || c.type === 'saved') {
    const m = c.members.get(uid);
    m.hidden = true;
    m.clearedSeq = seqCounter;
    m.readSeq = seqCounter;
  } else {
    c.members.delete(uid);
    if (!c.members.size) chats.delete(c.id);
  }
  return { ok: true };
});

route('GET', API + 'chats/:id/pins', true, ({ params, uid }) => ({ ok: true, pins: pinsOf(chatOf(uid, params.id)) }));

route('POST', API + 'chats/:id/pin', true, ({ params, body, uid }) => {
  const c = chatOf(uid, params.id);
  pinOne(c, body.messageId || body.message_id || fail(400, 'invalid_message'));
  return { ok: true, pins: pinsOf(c) };
});

route('DELETE', API + 'chats/:id/pin/:messageId', true, ({ params, uid }) => {
  const c = chatOf(uid, params.id);
  setPins(c, c.pins.filter((id) => id !== params.messageId));
  return { ok: true, pins: pinsOf(c) };
});

route('DELETE', API + 'chats/:id/pin', true, ({ params, uid }) => {
  const c = chatOf(uid, params.id);
  setPins(c, []);
  return { ok: true, pins: [] };
});

// The chat's pinned_message_* is the newest pin; {message_id} pins one, {} unpins all.
route('POST', API + 'chats/:id/pin-message', true, ({ params, body, uid }) => {
  const c = chatOf(uid, params.id);
  if (body.message_id) pinOne(c, body.message_id);
  else setPins(c, []);
  return { ok: true, pinned_message_id: c.pins[0] || null };
});

route('POST', API + 'chats/:id/read', true, ({ params, body, uid }) => {
  markRead(uid, chatOf(uid, params.id), body.messageId);
  return { ok: true };
});

// Oldest first; `before` is the id of the oldest message the client holds. Fetching marks the
// chat read unless readOnly=true or the call is a background poll.
route('GET', API + 'chats/:id/messages', true, ({ params, query, req, uid }) => {
  const c = chatOf(uid, params.id);
  const limit = Math.min(Math.max(parseInt(query.get('limit'), 10) || 50, 1), 200);
  const list = visible(c, uid);
  let end = list.length;
  const before = query.get('before');
  if (before) end = list.findIndex((x) => x.id === before);
  const page = end < 0 ? [] : list.slice(Math.max(0, end - limit), end);
  if (query.get('readOnly') !== 'true' && !req.headers['x-background-poll']) markRead(uid, c);
  return { messages: page.map(messageJson) };
});

route('POST', API + 'chats/:id/messages', true, ({ params, body, uid }) => {
  const msg = postMessage(uid, params.id, {
    type: body.type, text: body.text, mediaUrl: body.media_url, mediaMeta: body.media_meta,
    latitude: body.latitude, longitude: body.longitude, replyTo: body.reply_to,
    forwardedFromName: body.forwarded_from_name, isEncrypted: body.is_encrypted,
  }, null);
  return { ok: true, message: messageJson(msg) };
});

route('PATCH', API + 'messages/:id', true, ({ params, body, uid }) => {
  edit(uid, body.chatId, params.id, body.text, body.isEncrypted);
  return { ok: true };
});

route('DELETE', API + 'messages/:id', true, ({ params, body, uid }) => {
  remove(uid, body.chatId, params.id, !!body.forEveryone);
  return { ok: true };
});

route('POST', API + 'messages/:id/react', true, ({ params, body, uid }) => {
  react(uid, body.chatId, params.id, body.emoji);
  return { ok: true };
});

// ── Upload and media ────────────────────────────────────────────────────────

function kindOf(mime) {
  const top = String(mime || '').split('/')[0];
  return ['image', 'audio', 'video'].includes(top) ? top : 'file';
}

route('POST', API + 'upload', true, ({ req }) => new Promise((resolve, reject) => {
  let bb;
  try { bb = Busboy({ headers: req.headers }); } catch (e) { return reject(new HttpError(400, 'invalid_upload')); }
  let saved = null;
  const writes = [];
  bb.on('file', (field, stream, info) => {
    if (field !== 'file' || saved) { stream.resume(); return; }
    const safe = path.basename(info.filename || 'file').replace(/[^\w.-]/g, '_').slice(-80) || 'file';
    const name = `${hex(8)}_${safe}`;
    const mime = info.mimeType || 'application/octet-stream';
    saved = { name, mime, size: 0 };
    stream.on('data', (d) => { saved.size += d.length; });
    const out = fs.createWriteStream(path.join(DIRS.uploads, name));
    writes.push(new Promise((ok, ko) => { out.on('finish', ok); out.on('error', ko); }));
    stream.pipe(out);
  });
  bb.on('error', () => reject(new HttpError(400, 'invalid_upload')));
  bb.on('close', () => Promise.all(writes).then(() => {
    if (!saved) return reject(new HttpError(400, 'no_file'));
    uploads.set(saved.name, saved.mime);
    resolve({
      url: `${baseUrl(req)}/uploads/${saved.name}`, kind: kindOf(saved.mime),
      mimetype: saved.mime, size: saved.size,
    });
  }, reject));
  req.pipe(bb);
}));

route('GET', '/uploads/:name', false, ({ params, res }) => {
  const name = path.basename(params.name);
  return serveFile(res, path.join(DIRS.uploads, name), uploads.get(name) || 'application/octet-stream');
});

// ── Calls (REST) ─────────────────────────────────────────────────────────────

route('GET', API + 'calls/ice', true, () => ({ ok: true, iceServers: ICE_URLS.map((urls) => ({ urls })) }));

route('GET', API + 'calls', true, ({ query, uid }) => {
  const limit = Math.min(Math.max(parseInt(query.get('limit'), 10) || 100, 1), 500);
  const list = [...calls.values()].filter((c) => c.callerId === uid || c.calleeId === uid)
    .sort((a, b) => b.createdAt - a.createdAt).slice(0, limit);
  return { ok: true, calls: list.map((c) => callJson(c, uid)) };
});

// ── Updates and crash reports ───────────────────────────────────────────────

// updates/version.json: {"versionCode":62,"versionName":"1.0.61","apk":"messenger-1.0.61.apk",
// "changelog":"…","forceUpdate":false}; the APK named by "apk" lies beside it.
route('GET', '/api/v1/app/version', false, ({ query, req }) => {
  if ((query.get('app') || 'messenger') !== 'messenger') fail(404, 'unknown_app');
  const file = path.join(DIRS.updates, 'version.json');
  if (!fs.existsSync(file)) fail(404, 'no_update');
  let v;
  try { v = JSON.parse(fs.readFileSync(file, 'utf8')); } catch (e) { fail(500, 'bad_version_file'); }
  return {
    versionCode: Number(v.versionCode) || 0,
    versionName: String(v.versionName || ''),
    apkUrl: v.apk ? `${baseUrl(req)}/downloads/${encodeURIComponent(path.basename(v.apk))}` : '',
    changelog: String(v.changelog || ''),
    forceUpdate: !!v.forceUpdate,
  };
});

route('GET', '/downloads/:name', false, ({ params, res }) => {
  const name = path.basename(params.name);
  return serveFile(res, path.join(DIRS.updates, name), 'application/vnd.android.package-archive');
});

route('POST', '/api/v1/crash-report.php', false, ({ body }) => {
  if (typeof body.stackTrace !== 'string' || !body.stackTrace) fail(400, 'invalid_report');
  const file = `${Date.now()}-${hex(4)}.json`;
  fs.writeFileSync(path.join(DIRS['crash-reports'], file), JSON.stringify(body, null, 2));
  log(`CRASH file=${file} app=${body.app} version=${body.versionName} device=${body.deviceModel}`);
  return { ok: true };
});

// ── HTTP server ──────────────────────────────────────────────────────────────

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://local');
  const pathname = url.pathname.replace(/\/+$/, '') || '/';
  let matched = false;
  try {
    for (const r of routes) {
      const m = r.re.exec(pathname);
      if (!m) continue;
      matched = true;
      if (r.method !== req.method) continue;
      const uid = r.auth ? authUser(req) : null;
      const multipart = /^multipart\//.test(req.headers['content-type'] || '');
      const body = req.method === 'GET' || multipart ? {} : await readBody(req);
      const params = {};
      for (const [k, v] of Object.entries(m.groups || {})) {
        try { params[k] = decodeURIComponent(v); } catch (e) { fail(400, 'bad_request'); }
      }
      const out = await r.handler({ req, res, body, params, query: url.searchParams, uid });
      if (!res.headersSent && !res.writableEnded) send(res, 200, out === undefined ? { ok: true } : out);
      return;
    }
    send(res, matched ? 405 : 404, { error: matched ? 'method_not_allowed' : 'not_found' });
  } catch (e) {
    if (!(e instanceof HttpError)) console.error(e);
    if (!res.headersSent) send(res, e.status || 500, { error: e.code || 'server_error' });
  }
});

// ── Socket.IO ────────────────────────────────────────────────────────────────

io = new Server(server, { cors: { origin: '*' } });

io.use((socket, next) => {
  const uid = sessions.get(String(socket.handshake.auth?.token || ''));
  if (!uid || users.get(uid)?.deleted) return next(new Error('invalid_token'));
  socket.data.uid = uid;
  next();
});

// Runs a socket handler; a refused event goes back to the sender as `server:error` (the app does
// not listen for it).
function on(socket, event, fn) {
  socket.on(event, (payload) => {
    try { fn(payload && typeof payload === 'object' ? payload : {}); } catch (e) {
      if (!(e instanceof HttpError)) console.error(e);
      socket.emit('server:error', { event, error: e.code || 'server_error' });
    }
  });
}

io.on('connection', (socket) => {
  const uid = socket.data.uid;
  socket.join('user:' + uid);
  if (!online.has(uid)) online.set(uid, new Set());
  const wasOnline = isOnline(uid);
  online.get(uid).add(socket.id);
  users.get(uid).away = false;
  if (!wasOnline) presenceChanged(uid);

  on(socket, 'msg:send', (p) => postMessage(uid, p.chatId, p, socket));
  on(socket, 'msg:read', (p) => markRead(uid, chatOf(uid, p.chatId), p.messageId));
  on(socket, 'msg:typing', (p) => {
    const c = chatOf(uid, p.chatId);
    toUsers([...c.members.keys()].filter((id) => id !== uid), 'msg:typing', {
      chatId: c.id, userId: uid, fullName: users.get(uid).fullName || '', isTyping: p.isTyping !== false,
    });
  });
  on(socket, 'msg:reaction', (p) => react(uid, p.chatId, p.messageId, p.emoji));
  on(socket, 'msg:edit', (p) => edit(uid, p.chatId, p.messageId, p.text, p.isEncrypted));
  on(socket, 'msg:delete', (p) => remove(uid, p.chatId, p.messageId, !!p.forEveryone));
  on(socket, 'presence:state', (p) => {
    users.get(uid).away = !p.online;
    users.get(uid).lastSeenAt = now();
    presenceChanged(uid);
  });

  on(socket, 'call:start', (p) => {
    const callee = users.get(p.calleeId);
    const call = {
      id: newId(), callerId: uid, calleeId: p.calleeId, video: !!p.video, status: 'ringing',
      createdAt: Date.now(), acceptedAt: null, endedAt: null,
    };
    if (!callee || callee.deleted || callee.id === uid) {
      socket.emit('call:declined', { callId: call.id, reason: 'unavailable' });
      return;
    }
    calls.set(call.id, call);
    socket.emit('call:ringing', { callId: call.id });
    const me = users.get(uid);
    toUsers([callee.id], 'call:incoming', {
      callId: call.id, video: call.video,
      from: { id: uid, full_name: me.fullName || '', avatar_url: me.avatarUrl || '' },
      fromUserId: uid, fromName: me.fullName || '', fromAvatar: me.avatarUrl || '',
    });
    if (!isOnline(callee.id)) {
      push(callee.id, {
        type: 'incoming_call', callId: call.id, fromUserId: uid, fromName: me.fullName || '',
        fromAvatar: me.avatarUrl || '', video: call.video ? '1' : '0',
      });
    }
  });
  on(socket, 'call:accept', (p) => {
    const call = callOf(uid, p.callId);
    if (!call || call.calleeId !== uid || call.status !== 'ringing') return;
    call.status = 'active';
    call.acceptedAt = Date.now();
    toUsers([call.callerId], 'call:accepted', { callId: call.id });
    // The callee's other devices stop ringing.
    toUsers([uid], 'call:ended', { callId: call.id, reason: 'answered_elsewhere' }, socket);
  });
  on(socket, 'call:decline', (p) => {
    const call = callOf(uid, p.callId);
    if (!call || !finishCall(call, 'declined')) return;
    toUsers([otherParty(call, uid)], 'call:declined', { callId: call.id, reason: p.reason || 'declined' });
    toUsers([uid], 'call:ended', { callId: call.id, reason: 'declined' }, socket);
  });
  on(socket, 'call:end', (p) => {
    const call = callOf(uid, p.callId);
    if (!call || !finishCall(call, call.acceptedAt ? 'ended' : 'missed')) return;
    toUsers([otherParty(call, uid)], 'call:ended', { callId: call.id, reason: 'hangup' });
  });
  on(socket, 'call:signal', (p) => {
    const call = callOf(uid, p.callId);
    if (!call || call.endedAt || !p.payload || typeof p.payload !== 'object') return;
    toUsers([otherParty(call, uid)], 'call:signal', { callId: call.id, from: uid, payload: p.payload });
  });
  on(socket, 'call:diag', (p) => log(`CALLDIAG user=${uid} call=${p.callId || '-'} stage=${p.stage} ${p.detail || ''}`));

  socket.on('disconnect', () => {
    const set = online.get(uid);
    if (set) set.delete(socket.id);
    if (set && set.size) return;
    const u = users.get(uid);
    if (u) u.lastSeenAt = now();
    presenceChanged(uid);
    // A user with no socket left drops out of any call that is still ringing or running.
    for (const call of calls.values()) {
      if ((call.callerId === uid || call.calleeId === uid) && !call.endedAt
        && finishCall(call, call.acceptedAt ? 'ended' : 'missed')) {
        toUsers([otherParty(call, uid)], 'call:ended', { callId: call.id, reason: 'disconnected' });
      }
    }
  });
});

server.listen(PORT, HOST, () => log(`listening on ${server.address().port} (data ${DATA})`));
