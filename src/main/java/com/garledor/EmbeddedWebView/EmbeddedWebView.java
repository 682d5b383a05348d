package com.garledor.EmbeddedWebView;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that overlays a second WebView on the activity content; wb is null whenever no
 * overlay is open, which isNativeWebViewOpened reports.
 */
public class EmbeddedWebView extends CordovaPlugin {
    public ProgressDialog nativeProgress;
    public FrameLayout currentLayout;
    public WebView wb;

    /**
     * Set after the first onPageFinished so the show callback succeeds only once, even as the
     * overlay navigates to further pages; each show resets it.
     */
    public boolean firstPageLoaded = false;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        Log.d("app_native", "printing the action: - " + action);
        if (action.equals("showNativeWebView")) {
            showNativeWebView(args.getJSONObject(0),callbackContext);

        } else if (action.equals("closeNativeWebView")) {
            closeNativeWebView(callbackContext);

        } else if (action.equals("moveNativeWebViewToRight")) {
            moveNativeWebViewToRight(callbackContext);

        } else if (action.equals("moveNativeWebViewToLeft")) {
            moveNativeWebViewToLeft(callbackContext);

        } else if (action.equals("androidHistoryBack")){
            androidHistoryBack(callbackContext);

        } else if (action.equals("isNativeWebViewOpened")){
            isNativeWebViewOpened(callbackContext);
        }

