/*
 * Exercises the in-page runtime window.CyteNiaMerchantGameRuntimeV2 after a game has opened,
 * checking both what the page gets and what the host hears. call returns a JSON object with "ok"
 * on success or "code" and related fields on refusal, and events records the host callbacks. Some
 * tests use the default API; others open on mockApi, whose "METHOD path" answers sit in a map that
 * can be swapped mid-test, and requests lists the calls it got. The page's timers follow the main
 * Looper's clock, so polling is driven by idling that Looper forward.
 */
package com.cytenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

public class RuntimeJobsTest extends StandInTest {
    private static final String RUNTIME = "window.CyteNiaMerchantGameRuntimeV2";

    /** Records in window.heard each runtime event named, with its payload. */
    private void listen(String... names) {
        // Builds one script such as ['a','b'].forEach(...), registering a handler per name through
        // on(); assigning window.heard first drops whatever was heard before.
        js("window.heard = []; ['" + String.join("','", names) + "'].forEach(function (n) { "
            + RUNTIME + ".on(n, function (p) { window.heard.push([n, p]); }); })");
    }

    /**
     * Returns window.heard as JSON text, for example [["walletUpdate",{"balance":10000}]].
     */
    private String heard() { return js("window.heard"); }

    @Test public void bridgeRequestsResolveRejectAndReachTheHost() throws Exception {
        openGame("SHARED_ROUND");
        // init's answer holds the session, whose starting balance is 10000.
        assertEquals(10000, call(RUNTIME + ".init()").getAsJsonObject("ok").get("balance").getAsLong());
        assertEquals(10000, call(RUNTIME + ".getBalance()").get("ok").getAsLong());
        // The balance also reaches the host as "balance 10000".
        awaitEvent("balance 10000");

        // A 3000-character argument pushes the path past the bridge policy's length limit, so it
        // is refused with BRIDGE_PATH_REJECTED.
        assertEquals("BRIDGE_PATH_REJECTED", call(RUNTIME + ".results('x'.repeat(3000))").get("code").getAsString());
        JsonObject refused = call(RUNTIME + ".claimCup('NO_SUCH_AWARD')");
        assertEquals("AWARD_NOT_FOUND", refused.get("code").getAsString());
        // Refusals from the merchant and from the bridge reach the host with the same message,
        // differing only in code.
        assertTrue(events.contains("error AWARD_NOT_FOUND The merchant rejected the request. See the error code."));
        assertTrue(events.contains("error BRIDGE_PATH_REJECTED The merchant rejected the request. See the error code."));
    }

    @Test public void pushChannelConnectsResyncsAndRelaysServerEvents() throws Exception {
        openGame("SHARED_ROUND");
        listen("reconnect", "resync", "fishingEvent");
        call(RUNTIME + ".init()");
        await("resync", () -> heard().contains("\"resync\""));
        // Once init is done the push channel connects: reconnect comes first, then resync carrying
        // the balance and the current round.
        assertTrue(heard().startsWith("[[\"reconnect\",{}],[\"resync\",{\"balance\":10000,\"round\":{\"roundId\":"));
        // After fishingOpen, events for table T1 arrive over the push channel.
        call(RUNTIME + ".fishingOpen()");
        await("fishingEvent", () -> heard().contains("\"fishingEvent\",{\"tableId\":\"T1\""));
    }

    private JsonObject ok(String runtimeCall) {
        // Fails with the runtime call and its answer in the message when there is no "ok".
        JsonObject answer = call(RUNTIME + "." + runtimeCall);
        assertTrue(runtimeCall + " gave " + answer, answer.has("ok"));
        return answer;
    }

    /** Opens the game against a mock merchant API whose /init answers the body given; the push channel never comes up. */
    private Map<String, MockResponse> openOnMockApi(String initAnswer) throws Exception {
        Map<String, MockResponse> answers = new HashMap<>();
        answers.put("POST /fah-swe/v2/init", answer(200, initAnswer));
        openGame(mockApi(answers), "SHARED_ROUND");
        // The map is returned so a test can add routes after the game has opened.
        return answers;
    }

    @Test public void initStartsTheSessionWithItsToken() throws Exception {
        openGame("SHARED_ROUND");
        listen("walletUpdate", "reconnect");
        // The session from init carries the user, the game config, a sessionId, the serverTime and
        // a requestRecoveryScope.
        JsonObject session = ok("init()").getAsJsonObject("ok");
        assertEquals("u1", session.getAsJsonObject("user").get("userId").getAsString());
        assertEquals("FISH_2", session.getAsJsonObject("config").get("gameCode").getAsString());
        assertTrue(session.has("sessionId") && session.has("serverTime") && session.has("requestRecoveryScope"));
        ok("getGameConfig()");
        await("push up", () -> heard().contains("reconnect"));
        // The walletUpdate from init comes before reconnect.
        assertTrue(heard().startsWith("[[\"walletUpdate\",{\"balance\":10000}]"));
    }

