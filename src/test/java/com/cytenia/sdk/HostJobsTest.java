package com.cytenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.cytenia.sdk.example.ExampleActivity;
import com.google.gson.JsonObject;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class HostJobsTest extends StandInTest {
    @Test public void opensAProtectedGameAsTheExampleDoes() throws Exception {
        JsonObject issued = merchantLaunch(MERCHANT_KEY, "FISH_2", "SHARED_ROUND");
        Intent intent = new Intent().putExtra("game", "FISH_2").putExtra("roundMode", "SHARED_ROUND").putExtra("mode", CyteNiaV2Sdk.HALF)
            .putExtra("playerToken", "player-token").putExtra("userId", "u1")
            .putExtra("contentSessionUrl", issued.get("contentSessionUrl").getAsString())
            .putExtra("certificate", issued.get("contentCertificate").getAsString()).putExtra("grant", issued.get("launchGrant").getAsString());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        await("onLoaded", () -> heard().contains("onLoaded"));
        assertEquals("onLoading,onLoaded", heard());
        assertTrue(CookieManager.getInstance().getCookie("https://content.vendor.example/content/FISH_2/index.html").contains("cv_session="));
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("\"object\"", js("typeof window.CyteNiaMerchantGameRuntimeV2"));
    }

    private static String heard() {
        return ShadowLog.getLogsForTag("CyteNiaExample").stream().map(log -> log.msg).collect(Collectors.joining(","));
    }

    @Test public void launchesFromAMerchantAccessToken() {
        CyteNiaV2Controller controller = new CyteNiaV2Controller(view, API, callbacks);
        controller.configure("FISH_2", "SHARED_ROUND", 3, "player-token", "u1");
        controller.loadProtectedGameFromAccessToken(MERCHANT_KEY, "u1", "FISH_2", "SHARED_ROUND", 3);
        awaitEvent("loaded");
        assertEquals("[loading, loaded]", events.toString());
        assertNotNull(CookieManager.getInstance().getCookie("https://content.vendor.example/content/FISH_2/index.html"));
    }

    @Test public void aWrongMerchantKeyReachesOnErrorWithTheServersCode() {
        CyteNiaV2Controller controller = new CyteNiaV2Controller(view, API, callbacks);
        controller.configure("FISH_2", "SHARED_ROUND", 3, "player-token", "u1");
        controller.loadProtectedGameFromAccessToken("wrong-key", "u1", "FISH_2", "SHARED_ROUND", 3);
        awaitEvent("error");
        assertEquals("[error APP_NOT_FOUND The merchant application is not active or is configured incorrectly. Contact the app administrator.]", events.toString());
    }
}