        // Returns true even for unknown actions, so Cordova never reports them as invalid and
        // their callback is never answered.
        return true;
    }

    public void showNativeWebView(JSONObject obj, CallbackContext callbackContext) {
        Log.d("app_native", "Printing from show web view");
        startCreateNativeWebView(obj,callbackContext);
    }

    public void startCreateNativeWebView(final JSONObject obj, final CallbackContext callbackContext) {
        Log.d("app_native", "Adding new webView");
        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    DisplayMetrics metrics = cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics();
                    currentLayout = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                    // The overlay is 118dp shorter than the screen; with 1920px height at density
                    // 3.0 that gives 1920 - 354 = 1566px, centered vertically.
                    int altezza = metrics.heightPixels - (int) dpToPx(118);

                    // A show while an overlay is still open replaces it.
                    if (wb != null){
                        currentLayout.removeView(wb);
                        wb.destroy();
                    }
                    firstPageLoaded = false;

                    // Must run on the UI thread because views are created and added to the
                    // activity layout here; any failure is only logged and the JavaScript callback
                    // is never answered.
                    wb = new WebView(EmbeddedWebView.this.cordova.getActivity());
                    FrameLayout.LayoutParams parametri = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, altezza);
                    parametri.gravity = Gravity.CENTER;
                    wb.setLayoutParams(parametri);

                    currentLayout.addView(wb, parametri);

                    wb.getSettings().setBuiltInZoomControls(true);
                    wb.getSettings().setSupportZoom(true);

                    //The webView is not visible
                    wb.setVisibility(View.INVISIBLE);

                    //Loading the web hosted on the server extracted from JSONObject
                    wb.loadUrl(obj.getString("webview_url"));

                    // JavaScript is enabled after loadUrl is called; the first page load starts
                    // later on the UI thread, so the setting is in place before it runs.
                    wb.getSettings().setJavaScriptEnabled(true);

                    wb.setWebViewClient(new WebViewClient() {


                        @Override
                        public void onPageFinished(WebView bookingView, String bookingUrl) {
                            // Runs after every page finish, so the snippet is injected again on
                            // each navigation inside the overlay.
                            try {
                                //check if the JSONObject has the webview_snippet_url
                                if (obj.has("webview_snippet_url")){
                                    //if the webview_snippet_url has been found, embed it into the html page
                                    bookingView.loadUrl("javascript: " + getJavascriptFromUrl(obj.getString("webview_snippet_url")));
                                }

                                //makes the web view visible
                                bookingView.setVisibility(View.VISIBLE);
                                // The view needs focus for its key listener to receive the back
                                // key.
                                bookingView.requestFocus();
                                bookingView.setFocusable(true);
                                bookingView.setFocusableInTouchMode(true);

                                //Send a callback on the first loading of the webpage
                                if (firstPageLoaded == false){
                                    callbackContext.success("page_laoded");
                                    firstPageLoaded = true;
                                }

                                //Stopping the progress loading, if the page start showed one
                                if (nativeProgress != null){
                                    nativeProgress.dismiss();
                                }
                            }catch (Throwable t) {
                                Log.d("app_native", "Error on gettig javascript snippet");
                            }
                        }


                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            Log.d("app_spinner", "I m printing from the page started");
                            //display the spinner only when the webView is visible and no spinner is already showing

                            if ((view.getVisibility() == View.VISIBLE) && ((nativeProgress == null) || (nativeProgress.isShowing() == false))) {
                                nativeProgress = ProgressDialog.show(EmbeddedWebView.this.cordova.getActivity(), "", "Loading...", true);
                            }
                        }



                        @Override
                        public void onReceivedError(WebView bookingView, int errorCode, String description, String failingUrl) {
                            // Any load error tears the overlay down, so wb becomes null; later
                            // move calls fail and back calls do nothing.
                            currentLayout.removeView(wb);
                            wb = null;

                            //Catching eventuale error when the spinner is already removed
                            try {
                                nativeProgress.dismiss();
                            }catch (Throwable t){
                                Log.d("app_spinner","The spinner is not on the screen");
                            }

                            callbackContext.error("Erorr while loading the page");
                            Log.d("app_url", "App WebView Error: " + description);
                        }


                        @Override
                        public void onReceivedSslError(WebView bookingView, SslErrorHandler handler, SslError error) {
                            Log.d("app_url", "Error ssl su https: - " + error.toString());
                            // Reject pages with invalid SSL certificates
                            handler.cancel();
                        }

                    });

                    // The back key goes back once in this view's history, on its key down; its
                    // down and up are both consumed, even when there is no earlier page.
                    wb.setOnKeyListener(new View.OnKeyListener() {

                        // Back button navigates back in the web view history

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            Log.d("app_touch","Printing on key event: - " + event.toString());
                            boolean webBackIsPressed = false;

                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:

                                    if (event.getAction() == KeyEvent.ACTION_DOWN){
                                        wb.goBack();
                                    }
                                    webBackIsPressed = true;
                                    break;
                            }
                            return webBackIsPressed;
                        }

                    });
                } catch (Throwable t) {
                    Log.d("app_native", "Error creating the webview: - " + t.toString());
                }
            }
        });

    }

    //builds JavaScript that appends a script tag loading the given URL to the page head
    public String getJavascriptFromUrl(String url){
        // The url is inserted between double quotes without escaping, so a quote in it ends the
        // string literal.
        String newJSScript = "var headElement = document.getElementsByTagName(\"head\")[0]; ";
        newJSScript = newJSScript + "var newJssnip = document.createElement(\"script\"); ";
        newJSScript = newJSScript + "newJssnip.type = \"text/javascript\"; ";
        newJSScript = newJSScript + "newJssnip.src = \""+ url + "\"; ";
        newJSScript = newJSScript + "headElement.appendChild(newJssnip);";
        return newJSScript;
    }


    /**
     * Converts density-independent pixels using the activity's display metrics; at density 2.0,
     * 274dp is 548px.
     */
    public float dpToPx(int dp) {
        Resources r = cordova.getActivity().getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Slides the overlay 274dp to the right; it runs on the calling thread rather than the UI
     * thread, and a null wb is caught and only logged.
     */
    public void moveNativeWebViewToRight(CallbackContext callbackContext){
        try{

            // The callback is never answered, so the JavaScript side gets no result.
            wb.animate().translationX((int) dpToPx(274)).withLayer();

        }catch (Throwable  e){
            Log.d("embedded_web_view","error on moving native webview");
        }
    }

    public void moveNativeWebViewToLeft(CallbackContext callbackContext){
        try{
            wb.animate().translationX(0).withLayer();
        }catch (Throwable e){
            Log.d("embedded_web_view","error on moving native webview");
        }
    }

    /**
     * Goes back one page in the overlay history; with no overlay open it does nothing and the
     * callback is not answered.
     */
    public void androidHistoryBack(final CallbackContext callbackContext){
        try{
            Log.d("app_native", "Printing from android back ");
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (wb != null){
                        wb.goBack();
                        callbackContext.success("Back in the history");
                    }
                }

            });

        }catch (Throwable t){
            Log.d("app_native", "Printing error from android back " + t.toString());
        }
    }

    public void isNativeWebViewOpened(final CallbackContext callbackContext){
        try {
            cordova.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (wb != null){
                        callbackContext.success("true");
                    }else {
                        callbackContext.success("false");
                    }
                }

            });
        }catch (Throwable t){
            Log.d("app_native","Error from check if native webview opened: - " + t.toString());
        }
    }

    /**
     * Removes and destroys the overlay, if one is open, and dismisses a spinner that may still
     * show; the callback is not answered.
     */
    public void closeNativeWebView(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (wb != null){
                    currentLayout.removeView(wb);
                    wb.destroy();
                }
                if (nativeProgress != null){
                    nativeProgress.dismiss();
                }
                wb = null;
            }

        });
    }

}
