// Stand-in for the merchant's game server and the protected content host, for tests and the example
// only; it is not the real server. One HTTPS process (node's https and the npm package socket.io):
// the merchant API under /fah-swe/v2, the content origin under /content, and the Socket.IO
// namespace /fah-swe-v2. Every answer is computed from the request and the state kept here.
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 443);
const MERCHANT_KEY = process.env.MERCHANT_KEY || 'merchant-dev-key';
const START_BALANCE = Number(process.env.START_BALANCE || 10000);
const BETTING_MS = Number(process.env.BETTING_MS || 4000);
const SETTLED_MS = Number(process.env.SETTLED_MS || 2000);
const RECOVERY_AMOUNT = 500;
const API = '/fah-swe/v2';
const CONTENT_SESSION_URL = 'https://content.vendor.example/content/session';
const OPTIONS = ['LEFT', 'RIGHT'];
const TABLES = ['T1', 'T2', 'T3'];
const TREASURE_TIERS = { 1: 50, 3: 200 };
const RANKING_PERIOD = 1;
const cert = path.join(__dirname, '.cert');

const token = () => crypto.randomBytes(18).toString('hex');
const launches = new Map();        // certificate -> { grant, gameCode }, used once
const contentSessions = new Set(); // values of the content session cookie
const sessions = new Map();        // session token -> player session
const results = [];                // settled rounds, newest first
const tables = new Map(TABLES.map((id) => [id, { sequence: 0, events: [] }]));
let round = newRound(1);

class HttpError extends Error {
  constructor(status, code, message) { super(message || code); this.status = status; this.code = code; }
}
const fail = (status, code, message) => { throw new HttpError(status, code, message); };

function newRound(roundId) {
  return { roundId, revision: 1, phase: 'BETTING', endsAt: Date.now() + BETTING_MS, result: null };
}

function roundView(s) {
  const acceptedBets = s ? s.bets.filter((b) => b.roundId === round.roundId) : [];
  return { roundId: round.roundId, revision: round.revision, phase: round.phase, endsAt: round.endsAt,
    acceptedBets, result: round.result };
}

function credit(s, amount) { s.balance += amount; return s.balance; }

function debit(s, amount) {
  if (!Number.isInteger(amount) || amount <= 0) fail(400, 'INVALID_STAKE', 'The stake must be a positive whole number.');
  if (s.balance < amount) fail(402, 'INSUFFICIENT_BALANCE', 'The wallet cannot fund this bet.');
  s.balance -= amount;
}

function checkOption(option) {
  if (!OPTIONS.includes(option)) fail(400, 'INVALID_BET', 'Pick one of ' + OPTIONS.join(', ') + '.');
}

function push(s, event, payload) { nsp.to('session:' + s.sessionToken).emit(event, payload); }

// Moves the shared round BETTING -> SETTLED -> next round, paying the winners and pushing each move.
function tick() {
  if (Date.now() < round.endsAt) return;
  if (round.phase === 'BETTING') {
    round.phase = 'SETTLED';
    round.revision++;
    round.result = { winner: OPTIONS[crypto.randomInt(OPTIONS.length)] };
    round.endsAt = Date.now() + SETTLED_MS;
    results.unshift({ roundId: round.roundId, result: round.result });
    for (const s of sessions.values()) {
      const bets = s.bets.filter((b) => b.roundId === round.roundId);
      for (const b of bets) {
        b.payout = b.option === round.result.winner ? b.amount * 2 : 0;
        s.won += b.payout;
        if (b.payout) s.luckyWins++;
        s.history.unshift({ roundId: b.roundId, betId: b.betId, option: b.option, amount: b.amount, payout: b.payout });
        credit(s, b.payout);
      }
      push(s, 'roundUpdate', roundView(s));
      push(s, 'result', { roundId: round.roundId, result: round.result });
      if (bets.length) push(s, 'walletUpdate', { balance: s.balance });
    }
  } else {
    round = newRound(round.roundId + 1);
    nsp.emit('nextRound', { roundId: round.roundId, phase: round.phase, endsAt: round.endsAt });
  }
}

function rankingRows(field, kind) {
  return [...sessions.values()].filter((s) => s[field] > 0).sort((a, b) => b[field] - a[field])
    .map((s, i) => ({ rank: i + 1, userId: s.hidden[kind] ? '***' : s.userId, score: s[field] }));
}

function fishingTable(id) {
  const table = tables.get(id);
  if (!table) fail(404, 'TABLE_NOT_FOUND', 'No such fishing table.');
  return table;
}

function table(id, after) {
  const t = fishingTable(id);
  return { tableId: id, sequence: t.sequence, events: t.events.filter((e) => e.sequence > (after || 0)) };
}

