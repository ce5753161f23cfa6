/*
 * Drives the host-facing side of the SDK under Robolectric. It opens a game the way
 * ExampleActivity does, launches from a merchant key through CyteNiaV2Controller, preloads and
 * then reveals with CyteNiaV2Sdk, and closes. The other tests check how launch and content
 * failures reach the callbacks as an error code with a user-facing message, how the WebViewClient
 * holds navigation to the game's content origin, and which API URLs the controller refuses. The
 * shared view, callbacks, API and helpers come from StandInTest, and events collects what the
 * callbacks heard as strings such as "loaded" or "error CODE message".
 */
package com.cytenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cytenia.sdk.example.ExampleActivity;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;

import org.chromium.support_lib_glue.ShadowRhinoWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class HostJobsTest extends StandInTest {
    @Test public void opensAProtectedGameAsTheExampleDoes() throws Exception {
        // merchantLaunch supplies the certificate, grant and content session URL that
        // ExampleActivity expects as extras.
        JsonObject issued = merchantLaunch("FISH_2", "SHARED_ROUND");
        // The extras use the names ExampleActivity reads; mode is HALF here, so the FULL default
        // is not used.
        Intent intent = new Intent().putExtra("game", "FISH_2").putExtra("roundMode", "SHARED_ROUND").putExtra("mode", CyteNiaV2Sdk.HALF)
            .putExtra("playerToken", "player-token").putExtra("userId", "u1")
            .putExtra("contentSessionUrl", issued.get("contentSessionUrl").getAsString())
            .putExtra("certificate", issued.get("contentCertificate").getAsString()).putExtra("grant", issued.get("launchGrant").getAsString());
        // setup() runs onCreate, so openGame has already started when the activity is returned.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        await("onLoaded", () -> heard().contains("onLoaded"));
        // ExampleActivity logs each callback under CyteNiaExample, so the log serves as the event
        // record: exactly loading then loaded, with no error.
        assertEquals("onLoading,onLoaded", heard());
        // After loading, the content origin holds a cv_session cookie of word characters followed
        // by cv_game naming the game.
        assertTrue(CookieManager.getInstance().getCookie("https://content.vendor.example/content/FISH_2/index.html").matches("cv_session=\\w+; cv_game=FISH_2"));
        // ExampleActivity creates its WebView in code and sets it as the content view, so it is
        // the first child of android.R.id.content; pointing view at it lets js() run in the
        // activity's page.
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("\"object\"", js("typeof window.CyteNiaMerchantGameRuntimeV2"));
    }

    private static String heard() {
        // Joins the logged messages with commas, for example "onLoading,onLoaded".
        return ShadowLog.getLogsForTag("CyteNiaExample").stream().map(log -> log.msg).collect(Collectors.joining(","));
    }

    @Test public void launchesFromAMerchantAccessToken() {
        CyteNiaV2Controller controller = new CyteNiaV2Controller(view, API, callbacks);
        // configure runs before the launch, with the same game, round mode and mode 3 as the
        // access-token call.
        controller.configure("FISH_2", "SHARED_ROUND", 3, "player-token", "u1");
        controller.loadProtectedGameFromAccessToken(MERCHANT_KEY, "u1", "FISH_2", "SHARED_ROUND", 3);
        awaitEvent("loaded");
        assertEquals("[loading, loaded]", events.toString());
        assertNotNull(CookieManager.getInstance().getCookie("https://content.vendor.example/content/FISH_2/index.html"));
    }

    @Test public void preloadsThenReveals() throws Exception {
        CyteNiaV2Sdk sdk = new CyteNiaV2Sdk(view, API, callbacks);
        // openGame() without a launch throws until a preload exists, and again after closeGame, so
        // a preload can be revealed only once.
        assertThrows(IllegalStateException.class, sdk::openGame);
        sdk.preloadGame(launch("SHARED_ROUND"));
        // The preload keeps the view INVISIBLE while the game loads; only openGame() makes it
        // VISIBLE.
        assertEquals(View.INVISIBLE, view.getVisibility());
        awaitEvent("loaded");
        sdk.openGame();
        assertEquals(View.VISIBLE, view.getVisibility());
        sdk.closeGame();
        assertThrows(IllegalStateException.class, sdk::openGame);
    }

    @Test public void closeTearsDownAndNothingQueuedReachesTheHost() throws Exception {
        CyteNiaV2Sdk sdk = openGame("SHARED_ROUND");
        // init comes first so the session exists; clearing events afterwards leaves only what
        // follows.
        call("window.CyteNiaMerchantGameRuntimeV2.init()");
        events.clear();
        // These calls produce answers and callbacks that would reach the host after a delay.
        js("var R = window.CyteNiaMerchantGameRuntimeV2; R.setDisplayMode(2); R.getBalance(); window.CatStreamCyteNiaV2Bridge.requestRecharge()");
        sdk.closeGame();
        // The sleep lets background work finish and idle() runs what it posted to the main looper;
        // events stays empty, so nothing queued before closeGame reaches the host.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", events.toString());
        // Teardown hides the view, loads about:blank and removes the bridge interface.
        assertEquals(View.GONE, view.getVisibility());
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(view).getJavascriptInterface("CatStreamCyteNiaV2Bridge"));
        // clearCache is a separate step and clears both the cache and the history.
        sdk.clearCache();
        assertTrue(shadowOf(view).wasClearCacheCalled() && shadowOf(view).wasClearHistoryCalled());
    }

    @Test public void refusesIncompleteLaunchesAndCallsOffTheUiThread() throws Exception {
        String url = "https://content.vendor.example/content/session";
        // The Launch constructor checks its own fields: a lower-case game code, the round mode
        // "TOURNAMENT", mode 1 with INDIVIDUAL where mode 2 passes, and a blank player token each
        // throw.
        assertThrows(IllegalArgumentException.class, () -> new CyteNiaV2Sdk.Launch("fish", "SHARED_ROUND", 3, "t", "u", url, "c", "g"));
        assertThrows(IllegalArgumentException.class, () -> new CyteNiaV2Sdk.Launch("FISH", "TOURNAMENT", 3, "t", "u", url, "c", "g"));
        assertThrows(IllegalArgumentException.class, () -> new CyteNiaV2Sdk.Launch("FISH", "INDIVIDUAL", 1, "t", "u", url, "c", "g"));
        assertThrows(IllegalArgumentException.class, () -> new CyteNiaV2Sdk.Launch("FISH", "INDIVIDUAL", 2, " ", "u", url, "c", "g"));
        CyteNiaV2Sdk sdk = new CyteNiaV2Sdk(view, API, callbacks);
        assertThrows(IllegalArgumentException.class, () -> sdk.openGame(null));
        CyteNiaV2Sdk.Launch launch = new CyteNiaV2Sdk.Launch("FISH", "INDIVIDUAL", 2, "t", "u", url, "c", "g");
        Throwable[] thrown = {null};
        // openGame from a thread other than the main one throws IllegalStateException; the array
        // carries it out of the lambda, and join() waits for the thread before the check.
        Thread other = new Thread(() -> { try { sdk.openGame(launch); } catch (Throwable t) { thrown[0] = t; } });
        other.start();
        other.join();
        assertTrue(thrown[0] instanceof IllegalStateException);
    }

    @Test public void launchErrorsReachTheHostThroughReportError() throws Exception {
        Map<String, MockResponse> answers = new HashMap<>();
        String apiUrl = mockApi(answers);
        // Each row gives the status, the body of the launch answer and how events must begin. The
        // code is read from a top-level "code" or a nested "error.code"; a 401 reports
        // sessionExpired before the error; a non-JSON 500 becomes GAME_STARTUP_FAILED; a 200
        // without launchGrant becomes CONTENT_AUTHORIZATION_MISSING.
        String[][] cases = {
            {"401", "{\"code\":\"USER_SESSION_INVALID\"}", "sessionExpired, error USER_SESSION_INVALID Your game session expired. Sign in and reopen the game."},
            {"403", "{\"error\":{\"code\":\"APP_SUSPENDED\"}}", "error APP_SUSPENDED The merchant application is not active or is configured incorrectly. Contact the app administrator."},
            {"500", "<html>down</html>", "error GAME_STARTUP_FAILED The game could not start. Reopen it and share this error code with the app administrator."},
            {"200", "{\"contentCertificate\":\"c\",\"contentSessionUrl\":\"https://content.vendor.example/content/session\"}", "error CONTENT_AUTHORIZATION_MISSING The game could not start."},
        };
        for (String[] c : cases) {
            // The answers map is keyed by "METHOD path" and replaced on each pass, so the same
            // server gives the next case's answer.
            answers.put("POST /fah-swe/v2/launch", answer(Integer.parseInt(c[0]), c[1]));
            events.clear();
            CyteNiaV2Controller controller = new CyteNiaV2Controller(view, apiUrl, callbacks);
            controller.configure("FISH_2", "SHARED_ROUND", 3, "player-token", "u1");
            controller.loadProtectedGameFromAccessToken(MERCHANT_KEY, "u1", "FISH_2", "SHARED_ROUND", 3);
            awaitEvent("error");
            // startsWith allows later events; the events text is the failure message.
            assertTrue(events.toString(), events.toString().startsWith("[" + c[2]));
            // Each controller is destroyed before the next is built on the same view.
            controller.destroy();
        }
    }

    @Test public void contentSessionRefusals() throws Exception {
        CyteNiaV2Sdk sdk = new CyteNiaV2Sdk(view, API, callbacks);
        String url = "https://content.vendor.example/content/session";
        // A certificate and grant that the merchant never issued are refused by the content
        // session, and CONTENT_ACCESS_DENIED with its full message is the only event.
        sdk.openGame(new CyteNiaV2Sdk.Launch("FISH_2", "INDIVIDUAL", 3, "t", "u1", url, "forged", "forged"));
        awaitEvent("error");
        assertEquals("[error CONTENT_ACCESS_DENIED Protected game authorization failed or expired. Close and reopen the game; "
            + "contact the app administrator if it continues.]", events.toString());

        // A launch issued for another game code, used with FISH_2, gives CONTENT_RESPONSE_INVALID.
        JsonObject issued = merchantLaunch("../ESCAPE", "INDIVIDUAL");
        assertContentError(sdk, new CyteNiaV2Sdk.Launch("FISH_2", "INDIVIDUAL", 3, "t", "u1", url,
            issued.get("contentCertificate").getAsString(), issued.get("launchGrant").getAsString()), "CONTENT_RESPONSE_INVALID");
        // A content session URL on a host other than the content origin gives
        // CONTENT_ORIGIN_MISMATCH.
        assertContentError(sdk, new CyteNiaV2Sdk.Launch("FISH_2", "INDIVIDUAL", 3, "t", "u1", "https://evil.example/content/session", "c", "g"),
            "CONTENT_ORIGIN_MISMATCH");

        events.clear();
        CyteNiaV2Controller controller = new CyteNiaV2Controller(view, API, callbacks);
        // saveContentCookies is private, so reflection reaches it; with an empty cookie array it
        // reports CONTENT_COOKIE_REJECTED and resets the view to about:blank.
        Method save = CyteNiaV2Controller.class.getDeclaredMethod("saveContentCookies", CookieManager.class, String.class, String[].class, int.class);
        save.setAccessible(true);
        save.invoke(controller, CookieManager.getInstance(), "https://content.vendor.example/content/FISH_2/index.html", new String[0], 0);
        awaitEvent("error");
        assertTrue(events.get(0).startsWith("error CONTENT_COOKIE_REJECTED"));
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }

    private void assertContentError(CyteNiaV2Sdk sdk, CyteNiaV2Sdk.Launch launch, String code) {
        events.clear();
        sdk.openGame(launch);
        awaitEvent("error");
        // Only the first event is checked, for "error CODE The game could not start.".
        assertTrue(events.toString(), events.get(0).startsWith("error " + code + " The game could not start."));
    }

    @Test public void guardsThePage() throws Exception {
        CyteNiaV2Controller controller = new CyteNiaV2Controller(view, API, callbacks);
        controller.configure("FISH_2", "SHARED_ROUND", 3, "player-token", "u1");
        WebViewClient client = shadowOf(view).getWebViewClient();
        String page = "https://content.vendor.example/content/FISH_2/index.html";
        // Before any load, even the game's own page is held back: true means the WebView does not
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(view, ShadowRhinoWebView.mainFrameRequest(page)));
        controller.loadProtectedGameFromAccessToken(MERCHANT_KEY, "u1", "FISH_2", "SHARED_ROUND", 3);
        awaitEvent("loaded");
        // Once loaded, other pages of the content origin pass, while another host or plain http is
        // blocked and loadGame throws for a foreign URL.
        assertFalse(client.shouldOverrideUrlLoading(view, ShadowRhinoWebView.mainFrameRequest("https://content.vendor.example/content/FISH_2/next.html")));
        assertTrue(client.shouldOverrideUrlLoading(view, ShadowRhinoWebView.mainFrameRequest("https://evil.example/content/FISH_2/index.html")));
        assertTrue(client.shouldOverrideUrlLoading(view, ShadowRhinoWebView.mainFrameRequest("http://content.vendor.example/content/FISH_2/index.html")));
        assertThrows(IllegalArgumentException.class, () -> controller.loadGame("https://evil.example/content/FISH_2/index.html"));

        events.clear();
        // With the cookies gone, loading the page gives CONTENT_ACCESS_DENIED; then an HTTP 500
        // gives CONTENT_HTTP_ERROR, and a load error with no details gives NETWORK_ERROR, in that
        // order.
        CookieManager.getInstance().removeAllCookies(null);
        controller.loadGame(page);
        client.onReceivedHttpError(view, ShadowRhinoWebView.mainFrameRequest(page), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        client.onReceivedError(view, ShadowRhinoWebView.mainFrameRequest(page), null);
        await("three errors", () -> events.size() == 3);
        // "error " is 6 characters and the code 21, so the first 27 characters are the prefix with
        // no message.
        assertEquals("error CONTENT_ACCESS_DENIED", events.get(0).substring(0, 27));
        assertTrue(events.get(1).startsWith("error CONTENT_HTTP_ERROR The game could not start."));
        assertTrue(events.get(2).startsWith("error NETWORK_ERROR Check your internet connection"));

        events.clear();
        // onRenderProcessGone returns true and reports WEBVIEW_PROCESS_EXITED; afterwards
        // configure throws, so the controller cannot be used again.
        assertTrue(client.onRenderProcessGone(view, null));
        assertEquals("[error WEBVIEW_PROCESS_EXITED The game view stopped. Close and reopen the game.]", events.toString());
        assertThrows(IllegalStateException.class, () -> controller.configure("FISH_2", "SHARED_ROUND", 3, "player-token", "u1"));
    }

    @Test public void apiUrlMustBeHttpsWithoutCredentialsQueryOrFragmentAndAWrongKeyIsRefused() {
        // An http URL with a trailing slash passes the constructor, and the launch gets an answer:
        // the wrong key yields APP_NOT_FOUND.
        CyteNiaV2Controller upgraded = new CyteNiaV2Controller(view, "http://localhost/fah-swe/v2/", callbacks);
        upgraded.configure("FISH_2", "SHARED_ROUND", 3, "player-token", "u1");
        upgraded.loadProtectedGameFromAccessToken("wrong-key", "u1", "FISH_2", "SHARED_ROUND", 3);
        awaitEvent("error");
        assertEquals("[error APP_NOT_FOUND The merchant application is not active or is configured incorrectly. Contact the app administrator.]", events.toString());
        // Another scheme, user info, a query, a fragment or null each throw; String.valueOf names
        // the failing case, "null" included.
        for (String bad : new String[] {"ftp://localhost/v2", "https://user:pw@localhost/v2", "https://localhost/v2?x=1", "https://localhost/v2#f", null}) {
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> new CyteNiaV2Controller(view, bad, callbacks));
        }
    }
}
