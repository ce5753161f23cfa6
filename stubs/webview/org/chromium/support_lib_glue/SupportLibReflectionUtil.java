/*
 * Stand-in for Android System WebView's support-library glue, for Robolectric tests only: the
 * renderer is not rebuilt. androidx.webkit loads this class through WebView.getWebViewClassLoader()
 * (answered by ShadowRhinoWebView) and calls it through its boundary interfaces. It offers the one
 * feature the SDK uses, document-start scripts, and records each script for its WebView so that
 * ShadowRhinoWebView can run it at the start of every page on a matching origin.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, List<String[]>> SCRIPTS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] {"DOCUMENT_START_SCRIPT:1"};
                case "createWebView": return webViewProvider((WebView) args[0]);
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler webViewProvider(WebView view) {
        return (provider, method, args) -> {
            if (!"addDocumentStartJavaScript".equals(method.getName())) throw new UnsupportedOperationException(method.getName());
            // The script first, then the origin rules it may run on.
            String[] entry = new String[((String[]) args[1]).length + 1];
            entry[0] = (String) args[0];
            System.arraycopy(args[1], 0, entry, 1, entry.length - 1);
            synchronized (SCRIPTS) { SCRIPTS.computeIfAbsent(view, v -> new ArrayList<>()).add(entry); }
            return (InvocationHandler) (handler, removeMethod, none) -> {
                synchronized (SCRIPTS) { SCRIPTS.getOrDefault(view, new ArrayList<>()).remove(entry); }
                return null;
            };
        };
    }

    /** The scripts registered for the view whose origin rules name this origin (or '*'). */
    static List<String> scripts(WebView view, String origin) {
        List<String> matching = new ArrayList<>();
        synchronized (SCRIPTS) {
            for (String[] entry : SCRIPTS.getOrDefault(view, new ArrayList<>())) {
                List<String> rules = Arrays.asList(entry).subList(1, entry.length);
                if (rules.contains(origin) || rules.contains("*")) matching.add(entry[0]);
            }
        }
        return matching;
    }
}
