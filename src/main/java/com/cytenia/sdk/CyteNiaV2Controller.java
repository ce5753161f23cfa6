/*
 * Hosts a web game in an Android WebView and connects it to a merchant HTTPS API and a Socket.IO
 * push channel. The launch chain runs loadProtectedGameFromAccessToken, then loadProtectedGame,
 * then saveContentCookies, then loadGame. It posts to the API's /launch, exchanges the returned
 * certificate and grant for content cookies, stores them one at a time, then injects a
 * document-start bootstrap scoped to the pinned game origin and loads the page. configure must run
 * first: it sets up the WebView, registers the JS bridge and builds that bootstrap. Bridge calls
 * go out through OkHttp and come back through deliver, and socket events go to JS through
 * relayToJs. Host callbacks and script evaluation are posted to the WebView thread and are
 * suppressed once destroy sets destroyed.
 */
package com.cytenia.sdk;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound to one WebView for one game session: destroy is one-way, and configure throws afterwards,
 * so a new game needs a new controller.
 */
public final class CyteNiaV2Controller {
  private static final String TAG = "CyteNiaGame";
  private final WebView webView;
  private final String apiBase;
  private final Callbacks callbacks;
  /**
   * Redirects are disabled, so a 3xx from the API or the content session endpoint is not followed
   * and arrives as a non-successful response. A connect timeout (10 s) or read timeout (15 s)
   * reaches onFailure as an IOException, which the callers map to NETWORK_ERROR.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build();
  /**
   * Host of the first launch URL passed to loadGame. It stays null until then, so isAllowedOrigin
   * is false and the page-lifecycle callbacks stay silent before any game is loaded.
   */
  private String allowedGameOrigin;
  /**
   * Set once by destroy and never cleared. Posted runnables check it again because work queued
   * before destroy can still run after it.
   */
  private boolean destroyed;
  /**
   * Built by configure and injected by loadGame, so configure has to be called before any load.
   */
  private String documentBootstrap;
  /**
   * Handle for the injected bootstrap. It is removed before a new one is added, so repeated
   * loadGame calls never stack bootstraps.
   */
  private ScriptHandler documentScript;
  // Native Socket.IO push channel and the session token it was opened with.
  private io.socket.client.Socket v2Socket;
  /**
   * Lets connectV2Socket skip reconnecting when it is handed the same token while the socket is
   * still connected.
   */
  private String v2SocketToken;
  // Fishing subscription state (table id + cursor), re-sent whenever the channel connects.
  private String fishingTableId;
  /**
   * Resume cursor for the fishing subscription. notifyFishingTable only stores values of zero or
   * more.
   */
  private long fishingAfter;

  // Map a backend error code to a user-facing message and report both to the host.
  private void reportError(String code) {
    // Only codes of 1 to 80 uppercase letters, digits or underscores are kept. Null or anything
    // else, such as "bad code", becomes GAME_STARTUP_FAILED and gets the default message.
    // Server-supplied codes from the launch response pass through this same filter.
    String safeCode = code != null && code.matches("[A-Z0-9_]{1,80}") ? code : "GAME_STARTUP_FAILED";
    String message;
    switch (safeCode) {
      case "USER_SESSION_INVALID":
      case "V2_SESSION_INVALID":
        message = "Your game session expired. Sign in and reopen the game.";
        break;
      case "SUBSCRIPTION_EXPIRED":
      case "SUBSCRIPTION_UNPAID":
        message = "The merchant game subscription needs renewal. Contact the app administrator.";
        break;
      case "APP_NOT_FOUND":
      case "APP_SUSPENDED":
        message = "The merchant application is not active or is configured incorrectly. Contact the app administrator.";
        break;
      case "WEBVIEW_UPDATE_REQUIRED":
        message = "Update Android System WebView, then reopen the game.";
        break;
      case "NETWORK_ERROR":
        message = "Check your internet connection and reopen the game.";
        break;
      case "CONTENT_ACCESS_DENIED":
        message =
          "Protected game authorization failed or expired. Close and reopen the game; " +
          "contact the app administrator if it continues.";
        break;
      case "CONTENT_COOKIE_REJECTED":
        message = "Protected game cookies could not be saved. Update Android System WebView and reopen the game.";
        break;
      case "GAME_MAINTENANCE":
      case "V2_MAINTENANCE":
        message = "This game is under maintenance. Existing accepted bets remain protected.";
        break;
      default:
        message = "The game could not start. Reopen it and share this error code with the app administrator.";
        break;
    }
    // Only the filtered code is logged, never the free-form message.
    android.util.Log.e(TAG, "V2_STARTUP_FAILURE code=" + safeCode);
    // reportError is reached from OkHttp callback threads, so the host is notified on the WebView
    // thread. notifyHostError runs first, so sessionExpired or rechargeRequested fires before
    // onError.
    webView.post(() -> {
      if (!destroyed) {
        notifyHostError(safeCode);
        callbacks.onError(safeCode, message);
      }
    });
  }

