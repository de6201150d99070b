/*
 * Manages extra web views layered over the Cordova web view, each keyed by a string from
 * JavaScript. execute dispatches on the action name and posts all view work to the UI thread. All
 * actions except getUrl report success right away, before that work has run. init must run first,
 * because only it creates the map from key to a record holding the pending URL and the id of the
 * wrapping layout. Later actions find the layout by that id and the web view inside it by id 0.
 * Each added web view uses MyWebViewClient, which turns whitelisted callback: links into
 * postMessage calls on the main page, sends tel: links to the dialer and keeps a few Google map
 * pages from loading.
 */
package com.soltevik.lacosteclub.iframe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Iframe extends CordovaPlugin {

    /**
     * Maps each JavaScript key to its record; it stays null until the init runnable runs, and it
     * is only read or changed inside UI-thread runnables.
     */
    private Map<String, Dictionnary> webviews;
    private Iframe ref = this;
    /**
     * Source of layout ids for added frames: it starts at 1 and grows by one per add, so an id is
     * never handed out twice, even after remove.
     */
    private int nextId = 1;


    /**
     * Decides for each navigation in an added frame whether the frame loads the URL itself (false)
     * or the navigation is handled here (true).
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Read when the client is constructed, which happens inside the add runnable on the UI
         * thread.
         */
        private Activity activity = cordova.getActivity();
        private Iframe rref;
        private int running;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean rv = true;
            running++;
            Log.i("override", url);

            // "callback:<message>" links are forwarded to the main web view as a postMessage
            if (url.startsWith("callback:")) {
                Log.i("oui", "-");
                try {
                    Log.i("try", "-");
                    // The whitelist check uses the URL of the page the frame is showing, not the
                    // callback link, so only whitelisted pages can send messages.
                    URL u = new URL(view.getUrl());
                    String base = u.getHost();
                    Log.i("base", String.valueOf(base));
                    boolean whitelisted = webView.getExternalWhitelist().isUrlWhiteListed(u.toString());
                    Log.i("iswhitelisted", String.valueOf(whitelisted));
                    if (!whitelisted) {
                        return rv;
                    }
                    // The limit of 2 keeps any later colons in the message: "callback:a:b" gives
                    // "a:b".
                    String message = url.split(":", 2)[1];
                    Log.i("message", message);
                    // JSONObject.quote makes the message a quoted, escaped string literal, so
                    // window.postMessage on the main Cordova page gets it as one string argument
                    // with target origin "*".
                    webView.loadUrl("javascript:window.postMessage(" + JSONObject.quote(message) + ", \"*\");");
                    return rv;
                } catch (MalformedURLException e) {
                    Log.i("catch", "");
                    e.printStackTrace();
                }
            }
            else {
                // Phone links open the dialer with the number filled in instead of loading in the
                // frame.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    activity.startActivity(intent);
                    return rv;
                }
                Log.i("lqsdhqlkhdslq ->", url);
                if (url != null) {
                    // Returning true for these Google terms pages and for http maps.google.com
                    // links keeps the frame from navigating to them.
                    if ((url.contains("http://www.google.com/intl/") || url.contains("https://www.google.com/intl/")) && url.contains("terms_maps.html")) {
                        Log.i("google", "page google");
                        return rv;
                    }
                    if (url.contains("http://maps.google.com/")) {
                        return rv;
                    }
                }
            }
            // Every other URL returns false so the WebView loads it itself; this includes callback
            // links whose frame URL cannot be parsed.
            return false;
        }
    }

    /**
     * Per-frame record: url is the address that show will load, and id is the view id of the
     * wrapping RelativeLayout.
     */
    private class Dictionnary {

        public String url;
        public int id;

        public Dictionnary(String url, int id) {
            this.url = url;
            this.id = id;
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 100 dp at density 2.625 gives 262.5 +
     * 0.5 = 263.0, which is cast to 263.
     */
    private int getPixelsFromDp(int dp) {
        Float sDensity;
        sDensity = this.cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) ((dp * sDensity) + 0.5f);
    }

    /**
     * Reads the arguments on the calling thread, then hands the view work to the UI thread; it
     * returns false only for unknown actions.
     */
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Only add sets top; for every other action it stays 0.
        int top = 0;

        Log.i("iframe execute", action);

        if (action.equals("init")) {
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("init", "run");
                    if (webviews == null)
                        webviews = new HashMap<String, Dictionnary>();
                }
            });
        } else if (action.equals("add")) {
            final String key = args.getString(0);
            JSONObject obj = args.getJSONObject(1);
            if (obj.has("top"))
                top = Integer.parseInt(obj.getString("top"));
            final int width = Integer.parseInt(obj.getString("width"));
            final int height = Integer.parseInt(obj.getString("height"));
            final String url = obj.getString("url");
            final int marginTop = top;
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("add", key);
                    // A key that already exists is ignored, so a second add keeps the first
                    // frame's URL and size.
                    if (webviews.get(key) == null) {
                        final int id = nextId++;

                        RelativeLayout rlv = new RelativeLayout(cordova.getActivity().getApplicationContext());
                        // New frames start hidden and load nothing; show loads the URL and makes
                        // them visible.
                        rlv.setVisibility(View.INVISIBLE);
                        rlv.setId(id);

                        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rlv.setLayoutParams(rl);

                        WebView w = new WebView(cordova.getActivity().getApplicationContext());
                        // Id 0 is how getUrl, back and remove find the web view inside its layout.
                        w.setId(0);
                        w.setWebViewClient(new MyWebViewClient());
                        w.getSettings().setJavaScriptEnabled(true);
                        w.getSettings().setAllowFileAccessFromFileURLs(true);
                        w.getSettings().setAllowUniversalAccessFromFileURLs(true);
                        w.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                        w.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            w.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPixelsFromDp(width), getPixelsFromDp(height));
                        params.topMargin = getPixelsFromDp(marginTop);
                        w.setLayoutParams(params);

                        rlv.addView(w);
                        // webView is the plugin's Cordova web view, so the frame is layered over
                        // the main page.
                        webView.addView(rlv);
                        // Only the URL is stored here; the page is loaded later by show.
                        webviews.put(key, new Dictionnary(url, id));
                        Log.i("add size", String.valueOf(webviews.size()));
                    }
                }
            });
        } else if (action.equals("setUrl")) {
            final String key = args.getString(0);
            final String nurl = args.getString(1);
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("setUrl id", key);
                    Dictionnary d = webviews.get(key);
                    if (d == null) return;
                    Log.i("setUrl old", d.url);
                    // Changes only the stored URL; the frame navigates on the next show if its
                    // current page differs.
                    d.url = nurl;
                    Log.i("setUrl new", d.url);
                }
            });
        } else if (action.equals("getUrl")) {
            final String key = args.getString(0);
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("getUrl id", key);
                    Dictionnary d = webviews.get(key);
                    if (d == null) {
                        callbackContext.error("no frame " + key);
                        return;
                    }
                    RelativeLayout l = cordova.getActivity().findViewById(d.id);
                    WebView view = l.findViewById(0);
                    Log.i("getUrl->", String.valueOf(view.getUrl()));
                    // Answers from inside the runnable, and the return true below skips the shared
                    // success call. It reports the page actually loaded, which can differ from the
                    // stored url.
                    callbackContext.success(view.getUrl());
                }
            });
            return true;
        } else if (action.equals("show")) {
            final String key = args.getString(0);
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("show id", key);
                    // Hides every frame first so at most one is visible; an unknown key leaves all
                    // of them hidden.
                    for (Dictionnary d: webviews.values()) {
                        RelativeLayout l = cordova.getActivity().findViewById(d.id);
                        l.setVisibility(View.INVISIBLE);
                    }

                    Dictionnary d = webviews.get(key);
                    if (d == null) return;
                    String url = d.url;
                    Log.i("test", url);
                    RelativeLayout l = cordova.getActivity().findViewById(d.id);
                    WebView view = (WebView) l.getChildAt(0);
                    // Loads only when the frame shows no page or a different one. A frame whose
                    // stored and current URLs are both "a" keeps its page and history when shown
                    // again.
                    if (view.getUrl() != null) {
                        if (!view.getUrl().equals(url)) {
                            view.loadUrl(url);
                            Log.i("LoadPage !null !null", "load");
                        }
                    } else {
                        view.loadUrl(url);
                        Log.i("LoadPage null", "load");
                    }
                    l.setVisibility(View.VISIBLE);
                }
            });
        } else if (action.equals("back")) {
            final String key = args.getString(0);
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Dictionnary d = webviews.get(key);
                    // Unknown keys are ignored here but are still reported as success below.
                    if (d == null) return;
                    RelativeLayout l = cordova.getActivity().findViewById(d.id);
                    WebView view = l.findViewById(0);
                    view.goBack();
                }
            });
        } else if ("remove".equals(action)) {
            final String key = args.getString(0);
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Dictionnary d = webviews.get(key);
                    if (d != null) {
                        RelativeLayout l = cordova.getActivity().findViewById(d.id);
                        WebView view = l.findViewById(0);
                        // The web view is detached and destroyed, then its layout is removed from
                        // the Cordova view. The key is dropped last, so the same key can be added
                        // again under a new id.
                        l.removeView(view);
                        view.setFocusable(true);
                        view.removeAllViews();
                        view.clearHistory();
                        view.destroy();
                        ViewGroup vg = (ViewGroup) l.getParent();
                        vg.removeView(l);
                        webviews.remove(key);
                    }
                    Log.i("remove", String.valueOf(webviews.size()));
                }
            });
        } else {
            // top is still 0 here, so unknown actions always return false, which Cordova treats as
            // an unhandled action.
            return top != 0;
        }
        // Sent before the UI-thread runnable has run, so a JavaScript success callback does not
        // mean the frame has been added, shown or removed yet.
        callbackContext.success();
    return true;
    }

}
