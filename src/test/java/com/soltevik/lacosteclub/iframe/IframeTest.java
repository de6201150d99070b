/*
 * Drives the Iframe plugin through the same JavaScript prompt bridge a page would use, under
 * Robolectric at xhdpi so one dp is two pixels. Each test builds MainActivity, reads the bridge
 * token with gap_init, then sends gap: commands and checks both the encoded reply strings and the
 * frames added to the app web view. Each frame is a RelativeLayout child of the app view holding
 * its WebView at index 0, so frame indexes follow add order.
 */
package com.soltevik.lacosteclub.iframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.soltevik.lacosteclub.MainActivity;

import java.lang.reflect.Method;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class IframeTest {

    private MainActivity activity;
    private CordovaWebView appView;
    /**
     * Token returned by gap_init, which every later gap: and gap_poll: prompt must repeat.
     */
    private String secret;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // loaded the launch URL.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appView = activity.findViewById(100);
        secret = prompt("", "gap_init:0");
    }

    private String prompt(String message, String defaultValue) {
        // The empty receiver means the result only collects the reply string that onJsPrompt
        // writes into it.
        JsPromptResult result = new JsPromptResult(r -> { });
        // Calls the chrome client as if the start page had called prompt(): the message carries
        // the arguments and the default value selects the bridge command.
        shadowOf(appView).getWebChromeClient().onJsPrompt(appView, "file:///android_asset/www/index.html", message, defaultValue, result);
        return result.getStringResult();
    }

    private String exec(String action, String args) {
        // Encodes a call as gap:[token,service,action,callbackId], always with callback id
        // Iframe1, so replies can be matched on that id.
        return prompt(args, "gap:[" + secret + ",\"Iframe\",\"" + action + "\",\"Iframe1\"]");
    }

    private void init() {
        // A reply starting S01 is Cordova's success form: status S, keepCallback 0, status code 1.
        assertTrue(exec("init", "[]").contains("S01 Iframe1 "));
    }

    private void add(String key, String url) {
        // Width and height are sent as strings in dp with no top offset.
        exec("add", "[\"" + key + "\",{\"width\":\"300\",\"height\":\"200\",\"url\":\"" + url + "\"}]");
    }

    private RelativeLayout frame(int index) {
        return (RelativeLayout) appView.getChildAt(index);
    }

    private WebView web(int index) {
        return (WebView) frame(index).getChildAt(0);
    }

    @Test
    public void startRegistersThePlugin() {
        assertTrue(appView.pluginManager.getPlugin("Iframe") instanceof Iframe);
    }

    @Test
    public void addMakesHiddenFramesSizedInDp() {
        init();
        exec("add", "[\"a\",{\"top\":\"10\",\"width\":\"300\",\"height\":\"200\",\"url\":\"https://one.test/a.html\"}]");
        add("b", "https://two.test/b.html");
        add("a", "https://three.test/c.html");
        // Adding key a a second time still leaves two children, so a duplicate key creates no new
        // frame.
        assertEquals(2, appView.getChildCount());
        assertEquals(View.INVISIBLE, frame(0).getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web(0).getLayoutParams();
        // At xhdpi density 2: 300 dp gives 600 px, 200 gives 400, top 10 gives 20, while frame b,
        // sent without top, gets 0.
        assertEquals(600, params.width);
        assertEquals(400, params.height);
        assertEquals(20, params.topMargin);
        assertEquals(0, ((RelativeLayout.LayoutParams) web(1).getLayoutParams()).topMargin);
        // A missing url gives F08, the JSON error status, and a non-numeric width gives F09, the
        // general error status.
        assertTrue(exec("add", "[\"c\",{\"width\":\"300\",\"height\":\"200\"}]").contains("F08 Iframe1 sJSON error"));
        assertTrue(exec("add", "[\"c\",{\"width\":\"wide\",\"height\":\"200\",\"url\":\"x\"}]").contains("F09 Iframe1 s"));
    }

    @Test
    public void showLoadsTheUrlSetAndHidesTheOthers() {
        init();
        add("a", "https://one.test/a.html");
        add("b", "https://two.test/b.html");
        exec("show", "[\"a\"]");
        // The URL set while b is hidden is the one b loads when shown, and showing b hides a.
        exec("setUrl", "[\"b\",\"https://two.test/new.html\"]");
        exec("show", "[\"b\"]");
        assertEquals(View.INVISIBLE, frame(0).getVisibility());
        assertEquals(View.VISIBLE, frame(1).getVisibility());
        assertEquals("https://two.test/new.html", shadowOf(web(1)).getLastLoadedUrl());
    }

    @Test
    public void linksInAFrame() {
        init();
        add("a", "https://one.test/a.html");
        add("b", "http://two.test/b.html");
        exec("show", "[\"b\"]");
        exec("show", "[\"a\"]");
        WebView https = web(0);
        WebView http = web(1);
        // The link is consumed, but nothing is forwarded from the http frame, so the app view's
        // last load stays the start page.
        assertTrue(shadowOf(http).getWebViewClient().shouldOverrideUrlLoading(http, "callback:no"));
        assertEquals("file:///android_asset/www/index.html", shadowOf(appView).getLastLoadedUrl());
        assertTrue(shadowOf(https).getWebViewClient().shouldOverrideUrlLoading(https, "callback:day"));
        // From the https frame, the text after callback: is posted to the app view as a
        // window.postMessage.
        assertEquals("javascript:window.postMessage(\"day\", \"*\");", shadowOf(appView).getLastLoadedUrl());
        assertTrue(shadowOf(https).getWebViewClient().shouldOverrideUrlLoading(https, "tel:123"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());
        // Google terms and maps links are consumed too, while a link on the frame's own site
        // returns false so the frame loads it itself.
        assertTrue(shadowOf(https).getWebViewClient().shouldOverrideUrlLoading(https, "https://www.google.com/intl/fr/help/terms_maps.html"));
        assertTrue(shadowOf(https).getWebViewClient().shouldOverrideUrlLoading(https, "http://maps.google.com/?q=1"));
        assertEquals(false, shadowOf(https).getWebViewClient().shouldOverrideUrlLoading(https, "https://one.test/next.html"));
    }

    @Test
    public void getUrlAnswersFromTheBridgeThread() throws Exception {
        init();
        add("a", "https://one.test/a.html");
        add("b", "https://two.test/b.html");
        exec("show", "[\"a\"]");
        // Calls the bridge object's exec by reflection on a separate thread, with callback id
        // Iframe2, as page JavaScript would.
        Object bridge = shadowOf(appView).getJavascriptInterface("_cordovaNative");
        Method call = bridge.getClass().getMethod("exec", int.class, String.class, String.class, String.class, String.class);
        call.setAccessible(true);
        Thread thread = new Thread(() -> {
            try {
                call.invoke(bridge, Integer.parseInt(secret), "Iframe", "getUrl", "Iframe2", "[\"a\"]");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        thread.join();
        // Idling the main looper runs the work the plugin posted to the UI thread, so the reply is
        // queued before polling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt("", "gap_poll:" + secret).contains("S01 Iframe2 shttps://one.test/a.html"));
    }

    @Test
    public void backGoesBackInThatFrameOnly() {
        init();
        add("a", "https://one.test/a.html");
        add("b", "https://two.test/b.html");
        // Two history entries in each frame make both able to go back.
        for (int i = 0; i < 2; i++) {
            shadowOf(web(0)).pushEntryToHistory("https://one.test/" + i + ".html");
            shadowOf(web(1)).pushEntryToHistory("https://two.test/" + i + ".html");
        }
        assertTrue(exec("back", "[\"a\"]").contains("S01 Iframe1 "));
        assertEquals(1, shadowOf(web(0)).getGoBackInvocations());
        assertEquals(0, shadowOf(web(1)).getGoBackInvocations());
    }

    @Test
    public void removeForgetsTheFrameAndItsId() {
        init();
        add("a", "https://one.test/a.html");
        add("b", "https://two.test/b.html");
        exec("remove", "[\"a\"]");
        // Removing a key that is already gone still succeeds.
        assertTrue(exec("remove", "[\"a\"]").contains("S01 Iframe1 "));
        assertEquals(1, appView.getChildCount());
        add("c", "https://three.test/c.html");
        exec("show", "[\"c\"]");
        // Frame c is appended after b, and showing it hides b.
        assertEquals(View.INVISIBLE, frame(0).getVisibility());
        assertEquals(View.VISIBLE, frame(1).getVisibility());
        assertEquals("https://three.test/c.html", shadowOf(web(1)).getLastLoadedUrl());
    }

    @Test
    public void unknownActionIsInvalid() {
        // An unknown action fails with an invalid-action reply even before init.
        assertTrue(exec("fly", "[]").contains("sInvalid action"));
    }
}
