package com.cytenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

public class RuntimeJobsTest extends StandInTest {
    private static final String RUNTIME = "window.CyteNiaMerchantGameRuntimeV2";

    /** Records in window.heard each runtime event named, with its payload. */
    private void listen(String... names) {
        js("window.heard = []; ['" + String.join("','", names) + "'].forEach(function (n) { "
            + RUNTIME + ".on(n, function (p) { window.heard.push([n, p]); }); })");
    }

    private String heard() { return js("window.heard"); }

    @Test public void bridgeRequestsResolveRejectAndReachTheHost() throws Exception {
        openGame("SHARED_ROUND");
        assertEquals(10000, call(RUNTIME + ".init()").getAsJsonObject("ok").get("balance").getAsLong());
        assertEquals(10000, call(RUNTIME + ".getBalance()").get("ok").getAsLong());
        awaitEvent("balance 10000");

        assertEquals("BRIDGE_PATH_REJECTED", call(RUNTIME + ".results('x'.repeat(3000))").get("code").getAsString());
        JsonObject refused = call(RUNTIME + ".claimCup('NO_SUCH_AWARD')");
        assertEquals("AWARD_NOT_FOUND", refused.get("code").getAsString());
        assertTrue(events.contains("error AWARD_NOT_FOUND The merchant rejected the request. See the error code."));
        assertTrue(events.contains("error BRIDGE_PATH_REJECTED The merchant rejected the request. See the error code."));
    }

    @Test public void pushChannelConnectsResyncsAndRelaysServerEvents() throws Exception {
        openGame("SHARED_ROUND");
        listen("reconnect", "resync", "fishingEvent");
        call(RUNTIME + ".init()");
        await("resync", () -> heard().contains("\"resync\""));
        assertTrue(heard().startsWith("[[\"reconnect\",{}],[\"resync\",{\"balance\":10000,\"round\":{\"roundId\":"));
        call(RUNTIME + ".fishingOpen()");
        await("fishingEvent", () -> heard().contains("\"fishingEvent\",{\"tableId\":\"T1\""));
    }
}
