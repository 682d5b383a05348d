package com.fennotix.m737729d3254141ce89a67d7e393779ea;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches CordovaApp in Robolectric, which stands for the Android host, from the
 * launcher intent as Android does, and prints the URL that the app's Cordova WebView loaded.
 * Not a test; run with: mvn -q test-compile exec:java@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // The exit code is 0 only when the start test passed.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** The intent that Android's launcher starts the app with. */
    static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        // Android returns null here if the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static CordovaApp launch(Intent intent) {
        // setup takes the activity through create, start and resume, as a real launch does.
        CordovaApp app = Robolectric.buildActivity(CordovaApp.class, intent).setup().get();
        // Runs work posted to the main thread, such as the page load, before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** The URL that the app's Cordova WebView (id 100) last loaded. */
    static String loadedUrl(CordovaApp app) {
        return shadowOf((WebView) app.findViewById(100)).getLastLoadedUrl();
    }

    @Test
    public void start() {
        System.out.println(loadedUrl(launch(launcher())));
    }
}
