/*
 * The example host app: one Activity that puts a WebView on its screen and opens the protected game
 * with the launch that the merchant's backend issued (certificate, grant and content session URL from
 * POST {api}/launch), passed in as Intent extras. It logs every callback under the tag CyteNiaExample.
 */
package com.cytenia.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.cytenia.sdk.CyteNiaV2Controller;
import com.cytenia.sdk.CyteNiaV2Sdk;

public class ExampleActivity extends Activity implements CyteNiaV2Controller.Callbacks {
    /** The merchant API; here the game-server stand-in of stubs/game-server. */
    public static final String API_URL = "https://localhost/fah-swe/v2";
    private static final String TAG = "CyteNiaExample";
    private CyteNiaV2Sdk sdk;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        setContentView(view);
        Intent intent = getIntent();
        sdk = new CyteNiaV2Sdk(view, API_URL, this);
        sdk.openGame(new CyteNiaV2Sdk.Launch(intent.getStringExtra("game"), intent.getStringExtra("roundMode"),
            intent.getIntExtra("mode", CyteNiaV2Sdk.FULL), intent.getStringExtra("playerToken"), intent.getStringExtra("userId"),
            intent.getStringExtra("contentSessionUrl"), intent.getStringExtra("certificate"), intent.getStringExtra("grant")));
    }

    @Override protected void onDestroy() {
        sdk.closeGame();
        super.onDestroy();
    }

    @Override public void onLoading() { Log.i(TAG, "onLoading"); }
    @Override public void onLoaded() { Log.i(TAG, "onLoaded"); }
    @Override public void onError() { Log.e(TAG, "onError"); }
    @Override public void onError(String code, String message) { Log.e(TAG, "onError " + code + ": " + message); }
    @Override public void onClose() { Log.i(TAG, "onClose"); }
    @Override public void onBalanceChanged(long balanceMinor) { Log.i(TAG, "onBalanceChanged " + balanceMinor); }
    @Override public void sessionExpired() { Log.i(TAG, "sessionExpired"); }
    @Override public void rechargeRequested() { Log.i(TAG, "rechargeRequested"); }
    @Override public void onDisplayMode(int displayMode) { Log.i(TAG, "onDisplayMode " + displayMode); }
}
