/*
 * Robolectric tests that start MainActivity through the app's launcher intent and then act as the
 * WebView engine by hand. Through the ShadowWebView they call the activity's WebViewClient,
 * WebChromeClient, download listener and two JavaScript bridges, then check views, started
 * intents, print jobs, download requests and stored preferences. Every test gets a fresh activity
 * from launch(), which also reinstalls the in-process AndroidKeyStore provider that the bridges
 * use. Printing always takes two steps: a script is evaluated, and the job starts only when the
 * test fires that evaluation's callback. A test that changes the device, such as going offline,
 * must do so before calling launch() again.
 */
package com.seltalix.dyerecipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.seltalix.dyerecipe.stubs.AndroidKeyStoreProvider;
import com.seltalix.dyerecipe.stubs.ShadowPrintManager;

import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load at start. Links under it stay in the WebView, and
     * fingerprint login fills only while it is the current URL.
     */
    private static final String APP_URL = "https://mtmdyeing.onrender.com";

    private Application phone;
    private MainActivity activity;
    private WebView webView;
    /**
     * Robolectric's record of the WebView: the last loaded URL, the last evaluated script and its
     * callback, the clients and the bridges, which the tests invoke as the engine would.
     */
    private ShadowWebView page;

    @Before
    public void launch() {
        // Security.addProvider skips a name that is already installed, so the old provider is
        // removed first; launch() can run twice in one test.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        phone = RuntimeEnvironment.getApplication();
        Intent launcher = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        // If the manifest's launcher activity is not MainActivity, every test fails here.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the first load has
        // already happened when a test body runs.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.findViewById(R.id.webView);
        page = shadowOf(webView);
    }

    @Test
    public void launchLoadsTheWebAppWithItsSettingsAndBridges() {
        assertEquals(APP_URL, page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" MTMAndroidApp"));
        assertNotNull(page.getJavascriptInterface("AndroidPrinter"));
        assertNotNull(page.getJavascriptInterface("AndroidAuth"));
    }

    @Test
    public void offlineShowsTheMessageAndLoadsNothing() {
        // With no active network a second launch runs. The fields now point at the new activity
        // and WebView, so the URL loaded by the first launch does not count.
        shadowOf((ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineMessage).getVisibility());
        assertNull(page.getLastLoadedUrl());
    }

    @Test
    public void pageStartShowsProgressAndPageFinishHidesItAndFitsThePage() {
        View progress = activity.findViewById(R.id.progressBar);
        View offline = activity.findViewById(R.id.offlineMessage);
        offline.setVisibility(View.VISIBLE);
        page.getWebViewClient().onPageStarted(webView, APP_URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());

        page.getWebViewClient().onPageFinished(webView, APP_URL);
        assertEquals(View.GONE, progress.getVisibility());
        // The fit script is recognised by the style id it contains, not by its whole text.
        assertTrue(page.getLastEvaluatedJavascript().contains("mtm-android-fit-style"));
    }

    @Test
    public void appLinksStayInTheWebViewAndOthersOpenOutside() {
        WebViewClient client = page.getWebViewClient();
        // Worked cases: a path under the app URL and the other listed host both return false and
        // stay in the WebView. The app host over http and an unrelated host both return true, and
        // each must start an ACTION_VIEW intent with that exact URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(APP_URL + "/recipes")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://dye-recipe-manager.onrender.com/")));
        for (String outside : new String[]{"http://mtmdyeing.onrender.com/", "https://example.com/dyes"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(outside)));
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // its own intent.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(outside, opened.getDataString());
        }
    }

    @Test
    public void printHidesThePrintButtonsThenStartsThePrintJob() throws Exception {
        // The bridge first evaluates the script that hides the print buttons. No job exists until
        // the callback of that evaluation is fired, here with null.
        call(page.getJavascriptInterface("AndroidPrinter"), "printPage");
        assertTrue(page.getLastEvaluatedJavascript().contains("mtm-hide-print-button-style"));
        assertTrue(printJobs().isEmpty());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals("MTM Dye Recipe PDF", printJobs().get(0).name());

        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, request("mtmprint://print")));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(2, printJobs().size());
    }

    @Test
    public void popupOpensOverThePageWithAPrintButtonAndClosesWithThePageOrBack() {
        FrameLayout root = activity.findViewById(R.id.rootLayout);
        // The child count is taken before the popup opens, so the popup and its button sit at the
        // next two indexes.
        int pageViews = root.getChildCount();
        WebView popup = openPopup();
        assertEquals(popup, root.getChildAt(pageViews));
        Button print = (Button) root.getChildAt(pageViews + 1);
        assertEquals("Print / Save PDF", print.getText().toString());
        print.performClick();
        // The popup's print runs its script on the popup WebView, so that WebView's callback is
        // the one that starts the job.
        shadowOf(popup).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(1, printJobs().size());

        // Closing from the page removes both the popup and its button.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(pageViews, root.getChildCount());
        openPopup();
        // With a popup open, back only closes it: the child count returns to its earlier value and
        // the activity does not finish.
        activity.onBackPressed();
        assertEquals(pageViews, root.getChildCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryThenFinishes() {
        // Worked case: with history, back calls goBack once and the activity stays. Without
        // history, the same key finishes the activity.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserHandsTheChosenFileOrNullToThePage() {
        List<Uri[]> answers = new ArrayList<>();
        Uri file = Uri.parse("content://media/recipe.pdf");
        // A return of true means the activity keeps the callback. The chooser is started for a
        // result, and an OK result with a data Uri is expected to give a one-element array.
        assertTrue(page.getWebChromeClient().onShowFileChooser(webView, answers::add, new ChooserParams()));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, answers.get(0));

        page.getWebChromeClient().onShowFileChooser(webView, answers::add, new ChooserParams());
        // This result is sent against the intent captured from the first chooser. A cancelled
        // result with no data must reach the page as null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    @Test
    public void aNewChooserFirstAnswersThePendingOneWithNull() {
        List<Uri[]> pending = new ArrayList<>();
        page.getWebChromeClient().onShowFileChooser(webView, pending::add, new ChooserParams());
        // A second chooser opens while the first waits. The first callback gets exactly one null,
        // so the earlier file input does not stay waiting.
        page.getWebChromeClient().onShowFileChooser(webView, value -> { }, new ChooserParams());
        assertEquals(1, pending.size());
        assertNull(pending.get(0));
    }

    @Test
    public void downloadIsEnqueuedIntoDownloadsWithCookieAndUserAgent() {
        String url = APP_URL + "/export?id=7";
        CookieManager.getInstance().setCookie(url, "session=abc");
        // The listener's arguments are URL, user agent, content disposition, MIME type and length.
        // The saved file name is expected to come from the quoted filename in the disposition.
        page.getDownloadListener().onDownloadStart(url, "UA MTMAndroidApp",
                "attachment; filename=\"recipe-7.pdf\"", "application/pdf", 2048);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(url, request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/recipe-7.pdf"));
        // These header checks match the string form of the shadow's header collection, so they
        // depend on how it prints each name and value.
        assertTrue(request.getRequestHeaders().toString().contains("Cookie session=abc"));
        assertTrue(request.getRequestHeaders().toString().contains("User-Agent UA MTMAndroidApp"));
    }

    @Test
    public void saveLoginStoresThePairEncryptedWithTheKeystoreKey() throws Exception {
        Object auth = page.getJavascriptInterface("AndroidAuth");
        SharedPreferences prefs = activity.getSharedPreferences("mtm_secure_session", Context.MODE_PRIVATE);
        // A blank email after trimming, or an empty password, is expected to store nothing.
        call(auth, "saveLogin", "  ", "secret");
        call(auth, "saveLogin", "dyer@mtm.example", "");
        assertTrue(prefs.getAll().isEmpty());

        call(auth, "saveLogin", " dyer@mtm.example ", "secret");
        // The single stored value has the form IV:ciphertext, both parts Base64 without wraps.
        // Taking the first value assumes there is exactly one entry.
        String[] stored = ((String) prefs.getAll().values().iterator().next()).split(":");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A stock AES-GCM cipher can decrypt here only because the in-process keystore hands out a
        // plain key. The 128-bit tag length must match the one used to encrypt.
        cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey("mtm_biometric_session_key", null),
                new GCMParameterSpec(128, Base64.decode(stored[0], Base64.NO_WRAP)));
        assertEquals("dyer@mtm.example\nsecret", new String(cipher.doFinal(Base64.decode(stored[1], Base64.NO_WRAP)), "UTF-8"));
    }

    @Test
    public void fingerprintLoginFillsTheSavedLoginOnlyOnAnAppUrl() throws Exception {
        // The quote in the password checks that the fill script escapes it.
        call(page.getJavascriptInterface("AndroidAuth"), "saveLogin", "dyer@mtm.example", "pa\"ss");
        // Under Robolectric, loadUrl only records the URL, and the test treats it as the current
        // page. On a non-app URL, nothing is evaluated.
        webView.loadUrl("https://example.com/");
        fingerprintLogin();
        assertNull(page.getLastEvaluatedJavascript());

        webView.loadUrl(APP_URL);
        fingerprintLogin();
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script.contains("email.value=\"dyer@mtm.example\";"));
        assertTrue(script.contains("pass.value=\"pa\\\"ss\";"));
    }

    @Test
    public void fingerprintLoginAlertsWithoutASavedLoginOrAUsableFingerprint() throws Exception {
        Object auth = page.getJavascriptInterface("AndroidAuth");
        call(auth, "biometricLogin");
        // With no saved login, an alert is evaluated instead of a prompt.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("alert('First login once"));

        call(auth, "saveLogin", "dyer@mtm.example", "secret");
        ShadowBiometricManager fingerprint = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // A login is saved first, so the failing fingerprint check, not the missing login,
        // produces the second alert.
        fingerprint.setCanAuthenticate(false);
        call(auth, "biometricLogin");
        assertTrue(page.getLastEvaluatedJavascript().startsWith("alert('Fingerprint is not available"));
    }

    /**
     * The main looper is idled after the bridge call so that any posted work has run and a prompt
     * session exists. It is idled again after success so the fill script has been evaluated.
     */
    private void fingerprintLogin() throws Exception {
        call(page.getJavascriptInterface("AndroidAuth"), "biometricLogin");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView openPopup() {
        // The transport is how onCreateWindow hands the new WebView back. The arguments mean not a
        // dialog and started by a user gesture.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(page.getWebChromeClient().onCreateWindow(webView, false, true, message));
        return transport.getWebView();
    }

    private List<ShadowPrintManager.Job> printJobs() {
        ShadowPrintManager printManager = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        return printManager.getJobs();
    }

    /** Calls a bridge's method as the page's script does: the bridges are private classes. */
    private static void call(Object bridge, String method, String... args) throws Exception {
        // Every bridge method takes only Strings, so the argument count alone picks the method. No
        // arguments finds a no-arg method such as biometricLogin.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method target = bridge.getClass().getMethod(method, types);
        // Reflection refuses a public method of a private class unless this is set.
        target.setAccessible(true);
        target.invoke(bridge, (Object[]) args);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** What the WebView hands over for the page's file input. */
    private static class ChooserParams extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