const bridge = {
  'GET /config': (s) => ({ gameCode: s.gameCode, roundMode: s.roundMode, gameMode: s.gameMode, options: OPTIONS,
    minBet: 1, maxBet: 1000, bettingMs: BETTING_MS, tables: TABLES }),
  'GET /balance': (s) => ({ balance: s.balance }),
  'GET /round': (s) => roundView(s),
  'GET /resync': (s) => ({ balance: s.balance, round: roundView(s) }),
  'GET /history': (s, q) => {
    const start = Number(q.get('cursor') || 0), limit = Number(q.get('limit') || 20);
    const page = s.history.slice(start, start + limit);
    return { history: page, nextCursor: start + limit < s.history.length ? String(start + limit) : null };
  },
  'GET /results': (s, q) => ({ results: results.slice(0, Number(q.get('limit') || 30)) }),
  'GET /ranking': (s, q) => {
    const kind = q.get('kind') || 'DAILY';
    return { kind, periodId: kind + '-' + RANKING_PERIOD, ranking: rankingRows('won', 'ranking').slice(0, Number(q.get('limit') || 20)) };
  },
  'POST /ranking/claim': (s, q, body) => {
    if (s.claimedPeriods.has(body.periodId)) fail(409, 'ALREADY_CLAIMED', 'This ranking reward was claimed.');
    if (!String(body.periodId).endsWith('-' + RANKING_PERIOD) || s.betCount === 0) fail(409, 'NOTHING_TO_CLAIM', 'No ranking reward for this period.');
    s.claimedPeriods.add(body.periodId);
    const reward = 10 + Math.ceil(s.won / 10);
    return { periodId: body.periodId, reward, balance: credit(s, reward) };
  },
  'POST /ranking/privacy': (s, q, body) => { s.hidden.ranking = !!body.hidden; return { hidden: s.hidden.ranking }; },
  'GET /lucky-ranking': (s, q) => ({ kind: q.get('kind') || 'WEEKLY', rows: rankingRows('luckyWins', 'lucky') }),
  'POST /lucky-privacy': (s, q, body) => { s.hidden.lucky = !!body.hidden; return { hidden: s.hidden.lucky }; },
  'GET /cup-awards': (s) => ({ awards: s.awards }),
  'POST /cup-claim': (s, q, body) => {
    const award = s.awards.find((a) => a.awardId === body.awardId);
    if (!award) fail(404, 'AWARD_NOT_FOUND', 'No such award.');
    if (award.claimed) fail(409, 'ALREADY_CLAIMED', 'This award was claimed.');
    award.claimed = true;
    return { award, balance: credit(s, award.amount) };
  },
  'GET /manual-recovery': (s) => {
    const periodKey = new Date().toISOString().slice(0, 10);
    return { periodKey, amount: RECOVERY_AMOUNT, eligible: s.balance < RECOVERY_AMOUNT && !s.recovered.has(periodKey) };
  },
  'POST /manual-recovery/claim': (s, q, body) => {
    const status = bridge['GET /manual-recovery'](s);
    if (!status.eligible || body.periodKey !== status.periodKey) fail(409, 'RECOVERY_UNAVAILABLE', 'No recovery for this period.');
    s.recovered.add(body.periodKey);
    return { periodKey: body.periodKey, claimed: true, balance: credit(s, RECOVERY_AMOUNT) };
  },
  'GET /greedy-cat/state': (s) => ({ betCount: s.betCount, luckyAvailable: !s.luckyClaimed,
    treasure: Object.entries(TREASURE_TIERS).map(([tier, reward]) => ({ tier: Number(tier), reward,
      claimable: s.betCount >= tier && !s.treasures.has(tier), claimed: s.treasures.has(tier) })) }),
  'POST /greedy-cat/treasure-claim': (s, q, body) => {
    const tier = String(body.tier), reward = TREASURE_TIERS[tier];
    if (!reward || s.betCount < Number(tier) || s.treasures.has(tier)) fail(409, 'TREASURE_UNAVAILABLE', 'This treasure cannot be claimed.');
    s.treasures.add(tier);
    return { mode: body.mode, tier: Number(tier), reward, balance: credit(s, reward) };
  },
  'POST /greedy-cat/lucky-claim': (s) => {
    if (s.luckyClaimed) fail(409, 'ALREADY_CLAIMED', 'The lucky reward was claimed.');
    s.luckyClaimed = true;
    return { reward: 100, balance: credit(s, 100) };
  },
  'POST /place-bet': (s, q, body) => {
    if (s.roundMode !== 'SHARED_ROUND') fail(409, 'WRONG_ROUND_MODE', 'This session plays individual rounds.');
    if (round.phase !== 'BETTING' || (body.roundId !== undefined && body.roundId !== round.roundId)) fail(409, 'BETTING_CLOSED', 'Betting is closed for this round.');
    checkOption(body.option);
    debit(s, body.amount);
    const bet = { betId: token().slice(0, 12), roundId: round.roundId, option: body.option, amount: body.amount };
    s.bets.push(bet);
    s.betCount++;
    round.revision++;
    push(s, 'betAccepted', bet);
    push(s, 'walletUpdate', { balance: s.balance });
    push(s, 'roundUpdate', roundView(s));
    return { bet, balance: s.balance, roundId: round.roundId };
  },
  'POST /refund': (s, q, body) => {
    const bet = s.bets.find((b) => b.betId === body.betId && b.roundId === round.roundId);
    if (!bet || round.phase !== 'BETTING') fail(409, 'REFUND_UNAVAILABLE', 'This bet cannot be refunded.');
    s.bets.splice(s.bets.indexOf(bet), 1);
    round.revision++;
    push(s, 'betUpdate', { betId: bet.betId, status: 'REFUNDED' });
    return { betId: bet.betId, balance: credit(s, bet.amount) };
  },
  'POST /play-individual': (s, q, body) => {
    checkOption(body.option);
    debit(s, body.amount);
    const winner = OPTIONS[crypto.randomInt(OPTIONS.length)], payout = winner === body.option ? body.amount * 2 : 0;
    s.betCount++;
    s.won += payout;
    s.history.unshift({ roundId: 'I' + s.betCount, option: body.option, amount: body.amount, payout });
    return { result: { winner }, payout, balance: credit(s, payout) };
  },
  'POST /close': (s) => { s.closed = true; return { closed: true }; },
  'POST /fishing/open': (s) => { s.tableId = TABLES[0]; return { tableId: s.tableId, sequence: fishingTable(s.tableId).sequence }; },
  'POST /fishing/change-table': (s, q, body) => {
    const sequence = fishingTable(body.tableId).sequence;
    s.tableId = body.tableId;
    return { tableId: s.tableId, sequence };
  },
  'POST /fishing/snapshot': (s, q, body) => Object.assign(table(body.tableId, body.after), { foreground: !!body.foreground }),
  'POST /fishing/presence': (s, q, body) => {
    fishingTable(body.tableId);
    s.foreground = !!body.foreground;
    return { tableId: body.tableId, foreground: s.foreground,
      players: [...sessions.values()].filter((p) => p.tableId === body.tableId && p.foreground).length };
  },
  'POST /fishing/fire': (s, q, body) => {
    if (!body.shotId) fail(400, 'INVALID_SHOT', 'A shot needs a shotId.');
    if (s.shots.some((r) => r.shotId === body.shotId)) fail(409, 'IDEMPOTENCY_CONFLICT', 'This shot was fired.');
    if (body.tableId !== s.tableId) fail(409, 'SEAT_REQUIRED', 'Open the table first.');
    debit(s, body.stake);
    const t = fishingTable(body.tableId), hit = crypto.randomInt(3) === 0, payout = hit ? body.stake * 3 : 0;
    const row = { shotId: body.shotId, tableId: body.tableId, stake: body.stake, hit, payout, sequence: ++t.sequence };
    s.shots.unshift(row);
    s.fishWon += payout;
    t.events.push({ sequence: t.sequence, type: 'SHOT', hit, payout });
    nsp.to('table:' + body.tableId).emit('fishingEvent', table(body.tableId, t.sequence - 1));
    return Object.assign({}, row, { balance: credit(s, payout) });
  },
  'GET /fishing/record': (s) => ({ rows: s.shots }),
  'GET /fishing/ranking': (s, q) => ({ kind: q.get('kind'), period: q.get('period'), rows: rankingRows('fishWon', 'ranking') }),
};