  // Map a game error code to the host lifecycle hooks. Recharge is routed only for
  // explicit insufficient-balance codes.
  private void notifyHostError(String code) {
    // The two checks are independent, and no code appears in both groups, so at most one hook
    // fires. Codes outside both groups trigger neither.
    if ("USER_SESSION_INVALID".equals(code) || "V2_SESSION_INVALID".equals(code) ||
      "SESSION_EXPIRED".equals(code) || "TOKEN_EXPIRED".equals(code)) callbacks.sessionExpired();
    if ("INSUFFICIENT_BALANCE".equals(code) || "INSUFFICIENT_DIAMONDS".equals(code) ||
      "INSUFFICIENT_FUNDS".equals(code)) callbacks.rechargeRequested();
  }

  /**
   * onLoading, onLoaded and the no-argument onError are the only methods implementers must supply.
   * The coded onError falls back to the bare one, so a host that does not override it loses the
   * code and message.
   */
  public interface Callbacks {
    void onLoading();
    void onLoaded();
    void onError();
    default void onError(String code, String message) { onError(); }
    default void onClose() {}
    /** Fired with the new player balance whenever a payload carries one. */
    default void onBalanceChanged(long balanceMinor) {}
    /** The merchant session/credential expired — show a sign-in / refresh flow. */
    default void sessionExpired() {}
    /** The wallet can't fund the bet — open the merchant recharge flow. */
    default void rechargeRequested() {}
    /**
     * Receives only 2 or 3, the values the bridge's setDisplayMode lets through.
     */
    default void onDisplayMode(int displayMode) {}
  }

