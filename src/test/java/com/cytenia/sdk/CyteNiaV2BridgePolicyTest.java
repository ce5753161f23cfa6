/*
 * Checks CyteNiaV2BridgePolicy.allows, which decides whether a bridge request may pass by pairing
 * a method with a listed path. The method is matched without regard to case, and only the part
 * before any query is compared with the list. The tests also pin the refusal of fragments,
 * percent-encoding, traversal, backslash and double-slash paths, and a length limit on the whole
 * string.
 */
package com.cytenia.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CyteNiaV2BridgePolicyTest {
    @Test public void allowsOnlyListedPathsPerMethod() {
        assertTrue(CyteNiaV2BridgePolicy.allows("GET", "/balance"));
        assertTrue(CyteNiaV2BridgePolicy.allows("POST", "/fishing/fire"));
        // /balance passes for GET but not POST, so each path is tied to its own methods and a
        // listed path alone is not enough.
        assertFalse(CyteNiaV2BridgePolicy.allows("POST", "/balance"));
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", "/init"));
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", "/admin"));
        // "get" and "Post" pass like their upper-case forms.
        assertTrue(CyteNiaV2BridgePolicy.allows("get", "/round"));
        assertTrue(CyteNiaV2BridgePolicy.allows("Post", "/close"));
        assertFalse(CyteNiaV2BridgePolicy.allows("PUT", "/close"));
        assertFalse(CyteNiaV2BridgePolicy.allows("DELETE", "/balance"));
        // A null method or path gives false rather than an exception.
        assertFalse(CyteNiaV2BridgePolicy.allows(null, "/balance"));
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", null));
    }

    @Test public void checksOnlyThePartBeforeTheQuery() {
        assertTrue(CyteNiaV2BridgePolicy.allows("GET", "/history?cursor=a%2Fb&limit=20"));
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", "/history/x?limit=1"));
    }

    @Test public void refusesFragmentsEncodingTraversalAndLongPaths() {
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", "/balance#x"));
        // A '#' is refused even when it sits inside the query.
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", "/history?x=#"));
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", "/bal%61nce"));
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", "/../balance"));
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", "\\balance"));
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", "//balance"));
        // "/history?" is 9 characters, so 9 + 2039 = 2048 passes and 9 + 2040 = 2049 fails: the
        // limit counts the query too.
        assertFalse(CyteNiaV2BridgePolicy.allows("GET", "/history?" + "a".repeat(2040)));
        assertTrue(CyteNiaV2BridgePolicy.allows("GET", "/history?" + "a".repeat(2039)));
    }
}
