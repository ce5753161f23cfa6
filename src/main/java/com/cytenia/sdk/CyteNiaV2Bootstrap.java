/*
 * Produces the JavaScript that the WebView runs to expose the V2 game runtime as
 * window.CyteNiaMerchantGameRuntimeV2. Every runtime method goes through one internal call(). That
 * function passes method, path, JSON body, the current session token and a fresh request id to the
 * native CatStreamCyteNiaV2Bridge.request. It then holds the promise in a pending map until native
 * code answers through window.__cyteNiaV2Resolve. Games receive events through on() and emit(),
 * which are fed by runtime calls, by native code via window.__cyteNiaV2Emit, and by round polling.
 * init() must come first: it swaps in the server session token, checks the wallet and starts
 * shared-round polling.
 */
package com.cytenia.sdk;

import org.json.JSONObject;

/**
 * Holds only the static script template. The script keeps all its state in closure variables, so
 * the window.__cyteNiaV2Installed guard makes re-running it in the same page a no-op that leaves
 * the first runtime in place. CYTENIA_GAME_NOTICE events are forwarded to
 * window.CyteNiaHost.postMessage when that host exists, and errors are swallowed. init and
 * getBalance reject with code WALLET_UNAVAILABLE unless balance is a finite number of at least
 * zero. In init this check runs after the token was already replaced and reported, and it skips
 * polling. placeBet and playIndividual emit walletUpdate only for such a balance.
 */
final class CyteNiaV2Bootstrap {
    /**
     * Not instantiable; callers use build directly.
     */
    private CyteNiaV2Bootstrap() {}

