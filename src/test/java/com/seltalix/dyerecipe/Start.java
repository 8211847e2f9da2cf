/*
 * Launches whatever activity the manifest names as its launcher, loading it by class name rather
 * than as MainActivity, and prints either the offline message's text or the URL the WebView last
 * loaded.
 */
package com.seltalix.dyerecipe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.seltalix.dyerecipe.stubs.AndroidKeyStoreProvider;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on its device here, Robolectric: does the phone's part (installs its keystore, taps the
 * launcher icon) and prints what the screen shows. Run: mvn -q test -Dtest=Start, with -Dnetwork=off for a
 * phone with no active network.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Removed first because Security.addProvider skips a name that is already installed.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        Application phone = RuntimeEnvironment.getApplication();
        // Only the exact value off removes the network; any other value, or none, leaves
        // Robolectric's default active network.
        if ("off".equals(System.getProperty("network"))) {
            shadowOf((ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }

        Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        TextView offline = activity.findViewById(R.id.offlineMessage);
        WebView webView = activity.findViewById(R.id.webView);
        // The offline message's visibility decides which line prints; when the message is hidden,
        // the URL may be null if nothing loaded.
        System.out.println(offline.getVisibility() == View.VISIBLE
                ? "Offline message: " + offline.getText()
                : "Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
    }
}
