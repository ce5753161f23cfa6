/*
 * Base class for Robolectric tests that run the SDK against a local game server over HTTPS. Each
 * test gets a fresh Activity with a WebView as its content, and one Callbacks object turns every
 * SDK callback into a short text event in events. Tests get a launch by posting to the API as a
 * merchant backend would, open the game through CyteNiaV2Sdk, and then wait on events or page
 * state by polling while idling the main looper. js and call run script in the page and read its
 * result back at once. mockApi can swap in a MockWebServer that records each request and is shut
 * down after the test.
 */
package com.cytenia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Tests against the game-server stand-in, with a WebView on an Activity's screen and callbacks that record what they hear. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    /**
     * Fixed API base on localhost, which merchantLaunch always uses. openGame(apiUrl, ...) can
     * point the SDK at mockApi's URL, so the launch still comes from this API while the SDK talks
     * to the mock.
     */
    static final String API = "https://localhost/fah-swe/v2";
    static final String MERCHANT_KEY = "merchant-dev-key";
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Copy-on-write, so awaitEvent can stream over the list while a callback appends to it without
     * a ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each callback appends one event string, and awaitEvent matches by prefix. So "error" matches
     * both onError forms, and onBalanceChanged(1500) records "balance 1500", which "balance"
     * matches.
     */
    final CyteNiaV2Controller.Callbacks callbacks = new CyteNiaV2Controller.Callbacks() {
        @Override public void onLoading() { events.add("loading"); }
        @Override public void onLoaded() { events.add("loaded"); }
        @Override public void onError() { events.add("error"); }
        @Override public void onError(String code, String message) { events.add("error " + code + " " + message); }
        @Override public void onClose() { events.add("close"); }
        @Override public void onBalanceChanged(long balanceMinor) { events.add("balance " + balanceMinor); }
        @Override public void sessionExpired() { events.add("sessionExpired"); }
        @Override public void rechargeRequested() { events.add("recharge"); }
        @Override public void onDisplayMode(int displayMode) { events.add("display " + displayMode); }
    };
    WebView view;
    MockWebServer api;
    /** "METHOD /path" of each request the mock API received. */
    final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * setup() creates and resumes a new Activity for each test, and the WebView becomes its
     * content.
     */
    @Before public void putWebViewOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new WebView(activity);
        activity.setContentView(view);
    }

    @After public void stopMockApi() throws IOException {
        // api is set only when the test called mockApi; tests that use the fixed API have nothing
        // to shut down.
        if (api != null) api.shutdown();
    }

    /**
     * A merchant API on this machine, for answers the stand-in never gives: it answers "METHOD /path" from the map
     * (404 otherwise) over HTTPS with the stand-in's certificate. Returns its API URL.
     */
    String mockApi(Map<String, MockResponse> answers) throws IOException {
        Path cert = Paths.get("stubs/game-server/.cert");
        // Certificate and private key PEM texts are joined into one string, because
        // HeldCertificate.decode reads both from a single text.
        HeldCertificate held = HeldCertificate.decode(Files.readString(cert.resolve("cert.pem")) + Files.readString(cert.resolve("key.pem")));
        api = new MockWebServer();
        // false: the server does not ask for client certificates.
        api.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
        api.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // encodedPath leaves out the query, so a request for "/fah-swe/v2/x?y=1" is looked
                // up as "GET /fah-swe/v2/x". It is recorded even when it falls through to 404.
                String key = request.getMethod() + " " + request.getRequestUrl().encodedPath();
                requests.add(key);
                MockResponse answer = answers.get(key);
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        api.start();
        // Same path as API, but on the port that start() picked.
        return api.url("/fah-swe/v2").toString();
    }

    static MockResponse answer(int status, String body) { return new MockResponse().setResponseCode(status).setBody(body); }

    /** What the merchant's backend does before a launch: POST {api}/launch with its key. */
    static JsonObject merchantLaunch(String game, String roundMode) throws IOException {
        // JSON is built by concatenation, so game and roundMode must not contain quotes; userId
        // and gameMode are fixed.
        String body = "{\"userId\":\"u1\",\"gameCode\":\"" + game + "\",\"roundMode\":\"" + roundMode + "\",\"gameMode\":3}";
        Request request = new Request.Builder().url(API + "/launch").header("Authorization", "Bearer " + MERCHANT_KEY)
            .post(RequestBody.create(body, MediaType.parse("application/json"))).build();
        // try-with-resources closes the response once the body is read; a body that is not a JSON
        // object makes the parse or getAsJsonObject throw.
        try (Response response = HTTP.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    static CyteNiaV2Sdk.Launch launch(String roundMode) throws IOException {
        JsonObject issued = merchantLaunch("FISH_2", roundMode);
        // A field missing from the server's answer makes get return null and getAsString throw a
        // NullPointerException.
        return new CyteNiaV2Sdk.Launch("FISH_2", roundMode, CyteNiaV2Sdk.FULL, "player-token", "u1",
            issued.get("contentSessionUrl").getAsString(), issued.get("contentCertificate").getAsString(), issued.get("launchGrant").getAsString());
    }

    CyteNiaV2Sdk openGame(String roundMode) throws IOException { return openGame(API, roundMode); }

    CyteNiaV2Sdk openGame(String apiUrl, String roundMode) throws IOException {
        CyteNiaV2Sdk sdk = new CyteNiaV2Sdk(view, apiUrl, callbacks);
        sdk.openGame(launch(roundMode));
        // events is never cleared, so a "loaded" left by an earlier openGame in the same test ends
        // this wait at once.
        awaitEvent("loaded");
        return sdk;
    }

    void await(String what, BooleanSupplier done) {
        // Polls for up to 10 s, and the failure message lists every event heard so far.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "; heard " + events);
            // Posted main-thread work, such as SDK callbacks and page timers, runs only when the
            // looper is idled here; without this the condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    void awaitEvent(String prefix) { await(prefix, () -> events.stream().anyMatch(e -> e.startsWith(prefix))); }

    /** Runs a script in the page and answers its value as JSON text. */
    String js(String script) {
        // A one-element array lets the lambda store the value. It is read as soon as
        // evaluateJavascript returns, so if the callback has not run by then, null is returned.
        String[] out = {null};
        view.evaluateJavascript(script, value -> out[0] = value);
        return out[0];
    }

    /** Runs a runtime call in the page and waits for its promise: {"ok": value} or {"code": ..., "definitive": ...}. */
    JsonObject call(String promise) {
        // Stores the outcome as JSON text in window.__out. An undefined value becomes null so the
        // "ok" key survives JSON.stringify, and a rejection keeps only code and definitive, forced
        // to a boolean.
        js("window.__out = null; Promise.resolve(" + promise + ").then(function (v) { window.__out = JSON.stringify({ ok: v === undefined ? null : v }); },"
            + " function (e) { window.__out = JSON.stringify({ code: e.code, definitive: !!e.definitive }); })");
        // js answers the JSON encoding of __out, so the text stays "null" until the promise
        // settles, and then becomes a quoted string.
        await(promise, () -> !"null".equals(js("window.__out")));
        // Parses twice: the outer parse unwraps the JSON string literal into the text
        // JSON.stringify made, and the inner parse turns that into the object. For example, a
        // string literal holding {"ok":5} becomes {"ok":5}.
        return JsonParser.parseString(JsonParser.parseString(js("window.__out")).getAsString()).getAsJsonObject();
    }
}