  private final class Bridge {
    @JavascriptInterface
    public void request(String method, String path, String body, String accessToken, String requestId) {
      // After destroy, requests are dropped without resolving the JS promise.
      if (destroyed) return;
      // A method and path pair rejected by the policy check fails the promise with
      // BRIDGE_PATH_REJECTED, and no network call is made.
      if (!CyteNiaV2BridgePolicy.allows(method, path)) {
        deliver(requestId, false, "{\"code\":\"BRIDGE_PATH_REJECTED\",\"message\":\"This API path is not permitted by the game host.\"}");
        return;
      }
      // POST /close tells the host right away but still falls through and forwards the request to
      // the API.
      if ("POST".equalsIgnoreCase(method) && "/close".equals(path)) {
        webView.post(() -> {
          if (!destroyed) callbacks.onClose();
        });
      }
      try {
        // The path is appended directly to apiBase, which never ends in a slash, so a permitted
        // path needs its own leading slash.
        Request.Builder builder = new Request.Builder()
          .url(apiBase + path)
          .header("authorization", "Bearer " + accessToken)
          .header("content-type", "application/json");
        // Only POST carries a body; anything else is sent as a bodyless GET.
        if ("POST".equalsIgnoreCase(method)) {
          // A null body becomes an empty string, which is still sent as a POST with a JSON content
          // type.
          builder.post(RequestBody.create(body == null ? "" : body, MediaType.parse("application/json; charset=utf-8")));
        } else {
          builder.get();
        }
        // Asynchronous, so the callbacks run on OkHttp threads. Every outcome below, including
        // failure, ends in exactly one deliver call for this requestId.
        client.newCall(builder.build()).enqueue(new Callback() {
          @Override public void onFailure(@NonNull Call call, @NonNull IOException error) {
            JsonObject errorBody = new JsonObject();
            errorBody.addProperty("code", "NETWORK_ERROR");
            errorBody.addProperty("message", error.getMessage() == null ? "Network error." : error.getMessage());
            deliver(requestId, false, errorBody.toString());
          }

          @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
            // Try-with-resources closes the response on every return path, including the early
            // error returns.
            try (response) {
              String responseText;
              try {
                // A missing body is treated as "{}", which counts as success when the HTTP status
                // is 2xx.
                responseText = response.body() == null ? "{}" : response.body().string();
              } catch (IOException error) {
                JsonObject errorBody = new JsonObject();
                errorBody.addProperty("code", "NETWORK_ERROR");
                errorBody.addProperty("message", "Could not read the backend response body.");
                deliver(requestId, false, errorBody.toString());
                return;
              }
              JsonObject parsed;
              try {
                // A body that parses but is not an object, such as an array, makes getAsJsonObject
                // throw. That is caught here and reported as INVALID_RESPONSE.
                parsed = JsonParser.parseString(responseText).getAsJsonObject();
              } catch (RuntimeException invalidJson) {
                JsonObject errorBody = new JsonObject();
                errorBody.addProperty("code", "INVALID_RESPONSE");
                errorBody.addProperty("message", "Backend response was not valid JSON.");
                deliver(requestId, false, errorBody.toString());
                return;
              }
              // Either a "success": false wrapper or a nested "error" object counts as a
              // failure; a nested error is lifted to the top level before rejecting.
              boolean failed = (parsed.has("success") && !parsed.get("success").getAsBoolean())
                || (parsed.has("error") && parsed.get("error").isJsonObject());
              // The nested error object is used if present, otherwise a deep copy of the whole
              // body, so parsed itself is left unchanged. For example, HTTP 500 with body {}
              // delivers {"code":"REQUEST_FAILED","message":"Request failed with HTTP 500."}.
              if (!response.isSuccessful() || failed) {
                JsonObject nested = parsed.has("error") && parsed.get("error").isJsonObject()
                  ? parsed.getAsJsonObject("error")
                  : parsed.deepCopy();
                if (!nested.has("code")) nested.addProperty("code", "REQUEST_FAILED");
                if (!nested.has("message")) nested.addProperty("message", "Request failed with HTTP " + response.code() + ".");
                deliver(requestId, false, nested.toString());
                return;
              }
              // Relay any fresh balance in a successful response to the host.
              syncBalanceFromJson(parsed.toString());
              // On success the host hears about any balance first, then the whole parsed object
              // resolves the promise.
              deliver(requestId, true, parsed.toString());
            }
          }
        });
      } catch (RuntimeException error) {
        // Any synchronous throw while building/enqueueing the request must still reach
        // deliver() so the JS promise rejects with a coded error.
        JsonObject errorBody = new JsonObject();
        // Reached when building the request throws, for example when apiBase plus path does not
        // form a valid URL and OkHttp's url() raises IllegalArgumentException.
        errorBody.addProperty("code", "BRIDGE_ERROR");
        errorBody.addProperty("message", error.getMessage() == null ? "Bridge error." : error.getMessage());
        deliver(requestId, false, errorBody.toString());
      }
    }

    @JavascriptInterface
    public void setDisplayMode(int displayMode) {
      // Accepts the same two values as configure: 3 for full and 2 for half. Any other value is
      // ignored silently.
      if (displayMode == CyteNiaV2Sdk.HALF || displayMode == CyteNiaV2Sdk.FULL) {
        webView.post(() -> {
          if (!destroyed) callbacks.onDisplayMode(displayMode);
        });
      }
    }

    @JavascriptInterface
    public void requestRecharge() {
      // There is no throttling, so each call from the game posts one rechargeRequested.
      webView.post(() -> {
        if (!destroyed) callbacks.rechargeRequested();
      });
    }

    // The game declares the fishing table to follow and the cursor to resume from.
    @JavascriptInterface
    public void notifyFishingTable(String tableId, long after) {
      // Rejects null ids, ids longer than 100 characters and negative cursors silently. Stored
      // values are sent again on every socket connect, so a table declared before the channel is
      // up is subscribed once it connects.
      if (tableId == null || tableId.length() > 100 || after < 0) return;
      webView.post(() -> {
        if (destroyed) return;
        fishingTableId = tableId;
        fishingAfter = after;
        subscribeFishingTable();
      });
    }