    // Builds the script that installs the V2 game runtime into the page.
    static String build(String gameCode, String roundMode, int mode, String playerToken, String userId) {
        // Each string becomes a JSON string literal, quotes and escapes included, so a value
        // containing a quote or backslash stays inside its literal when spliced into the script;
        // mode is an int and is concatenated bare. gameCode, roundMode and gameMode are sent in
        // the init body and copied into window.CyteNiaGameRuntimeConfig, userId goes only into
        // init, and the player token accompanies every bridge request until init replaces it with
        // r.sessionToken.
        String g = JSONObject.quote(gameCode), r = JSONObject.quote(roundMode), t = JSONObject.quote(playerToken), u = JSONObject.quote(userId);
        // Request ids are 'r', a per-page counter, '_' and the millisecond clock, so r3_<ms> is
        // the third call. __cyteNiaV2Resolve deletes the entry before settling, so a repeated or
        // unknown id is ignored, and a failure payload lacking message or code rejects with
        // REQUEST_FAILED. In SHARED_ROUND mode, polling GETs /round every 2000 ms and emits
        // roundUpdate only when the roundId:revision:phase:betCount key changes. For example,
        // 7:4:SETTLED:2 becoming 7:4:SETTLED:3 emits again. It also emits result once phase is
        // SETTLED with a result, and poll errors are dropped. setDisplayMode accepts only 2 or 3.
        return "(function(){\n" +
            "  'use strict';\n" +
            "  if (window.__cyteNiaV2Installed) return;\n" +
            "  window.__cyteNiaV2Installed = true;\n" +
            "  var gameCode = " + g + ";\n" +
            "  var roundMode = " + r + ";\n" +
            "  var gameMode = " + mode + ";\n" +
            "  var userId = " + u + ";\n" +
            "  var currentToken = " + t + ";\n" +
            "  var pending = {};\n" +
            "  var reqCounter = 0;\n" +
            "  var pollTimer = null;\n" +
            "  var listeners = {};\n" +
            "  window.addEventListener('CYTENIA_GAME_NOTICE', function(event) {\n" +
            "    try { if (window.CyteNiaHost && typeof window.CyteNiaHost.postMessage === 'function') window.CyteNiaHost.postMessage(JSON.stringify({ source:'cytenia-game', type:'CYTENIA_GAME_NOTICE', detail:(event && event.detail) || {} })); } catch (_) {}\n" +
            "  });\n" +
            "  window.__cyteNiaV2Resolve = function(requestId, ok, payload) {\n" +
            "    var p = pending[requestId];\n" +
            "    if (!p) return;\n" +
            "    delete pending[requestId];\n" +
            "    if (ok) { p.resolve(payload); } else {\n" +
            "      var e = new Error((payload && payload.message) || 'REQUEST_FAILED');\n" +
            "      e.code = (payload && payload.code) || 'REQUEST_FAILED';\n" +
            "      p.reject(e);\n" +
            "    }\n" +
            "  };\n" +
            "  function call(method, path, body) {\n" +
            "    return new Promise(function(resolve, reject) {\n" +
            "      var requestId = 'r' + (++reqCounter) + '_' + Date.now();\n" +
            "      pending[requestId] = { resolve: resolve, reject: reject };\n" +
            "      window.CatStreamCyteNiaV2Bridge.request(method, path, body ? JSON.stringify(body) : '', currentToken, requestId);\n" +
            "    });\n" +
            "  }\n" +
            "  function on(event, listener) {\n" +
            "    (listeners[event] = listeners[event] || []).push(listener);\n" +
            "    return function () { var a = listeners[event]; if (a) { var i = a.indexOf(listener); if (i >= 0) a.splice(i, 1); } };\n" +
            "  }\n" +
            "  function emit(event, payload) {\n" +
            "    (listeners[event] || []).forEach(function (l) { try { l(payload); } catch (e) { } });\n" +
            "  }\n" +
            "  window.__cyteNiaV2Emit = emit;\n" +
            "  function startPolling() {\n" +
            "    if (roundMode !== 'SHARED_ROUND' || pollTimer) return;\n" +
            "    var lastRoundKey = null;\n" +
            "    pollTimer = setInterval(function () {\n" +
            "      call('GET', '/round').then(function (snapshot) {\n" +
            "        var roundKey = snapshot.roundId + ':' + snapshot.revision + ':' + snapshot.phase + ':' + (snapshot.acceptedBets || []).length;\n" +
            "        if (roundKey !== lastRoundKey) {\n" +
            "          lastRoundKey = roundKey;\n" +
            "          emit('roundUpdate', snapshot);\n" +
            "          if (snapshot.phase === 'SETTLED' && snapshot.result) emit('result', { roundId: snapshot.roundId, result: snapshot.result });\n" +
            "        }\n" +
            "      }).catch(function () { });\n" +
            "    }, 2000);\n" +
            "  }\n" +
            "  function stopPolling() { if (pollTimer) { clearInterval(pollTimer); pollTimer = null; } }\n" +
            "  window.__cyteNiaV2SetPushActive = function (active) { if (active) stopPolling(); else startPolling(); emit(active?'reconnect':'disconnect',{}); };\n" +
            "  window.CyteNiaGameRuntimeConfig = { runtimeMode: 'V2', sessionToken: currentToken, gameCode: gameCode, roundMode: roundMode, gameMode: gameMode };\n" +
            "  window.CyteNiaMerchantGameRuntimeV2 = {\n" +
            "    init: function () {\n" +
            "      return call('POST', '/init', { userId: userId, gameCode: gameCode, roundMode: roundMode, gameMode: gameMode }).then(function (r) {\n" +
            "        currentToken = r.sessionToken;\n" +
            "        if (window.CatStreamCyteNiaV2Bridge.notifySessionReady) window.CatStreamCyteNiaV2Bridge.notifySessionReady(currentToken);\n" +
            "        if (typeof r.balance !== 'number' || !isFinite(r.balance) || r.balance < 0) {\n" +
            "          return Promise.reject(Object.assign(new Error('WALLET_UNAVAILABLE'), { code: 'WALLET_UNAVAILABLE' }));\n" +
            "        }\n" +
            "        emit('walletUpdate', { balance: r.balance });\n" +
            "        startPolling();\n" +
            "        return { requestRecoveryScope: r.requestRecoveryScope, sessionId: r.sessionId, serverTime: r.serverTime, user: r.user, config: r.config, balance: r.balance };\n" +
            "      });\n" +
            "    },\n" +
            "    setDisplayMode: function (mode) { if(mode!==2&&mode!==3)return false;if(window.CatStreamCyteNiaV2Bridge&&window.CatStreamCyteNiaV2Bridge.setDisplayMode){window.CatStreamCyteNiaV2Bridge.setDisplayMode(mode);window.CyteNiaGameRuntimeConfig.gameMode=mode;return true;}return false; },\n" +
            "    fishingOpen: function () { return call('POST','/fishing/open',{}).then(function(r){if(window.CatStreamCyteNiaV2Bridge.notifyFishingTable)window.CatStreamCyteNiaV2Bridge.notifyFishingTable(r.tableId,r.sequence);return r;}); },\n" +
            "    fishingChangeTable: function (tableId) { return call('POST','/fishing/change-table',{tableId:tableId}).then(function(r){if(window.CatStreamCyteNiaV2Bridge.notifyFishingTable)window.CatStreamCyteNiaV2Bridge.notifyFishingTable(r.tableId,r.sequence);return r;}); },\n" +
            "    fishingSnapshot: function (tableId,after) { return call('POST','/fishing/snapshot',{tableId:tableId,after:after,foreground:!document.hidden}); },\n" +
            "    fishingFire: function (shot) { return call('POST','/fishing/fire',shot).catch(function(e){if(['INVALID_SHOT','INVALID_STAKE','STALE_CONFIG','TARGET_UNAVAILABLE','FIRE_RATE_LIMIT','FAST_UNAVAILABLE','SESSION_INACTIVE','SEAT_REQUIRED','MAINTENANCE','GAME_UNAVAILABLE','WALLET_DEBIT_OR_VALUE_REJECTED','INSUFFICIENT_BALANCE','PLAYER_NOT_FOUND','WALLET_VALUE_INVALID','IDEMPOTENCY_CONFLICT'].indexOf(e.code)>=0)e.definitive=true;throw e;}); },\n" +
            "    fishingPresence: function (tableId,foreground) { return call('POST','/fishing/presence',{tableId:tableId,foreground:foreground}); },\n" +
            "    fishingRecord: function () { return call('GET','/fishing/record').then(function(r){return r.rows;}); },\n" +
            "    fishingRanking: function (kind,period) { return call('GET','/fishing/ranking?kind='+encodeURIComponent(kind)+'&period='+encodeURIComponent(period)); },\n" +
            "    getGameConfig: function () { return call('GET', '/config'); },\n" +
            "    getBalance: function () { return call('GET', '/balance').then(function (r) {\n" +
            "      if (typeof r.balance !== 'number' || !isFinite(r.balance) || r.balance < 0) {\n" +
            "        return Promise.reject(Object.assign(new Error('WALLET_UNAVAILABLE'), { code: 'WALLET_UNAVAILABLE' }));\n" +
            "      }\n" +
            "      return r.balance;\n" +
            "    }); },\n" +
            "    placeBet: function (request) {\n" +
            "      return call('POST', '/place-bet', request).then(function (r) {\n" +
            "        if (typeof r.balance === 'number' && isFinite(r.balance) && r.balance >= 0) {\n" +
            "          emit('walletUpdate', { balance: r.balance });\n" +
            "        }\n" +
            "        return r;\n" +
            "      });\n" +
            "    },\n" +
            "    roundSnapshot: function () { return call('GET', '/round'); },\n" +
            "    playIndividual: function (request) {\n" +
            "      return call('POST', '/play-individual', request).then(function (r) {\n" +
            "        if (typeof r.balance === 'number' && isFinite(r.balance) && r.balance >= 0) {\n" +
            "          emit('walletUpdate', { balance: r.balance });\n" +
            "        }\n" +
            "        return r;\n" +
            "      });\n" +
            "    },\n" +
            "    results: function (limit) { return call('GET', '/results?limit=' + encodeURIComponent(limit || 30)); },\n" +
            "    historyPage: function (limit,cursor) { return call('GET', '/history?limit='+encodeURIComponent(limit||20)+(cursor?'&cursor='+encodeURIComponent(cursor):'')); },\n" +
            "    history: function (limit) { return call('GET', '/history?limit=' + encodeURIComponent(limit || 20)).then(function (r) { return r.history; }); },\n" +
            "    cupAwards: function () { return call('GET', '/cup-awards').then(function (r) { return r.awards; }); },\n" +
            "    recoveryStatus: function () { return call('GET','/manual-recovery'); },\n" +
            "    claimRecovery: function (periodKey) { return call('POST','/manual-recovery/claim',{periodKey:periodKey}).then(function(r){if(typeof r.balance==='number')emit('walletUpdate',{balance:r.balance});return r;}); },\n" +
            "    claimCup: function (awardId) { return call('POST', '/cup-claim', {awardId:awardId}).then(function (r) { return r.award; }); },\n" +
            "    greedyCatState: function () { return call('GET', '/greedy-cat/state'); },\n" +
            "    claimGreedyCatTreasure: function (mode, tier) { return call('POST', '/greedy-cat/treasure-claim', { mode: mode, tier: tier }); },\n" +
            "    claimGreedyCatLucky: function () { return call('POST', '/greedy-cat/lucky-claim'); },\n" +
            "    luckyRanking: function (kind) { return call('GET', '/lucky-ranking?kind='+encodeURIComponent(kind||'WEEKLY')); },\n" +
            "    luckyPrivacy: function (hidden) { return call('POST', '/lucky-privacy', {hidden:hidden}); },\n" +
            "    ranking: function (period, limit) { return call('GET', '/ranking?kind=' + encodeURIComponent(period || 'DAILY') + '&limit=' + encodeURIComponent(limit || 20)).then(function (r) { return r.ranking; }); },\n" +
            "    on: on,\n" +
            "    rankingBoard: function (kind) { return call('GET','/ranking?kind='+encodeURIComponent(kind||'WEEKLY')); },\n" +
            "    claimRanking: function (periodId) { return call('POST','/ranking/claim',{periodId:periodId}); },\n" +
            "    setRankingPrivacy: function (hidden) { return call('POST','/ranking/privacy',{hidden:hidden}); },\n" +
            "    close: function () { stopPolling(); return call('POST', '/close').catch(function () { }); },\n" +
            "    destroy: function () { stopPolling(); listeners = {}; return Promise.resolve(); },\n" +
            "  };\n" +
            "})();";
    }
}
