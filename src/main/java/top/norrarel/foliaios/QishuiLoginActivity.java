/*
 * Shows a full-screen WebView login page with a close button, then checks once per second for
 * session cookies for the API host in the shared CookieManager. When any of the four known session
 * cookies are present, they are joined into one cookie string and passed as a quoted JavaScript
 * argument to a callback in the main app's WebView, and then the activity closes itself.
 * MainActivity must call bindMainWebView before the import happens, or the session is not
 * delivered.
 */
package top.norrarel.foliaios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class QishuiLoginActivity extends Activity {
    private static final String LOGIN_URL = "http://127.0.0.1:3213/qishui-login/login.html";
    private static final String COOKIE_URL = "https://api.qishui.com";
    private static final Set<String> SESSION_COOKIES = new HashSet<>(Arrays.asList("sessionid", "sessionid_ss", "sid_tt", "sid_guard"));
    /**
     * Static so MainActivity and this activity share it, and weak so holding it does not keep the
     * main WebView alive after its activity is gone.
     */
    private static WeakReference<WebView> mainWebView = new WeakReference<>(null);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private final Runnable cookiePoll = new Runnable() {
        @Override
        public void run() {
            // A true result means the session was handled and finish() was called, so the poll
            // stops rescheduling itself.
            if (importSessionIfReady()) return;
            handler.postDelayed(this, 1000);
        }
    };

    public static void bindMainWebView(WebView webView) {
        mainWebView = new WeakReference<>(webView);
    }

    public static void open(Context context) {
        Intent intent = new Intent(context, QishuiLoginActivity.class);
        // NEW_TASK lets callers pass a non-activity Context such as the application context, and
        // SINGLE_TOP reuses an instance already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        web = new WebView(this);
        web.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        web.setWebViewClient(new WebViewClient());
        CookieManager manager = CookieManager.getInstance();
        manager.setAcceptCookie(true);
        manager.setAcceptThirdPartyCookies(web, true);
        root.addView(web);

        Button close = new Button(this);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.argb(150, 0, 0, 0));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(88), dp(44));
        params.leftMargin = dp(16);
        params.topMargin = dp(48);
        close.setLayoutParams(params);
        close.setOnClickListener(v -> finish());
        root.addView(close);
        setContentView(root);
        web.loadUrl(LOGIN_URL);
        handler.postDelayed(cookiePoll, 1000);
    }

    private boolean importSessionIfReady() {
        String raw = CookieManager.getInstance().getCookie(COOKIE_URL);
        if (raw == null || raw.isEmpty()) return false;
        StringBuilder session = new StringBuilder();
        for (String part : raw.split(";")) {
            String pair = part.trim();
            int eq = pair.indexOf('=');
            // Skips pairs with no name (no '=' or '=' first) and any cookie outside the session
            // set. For example, "lang=en; sessionid=abc; sid_tt=xyz" becomes "sessionid=abc;
            // sid_tt=xyz".
            if (eq <= 0 || !SESSION_COOKIES.contains(pair.substring(0, eq))) continue;
            if (session.length() > 0) session.append("; ");
            session.append(pair);
        }
        if (session.length() == 0) return false;
        WebView main = mainWebView.get();
        if (main != null) {
            // JSONObject.quote escapes the cookie string as a JS string literal, and the && guard
            // turns the call into a no-op when the page has not defined the callback.
            String js = "window.__foliaQishuiSession && window.__foliaQishuiSession(" + JSONObject.quote(session.toString()) + ");";
            main.post(() -> main.evaluateJavascript(js, null));
        }
        // This runs even when no main WebView is bound, in which case the cookies are never
        // delivered.
        finish();
        return true;
    }

    private int dp(int value) {
        // Converts dp to pixels by the display density. For example, 44 at density 2.625 gives
        // 115.5, which rounds to 116.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending poll first so it cannot run after this activity is destroyed.
        handler.removeCallbacks(cookiePoll);
        if (web != null) {
            web.loadUrl("about:blank");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
