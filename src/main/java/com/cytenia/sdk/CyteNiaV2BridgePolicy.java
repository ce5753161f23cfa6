/*
 * Decides which bridge requests the page may make: a path passes only if its part before the first
 * '?' is an exact entry in the allow-list for its HTTP method.
 */
package com.cytenia.sdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class CyteNiaV2BridgePolicy {
    private static final Set<String> GET = new HashSet<>(Arrays.asList("/config","/balance","/round","/resync","/history","/results","/ranking","/manual-recovery","/cup-awards","/lucky-ranking", "/greedy-cat/state","/fishing/record","/fishing/ranking"));
    private static final Set<String> POST = new HashSet<>(Arrays.asList("/init","/place-bet","/play-individual","/refund","/close","/manual-recovery/claim","/cup-claim","/ranking/claim", "/ranking/privacy","/lucky-privacy", "/greedy-cat/treasure-claim","/greedy-cat/lucky-claim","/fishing/open","/fishing/change-table","/fishing/snapshot","/fishing/fire","/fishing/presence"));

    // Only listed endpoints per method; fragments, encoded characters and traversal are rejected.
    static boolean allows(String method, String path) {
        // Null input, paths over 2048 characters or any '#' fail at once.
        if (path == null || method == null || path.length() > 2048 || path.indexOf('#') >= 0) return false;
        String base = path.split("\\?", 2)[0];
        // Only the base is checked, so a query may carry percent-encoding; for example,
        // /history?cursor=a%2Fb passes.
        if (base.contains("%") || base.contains("..") || base.contains("\\") || base.contains("//")) return false;
        // Method matching ignores case; any method other than GET or POST is refused.
        if ("GET".equalsIgnoreCase(method)) return GET.contains(base);
        return "POST".equalsIgnoreCase(method) && POST.contains(base);
    }
}
