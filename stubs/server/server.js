// Stand-in for the driver app's backend: a Socket.IO (v4) server on loopback that the native connection layer (NativeWebSocketManager) talks to, plus its /auth/refresh endpoint.
//
// Usage: node server.js --port N --token T --refresh R [--clips DIR] [--ping MS] [--refuse-all]
//        Port 0 picks a free port. --ping sets how often the server pings (it waits 5 times as
//        long for the pong); socket.io's 25 s otherwise. --refuse-all refuses every socket, also
//        with a token /auth/refresh issued.
// Stdout, one line each:
//   LISTENING <port>            once the server is bound to 127.0.0.1
//   CONNECT <token>             a socket passed the auth check (token without "Bearer ")
//   REFUSED <token>             a socket was refused ("-" when no token was sent)
//   EVENT <name> <json data>    an event received from a socket
//   DISCONNECT <reason>         a connected socket went away
//   EMIT <name> <json data>     an event sent to all sockets via POST /emit/voice
//   REFRESH ok|refused          a POST /auth/refresh and its outcome
// HTTP:
//   POST /auth/refresh {"refresh": R} -> 200 {"access": <JWT-shaped token, exp = now+3600>}
//                                        401 {"error": "invalid refresh token"} otherwise
//   POST /emit/voice <payload>        -> emits voice:transmission to every socket, 200 {"sent": n}
//   GET  /clips/<name>                -> file from --clips DIR (only when given)
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

function option(name) {
  const i = process.argv.indexOf('--' + name);
  if (i !== -1 && i + 1 < process.argv.length) return process.argv[i + 1];
}

const port = Number(option('port') || 0);
const startToken = option('token');
const refreshToken = option('refresh');
const clipsDir = option('clips');
const ping = Number(option('ping') || 0);
const refuseAll = process.argv.includes('--refuse-all');
if (!startToken || !refreshToken || !Number.isInteger(port) || port < 0) {
  console.error('usage: node server.js --port N --token T --refresh R [--clips DIR] [--ping MS] [--refuse-all]');
  process.exit(2);
}

const accepted = new Set([startToken]);
let issued = 0;

function log(line) {
  process.stdout.write(line + '\n');
}

function b64url(obj) {
  return Buffer.from(JSON.stringify(obj)).toString('base64url'); // no padding
}

function issueAccessToken() {
  const now = Math.floor(Date.now() / 1000);
  const token = b64url({ alg: 'HS256', typ: 'JWT' }) + '.' +
    b64url({ exp: now + 3600, iat: now, n: ++issued }) + '.' +
    crypto.randomBytes(16).toString('base64url');
  accepted.add(token);
  return token;
}

function reply(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function readJson(req, done) {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    try { done(null, JSON.parse(raw)); } catch (e) { done(e); }
  });
}

const CLIP_TYPES = { '.m4a': 'audio/mp4', '.mp3': 'audio/mpeg', '.ogg': 'audio/ogg', '.wav': 'audio/wav' };

const httpServer = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (req.method === 'POST' && url.pathname === '/auth/refresh') {
    readJson(req, (err, body) => {
      const ok = !err && body && body.refresh === refreshToken;
      log('REFRESH ' + (ok ? 'ok' : 'refused'));
      if (ok) reply(res, 200, { access: issueAccessToken() });
      else reply(res, 401, { error: 'invalid refresh token' });
    });
  } else if (req.method === 'POST' && url.pathname === '/emit/voice') {
    readJson(req, (err, payload) => {
      if (err || !payload || typeof payload !== 'object' || Array.isArray(payload)) {
        return reply(res, 400, { error: 'body must be a JSON object' });
      }
      if (payload.serverNow == null) payload.serverNow = Date.now();
      io.emit('voice:transmission', payload);
      log('EMIT voice:transmission ' + JSON.stringify(payload));
      reply(res, 200, { sent: io.of('/').sockets.size });
    });
  } else if (req.method === 'GET' && clipsDir && url.pathname.startsWith('/clips/')) {
    const file = path.join(clipsDir, path.basename(decodeURIComponent(url.pathname.slice(7))));
    fs.stat(file, (err, st) => {
      if (err || !st.isFile()) return reply(res, 404, { error: 'no such clip' });
      const type = CLIP_TYPES[path.extname(file).toLowerCase()] || 'application/octet-stream';
      res.writeHead(200, { 'Content-Type': type, 'Content-Length': st.size });
      fs.createReadStream(file).pipe(res);
    });
  } else {
    reply(res, 404, { error: 'not found' });
  }
});

const io = new Server(httpServer, { transports: ['websocket'], serveClient: false,
  ...(ping > 0 ? { pingInterval: ping, pingTimeout: 5 * ping } : {}) });

// The client sends its credentials in the handshake query: auth={"token":"Bearer X"}.
io.use((socket, next) => {
  let token = null;
  try {
    const auth = JSON.parse(socket.handshake.query.auth);
    if (typeof auth.token === 'string') token = auth.token.replace(/^Bearer /, '');
  } catch (e) { /* missing or malformed auth: refused below */ }
  if (!refuseAll && token !== null && accepted.has(token)) {
    socket.data.token = token;
    return next();
  }
  log('REFUSED ' + (token || '-'));
  next(new Error('unauthorized: invalid auth token'));
});

io.on('connection', (socket) => {
  log('CONNECT ' + socket.data.token);
  socket.onAny((name, ...args) => {
    const data = args.length === 1 ? args[0] : args;
    log('EVENT ' + name + ' ' + JSON.stringify(data === undefined ? null : data));
  });
  socket.on('disconnect', (reason) => log('DISCONNECT ' + reason));
});

httpServer.listen(port, '127.0.0.1', () => {
  log('LISTENING ' + httpServer.address().port);
});

process.on('SIGTERM', () => process.exit(0));
process.on('SIGINT', () => process.exit(0));