function init(body) {
  if (!body.userId || !body.gameCode || !['SHARED_ROUND', 'INDIVIDUAL'].includes(body.roundMode)) fail(400, 'INVALID_INIT', 'userId, gameCode and roundMode are required.');
  const s = { sessionToken: token(), sessionId: token().slice(0, 12), userId: body.userId, gameCode: body.gameCode,
    roundMode: body.roundMode, gameMode: body.gameMode, balance: START_BALANCE, bets: [], history: [], betCount: 0,
    won: 0, luckyWins: 0, fishWon: 0, shots: [], hidden: {}, claimedPeriods: new Set(), recovered: new Set(),
    treasures: new Set(), luckyClaimed: false, tableId: null, foreground: true,
    awards: [{ awardId: 'CUP-' + token().slice(0, 8), name: 'Welcome cup', amount: 300, claimed: false }] };
  sessions.set(s.sessionToken, s);
  return { sessionToken: s.sessionToken, sessionId: s.sessionId, serverTime: Date.now(), user: { userId: s.userId },
    config: bridge['GET /config'](s), balance: s.balance, requestRecoveryScope: 'SESSION' };
}

function launch(req, body) {
  if (req.headers.authorization !== 'Bearer ' + MERCHANT_KEY) fail(401, 'APP_NOT_FOUND', 'Unknown merchant key.');
  if (!body.userId || !body.gameCode) fail(400, 'INVALID_LAUNCH', 'userId and gameCode are required.');
  const certificate = token(), grant = token();
  launches.set(certificate, { grant, gameCode: body.gameCode });
  return { contentCertificate: certificate, launchGrant: grant, contentSessionUrl: CONTENT_SESSION_URL };
}