    @Test public void walletAndBets() throws Exception {
        openGame("INDIVIDUAL");
        listen("walletUpdate");
        ok("init()");
        JsonObject play = ok("playIndividual({ option: 'LEFT', amount: 100 })").getAsJsonObject("ok");
        long balance = play.get("balance").getAsLong();
        // Only two balances are allowed: 10000 - 100 = 9900 when payout is 0, otherwise 10100.
        assertEquals(play.get("payout").getAsLong() == 0 ? 9900 : 10100, balance);
        assertEquals(balance, ok("getBalance()").get("ok").getAsLong());
        awaitEvent("balance " + balance);
        assertTrue(heard().endsWith("[\"walletUpdate\",{\"balance\":" + balance + "}]]"));
        // An amount past the balance is refused with INSUFFICIENT_BALANCE, and the host hears
        // "recharge".
        assertEquals("INSUFFICIENT_BALANCE", call(RUNTIME + ".playIndividual({ option: 'LEFT', amount: 99999999 })").get("code").getAsString());
        awaitEvent("recharge");
    }

    @Test public void placesASharedRoundBet() throws Exception {
        openGame("SHARED_ROUND");
        listen("reconnect", "betAccepted");
        ok("init()");
        await("push up", () -> heard().contains("reconnect"));
        // Waits for a BETTING phase with more than 1000 ms left, so the bet does not land just as
        // betting closes.
        await("a betting phase", () -> call(RUNTIME + ".roundSnapshot().then(function (r) { return r.phase === 'BETTING' && r.endsAt - Date.now() > 1000; })")
            .get("ok").getAsBoolean());
        JsonObject bet = ok("placeBet({ option: 'RIGHT', amount: 250 })").getAsJsonObject("ok");
        // 10000 - 250 = 9750.
        assertEquals(9750, bet.get("balance").getAsLong());
        await("betAccepted", () -> heard().contains("betAccepted"));
        assertEquals(1, ok("roundSnapshot()").getAsJsonObject("ok").getAsJsonArray("acceptedBets").size());
    }

    @Test public void roundsRecordsAndRewards() throws Exception {
        openGame("INDIVIDUAL");
        ok("init()");
        ok("playIndividual({ option: 'LEFT', amount: 10 })");
        ok("playIndividual({ option: 'RIGHT', amount: 20 })");
        assertTrue(ok("roundSnapshot()").getAsJsonObject("ok").has("roundId"));
        assertTrue(ok("results(5)").getAsJsonObject("ok").get("results").isJsonArray());
        // history() holds both plays; pages of one are newest first, so the first page has 20 and
        // its nextCursor leads to 10.
        assertEquals(2, ok("history()").getAsJsonArray("ok").size());
        JsonObject first = ok("historyPage(1)").getAsJsonObject("ok");
        assertEquals(20, first.getAsJsonArray("history").get(0).getAsJsonObject().get("amount").getAsInt());
        JsonObject second = ok("historyPage(1, '" + first.get("nextCursor").getAsString() + "')").getAsJsonObject("ok");
        assertEquals(10, second.getAsJsonArray("history").get(0).getAsJsonObject().get("amount").getAsInt());
        assertTrue(ok("ranking('DAILY', 5)").get("ok").isJsonArray());
        String periodId = ok("rankingBoard('WEEKLY')").getAsJsonObject("ok").get("periodId").getAsString();
        // Claiming the period named by rankingBoard echoes the same periodId back.
        assertEquals(periodId, ok("claimRanking('" + periodId + "')").getAsJsonObject("ok").get("periodId").getAsString());
        assertTrue(ok("setRankingPrivacy(true)").getAsJsonObject("ok").get("hidden").getAsBoolean());
        String awardId = ok("cupAwards()").getAsJsonArray("ok").get(0).getAsJsonObject().get("awardId").getAsString();
        assertTrue(ok("claimCup('" + awardId + "')").getAsJsonObject("ok").get("claimed").getAsBoolean());
        JsonObject recovery = ok("recoveryStatus()").getAsJsonObject("ok");
        // The recovery period key from recoveryStatus is refused with RECOVERY_UNAVAILABLE.
        assertEquals("RECOVERY_UNAVAILABLE", call(RUNTIME + ".claimRecovery('" + recovery.get("periodKey").getAsString() + "')").get("code").getAsString());
        // betCount is 2, matching the two plays above.
        assertEquals(2, ok("greedyCatState()").getAsJsonObject("ok").get("betCount").getAsInt());
        assertEquals(50, ok("claimGreedyCatTreasure('NORMAL', 1)").getAsJsonObject("ok").get("reward").getAsInt());
        assertEquals(100, ok("claimGreedyCatLucky()").getAsJsonObject("ok").get("reward").getAsInt());
        assertTrue(ok("luckyRanking()").getAsJsonObject("ok").get("rows").isJsonArray());
        assertTrue(ok("luckyPrivacy(true)").getAsJsonObject("ok").get("hidden").getAsBoolean());
    }

