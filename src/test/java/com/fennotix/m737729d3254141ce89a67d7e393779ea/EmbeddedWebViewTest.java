/*
 * Drives the EmbeddedWebView plugin instance held by the launched app's Cordova WebView. Each
 * action is called through execute on a background thread, and then the main looper is idled so
 * any UI work the plugin posted runs before assertions. Every answer sent through the callback is
 * recorded as "STATUS:message", so tests compare the whole sequence. The overlay is read from
 * plugin.wb after showNativeWebView, and its WebViewClient comes from the Robolectric shadow so
 * tests can fire page callbacks by hand; show must therefore come before any client call.
 */
package com.fennotix.m737729d3254141ce89a67d7e393779ea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garledor.EmbeddedWebView.EmbeddedWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The overlay's actions, called on the plugin that the running app's PluginManager made. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebViewTest {
    static final String URL = "https://booking.example/page";
    static final String SNIPPET = "https://booking.example/snippet.js";

    CordovaApp app;
    EmbeddedWebView plugin;
    /**
     * JUnit makes a new instance per test method, so each test starts with no answers.
     */
    final List<String> answers = new ArrayList<String>();
    CallbackContext callback;

    @Before
    public void startApp() {
        app = Start.launch(Start.launcher());
        // Id 100 is the app's Cordova WebView; its PluginManager holds the plugin under the name
        // EmbeddedWebView.
        CordovaWebView appView = app.findViewById(100);
        plugin = (EmbeddedWebView) appView.pluginManager.getPlugin("EmbeddedWebView");
        callback = new CallbackContext("EmbeddedWebView1", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // getStatus gives the index into Status.values(), so an OK result with message
                // true is recorded as "OK:true".
                answers.add(PluginResult.Status.values()[result.getStatus()] + ":" + result.getStrMessage());
            }
        };
    }

    /** Calls the plugin off the UI thread, as Cordova's JavascriptInterface bridge does. */
    void exec(final String action, final String args) throws Exception {
        // get waits for the call and rethrows any exception from execute, wrapped; a false return
        // fails the assertTrue.
        FutureTask<Boolean> call = new FutureTask<Boolean>(() -> plugin.execute(action, new JSONArray(args), callback));
        new Thread(call).start();
        assertTrue(call.get());
        // Runs what the plugin posted to the main thread, such as adding or removing the overlay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    WebView show(boolean withSnippet) throws Exception {
        JSONObject obj = new JSONObject().put("webview_url", URL);
        if (withSnippet) {
            obj.put("webview_snippet_url", SNIPPET);
        }
        exec("showNativeWebView", new JSONArray().put(obj).toString());
        // Read after exec has idled the looper, so the posted work that creates the overlay has
        // run.
        return plugin.wb;
    }

    WebViewClient client(WebView overlay) {
        // Robolectric loads no pages, so tests call this client's callbacks themselves to simulate
        // a load.
        return shadowOf(overlay).getWebViewClient();
    }

    float px(int dp) {
        // Converts dp to pixels with the display density; for example, 118 dp at density 2 gives
        // 236.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, app.getResources().getDisplayMetrics());
    }

    /**
     * Hands a key's down and up to the overlay's OnKeyListener as View.dispatchKeyEvent does, and
     * tells whether both were consumed; Robolectric's WebView passes dispatchKeyEvent to a provider
     * that never reaches the listener.
     */
    boolean press(View view, int keyCode) {
        Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(listeners, "mOnKeyListener");
        boolean down = listener.onKey(view, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Both events always reach the listener, since down was computed beforehand; the result is
        // true only when both were consumed.
        return listener.onKey(view, keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode)) && down;
    }

    @Test
    public void showAddsHiddenOverlayThatAppearsWhenThePageFinishes() throws Exception {
        WebView overlay = show(true);
        // The overlay is added to the activity's content frame.
        assertSame(app.findViewById(android.R.id.content), overlay.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        // The expected height is the screen height minus 118 dp, truncated to whole pixels: a 1600
        // px screen at density 2 gives 1600 - 236 = 1364.
        assertEquals(app.getResources().getDisplayMetrics().heightPixels - (int) px(118), params.height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(Gravity.CENTER, params.gravity);
        assertTrue(overlay.getSettings().getJavaScriptEnabled());
        assertTrue(overlay.getSettings().supportZoom());
        assertTrue(overlay.getSettings().getBuiltInZoomControls());
        // Hidden until the first page finishes loading.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(URL, shadowOf(overlay).getLastLoadedUrl());

        client(overlay).onPageStarted(overlay, URL, null);
        client(overlay).onPageFinished(overlay, URL);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Focus is not checked: Robolectric's WebView hands requestFocus to a provider that keeps none.
        String injected = shadowOf(overlay).getLastLoadedUrl();
        // The snippet is added by loading a javascript: URL that sets a script element's src to
        // SNIPPET, so that URL becomes the last one loaded.
        assertTrue(injected, injected.startsWith("javascript: ") && injected.contains("newJssnip.src = \"" + SNIPPET + "\""));
        assertEquals(List.of("OK:page_laoded"), answers);

        // Only the first finish answers.
        client(overlay).onPageFinished(overlay, URL);
        assertEquals(List.of("OK:page_laoded"), answers);
    }

    @Test
    public void snippetIsInjectedOnlyWhenGiven() throws Exception {
        WebView overlay = show(false);
        client(overlay).onPageFinished(overlay, URL);
        // Without a snippet nothing is loaded after the page, so the page URL stays the last one.
        assertEquals(URL, shadowOf(overlay).getLastLoadedUrl());
        assertEquals(List.of("OK:page_laoded"), answers);
    }

    @Test
    public void loadErrorRemovesTheOverlayAndAnswersTheError() throws Exception {
        WebView overlay = show(true);
        // A host lookup failure removes the overlay, clears plugin.wb and answers ERROR.
        client(overlay).onReceivedError(overlay, WebViewClient.ERROR_HOST_LOOKUP, "host not found", URL);
        assertNull(overlay.getParent());
        assertNull(plugin.wb);
        assertEquals(List.of("ERROR:Erorr while loading the page"), answers);
    }

    @Test
    public void sslErrorCancelsTheLoad() throws Exception {
        WebView overlay = show(true);
        // An array, so the anonymous handler below can record the call.
        final boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // A null certificate suffices because only the handler's cancel is observed.
        client(overlay).onReceivedSslError(overlay, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, URL));
        assertTrue(cancelled[0]);
    }

    @Test
    public void isOpenedAnswersTrueUntilCloseRemovesTheOverlay() throws Exception {
        // Closing before any show does nothing.
        exec("closeNativeWebView", "[]");
        WebView overlay = show(false);
        client(overlay).onPageFinished(overlay, URL);
        exec("isNativeWebViewOpened", "[]");
        exec("closeNativeWebView", "[]");
        assertNull(overlay.getParent());
        exec("isNativeWebViewOpened", "[]");
        // The close itself adds no answer to the list.
        assertEquals(List.of("OK:page_laoded", "OK:true", "OK:false"), answers);

        // An overlay opened again answers its own first page load.
        overlay = show(false);
        // The first-finish answer is tracked per shown overlay, so the new one answers again.
        client(overlay).onPageFinished(overlay, URL);
        assertEquals(List.of("OK:page_laoded", "OK:true", "OK:false", "OK:page_laoded"), answers);
    }

    @Test
    public void movesSlideTheOverlayRightAndBack() throws Exception {
        WebView overlay = show(false);
        exec("moveNativeWebViewToRight", "[]");
        // Advances the main looper clock by a second so the slide has ended before translationX is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The right move ends 274 dp from the start, in whole pixels.
        assertEquals((int) px(274), overlay.getTranslationX(), 0f);
        exec("moveNativeWebViewToLeft", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, overlay.getTranslationX(), 0f);
    }

    @Test
    public void historyBackAndTheBackKeyGoBackInTheOverlay() throws Exception {
        // With no overlay open, history back does nothing.
        exec("androidHistoryBack", "[]");
        WebView overlay = show(false);
        // Gives the overlay history to go back in.
        shadowOf(overlay).setCanGoBack(true);
        exec("androidHistoryBack", "[]");
        assertEquals(1, shadowOf(overlay).getGoBackInvocations());
        assertEquals(List.of("OK:Back in the history"), answers);

        // The back key is consumed and goes back once more.
        assertTrue(press(overlay, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(overlay).getGoBackInvocations());
        // A volume key is left unconsumed and does not go back.
        assertFalse(press(overlay, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(2, shadowOf(overlay).getGoBackInvocations());
    }
}