function contentSession(res, body) {
  const pair = launches.get(body.certificate);
  if (!pair || pair.grant !== body.grant) fail(403, 'CONTENT_ACCESS_DENIED', 'Unknown certificate or grant.');
  launches.delete(body.certificate);
  const session = token();
  contentSessions.add(session);
  res.setHeader('Set-Cookie', ['cv_session=' + session + '; Secure; HttpOnly', 'cv_game=' + pair.gameCode + '; Secure']);
  return { entry: '/content/' + pair.gameCode + '/index.html' };
}

function hasContentCookie(req) {
  return (req.headers.cookie || '').split(/;\s*/).some((c) => c.startsWith('cv_session=') && contentSessions.has(c.slice(11)));
}

function handle(req, res, text) {
  const url = new URL(req.url, 'https://localhost');
  if (req.method === 'GET' && url.pathname.startsWith('/content/')) {
    const ok = hasContentCookie(req);
    res.writeHead(ok ? 200 : 403, { 'content-type': 'text/html' });
    return res.end(ok ? '<!doctype html><html><head></head><body></body></html>' : 'Forbidden');
  }
  let body;
  try { body = text ? JSON.parse(text) : {}; } catch (e) { fail(400, 'INVALID_JSON', 'The body is not JSON.'); }
  if (req.method === 'POST' && url.pathname === '/content/session') return contentSession(res, body);
  if (req.method === 'POST' && url.pathname === API + '/launch') return launch(req, body);
  const route = bridge[req.method + ' ' + url.pathname.slice(API.length)];
  if (!url.pathname.startsWith(API + '/') || !(route || url.pathname === API + '/init' && req.method === 'POST')) fail(404, 'NOT_FOUND', 'No such endpoint.');
  const bearer = (req.headers.authorization || '').replace(/^Bearer /, '');
  if (url.pathname === API + '/init') return bearer ? init(body) : fail(401, 'V2_SESSION_INVALID', 'A player token is required.');
  const s = sessions.get(bearer);
  if (!s) fail(401, 'V2_SESSION_INVALID', 'The session token is not valid.');
  return route(s, url.searchParams, body);
}

const server = https.createServer({ key: fs.readFileSync(path.join(cert, 'key.pem')), cert: fs.readFileSync(path.join(cert, 'cert.pem')) }, (req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    let status = 200, answer;
    try { answer = handle(req, res, text); } catch (e) {
      status = e.status || 500;
      answer = { code: e.code || 'SERVER_ERROR', message: e.message };
    }
    if (res.headersSent || res.writableEnded) return;
    res.writeHead(status, { 'content-type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
});

const io = new Server(server);
const nsp = io.of('/fah-swe-v2');
nsp.use((socket, next) => {
  const s = sessions.get((socket.handshake.auth || {}).sessionToken);
  if (!s || s.closed) return next(new Error('V2_SESSION_INVALID'));
  socket.data.session = s;
  next();
});
nsp.on('connection', (socket) => {
  const s = socket.data.session;
  socket.join('session:' + s.sessionToken);
  socket.on('resync', (ack) => { if (typeof ack === 'function') ack({ balance: s.balance, round: roundView(s) }); });
  socket.on('fishing:subscribe', (sub) => {
    const t = tables.get(sub && sub.tableId);
    if (!t) return;
    for (const room of socket.rooms) if (room.startsWith('table:')) socket.leave(room);
    socket.join('table:' + sub.tableId);
    if (Number(sub.after) > t.sequence) socket.emit('fishingResyncRequired', { tableId: sub.tableId, sequence: t.sequence });
    else socket.emit('fishingEvent', table(sub.tableId, Number(sub.after)));
  });
});

setInterval(tick, 100);
server.listen(PORT, () => console.log('game-server stand-in on https://localhost:' + PORT + API));