    @Test public void pollsTheSharedRoundOnlyWhilePushIsDown() throws Exception {
        Map<String, MockResponse> answers = openOnMockApi("{\"sessionToken\":\"s1\",\"balance\":100}");
        // The round route is added after opening, as the map allows.
        answers.put("GET /fah-swe/v2/round", answer(200, "{\"roundId\":7,\"revision\":1,\"phase\":\"BETTING\",\"acceptedBets\":[]}"));
        listen("roundUpdate", "result");
        ok("init()");
        poll();
        // One poll yields one roundUpdate whose payload is the answer's body unchanged.
        assertEquals("[[\"roundUpdate\",{\"roundId\":7,\"revision\":1,\"phase\":\"BETTING\",\"acceptedBets\":[]}]]", heard());
        // While push is marked active, a full interval passes without a round request; after it is
        // marked inactive, poll() would time out unless polling resumed.
        js("window.__cyteNiaV2SetPushActive(true)");
        int polls = requests.size();
        advance();
        assertEquals(polls, requests.size());
        js("window.__cyteNiaV2SetPushActive(false)");
        poll();
    }

    @Test public void roundUpdateOnlyOnAChangedKeyAndResultOnceSettled() throws Exception {
        Map<String, MockResponse> answers = openOnMockApi("{\"sessionToken\":\"s1\",\"balance\":100}");
        // The placeholders are the phase, the accepted bet ids and any extra fields; the revision
        // stays 4 throughout.
        String round = "{\"roundId\":7,\"revision\":4,\"phase\":\"%s\",\"acceptedBets\":[%s]%s}";
        answers.put("GET /fah-swe/v2/round", answer(200, String.format(round, "BETTING", "1", "")));
        listen("roundUpdate", "result");
        ok("init()");
        // Trace: poll one gives roundUpdate; poll two, identical, gives nothing; bets 1,2 give the
        // second; SETTLED gives the third plus result; repeating SETTLED gives nothing. So a
        // change in phase or bets counts even with the revision unchanged.
        poll();
        poll();
        answers.put("GET /fah-swe/v2/round", answer(200, String.format(round, "BETTING", "1,2", "")));
        poll();
        answers.put("GET /fah-swe/v2/round", answer(200, String.format(round, "SETTLED", "1,2", ",\"result\":{\"winner\":\"LEFT\"}")));
        poll();
        poll();
        assertEquals("roundUpdate,roundUpdate,roundUpdate,result", js("window.heard.map(function (h) { return h[0]; }).join()").replace("\"", ""));
        // The result payload holds only the roundId and the result.
        assertTrue(heard().endsWith("[\"result\",{\"roundId\":7,\"result\":{\"winner\":\"LEFT\"}}]]"));
    }