    // The game signals that its session token is ready; open the native push channel with it.
    @JavascriptInterface
    public void notifySessionReady(String token) {
      // connectV2Socket does its own checks for destroyed, null or empty tokens. Posting moves the
      // socket setup onto the WebView thread.
      webView.post(() -> connectV2Socket(token));
    }
  }

  public CyteNiaV2Controller(@NonNull WebView webView, @NonNull String apiUrl, @NonNull Callbacks callbacks) {
    this.webView = webView;
    // Null is handled even though the parameter is marked @NonNull. It becomes an empty string,
    // which then fails the scheme check below.
    String normalized = apiUrl == null ? "" : apiUrl.trim().replaceAll("/+$", "");
    if (normalized.regionMatches(true, 0, "http://", 0, 7)) {
      normalized = "https://" + normalized.substring(7);
    }
    Uri parsed = Uri.parse(normalized);
    // A host is required and a path is allowed, but credentials, a query or a fragment cause a
    // throw. No controller is created for a rejected URL.
    if (!"https".equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null ||
      parsed.getUserInfo() != null || parsed.getQuery() != null || parsed.getFragment() != null)
      throw new IllegalArgumentException("Merchant API must be an HTTPS URL without credentials, query or fragment.");
    // apiBase never ends in a slash, so "/launch", bridge paths and the realtime rewrite can all
    // be appended or matched directly.
    apiBase = normalized;
    this.callbacks = callbacks;
  }

  /**
   * Throws after destroy and accepts displayMode 2 or 3 only. It installs the WebViewClient whose
   * origin checks gate navigation, so it must run before loadGame.
   */
  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  public void configure(@NonNull String gameCode, @NonNull String roundMode, int displayMode,
                        @NonNull String playerToken, @NonNull String userId) {
    if (destroyed) throw new IllegalStateException("Create a new controller after closeGame.");
    if (displayMode != CyteNiaV2Sdk.HALF && displayMode != CyteNiaV2Sdk.FULL) throw new IllegalArgumentException("Use 3 for Full or 2 for Half.");
    // CookieManager is a process-wide singleton. Third-party cookie acceptance, by contrast, is
    // set per WebView.
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(webView, true);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File, content and database access are off, and mixed content is never loaded. Media may
    // autoplay without a user gesture.
    settings.setDatabaseEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    // The Safe Browsing setter exists only from API 26 (O), hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
    // This is a static switch, so it turns off debugging for every WebView in the process, not
    // just this one.
    WebView.setWebContentsDebuggingEnabled(false);
    webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    // Page scripts reach the Bridge under this name. destroy removes the interface under the same
    // name, so the two strings must stay in sync.
    webView.addJavascriptInterface(new Bridge(), "CatStreamCyteNiaV2Bridge");
    webView.setWebChromeClient(new WebChromeClient() {
      // Console output from the game content is discarded.
      @Override public boolean onConsoleMessage(ConsoleMessage message) {
        // Returning true marks each message as handled, so the WebView does not log it itself.
        return true;
      }
    });
    // Session values are baked into the script here and injected later by loadGame.
    documentBootstrap = CyteNiaV2Bootstrap.build(gameCode, roundMode, displayMode, playerToken, userId);
    webView.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The lifecycle callbacks fire only for pages on the pinned origin, so nothing fires
        // before loadGame has set allowedGameOrigin.
        if (!destroyed && isAllowedOrigin(Uri.parse(url))) {
          callbacks.onLoading();
        }
      }
      @Override public void onPageCommitVisible(WebView view, String url) {
        if (!destroyed && isAllowedOrigin(Uri.parse(url))) {
          android.util.Log.i(TAG, "V2_CONTENT_LOADED");
          callbacks.onLoaded();
        }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Block any main-frame navigation that leaves the single game origin the
        // document-start bootstrap is injected for. Sub-resources are not affected.
        if (!request.isForMainFrame()) return false;
        // Returning true cancels the navigation.
        return !isAllowedOrigin(request.getUrl());
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures are reported. Failing sub-resources are ignored.
        if (request.isForMainFrame()) {
          android.util.Log.e(TAG, "V2_CONTENT_ERROR " + (error == null ? "unknown" : error.getDescription()));
          reportError("NETWORK_ERROR");
        }
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame()) {
          // 401, 403 and 404 are treated as denied access, for example when the content cookies
          // have expired. Other statuses such as 500 become CONTENT_HTTP_ERROR, which gets
          // reportError's default message.
          int status = response.getStatusCode();
          reportError(status == 401 || status == 403 || status == 404 ? "CONTENT_ACCESS_DENIED" : "CONTENT_HTTP_ERROR");
        }
      }
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Already on the UI thread, so onError is called directly. Returning true tells the
        // WebView the crash was handled so the app process is not killed, and destroy then stops
        // further use of this controller.
        callbacks.onError("WEBVIEW_PROCESS_EXITED", "The game view stopped. Close and reopen the game.");
        destroy();
        return true;
      }
    });
  }

  public void loadGame(@NonNull String launchUrl) {
    Uri launchUri = Uri.parse(launchUrl);
    // Throws, rather than reporting an error, when the URL is not under the official content host
    // and the /content/ path.
    if (!isOfficialContent(launchUri))
      throw new IllegalArgumentException("Fah Swe V2 launch URL must use the official protected content origin.");
    // The first load pins the host. A later load with a different host throws before anything is
    // injected.
    if (allowedGameOrigin == null) {
      allowedGameOrigin = launchUri.getHost();
    } else if (!isAllowedOrigin(launchUri)) {
      throw new IllegalArgumentException("Fah Swe V2 launch URL origin changed mid-session; refusing to load it.");
    }
    // Document-start injection is required. Without it the error is reported and nothing loads,
    // although the origin has already been pinned above.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      reportError("WEBVIEW_UPDATE_REQUIRED");
      return;
    }
    if (documentScript != null) documentScript.remove();
    String originUrl = launchUri.getScheme() + "://" + launchUri.getHost() +
      (launchUri.getPort() == -1 ? "" : ":" + launchUri.getPort());
    documentScript = WebViewCompat.addDocumentStartJavaScript(webView, documentBootstrap, Collections.singleton(originUrl));
    // The page loads only after the bootstrap is registered, so the script runs at the start of
    // the very first document.
    webView.loadUrl(launchUrl);
  }

  public void loadProtectedGame(@NonNull String contentSessionUrl, @NonNull String certificate,
                                @NonNull String grant) {
    // Reports CONTENT_ORIGIN_MISMATCH instead of throwing, because this is usually reached from an
    // OkHttp callback.
    if (!isOfficialContent(Uri.parse(contentSessionUrl))) {
      reportError("CONTENT_ORIGIN_MISMATCH");
      return;
    }
    // JSONObject.quote escapes both values as JSON strings, so quotes or backslashes in them
    // cannot break the body.
    String body = "{\"certificate\":" + JSONObject.quote(certificate) +
      ",\"grant\":" + JSONObject.quote(grant) + "}";
    Request request = new Request.Builder()
      .url(contentSessionUrl)
      .post(RequestBody.create(body, MediaType.parse("application/json; charset=utf-8")))
      .build();
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(@NonNull Call call, @NonNull IOException error) {
        android.util.Log.e(TAG, "V2_CONTENT_SESSION_NETWORK " + error.getMessage());
        reportError("NETWORK_ERROR");
      }

      @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
        try (response) {
          // Any non-2xx status, including a 3xx since redirects are not followed, is treated as
          // denied access.
          if (!response.isSuccessful() || response.body() == null) {
            android.util.Log.e(TAG, "V2_CONTENT_SESSION_HTTP " + response.code());
            reportError("CONTENT_ACCESS_DENIED");
            return;
          }
          JsonObject parsed = JsonParser.parseString(response.body().string()).getAsJsonObject();
          String entry = parsed.has("entry") ? parsed.get("entry").getAsString() : "";
          // The entry must start with /content/ and contain no "..", backslash, "#" or "?". For
          // example "/content/g/index.html" passes, while "/content/../x" is rejected.
          if (entry.isEmpty() || !entry.startsWith("/content/") || entry.contains("..") ||
            entry.contains("\\") || entry.contains("#") || entry.contains("?")) {
            android.util.Log.e(TAG, "V2_CONTENT_SESSION_BAD_ENTRY");
            reportError("CONTENT_RESPONSE_INVALID");
            return;
          }
          Uri grantUri = Uri.parse(contentSessionUrl);
          // The origin keeps only the scheme and host. isOfficialContent already limited the
          // session URL to the default port or 443, so the launch URL points at the same server.
          String entryOrigin = grantUri.getScheme() + "://" + grantUri.getHost();
          String launchUrl = entryOrigin + entry;
          // All Set-Cookie headers are collected. A response with none is rejected later by
          // saveContentCookies as CONTENT_COOKIE_REJECTED.
          String[] cookieValues = response.headers("Set-Cookie").toArray(new String[0]);
          // Cookies must be written on the WebView thread before the game is loaded.
          webView.post(() -> {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            saveContentCookies(cookieManager, launchUrl, cookieValues, 0);
          });
        } catch (Exception error) {
          android.util.Log.e(TAG, "V2_CONTENT_SESSION_PARSE " + error.getMessage());
          reportError("CONTENT_RESPONSE_INVALID");
        }
      }
    });
  }

  /**
   * Stores cookies one at a time, with each setCookie callback starting the next. It stops at the
   * first rejection. With two cookies the steps are index 0, then index 1, then index 2, which
   * equals the length, so it flushes and loads.
   */
  private void saveContentCookies(CookieManager cookieManager, String launchUrl,
                                  String[] cookieValues, int index) {
    // Checked at every step, so destroy stops a chain that is already in progress.
    if (destroyed) return;
    // An empty array is rejected up front. Otherwise index 0 would equal the length and the game
    // would load with no cookies.
    if (cookieValues.length == 0) {
      reportError("CONTENT_COOKIE_REJECTED");
      return;
    }
    if (index == cookieValues.length) {
      cookieManager.flush();
      // launchUrl already passes isOfficialContent, because its host came from the validated
      // session URL and its path from the validated entry.
      loadGame(launchUrl);
      return;
    }
    cookieManager.setCookie(launchUrl, cookieValues[index], accepted -> {
      if (!accepted) {
        reportError("CONTENT_COOKIE_REJECTED");
        return;
      }
      saveContentCookies(cookieManager, launchUrl, cookieValues, index + 1);
    });
  }

  public void loadProtectedGameFromAccessToken(@NonNull String apiAccessToken,
                                               @NonNull String externalUserId,
                                               @NonNull String gameCode,
                                               @NonNull String roundMode,
                                               int gameMode) {
    // gameMode is written as a bare JSON number, and the string fields are quoted and escaped.
    String body = "{\"userId\":" + JSONObject.quote(externalUserId) +
      ",\"gameCode\":" + JSONObject.quote(gameCode) +
      ",\"roundMode\":" + JSONObject.quote(roundMode) +
      ",\"gameMode\":" + gameMode + "}";
    Request request = new Request.Builder()
      .url(apiBase + "/launch")
      .header("Authorization", "Bearer " + apiAccessToken)
      .post(RequestBody.create(body, MediaType.parse("application/json; charset=utf-8")))
      .build();
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(@NonNull Call call, @NonNull IOException error) {
        reportError("NETWORK_ERROR");
      }

      @Override public void onResponse(@NonNull Call call, @NonNull Response response) {
        try (response) {
          if (!response.isSuccessful() || response.body() == null) {
            // Takes code from a nested error object, or else from the top level, and it then
            // passes reportError's filter. For example {"error":{"code":"APP_SUSPENDED"}} shows
            // the inactive-app message. An unreadable body keeps GAME_STARTUP_FAILED.
            String serverCode = "GAME_STARTUP_FAILED";
            if (response.body() != null) {
              try {
                JsonObject failure = JsonParser.parseString(response.body().string()).getAsJsonObject();
                JsonObject nested = failure.has("error") && failure.get("error").isJsonObject() ?
                  failure.getAsJsonObject("error") : failure;
                if (nested.has("code")) serverCode = nested.get("code").getAsString();
              } catch (RuntimeException ignored) {}
            }
            reportError(serverCode);
            return;
          }
          JsonObject launch = JsonParser.parseString(response.body().string()).getAsJsonObject();
          String certificate = launch.has("contentCertificate") ?
            launch.get("contentCertificate").getAsString() : "";
          String grant = launch.has("launchGrant") ? launch.get("launchGrant").getAsString() : "";
          String contentSessionUrl = launch.has("contentSessionUrl") ?
            launch.get("contentSessionUrl").getAsString() : "";
          // All three values are needed for the content exchange. Any missing one stops the
          // launch.
          if (certificate.isEmpty() || grant.isEmpty() || contentSessionUrl.isEmpty()) {
            reportError("CONTENT_AUTHORIZATION_MISSING");
            return;
          }
          // Runs on the OkHttp thread and queues the second request of the chain.
          loadProtectedGame(contentSessionUrl, certificate, grant);
        } catch (Exception error) {
          reportError("CONTENT_RESPONSE_INVALID");
        }
      }
    });
  }

  private boolean isAllowedOrigin(Uri url) {
    // False until loadGame pins a host. The host is compared case-insensitively, and the port is
    // limited only by isOfficialContent's default-or-443 rule.
    return allowedGameOrigin != null && isOfficialContent(url) && allowedGameOrigin.equalsIgnoreCase(url.getHost());
  }

  private static boolean isOfficialContent(Uri url) {
    // The scheme must be https, the host fixed, the port default or 443, with no user info or
    // fragment, and the path must start with /content/.
    return "https".equalsIgnoreCase(url.getScheme()) &&
      "content.vendor.example".equalsIgnoreCase(url.getHost()) &&
      (url.getPort() == -1 || url.getPort() == 443) &&
      url.getUserInfo() == null && url.getFragment() == null &&
      url.getPath() != null && url.getPath().startsWith("/content/");
  }

  /**
   * Idempotent. The flag is set first so already-queued runnables become no-ops. Cancelled HTTP
   * calls still reach onFailure and reportError, but their posted notifications are suppressed.
   */
  public void destroy() {
    if (destroyed) return;
    destroyed = true;
    client.dispatcher().cancelAll();
    if (documentScript != null) {
      documentScript.remove();
      documentScript = null;
    }
    disconnectV2Socket();
    try {
      // The existence check means the call does nothing if the runtime never loaded. Any exception
      // from the teardown calls is swallowed.
      webView.evaluateJavascript("window.CyteNiaMerchantGameRuntimeV2&&window.CyteNiaMerchantGameRuntimeV2.destroy()", null);
      webView.removeJavascriptInterface("CatStreamCyteNiaV2Bridge");
      webView.stopLoading();
      webView.loadUrl("about:blank");
      webView.clearHistory();
    } catch (RuntimeException ignored) {}
  }

  // Tear down the push channel and forget the token it was opened with.
  private void disconnectV2Socket() {
    if (v2Socket == null) return;
    // off() removes the socket-level listeners before disconnecting, so this disconnect does not
    // run the onDisconnect listener.
    v2Socket.off();
    v2Socket.disconnect();
    v2Socket = null;
    v2SocketToken = null;
  }

  // Dispatch a game-channel event up to the JS runtime. The payload is spliced in as
  // raw JSON (not re-quoted) so it arrives as an object. Any balance in the payload is
  // also reported to the host.
  private void relayToJs(final String name, Object data) {
    // socket.io-client hands over JSON payloads as org.json values, whose toString gives JSON
    // text. A null payload is sent as a JS null.
    final String json = data == null ? "null" : data.toString();
    // The balance is parsed on the calling socket thread, while the host callback is still posted.
    syncBalanceFromJson(json);
    final String expr = "window.__cyteNiaV2Emit&&window.__cyteNiaV2Emit(" + JSONObject.quote(name) + ","
      + json + ")";
    webView.post(() -> {
      if (!destroyed) webView.evaluateJavascript(expr, null);
    });
  }

  private void syncBalanceFromJson(String json) {
    // Only top-level fields count, and "balance" wins over "walletBalanceMinor". For example,
    // {"balance":0} reports 0, {"walletBalanceMinor":1500} reports 1500, and {"balance":-1} or a
    // non-numeric string reports nothing. Parse errors are swallowed.
    if (json == null || json.isEmpty() || "null".equals(json)) return;
    try {
      JsonElement parsed = JsonParser.parseString(json);
      if (!parsed.isJsonObject()) return;
      JsonObject obj = parsed.getAsJsonObject();
      long balance = -1;
      if (obj.has("balance") && obj.get("balance").isJsonPrimitive()) {
        balance = obj.get("balance").getAsLong();
      } else if (obj.has("walletBalanceMinor") && obj.get("walletBalanceMinor").isJsonPrimitive()) {
        balance = obj.get("walletBalanceMinor").getAsLong();
      }
      if (balance >= 0) {
        final long bal = balance;
        webView.post(() -> {
          if (!destroyed) callbacks.onBalanceChanged(bal);
        });
      }
    } catch (RuntimeException ignored) {}
  }

  // Tell the JS runtime whether the native push channel is live.
  private void setJsPushActive(final boolean active) {
    // The boolean is written into the script as a literal true or false.
    webView.post(() -> {
      if (!destroyed) webView.evaluateJavascript(
        "window.__cyteNiaV2SetPushActive&&window.__cyteNiaV2SetPushActive(" + active + ")", null);
    });
  }

  // Open (or re-open with a new token) the native Socket.IO game-channel connection:
  // /fah-swe-v2 namespace, handshake auth, websocket transport only.
  private void connectV2Socket(String sessionToken) {
    if (destroyed || sessionToken == null || sessionToken.isEmpty()) return;
    // The same token on a live socket is a no-op. If the socket has dropped, even with the same
    // token, it is torn down and rebuilt.
    if (v2Socket != null && sessionToken.equals(v2SocketToken) && v2Socket.connected()) return;
    disconnectV2Socket();
    v2SocketToken = sessionToken;
    // Strip the REST path suffix from the API base to get the realtime origin.
    final String realtimeOrigin = apiBase.replaceAll("/fah-swe/v2/?$", "");
    // Each connect gets a fresh, unshared manager on websocket transport only. It retries
    // reconnection without limit, waiting 1 to 5 seconds with 0.5 jitter, and sends the token in
    // the handshake auth.
    io.socket.client.IO.Options options = io.socket.client.SocketOptionBuilder.builder()
      .setForceNew(true)
      .setMultiplex(false)
      .setTransports(new String[]{ "websocket" })
      .setUpgrade(false)
      .setRememberUpgrade(false)
      .setReconnection(true)
      .setReconnectionAttempts(Integer.MAX_VALUE)
      .setReconnectionDelay(1000)
      .setReconnectionDelayMax(5000)
      .setRandomizationFactor(0.5)
      .setAuth(Collections.singletonMap("sessionToken", sessionToken))
      .build();
    io.socket.client.Socket socket;
    try {
      socket = io.socket.client.IO.socket(java.net.URI.create(realtimeOrigin + "/fah-swe-v2"), options);
    } catch (RuntimeException invalidUrl) {
      return;
    }
    v2Socket = socket;

    // On each connect it marks push active, re-sends the stored fishing subscription and asks for
    // a resync. The first ack argument is relayed to JS as a "resync" event.
    io.socket.emitter.Emitter.Listener onConnect = args -> {
      setJsPushActive(true);
      subscribeFishingTable();
      socket.emit("resync", (io.socket.client.Ack) ack -> {
        if (ack.length > 0) relayToJs("resync", ack[0]);
      });
    };
    // Only the JS flag is changed here. Reconnecting is left to the manager's retry settings.
    io.socket.emitter.Emitter.Listener onDisconnect = args -> setJsPushActive(false);
    socket.on(io.socket.client.Socket.EVENT_CONNECT, onConnect);
    socket.on(io.socket.client.Socket.EVENT_DISCONNECT, onDisconnect);
    // On reconnect, ask for a resync and relay the reply to the JS runtime.
    socket.io().on(io.socket.client.Manager.EVENT_RECONNECT, args ->
      socket.emit("resync", (io.socket.client.Ack) ack -> {
        if (ack.length > 0) relayToJs("resync", ack[0]);
      }));

    // Each server event goes to JS under the same name, with only its first argument passed on.
    for (String evt : new String[] { "roundUpdate", "betAccepted", "betUpdate", "result", "walletUpdate", "nextRound",
                                     "fishingEvent", "fishingResyncRequired" }) {
      socket.on(evt, args -> relayToJs(evt, args.length > 0 ? args[0] : null));
    }
    // Connects only after every listener is registered, so the first connect event cannot be
    // missed.
    socket.connect();
  }

  // Resolve the bridge promise with the JSON body, inlined as raw JSON (not a quoted
  // string) so the JS runtime receives an object. An error envelope is also reported
  // through callbacks.onError before rejecting.
  private void deliver(String requestId, boolean ok, String body) {
    // Every caller passes a JSON object body. The unfiltered code goes to notifyHostError, but the
    // filtered one goes to onError. For example, INSUFFICIENT_BALANCE triggers rechargeRequested
    // and then onError with that same code.
    if (!ok) {
      try {
        JsonObject parsed = JsonParser.parseString(body).getAsJsonObject();
        String code = parsed.has("code") ? parsed.get("code").getAsString() : "REQUEST_FAILED";
        webView.post(() -> {
          if (!destroyed) {
            notifyHostError(code);
            callbacks.onError(code.matches("[A-Z0-9_]{1,80}") ? code : "REQUEST_FAILED",
              "The merchant rejected the request. See the error code.");
          }
        });
      } catch (RuntimeException ignored) {}
    }
    // requestId is quoted, ok is a literal, and body is spliced in raw. On failure the host
    // notification is posted before this, so the host hears of it before the promise rejects.
    String expr = "window.__cyteNiaV2Resolve&&window.__cyteNiaV2Resolve("
      + JSONObject.quote(requestId) + "," + ok + "," + body + ")";
    webView.post(() -> {
      if (!destroyed) webView.evaluateJavascript(expr, null);
    });
  }

  // (Re)subscribe the fishing table over the live socket. No-op until the channel is
  // connected and a table is known.
  private void subscribeFishingTable() {
    // Called from both notifyFishingTable and the socket's connect listener, so whichever comes
    // second actually sends the subscription.
    if (v2Socket == null || !v2Socket.connected() || fishingTableId == null) return;
    try {
      JSONObject sub = new JSONObject();
      sub.put("tableId", fishingTableId);
      sub.put("after", fishingAfter);
      // The subscription goes out as an org.json object holding the current table id and cursor.
      v2Socket.emit("fishing:subscribe", sub);
    } catch (JSONException ignored) {}
  }
}
