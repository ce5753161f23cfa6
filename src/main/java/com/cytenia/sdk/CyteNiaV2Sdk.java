/*
 * Public entry point that owns one WebView and at most one CyteNiaV2Controller for the game in it.
 * Every public call must run on the Android main thread. Starting a game always destroys any
 * previous controller and blanks the page first, then configures a new controller and loads the
 * protected content. Preloading does the same with the view invisible, and the no-argument
 * openGame later reveals it.
 */
package com.cytenia.sdk;

import android.os.Looper;
import android.webkit.WebView;

public final class CyteNiaV2Sdk {
    public static final String VERSION = "2.0.116";
    /**
     * Display modes; they match the only values the runtime's setDisplayMode accepts.
     */
    public static final int HALF = 2;
    public static final int FULL = 3;
    private final WebView view;
    private final String merchantApi;
    private final CyteNiaV2Controller.Callbacks callbacks;
    /**
     * Null until a launch starts and again after closeGame.
     */
    private CyteNiaV2Controller controller;

    public CyteNiaV2Sdk(WebView view, String merchantApi, CyteNiaV2Controller.Callbacks callbacks) {
        if (view == null || callbacks == null) throw new IllegalArgumentException("WebView and callbacks are required.");
        this.view = view; this.merchantApi = merchantApi; this.callbacks = callbacks;
    }
    public void openGame(Launch launch) { start(launch, true); }
    public void preloadGame(Launch launch) { start(launch, false); }
    /**
     * Reveals a preloaded game; throws if nothing was started or closeGame ran since.
     */
    public void openGame() { uiThread(); if (controller == null) throw new IllegalStateException("Call preloadGame with a fresh launch first."); view.setVisibility(WebView.VISIBLE); view.onResume(); }
    private void start(Launch launch, boolean visible) {
        uiThread(); if (launch == null) throw new IllegalArgumentException("Launch is required.");
        // closeGame runs first so the old controller is destroyed before a new one takes the view.
        closeGame(); controller = new CyteNiaV2Controller(view, merchantApi, callbacks);
        controller.configure(launch.game, launch.roundMode, launch.mode, launch.playerToken, launch.userId);
        view.setVisibility(visible ? WebView.VISIBLE : WebView.INVISIBLE); view.onResume();
        controller.loadProtectedGame(launch.contentSessionUrl, launch.certificate, launch.grant);
    }
    public void closeGame() {
        uiThread(); if (controller != null) { controller.destroy(); controller = null; }
        // Loading about:blank unloads the game page; this runs even when no controller exists.
        view.stopLoading(); view.loadUrl("about:blank"); view.onPause(); view.setVisibility(WebView.GONE);
    }
    public void clearCache() { uiThread(); closeGame(); view.clearCache(true); view.clearHistory(); }
    /**
     * Compares loopers, so any thread other than the main one throws.
     */
    private static void uiThread() { if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Call the SDK on the Android UI thread."); }

    public static final class Launch {
        final String game, roundMode, playerToken, userId, contentSessionUrl, certificate, grant;
        final int mode;
        public Launch(String game, String roundMode, int mode, String playerToken, String userId, String contentSessionUrl, String certificate, String grant) {
            // Game must start with an uppercase letter followed by uppercase letters, digits or
            // underscores, so FISH_2 passes and fish fails; blank strings count as missing.
            if (game == null || !game.matches("[A-Z][A-Z0-9_]*") || roundMode == null || !("SHARED_ROUND".equals(roundMode) || "INDIVIDUAL".equals(roundMode)) || (mode != FULL && mode != HALF) || empty(playerToken) || empty(userId) || empty(contentSessionUrl) || empty(certificate) || empty(grant)) throw new IllegalArgumentException("A complete server-authorized launch is required.");
            this.game=game; this.roundMode=roundMode; this.mode=mode; this.playerToken=playerToken; this.userId=userId; this.contentSessionUrl=contentSessionUrl; this.certificate=certificate; this.grant=grant;
        }
        private static boolean empty(String value){ return value == null || value.trim().isEmpty(); }
        /**
         * Omits the token, user id, URL, certificate and grant from the text.
         */
        @Override public String toString(){ return "Launch(" + game + ",mode=" + mode + ",credentials=redacted)"; }
    }
}
