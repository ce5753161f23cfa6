/*
 * Stand-in for Android System WebView's renderer in Robolectric tests (registered in
 * src/test/resources/robolectric.properties): Robolectric's own WebView runs no JavaScript and offers
 * androidx.webkit no provider. A page here is a Rhino scope with window as its global, document.hidden,
 * addEventListener/dispatchEvent/CustomEvent and setInterval/clearInterval on the main looper. Objects
 * given to addJavascriptInterface appear under their names with their @JavascriptInterface methods;
 * evaluateJavascript runs in the page and answers JSON; loadUrl fetches the page with the cookies
 * CookieManager holds for it and runs the document-start scripts recorded by SupportLibReflectionUtil.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {
    private static final String PAGE_PRELUDE =
        "var document = { hidden: false }; var __listeners = {};\n" +
        "function addEventListener(type, listener) { (__listeners[type] = __listeners[type] || []).push(listener); }\n" +
        "function dispatchEvent(event) { (__listeners[event.type] || []).slice().forEach(function (l) { l(event); }); return true; }\n" +
        "function CustomEvent(type, init) { this.type = type; this.detail = init && init.detail !== undefined ? init.detail : null; }\n";
    @RealObject private WebView view;
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private final Map<Integer, Runnable> timers = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private ScriptableObject window;
    private int lastTimer;

    @Implementation
    protected static ClassLoader getWebViewClassLoader() { return ShadowRhinoWebView.class.getClassLoader(); }

    /** A main-frame GET request for the URL, as the WebView hands it to its WebViewClient. */
    public static WebResourceRequest mainFrameRequest(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Override @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Override @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    @Override @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // The script runs and the callback fires before this method returns. Android's WebView
        // instead delivers the result later on the UI thread, and StandInTest.js relies on the
        // immediate call.
        String result = window == null ? "null" : inPage(cx -> {
            Object value = cx.evaluateString(window, script, "evaluateJavascript", 1, null);
            Object json = NativeJSON.stringify(cx, window, value, null, null);
            return json instanceof String ? json : "null";
        });
        if (callback != null) callback.onReceiveValue(result);
    }

    @Override @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        closePage();
        // about:blank returns without any WebViewClient callback, whereas Android's WebView still
        // reports page start and finish for it.
        if ("about:blank".equals(url)) return;
        WebViewClient client = getWebViewClient() == null ? new WebViewClient() : getWebViewClient();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            int status = connection.getResponseCode();
            if (status >= 400) {
                InputStream body = connection.getErrorStream();
                client.onReceivedHttpError(view, mainFrameRequest(url), new WebResourceResponse("text/html", "utf-8", status,
                    connection.getResponseMessage() == null ? "Error" : connection.getResponseMessage(), Collections.emptyMap(), body));
                return;
            }
            connection.getInputStream().close();
        } catch (IOException error) {
            // A network failure throws here, whereas Android's WebView reports it through
            // WebViewClient.onReceivedError.
            throw new IllegalStateException("The stand-in WebView could not fetch " + url, error);
        }
        client.onPageStarted(view, url, null);
        openPage();
        Uri uri = Uri.parse(url);
        String origin = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        for (String script : SupportLibReflectionUtil.scripts(view, origin)) {
            inPage(cx -> cx.evaluateString(window, script, "document-start", 1, null));
        }
        // The load ends at onPageCommitVisible and onPageFinished is never called, unlike
        // Android's WebView.
        client.onPageCommitVisible(view, url);
    }

    private void openPage() {
        Context cx = enter();
        try {
            window = cx.initStandardObjects();
            window.put("window", window, window);
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                window.put(entry.getKey(), window, bridgeObject(cx, window, entry.getValue()));
            }
            window.put("setInterval", window, new LambdaFunction(window, "setInterval", 2, (c, scope, self, args) ->
                setInterval((Function) args[0], (int) ScriptRuntime.toNumber(args[1]))));
            window.put("clearInterval", window, new LambdaFunction(window, "clearInterval", 1, (c, scope, self, args) -> {
                Runnable timer = timers.remove((int) ScriptRuntime.toNumber(args[0]));
                if (timer != null) mainThread.removeCallbacks(timer);
                return Undefined.instance;
            }));
            cx.evaluateString(window, PAGE_PRELUDE, "page", 1, null);
        } finally {
            Context.exit();
        }
    }

    private void closePage() {
        for (Runnable timer : timers.values()) mainThread.removeCallbacks(timer);
        timers.clear();
        window = null;
    }

    private int setInterval(Function callback, int delayMillis) {
        int id = ++lastTimer;
        ScriptableObject page = window;
        Runnable tick = new Runnable() {
            @Override public void run() {
                if (!timers.containsKey(id)) return;
                mainThread.postDelayed(this, delayMillis);
                inPage(cx -> callback.call(cx, page, page, new Object[0]));
            }
        };
        timers.put(id, tick);
        mainThread.postDelayed(tick, delayMillis);
        return id;
    }

    /** A JS object whose functions call the object's @JavascriptInterface methods. */
    private static Scriptable bridgeObject(Context cx, ScriptableObject scope, Object target) {
        Scriptable bridge = cx.newObject(scope);
        for (Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            method.setAccessible(true);
            bridge.put(method.getName(), bridge, new LambdaFunction(scope, method.getName(), method.getParameterCount(), (c, s, self, args) -> {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = Context.jsToJava(i < args.length ? args[i] : Undefined.instance, types[i]);
                }
                try {
                    return Context.javaToJS(method.invoke(target, values), scope);
                } catch (IllegalAccessException | InvocationTargetException error) {
                    throw new IllegalStateException(error);
                }
            }));
        }
        return bridge;
    }

    private interface PageWork { Object run(Context cx); }

    /** Runs work in the page, then its pending promise jobs; a script error is printed, as a console would. */
    private String inPage(PageWork work) {
        Context cx = enter();
        try {
            Object result = work.run(cx);
            cx.processMicrotasks();
            return result instanceof String ? (String) result : null;
        } catch (RhinoException error) {
            // Script errors go to standard error, whereas Android's WebView reports them through
            // WebChromeClient.onConsoleMessage.
            System.err.println("ShadowRhinoWebView: " + error.details() + "\n" + error.getScriptStackTrace());
            return "null";
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        return cx;
    }
}
