/*
 * Runs the app's main activity under Robolectric and drives WebIntent as the page would, checking
 * what gets loaded, shown and answered. start puts the splash screen and ANDROID_ID into a
 * first-launch state, builds the activity and fetches the registered plugin. exec calls an action
 * with a recording Answer, then drains the main looper so that posted handler messages and
 * UI-thread work finish before the asserts run. PushTest reuses start, launcher, exec and loaded.
 */
package com.bravibex.mqq.app32156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import net.yyuc.phonegap.plugin.WebIntent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.SplashScreenInternal;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * xhdpi gives a density of 2.0, which the popview size checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "xhdpi")
public class ExampleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app with the given intent; returns the plugin as the page's bridge reaches it. */
    static CordovaPlugin start(Intent intent) {
        ReflectionHelpers.setStaticField(SplashScreenInternal.class, "firstShow", true); // as in a fresh process
        ReflectionHelpers.setStaticField(SplashScreenInternal.class, "splashDialog", null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Robolectric.buildActivity(example.class, intent).setup();
        return WebIntent.cwebview.pluginManager.getPlugin("WebIntent");
    }

    static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent carries no from extra, so the start page gets an empty tz value.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The page's callback: keeps the last answer. */
    static class Answer extends CallbackContext {
        /**
         * Only the latest result is kept; each new one overwrites the last.
         */
        PluginResult result;

        Answer() {
            // Because sendPluginResult is overridden below, results are stored here and never sent
            // to the webview.
            super("cb", WebIntent.cwebview);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }
    }

    static Answer exec(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Answer answer = new Answer();
        // Fails the test at once if the plugin does not handle the action.
        assertTrue(plugin.execute(action, new JSONArray(args), answer));
        // Idling runs the popupHandler message and the runOnUiThread work that execute queued, so
        // their effects are visible when exec returns.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void launcherLoadsStartPageWithSplashAndStartsService() {
        start(launcher());
        String url = loaded(WebIntent.cwebview);
        String service = shadowOf(app).getNextStartedService().getComponent().getClassName();
        System.out.println("loaded: " + url + "\nstarted: " + service);
        // tz is empty for a launcher start, and pp must be digits.
        assertTrue(url, url.matches("file:///android_asset/www/index\\.html\\?tz=[^&]*&pp=\\d+"));
        assertEquals(localService.class.getName(), service);
        assertEquals(R.drawable.load, Config.getPreferences().getInteger("SplashDrawableId", 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(WebIntent.cwebview.isVerticalScrollBarEnabled());
    }

    @Test
    public void notificationIntentLoadsStartPageWithTz() {
        // An intent carrying from=tz puts that value into the tz parameter of the start page.
        start(new Intent(app, example.class).putExtra("from", "tz"));
        assertTrue(loaded(WebIntent.cwebview).startsWith("file:///android_asset/www/index.html?tz=tz&pp="));
    }

    @Test
    public void floatingViewIsCreatedHiddenShownNavigatedAndClosed() throws Exception {
        CordovaPlugin plugin = start(launcher());
        exec(plugin, "popview", "u1", "http://a.example/", 10, 20, 100, 50);
        View layout = (View) WebIntent.viewMap.get("u1");
        WebView view = (WebView) WebIntent.viewMap.get("u1_webview");
        // Page sizes double at xhdpi: a width of 100 gives 200 and a height of 50 gives 100.
        assertEquals(200, layout.getLayoutParams().width);
        assertEquals(100, layout.getLayoutParams().height);
        assertEquals("http://a.example/", loaded(view));
        // With url 0 and no sizes, the view is only hidden; sending the full call again shows it.
        exec(plugin, "popview", "u1", "0");
        assertEquals(View.INVISIBLE, layout.getVisibility());
        exec(plugin, "popview", "u1", "http://a.example/", 10, 20, 100, 50);
        assertEquals(View.VISIBLE, layout.getVisibility());
        shadowOf(view).pushEntryToHistory("http://a.example/"); // two pages seen in the view
        shadowOf(view).pushEntryToHistory("http://a.example/next");
        exec(plugin, "popview", "u1", "back");
        exec(plugin, "popview", "u1", "forword");
        // Each command calls goBack or goForward once.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
        // -1 closes the view: its layout is detached and the webview is cleared to about:blank.
        exec(plugin, "popview", "u1", "-1");
        assertNull(layout.getParent());
        assertEquals("about:blank", loaded(view));
        // A null callback is fine here, because an unknown action returns false without using it.
        assertFalse(plugin.execute("nosuchaction", new JSONArray(), null));
    }

    @Test
    public void floatingViewLinksGoWhereTheClientSendsThem() throws Exception {
        exec(start(launcher()), "popview", "u2", "http://a.example/", 0, 0, 100, 100);
        WebView view = (WebView) WebIntent.viewMap.get("u2_webview");
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Each shouldOverrideUrlLoading call below checks one routing rule of the floating view's
        // client.
        client.shouldOverrideUrlLoading(view, "tel:12345");
        assertEquals("tel:12345", shadowOf(app).getNextStartedActivity().getDataString());
        // The web prefix is stripped and the rest is opened outside the app.
        client.shouldOverrideUrlLoading(view, "webhttps://b.example/p");
        assertEquals("https://b.example/p", shadowOf(app).getNextStartedActivity().getDataString());
        // The parentscript payload is URL-decoded and run as javascript in the main webview.
        client.shouldOverrideUrlLoading(view, "parentscript://show%28%27x%27%29");
        assertEquals("javascript:show('x')", loaded(WebIntent.cwebview));
        client.shouldOverrideUrlLoading(view, "userok://w1@@x1@@c.example/next");
        assertEquals("javascript:addwidwxid(\"w1\",\"x1\");", loaded(WebIntent.cwebview));
        assertEquals("http://c.example/next", loaded(view));
        client.shouldOverrideUrlLoading(view, "userno://it's@@x1@@http://c.example/no");
        // The single quote is passed as it is into the double-quoted argument.
        assertEquals("javascript:addwidwxid(\"it's\",\"x1\");", loaded(WebIntent.cwebview));
        // Ordinary links stay in the floating view, even when another URL sits in the query.
        client.shouldOverrideUrlLoading(view, "http://d.example/?next=http://e.example/");
        assertEquals("http://d.example/?next=http://e.example/", loaded(view));
        client.shouldOverrideUrlLoading(view, "about:blank");
        assertEquals("about:blank", loaded(view));
        client.shouldOverrideUrlLoading(view, "myaction://uuid");
        assertEquals("javascript:window.deviceid='a1b2c3';", loaded(view));
        shadowOf(view).getWebChromeClient().onShowCustomView(new View(app), null);
        // Full-screen video is refused with a toast.
        assertEquals("设备不支持开启全屏", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(view, "myaction://close");
        // close detaches the layout that holds the webview from its parent.
        assertNull(((View) view.getParent()).getParent());
    }

    @Test
    public void shareScreenShowsAndAnswersThePage() throws Exception {
        CordovaPlugin plugin = start(launcher());
        Answer answer = exec(plugin, "share", "si", "Title", "Some text");
        assertEquals("Title", ((TextView) WebIntent.root.findViewById(R.id.viewtitle)).getText().toString());
        TextView area = (TextView) WebIntent.root.findViewById(R.id.sharetxt);
        assertEquals("Some text", area.getText().toString());
        assertEquals(R.drawable.siwb, shadowOf(((ImageView) WebIntent.root.findViewById(R.id.shareicon)).getDrawable()).getCreatedFromResId());
        area.setText("Edited");
        WebIntent.root.findViewById(R.id.sharebtn).performClick();
        // After a send the screen is removed from root, so its views are no longer found.
        assertNull(WebIntent.root.findViewById(R.id.sharetxt));
        // The message is the JSON form of the edited string, which is why it has quotes.
        assertEquals("\"Edited\"", answer.result.getMessage());

        answer = exec(plugin, "share", "tt", "T2", "x");
        assertEquals(R.drawable.ttwb, shadowOf(((ImageView) WebIntent.root.findViewById(R.id.shareicon)).getDrawable()).getCreatedFromResId());
        WebIntent.root.findViewById(R.id.bakbtn).performClick();
        assertNull(WebIntent.root.findViewById(R.id.shareicon));
        // Back answers with ERROR status rather than OK.
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
    }
}
