/*
 * Starts QishuiProxyServer on launch and hands the Capacitor bridge's WebView to
 * QishuiLoginActivity, which later pushes login session cookies into it.
 */
package top.norrarel.foliaios;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QishuiProxyServer.start(getApplicationContext());
        if (getBridge() != null) {
            QishuiLoginActivity.bindMainWebView(getBridge().getWebView());
        }
    }
}
