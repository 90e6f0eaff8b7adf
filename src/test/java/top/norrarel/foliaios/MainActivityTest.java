/*
 * Robolectric tests for the main Capacitor WebView, the loopback login server and the login
 * activity's cookie poll. Setup fakes an installed WebView package, then builds MainActivity and
 * QishuiLoginActivity so each test holds the main WebView and the login screen's root layout.
 * signIn writes cookies for the api.qishui.com origin and advances the main looper one second so
 * that any pending poll can see them. The tests then check what reaches the main WebView and
 * whether the login activity is finishing.
 */
package top.norrarel.foliaios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.FileNotFoundException;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LOGIN_PAGE = "http://127.0.0.1:3213/qishui-login/login.html";
    private WebView mainWebView;
    private ActivityController<QishuiLoginActivity> login;
    private ViewGroup loginScreen;

    @Before
    public void startMain() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // The WebView package is set before any activity is built, so both activities find a
        // WebView package with a version.
        ShadowWebView.setCurrentWebViewPackage(webView);
        mainWebView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        login = Robolectric.buildActivity(QishuiLoginActivity.class).setup();
        // In the login layout taken here, child 0 is the WebView and child 1 is the close button.
        loginScreen = (ViewGroup) ((ViewGroup) login.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Stands in for Qishui's sign-in, then lets the poll run. */
    private void signIn(String... cookies) {
        for (String cookie : cookies) CookieManager.getInstance().setCookie("https://api.qishui.com", cookie);
        // Runs every main-looper task due within the next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startsCapacitorOnTheMainPage() {
        assertEquals("https://localhost", shadowOf(mainWebView).getLastLoadedUrl());
    }

    @Test
    public void serverAnswersTheLoginPageAndOpensTheLoginScreen() throws Exception {
        assertTrue(new String(new URL(LOGIN_PAGE).openStream().readAllBytes()).contains("https://www.qishui.com/"));
        // An unknown asset name gets a 404, which URL.openStream reports as FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new URL(LOGIN_PAGE + "x").openStream());
        new URL(LOGIN_PAGE.replace("login.html", "open")).openStream().close();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QishuiLoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void importsOnlyTheSessionCookiesOnceThereAndCloses() {
        WebView web = (WebView) loginScreen.getChildAt(0);
        assertEquals(LOGIN_PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        // A cookie without sessionid or sid_tt must leave the activity open.
        signIn("a=1");
        assertFalse(login.get().isFinishing());
        signIn("sessionid=x", "sid_tt=y");
        // The script ends with a call whose string argument is the session cookies joined by "; ".
        assertTrue(shadowOf(mainWebView).getLastEvaluatedJavascript().endsWith("(\"sessionid=x; sid_tt=y\");"));
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void closeButtonFinishesAndStopsThePoll() {
        loginScreen.getChildAt(1).performClick();
        assertTrue(login.get().isFinishing());
        // After the activity is destroyed, a later sign-in must push nothing into the main
        // WebView, which shows that the poll has stopped.
        login.pause().stop().destroy();
        signIn("sessionid=x");
        assertNull(shadowOf(mainWebView).getLastEvaluatedJavascript());
    }
}
