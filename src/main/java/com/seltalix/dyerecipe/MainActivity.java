/*
 * Hosts the web application in a full-screen WebView and adds native features around it: file
 * picking, downloads through the system download manager, popup windows shown as an overlay with a
 * native print button, and printing through the system print service. Scripts injected after each
 * page load watch the login form, keep the typed credentials, and pass them to AuthBridge once the
 * app shell appears; AuthBridge stores them encrypted with an AES-GCM key from the Android
 * keystore. A fingerprint button added to the login form calls back into AuthBridge, which runs a
 * biometric prompt and, on success, decrypts the stored pair and fills and submits the form.
 * Bridge calls arrive off the main thread and are moved back with runOnUiThread before they touch
 * views.
 */
package com.seltalix.dyerecipe;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    /**
     * Start page loaded in onCreate; its host is one of the two hosts isAppUrl treats as in-app.
     */
    private static final String APP_URL = "https://mtmdyeing.onrender.com";
    /**
     * Links the startActivityForResult call in onShowFileChooser to the matching branch in
     * onActivityResult.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1001;

    /**
     * Preferences file and key that hold the single encrypted login entry, in the "iv:ciphertext"
     * form that encrypt produces.
     */
    private static final String SECURE_PREFS = "mtm_secure_session";
    private static final String BIOMETRIC_LOGIN_KEY = "biometric_login";

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * The AES key under this alias is created on the first encrypt or decrypt and reused by every
     * call after that.
     */
    private static final String KEY_ALIAS = "mtm_biometric_session_key";

    private FrameLayout rootLayout;
    private WebView webView;
    /**
     * Non-null only while a popup window is on screen; onBackPressed and closePopupWebView test it
     * to decide what to remove.
     */
    private WebView popupWebView;
    private ProgressBar progressBar;
    private TextView offlineMessage;
    /**
     * Exists only together with popupWebView; it is added when the popup opens and removed when it
     * closes.
     */
    private Button nativePrintButton;
    /**
     * Chooser request still waiting for an answer; WebView expects exactly one onReceiveValue per
     * request, so this is answered and cleared either in onActivityResult or when a newer request
     * replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private SharedPreferences securePrefs;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        rootLayout = findViewById(R.id.rootLayout);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        offlineMessage = findViewById(R.id.offlineMessage);

        securePrefs = getSharedPreferences(SECURE_PREFS, MODE_PRIVATE);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setTextZoom(100);
        settings.setSupportZoom(true);
        // These two settings together let window.open reach onCreateWindow below instead of
        // loading in the same view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends a marker token to the default user agent; the popup view appends the same token.
        settings.setUserAgentString(settings.getUserAgentString() + " MTMAndroidApp");

        webView.setInitialScale(100);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A leftover request is answered with null, which cancels it, before the new one
                // is held, so no request is left without an answer.
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }

                MainActivity.this.filePathCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();

                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                    return true;
                } catch (Exception e) {
                    // Returning false after clearing the field tells WebView the chooser was not
                    // shown, so WebView cancels the request itself.
                    MainActivity.this.filePathCallback = null;
                    return false;
                }
            }

            @Override
            public boolean onCreateWindow(WebView view,
                                          boolean isDialog,
                                          boolean isUserGesture,
                                          Message resultMsg) {
                // Returning true promises that the transport message will be delivered, which
                // openPopupWebView does after wiring the new view.
                openPopupWebView(resultMsg);
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                closePopupWebView();
            }
        });

        // The main view gets both bridges; the popup view gets only the printer bridge, so login
        // saving and fingerprint login work only in the main view.
        webView.addJavascriptInterface(new PrintBridge(webView), "AndroidPrinter");
        webView.addJavascriptInterface(new AuthBridge(), "AndroidAuth");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Order matters: the print scheme is handled first, https links on the two in-app
                // hosts stay in the WebView, and everything else goes to an external app. For
                // example, a link to another https host opens outside, and a plain http link to an
                // in-app host also opens outside because isAppUrl requires https.
                if (handleSpecialAppUrl(view, url)) {
                    return true;
                }

                if (isAppUrl(url)) {
                    return false;
                }

                openExternal(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                offlineMessage.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // Both injections check for their own marker ids and flags, so repeating them here
                // and at 700 and 1800 ms does not add duplicate buttons, listeners or style
                // elements.
                injectAuthWatcher();
                injectMobileFitStyles();

                // Re-inject after the page's own scripts have had time to render
                webView.postDelayed(() -> injectAuthWatcher(), 700);
                webView.postDelayed(() -> injectAuthWatcher(), 1800);
                webView.postDelayed(() -> injectMobileFitStyles(), 700);
                webView.postDelayed(() -> injectMobileFitStyles(), 1800);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The download runs with the page's cookies and user agent, so the request carries
                // the same session as the WebView; the file goes to the public Downloads folder
                // under a name guessed from the URL, the Content-Disposition header and the MIME
                // type.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                request.addRequestHeader("User-Agent", userAgent);
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, contentDisposition, mimeType));

                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (manager != null) {
                    manager.enqueue(request);
                }
            }
        });

        // Connectivity is checked only here; if it is offline at start, nothing is loaded and the
        // message stays until a later page load hides it in onPageStarted.
        if (isOnline()) {
            webView.loadUrl(APP_URL);
        } else {
            offlineMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only strong (class 3) biometrics count; any exception from the check is treated as not
     * available.
     */
    private boolean canUseBiometric() {
        try {
            BiometricManager biometricManager = BiometricManager.from(this);
            int result = biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
            );
            return result == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }

    private void showBiometricLoginPrompt() {
        // A stored login is checked before the hardware, and each refusal is shown as an alert
        // inside the page rather than as a native dialog.
        if (!hasBiometricLogin()) {
            runOnUiThread(() -> webView.evaluateJavascript(
                    "alert('First login once with email/password, then fingerprint login will be available.');",
                    null
            ));
            return;
        }

        if (!canUseBiometric()) {
            runOnUiThread(() -> webView.evaluateJavascript(
                    "alert('Fingerprint is not available or not enabled on this phone.');",
                    null
            ));
            return;
        }

        // Callbacks run on the main executor, so fillSavedLoginAndSubmit starts on the UI thread;
        // the error and failed overrides only call super, so a cancel or a rejected finger leaves
        // the login form as it is.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        fillSavedLoginAndSubmit();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }
                }
        );

        // A negative button is required when device-credential fallback is not allowed; tapping it
        // ends the prompt through onAuthenticationError.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Login to MTM")
                .setSubtitle("Use fingerprint to login")
                .setNegativeButtonText("Login with Email")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    private void injectAuthWatcher() {
        // The script adds the fingerprint button only while #loginPage is visible, placing it once
        // after the first button whose text contains "login". rememberCredentials copies both
        // field values into window globals and schedules checks; loginUser is wrapped only once
        // (the __mtmWrapped flag), and listeners are bound only once per element (the
        // __mtmRememberBound flag). check() treats the user as logged in when #appShell is visible
        // or a .logout element exists, then calls saveLogin and clears the password global while
        // keeping the email. check is usable before its definition because function declarations
        // are hoisted.
        String js =
                "(function(){" +
                "function ensureFingerprintButton(){" +
                "var login=document.getElementById('loginPage');" +
                "if(!login||getComputedStyle(login).display==='none')return;" +
                "if(document.getElementById('androidFingerprintLoginBtn'))return;" +
                "var normal=[].slice.call(login.querySelectorAll('button')).find(function(b){return (b.textContent||'').toLowerCase().indexOf('login')>=0;});" +
                "if(!normal)return;" +
                "var btn=document.createElement('button');" +
                "btn.id='androidFingerprintLoginBtn';" +
                "btn.type='button';" +
                "btn.textContent='Login with Fingerprint';" +
                "btn.className='btn';" +
                "btn.style.cssText='width:100%;margin-top:10px;background:#0f766e;color:white;';" +
                "btn.onclick=function(){if(window.AndroidAuth&&AndroidAuth.biometricLogin){AndroidAuth.biometricLogin();}};" +
                "normal.insertAdjacentElement('afterend',btn);" +
                "}" +
                "function rememberCredentials(){" +
                "var email=document.getElementById('loginEmail');" +
                "var pass=document.getElementById('loginPassword');" +
                "if(!email||!pass||!email.value||!pass.value)return;" +
                "window.__mtmLastEmail=email.value;" +
                "window.__mtmLastPassword=pass.value;" +
                "setTimeout(check,1200);setTimeout(check,2500);setTimeout(check,5000);" +
                "}" +
                "if(typeof window.loginUser==='function'&&!window.loginUser.__mtmWrapped){" +
                "var oldLoginUser=window.loginUser;" +
                "window.loginUser=function(){rememberCredentials();return oldLoginUser.apply(this,arguments);};" +
                "window.loginUser.__mtmWrapped=true;" +
                "}" +
                "var loginBtn=[].slice.call(document.querySelectorAll('#loginPage button')).find(function(b){return (b.textContent||'').toLowerCase()==='login';});" +
                "if(loginBtn&&!loginBtn.__mtmRememberBound){loginBtn.__mtmRememberBound=true;loginBtn.addEventListener('click',rememberCredentials,true);}" +
                "var emailInput=document.getElementById('loginEmail');" +
                "var passInput=document.getElementById('loginPassword');" +
                "if(emailInput&&!emailInput.__mtmRememberBound){emailInput.__mtmRememberBound=true;emailInput.addEventListener('change',rememberCredentials);}" +
                "if(passInput&&!passInput.__mtmRememberBound){passInput.__mtmRememberBound=true;passInput.addEventListener('change',rememberCredentials);}" +
                "function check(){" +
                "ensureFingerprintButton();" +
                "var app=document.getElementById('appShell');" +
                "var logged=!!(app&&getComputedStyle(app).display!=='none')||!!document.querySelector('.logout');" +
                "if(logged&&window.__mtmLastEmail&&window.__mtmLastPassword&&window.AndroidAuth&&AndroidAuth.saveLogin){" +
                "AndroidAuth.saveLogin(window.__mtmLastEmail,window.__mtmLastPassword);" +
                "window.__mtmLastPassword='';" +
                "}" +
                "}" +
                "check();setTimeout(check,500);setTimeout(check,1200);setTimeout(check,2500);" +
                "})();";

        // Runs in whatever page the main view shows; on pages without the login elements every
        // step finds nothing and returns early.
        webView.evaluateJavascript(js, null);
    }

    /**
     * True only if the stored value decrypts and contains the newline separator that
     * saveBiometricLogin writes. A missing entry has no colon, so decrypt returns text without a
     * newline; a decrypt exception, such as a missing or changed key, also gives false.
     */
    private boolean hasBiometricLogin() {
        try {
            String encrypted = securePrefs.getString(BIOMETRIC_LOGIN_KEY, "");
            String decrypted = decrypt(encrypted);
            return decrypted.contains("\n");
        } catch (Exception e) {
            return false;
        }
    }

    private void saveBiometricLogin(String email, String password) {
        // A blank email or an empty password is ignored; the email is trimmed and the password is
        // kept exactly as typed.
        if (email == null || password == null || email.trim().isEmpty() || password.isEmpty()) return;
        try {
            // Stored as "email\npassword", encrypted with the keystore key
            String value = email.trim() + "\n" + password;
            // apply writes in the background, and any encryption failure is swallowed, so the
            // bridge call never throws back into the page.
            securePrefs.edit().putString(BIOMETRIC_LOGIN_KEY, encrypt(value)).apply();
        } catch (Exception ignored) {
        }
    }

    private void fillSavedLoginAndSubmit() {
        try {
            String encrypted = securePrefs.getString(BIOMETRIC_LOGIN_KEY, "");
            String decrypted = decrypt(encrypted);
            String[] parts = decrypted.split("\n", 2);
            if (parts.length != 2) return;

            // JSONObject.quote returns a double-quoted, escaped literal, so quotes or backslashes
            // in a value cannot end the JavaScript string; the password ab"c becomes "ab\"c".
            String email = JSONObject.quote(parts[0]);
            String password = JSONObject.quote(parts[1]);

            String js =
                    "(function(){" +
                    "var email=document.getElementById('loginEmail');" +
                    "var pass=document.getElementById('loginPassword');" +
                    "if(email&&pass){" +
                    "email.value=" + email + ";" +
                    "pass.value=" + password + ";" +
                    "if(typeof loginUser==='function'){loginUser();}" +
                    "else{var btn=[].slice.call(document.querySelectorAll('#loginPage button')).find(function(b){return (b.textContent||'').toLowerCase()==='login';});if(btn)btn.click();}" +
                    "}})();";

            // The URL check runs on the UI thread just before injection, so the credentials are
            // written only into a page on one of the in-app hosts; if the view has moved
            // elsewhere, nothing is sent.
            runOnUiThread(() -> {
                if (!isAppUrl(webView.getUrl())) return;
                webView.evaluateJavascript(js, null);
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Needs an https scheme (any case) and a host that equals one of the two hosts, ignoring case;
     * a host that only ends with one of them does not match, and a null or unparsable URL gives
     * false.
     */
    private boolean isAppUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        return host.equalsIgnoreCase(Uri.parse(APP_URL).getHost())
                || host.equalsIgnoreCase(Uri.parse("https://dye-recipe-manager.onrender.com").getHost());
    }

    /**
     * The keystore is loaded with no parameters; the AES key is generated only when the alias is
     * absent and is limited to GCM without padding for both encryption and decryption.
     */
    private SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);

        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEYSTORE
            );

            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();

            keyGenerator.init(spec);
            keyGenerator.generateKey();
        }

        // The entry is read back even right after generation, so both paths return the same stored
        // key.
        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
        return entry.getSecretKey();
    }

    // Result format: base64(iv) + ":" + base64(ciphertext)
    private String encrypt(String plainText) throws Exception {
        // The keystore picks a random IV itself on ENCRYPT_MODE init, and it is read back with
        // getIV; keystore keys reject a caller-supplied IV for encryption by default.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());

        String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        String data = Base64.encodeToString(
                cipher.doFinal(plainText.getBytes("UTF-8")),
                Base64.NO_WRAP
        );

        // Base64 output never contains a colon, so decrypt can split at the first one without
        // colliding with either part.
        return iv + ":" + data;
    }

    private String decrypt(String encryptedText) throws Exception {
        // Input without a colon, including a missing entry, returns an empty string instead of
        // throwing.
        if (encryptedText == null || !encryptedText.contains(":")) return "";

        String[] parts = encryptedText.split(":", 2);
        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        byte[] data = Base64.decode(parts[1], Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the keystore's GCM default; doFinal throws if the data
        // was changed or the key differs, and every caller catches that.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), new GCMParameterSpec(128, iv));

        return new String(cipher.doFinal(data), "UTF-8");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILE_CHOOSER_REQUEST_CODE && filePathCallback != null) {
            // parseResult returns null when the user cancels, which WebView treats as a cancelled
            // pick; clearing the field afterwards lets the next chooser start.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first, then walks the main view's history, and only then falls
        // back to the default handling.
        if (popupWebView != null) {
            closePopupWebView();
            return;
        }

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True only when an active network exists and reports connected; a missing connectivity
     * service counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Exceptions, such as having no app for the scheme, are swallowed, so such a link just does
     * nothing.
     */
    private void openExternal(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void openPopupWebView(Message resultMsg) {
        // Only one popup exists at a time; opening another first removes the old view and its
        // print button.
        closePopupWebView();

        popupWebView = new WebView(this);
        WebSettings popupSettings = popupWebView.getSettings();
        popupSettings.setJavaScriptEnabled(true);
        popupSettings.setDomStorageEnabled(true);
        popupSettings.setLoadWithOverviewMode(false);
        popupSettings.setUseWideViewPort(false);
        popupSettings.setTextZoom(100);
        popupSettings.setSupportZoom(true);
        popupSettings.setBuiltInZoomControls(false);
        popupSettings.setDisplayZoomControls(false);
        popupSettings.setUserAgentString(popupSettings.getUserAgentString() + " MTMAndroidApp");

        // The printer bridge is bound to this popup view, so window.print inside the popup prints
        // the popup and not the main page.
        popupWebView.addJavascriptInterface(new PrintBridge(popupWebView), "AndroidPrinter");

        popupWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                closePopupWebView();
            }
        });

        popupWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Apart from the print scheme, the popup keeps every URL inside itself, unlike the
                // main view, which sends other hosts outside.
                if (handleSpecialAppUrl(view, url)) {
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                injectPrintBridge(view);
            }
        });

        // Added after the main WebView in the FrameLayout, so it covers it; the print button,
        // added next, sits on top of the popup.
        rootLayout.addView(popupWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        showNativePrintButton();

        // The transport must receive the new view and the message must be sent, or the page's
        // window.open is never tied to the popup; this happens after the view is in the layout.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popupWebView);
        resultMsg.sendToTarget();

        // Repeated at 300, 1000 and 2500 ms because the popup content may finish loading late;
        // injectPrintBridge replaces its own style element, so repeats do not pile up.
        popupWebView.postDelayed(() -> injectPrintBridge(popupWebView), 300);
        popupWebView.postDelayed(() -> injectPrintBridge(popupWebView), 1000);
        popupWebView.postDelayed(() -> injectPrintBridge(popupWebView), 2500);
    }

    /**
     * Both fields are nulled after removal, so a second call does nothing; the view is destroyed
     * only after it has been taken out of the layout.
     */
    private void closePopupWebView() {
        if (nativePrintButton != null) {
            rootLayout.removeView(nativePrintButton);
            nativePrintButton = null;
        }

        if (popupWebView != null) {
            rootLayout.removeView(popupWebView);
            popupWebView.destroy();
            popupWebView = null;
        }
    }

    private void showNativePrintButton() {
        // The previous button is removed first, so the layout never holds two of them.
        if (nativePrintButton != null) {
            rootLayout.removeView(nativePrintButton);
        }

        nativePrintButton = new Button(this);
        nativePrintButton.setText("Print / Save PDF");
        nativePrintButton.setTextColor(Color.WHITE);
        nativePrintButton.setTextSize(16);
        nativePrintButton.setAllCaps(false);
        // Padding, corner radius and elevation are raw pixel values, while the text size is in
        // scaled pixels.
        nativePrintButton.setPadding(42, 18, 42, 18);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(15, 118, 110));
        background.setCornerRadius(64);
        nativePrintButton.setBackground(background);
        nativePrintButton.setElevation(14f);

        nativePrintButton.setOnClickListener(v -> {
            if (popupWebView != null) {
                // Each tap builds a bridge for the current popup; the null check covers a tap that
                // arrives after the popup has closed.
                new PrintBridge(popupWebView).printPage();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );
        params.setMargins(0, 0, 0, 34);

        rootLayout.addView(nativePrintButton, params);
    }

    /**
     * Replaces window.print with a call to the native bridge and hides the page's own print
     * controls; the 96px bottom padding keeps content clear of the floating button. The old style
     * element is removed first, so repeated calls keep a single copy.
     */
    private void injectPrintBridge(WebView target) {
        if (target == null) return;

        String js =
                "(function(){" +
                "window.print=function(){AndroidPrinter.printPage();};" +
                "var old=document.getElementById('mtm-hide-web-print-buttons');" +
                "if(old){old.remove();}" +
                "var style=document.createElement('style');" +
                "style.id='mtm-hide-web-print-buttons';" +
                "style.textContent='.printAction,button[onclick*=printOrSavePdf],a[href*=mtmprint]{display:none!important;} body{padding-bottom:96px!important;}';" +
                "document.head.appendChild(style);" +
                "})();";

        target.evaluateJavascript(js, null);
    }

    /**
     * Shared by both views: any URL with this prefix prints the view that followed it and cancels
     * that navigation.
     */
    private boolean handleSpecialAppUrl(WebView target, String url) {
        if (url != null && url.startsWith("mtmprint://print")) {
            new PrintBridge(target).printPage();
            return true;
        }

        return false;
    }

    /**
     * Applied only to the main view: it tags the body with a class, makes sure a viewport meta tag
     * exists and overwrites its content, then replaces its own style element, so repeated calls
     * leave one copy.
     */
    private void injectMobileFitStyles() {
        String js =
                "(function(){" +
                "document.body.classList.add('mtm-android-app');" +
                "var meta=document.querySelector('meta[name=viewport]');" +
                "if(!meta){meta=document.createElement('meta');meta.name='viewport';document.head.appendChild(meta);}" +
                "meta.content='width=device-width, initial-scale=1, maximum-scale=5, user-scalable=yes, viewport-fit=cover';" +
                "var old=document.getElementById('mtm-android-fit-style');" +
                "if(old){old.remove();}" +
                "var style=document.createElement('style');" +
                "style.id='mtm-android-fit-style';" +
                "style.textContent='html,body{width:100%!important;max-width:100vw!important;overflow-x:hidden!important;-webkit-text-size-adjust:100%!important;}'" +
                "+'*{box-sizing:border-box!important;}'" +
                "+'body{min-width:0!important;}'" +
                "+'.app,.app-shell,.erp-shell,.main-layout,.layout,.container,.dashboard,.page,.content,.main-content,main{max-width:100vw!important;min-width:0!important;overflow-x:hidden!important;}'" +
                "+'.auth-card,.authCard,.login-card{width:calc(100vw - 32px)!important;max-width:420px!important;transform:none!important;zoom:1!important;}'" +
                "+'.auth-card input,.auth-card button,.authCard input,.authCard button,.login-card input,.login-card button{min-height:46px!important;font-size:16px!important;}'" +
                "+'.topbar,.app-header,.brand-header,.header,.site-header{max-width:100vw!important;min-width:0!important;overflow:hidden!important;}'" +
                "+'.sidebar,.erp-sidebar,aside,nav{max-width:88vw!important;}'" +
                "+'.table-wrap,.table-wrapper,.table-container,.responsive-table,.data-table-wrapper,.program-table,.recipe-table,.stock-table{width:100%!important;max-width:100vw!important;overflow-x:auto!important;-webkit-overflow-scrolling:touch!important;}'" +
                "+'table{width:max-content!important;min-width:100%!important;max-width:none!important;}'" +
                "+'input,select,textarea,button{max-width:100%!important;}'" +
                "+'img,svg,canvas{max-width:100%!important;height:auto;}'" +
                "+'@media(max-width:800px){.kpi-grid,.cards-grid,.dashboard-grid,.stats-grid,.statGrid{grid-template-columns:1fr!important;}.hero,.dashboard-hero,.dashboardHero{display:block!important;text-align:left!important;overflow:hidden!important;}.dashboardLogoBox{display:flex!important;align-items:center!important;justify-content:flex-start!important;gap:12px!important;min-width:0!important;text-align:left!important;margin-top:18px!important;}.dashboardLogo{display:block!important;width:58px!important;height:58px!important;border-radius:16px!important;flex:0 0 58px!important;padding:5px!important;position:static!important;transform:none!important;}.dashboardCompany{white-space:normal!important;font-size:22px!important;line-height:1.05!important;}.dashboardAddress{white-space:normal!important;font-size:13px!important;line-height:1.25!important;}.topbar,.app-header,.brand-header,header{display:flex!important;align-items:center!important;gap:10px!important;}.topbar h1,.app-header h1,.brand-header h1,.appTitle h1{font-size:20px!important;line-height:1.2!important;white-space:normal!important;}.logo,.brand-logo,.siteLogo{flex:0 0 auto!important;}.actions,.button-row,.toolbar{flex-wrap:wrap!important;}.actions button,.button-row button,.toolbar button{min-height:42px!important;}}';" +
                "document.head.appendChild(style);" +
                "})();";

        webView.evaluateJavascript(js, null);
    }

    /**
     * Methods are called from a WebView background thread; saveLogin only touches preferences,
     * while biometricLogin moves to the UI thread because the prompt must be shown there.
     */
    private class AuthBridge {
        @JavascriptInterface
        public void saveLogin(String email, String password) {
            saveBiometricLogin(email, password);
        }

        @JavascriptInterface
        public void biometricLogin() {
            runOnUiThread(() -> showBiometricLoginPrompt());
        }
    }

    /**
     * Each instance prints the one WebView it was given; printPage runs on the UI thread, applies
     * the hiding style first and starts the print job only in the evaluateJavascript callback,
     * after that style is in the page.
     */
    private class PrintBridge {
        private final WebView targetWebView;

        PrintBridge(WebView targetWebView) {
            this.targetWebView = targetWebView;
        }

        @JavascriptInterface
        public void printPage() {
            runOnUiThread(() -> {
                if (targetWebView == null) return;

                String hidePrintButtonJs =
                        "(function(){" +
                        "var old=document.getElementById('mtm-hide-print-button-style');" +
                        "if(old){old.remove();}" +
                        "var style=document.createElement('style');" +
                        "style.id='mtm-hide-print-button-style';" +
                        "style.textContent='.printAction,button[onclick*=printOrSavePdf],a[href*=mtmprint]{display:none!important;}';" +
                        "document.head.appendChild(style);" +
                        "})();";

                targetWebView.evaluateJavascript(hidePrintButtonJs, value -> {
                    // The default attributes leave printer and paper choice to the system dialog,
                    // which also offers saving as PDF; the hiding style stays in the page after
                    // printing.
                    PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
                    if (printManager != null) {
                        printManager.print(
                                "MTM Dye Recipe PDF",
                                targetWebView.createPrintDocumentAdapter("MTM Dye Recipe PDF"),
                                new PrintAttributes.Builder().build()
                        );
                    }
                });
            });
        }
    }
}