    /** Moves the page's clock past one polling interval and waits for the poll's answer to reach the page. */
    private void poll() throws InterruptedException {
        // requests holds "METHOD path" strings, so counting round GETs before advancing shows when
        // a new poll has gone out.
        int polls = (int) requests.stream().filter("GET /fah-swe/v2/round"::equals).count();
        advance();
        await("a poll", () -> requests.stream().filter("GET /fah-swe/v2/round"::equals).count() > polls);
        // The sleep lets the answer come back, and idle() then runs the work it posted to the main
        // looper so the page sees it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000)); }

    @Test public void walletMustBeAFiniteBalanceOfZeroOrMore() throws Exception {
        // A negative number, one too large for a double, a string and null are each refused as
        // WALLET_UNAVAILABLE by both init and getBalance.
        for (String balance : new String[] {"-1", "1e999", "\"100\"", "null"}) {
            events.clear();
            Map<String, MockResponse> answers = openOnMockApi("{\"sessionToken\":\"s1\",\"balance\":" + balance + "}");
            answers.put("GET /fah-swe/v2/balance", answer(200, "{\"balance\":" + balance + "}"));
            assertEquals(balance, "WALLET_UNAVAILABLE", call(RUNTIME + ".init()").get("code").getAsString());
            assertEquals(balance, "WALLET_UNAVAILABLE", call(RUNTIME + ".getBalance()").get("code").getAsString());
            // Each case opens on a new API, so the previous one is shut down.
            api.shutdown();
        }
    }

    @Test public void balancesInAnswersReachTheHost() throws Exception {
        // Trace: init's balance of -5 is refused, so its walletBalanceMinor of 9 is not reported
        // either; config's valid balance 5 wins over its walletBalanceMinor 7; round has only
        // walletBalanceMinor 1500; and "many" is ignored. Hence exactly [balance 5, balance 1500].
        Map<String, MockResponse> answers = openOnMockApi("{\"sessionToken\":\"s1\",\"balance\":-5,\"walletBalanceMinor\":9}");
        answers.put("GET /fah-swe/v2/config", answer(200, "{\"balance\":5,\"walletBalanceMinor\":7}"));
        answers.put("GET /fah-swe/v2/round", answer(200, "{\"walletBalanceMinor\":1500}"));
        answers.put("GET /fah-swe/v2/results", answer(200, "{\"balance\":\"many\"}"));
        events.clear();
        call(RUNTIME + ".init()");
        ok("getGameConfig()");
        ok("roundSnapshot()");
        ok("results()");
        awaitEvent("balance 1500");
        assertEquals("[balance 5, balance 1500]", events.toString());
    }

    @Test public void bridgeErrorsRejectWithTheirCodes() throws Exception {
        Map<String, MockResponse> answers = openOnMockApi("{\"sessionToken\":\"s1\",\"balance\":1}");
        // Non-JSON gives INVALID_RESPONSE; success false with a code gives that code; a nested
        // error.code is read too; a 503 gives REQUEST_FAILED; and a stopped server gives
        // NETWORK_ERROR.
        answers.put("GET /fah-swe/v2/config", answer(200, "not json"));
        answers.put("GET /fah-swe/v2/balance", answer(200, "{\"success\":false,\"code\":\"V2_SESSION_INVALID\"}"));
        answers.put("GET /fah-swe/v2/round", answer(200, "{\"error\":{\"code\":\"INSUFFICIENT_FUNDS\"}}"));
        answers.put("GET /fah-swe/v2/results", answer(503, "{}"));
        ok("init()");
        events.clear();
        assertEquals("INVALID_RESPONSE", call(RUNTIME + ".getGameConfig()").get("code").getAsString());
        assertEquals("V2_SESSION_INVALID", call(RUNTIME + ".getBalance()").get("code").getAsString());
        assertEquals("INSUFFICIENT_FUNDS", call(RUNTIME + ".roundSnapshot()").get("code").getAsString());
        assertEquals("REQUEST_FAILED", call(RUNTIME + ".results()").get("code").getAsString());
        api.shutdown();
        assertEquals("NETWORK_ERROR", call(RUNTIME + ".getGameConfig()").get("code").getAsString());
        awaitEvent("error NETWORK_ERROR");
        // V2_SESSION_INVALID also raises sessionExpired, and INSUFFICIENT_FUNDS raises recharge,
        // each before its error; the shared message is cut off so only codes are compared.
        assertEquals("[error INVALID_RESPONSE, sessionExpired, error V2_SESSION_INVALID, recharge, error INSUFFICIENT_FUNDS, error REQUEST_FAILED, error NETWORK_ERROR]",
            events.toString().replace(" The merchant rejected the request. See the error code.", ""));
    }

    @Test public void fishingFireMarksDefinitiveCodes() throws Exception {
        Map<String, MockResponse> answers = openOnMockApi("{\"sessionToken\":\"s1\",\"balance\":1}");
        ok("init()");
        for (String code : new String[] {"TARGET_UNAVAILABLE", "GAME_BUSY"}) {
            answers.put("POST /fah-swe/v2/fishing/fire", answer(409, "{\"code\":\"" + code + "\"}"));
            JsonObject refused = call(RUNTIME + ".fishingFire({ shotId: 's' })");
            assertEquals(code, refused.get("code").getAsString());
            // Both answers are 409, yet definitive is true for TARGET_UNAVAILABLE and false for
            // GAME_BUSY.
            assertEquals(code, !"GAME_BUSY".equals(code), refused.get("definitive").getAsBoolean());
        }
    }

    @Test public void fishingTable() throws Exception {
        openGame("SHARED_ROUND");
        listen("fishingEvent");
        ok("init()");
        assertEquals("T1", ok("fishingOpen()").getAsJsonObject("ok").get("tableId").getAsString());
        JsonObject table = ok("fishingChangeTable('T2')").getAsJsonObject("ok");
        await("T2's events", () -> heard().contains("\"tableId\":\"T2\""));
        JsonObject shot = ok("fishingFire({ tableId: 'T2', shotId: 'shot-1', stake: 10 })").getAsJsonObject("ok");
        // The shot's sequence is one past the sequence the table change returned.
        assertEquals(table.get("sequence").getAsInt() + 1, shot.get("sequence").getAsInt());
        await("the shot's event", () -> heard().contains("\"type\":\"SHOT\""));
        assertEquals(shot.get("sequence"), ok("fishingSnapshot('T2', 0)").getAsJsonObject("ok").get("sequence"));
        assertEquals(1, ok("fishingPresence('T2', true)").getAsJsonObject("ok").get("players").getAsInt());
        assertEquals("shot-1", ok("fishingRecord()").getAsJsonArray("ok").get(0).getAsJsonObject().get("shotId").getAsString());
        assertTrue(ok("fishingRanking('PAYOUT', 'DAILY')").getAsJsonObject("ok").get("rows").isJsonArray());
        // A stake of 0 is refused with definitive set.
        assertTrue(call(RUNTIME + ".fishingFire({ tableId: 'T2', shotId: 'shot-2', stake: 0 })").get("definitive").getAsBoolean());
    }

    @Test public void bridgeRefusesBadTablesAndDisplayModesSilently() throws Exception {
        openGame("SHARED_ROUND");
        listen("fishingEvent", "reconnect");
        ok("init()");
        await("push up", () -> heard().contains("reconnect"));
        // The negative value for T1, the 101-character table id, and display modes 1 and 5 go
        // nowhere, while T3 with 0 and mode 3 pass.
        js("var B = window.CatStreamCyteNiaV2Bridge; B.notifyFishingTable('T1', -1); B.notifyFishingTable('T'.repeat(101), 0); B.notifyFishingTable('T3', 0);"
            + " B.setDisplayMode(1); B.setDisplayMode(5); B.setDisplayMode(3)");
        await("T3's events", () -> heard().contains("\"tableId\":\"T3\""));
        assertEquals(1, js("window.heard.filter(function (h) { return h[0] === 'fishingEvent'; }).length").length());
        assertEquals("[display 3]", events.stream().filter(e -> e.startsWith("display")).collect(Collectors.toList()).toString());
    }

    @Test public void displayModeRechargeCloseAndDestroy() throws Exception {
        openGame("SHARED_ROUND");
        listen("walletUpdate");
        ok("init()");
        // setDisplayMode returns true for 2 and false for 4.
        assertEquals("true,false", js("[" + RUNTIME + ".setDisplayMode(2), " + RUNTIME + ".setDisplayMode(4)].join()").replace("\"", ""));
        js("window.CatStreamCyteNiaV2Bridge.requestRecharge()");
        assertTrue(ok("close()").getAsJsonObject("ok").get("closed").getAsBoolean());
        awaitEvent("close");
        assertTrue(events.containsAll(Arrays.asList("display 2", "recharge")));
        // After destroy, a walletUpdate emitted in the page reaches no listener, so heard keeps
        // only the one from init.
        js(RUNTIME + ".destroy(); window.__cyteNiaV2Emit('walletUpdate', { balance: 1 })");
        assertEquals("[[\"walletUpdate\",{\"balance\":10000}]]", heard());
    }

    @Test public void gameNoticesGoToTheHostPage() throws Exception {
        List<String> notices = new ArrayList<>();
        // The host page exposes CyteNiaHost; a CYTENIA_GAME_NOTICE from the game is passed on as
        // JSON with source, type and the event's detail.
        view.addJavascriptInterface(new Object() {
            @JavascriptInterface public void postMessage(String message) { notices.add(message); }
        }, "CyteNiaHost");
        openGame("SHARED_ROUND");
        js("window.dispatchEvent(new CustomEvent('CYTENIA_GAME_NOTICE', { detail: { kind: 'jackpot' } }))");
        assertEquals("[{\"source\":\"cytenia-game\",\"type\":\"CYTENIA_GAME_NOTICE\",\"detail\":{\"kind\":\"jackpot\"}}]", notices.toString());
    }
}
