/*
 * Hosts a Cordova activity whose page can open, show, hide, navigate and close extra WebViews laid
 * over the main page, driven by messages posted to popupHandler. onCreate publishes the display
 * metrics, resource ids, root layout, main web view, handler and an empty view map through static
 * fields on WebIntent, which is how the plugin side reaches this activity. Each overlay is kept in
 * that map under two keys: its container under the uid and its WebView under the uid plus
 * "_webview". Links followed inside an overlay are routed by scheme to the system, to script run
 * in the main page, or to actions on the overlay itself.
 */
package com.bravibex.mqq.app32156;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

import net.yyuc.phonegap.plugin.WebIntent;

import org.apache.cordova.Config;
import org.apache.cordova.DroidGap;
import org.json.JSONObject;

public class example extends DroidGap {
    private WindowManager.LayoutParams wmParams;
    private LinearLayout mLayout = null;
    private WebView mWebView = null;
    private WindowManager mWindowManager = null;
    private boolean hasLayout = false;
    /**
     * Dispatches on the "url" entry of the message bundle: "-1" tears the overlay down, "0" hides
     * it, "forword" and "back" move through its history, and any other value either re-shows an
     * existing overlay for the uid or builds a new one loading that value. A command for a uid not
     * in the map is dropped.
     */
    private Handler popupHandler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String uid = data.getString("uuid");
            String url = data.getString("url");
            // The page is blanked before the container is detached, and both map keys are removed,
            // so a later message with the same uid builds a fresh overlay instead of finding a
            // stale entry.
            if ("-1".equals(url)) {
                if (WebIntent.viewMap.containsKey(uid)) {
                    LinearLayout tmp = (LinearLayout) WebIntent.viewMap.get(uid);
                    WebView tmpwebview = (WebView) WebIntent.viewMap.get(uid + "_webview");
                    tmpwebview.loadUrl("about:blank");
                    tmpwebview.clearView();
                    WebIntent.root.removeView(tmp);
                    WebIntent.viewMap.remove(uid);
                    WebIntent.viewMap.remove(uid + "_webview");
                    return;
                }
                return;
            } else if ("0".equals(url)) {
                if (WebIntent.viewMap.containsKey(uid)) {
                    ((LinearLayout) WebIntent.viewMap.get(uid)).setVisibility(View.INVISIBLE);
                    return;
                }
                return;
            } else if ("forword".equals(url)) {
                if (WebIntent.viewMap.containsKey(uid)) {
                    // mWebView is reused as a scratch field here, so afterwards it points at the
                    // overlay last navigated, not the one last created.
                    example.this.mWebView = (WebView) WebIntent.viewMap.get(uid + "_webview");
                    example.this.mWebView.goForward();
                    return;
                }
                return;
            } else if ("back".equals(url)) {
                if (WebIntent.viewMap.containsKey(uid)) {
                    example.this.mWebView = (WebView) WebIntent.viewMap.get(uid + "_webview");
                    example.this.mWebView.goBack();
                    return;
                }
                return;
            } else if (WebIntent.viewMap.containsKey(uid)) {
                example.this.mLayout = (LinearLayout) WebIntent.viewMap.get(uid);
                example.this.mLayout.setVisibility(View.VISIBLE);
                return;
            } else {
                // createFloatView leaves the new container and view in mLayout and mWebView, which
                // the next two lines store, so these calls must stay in this order.
                example.this.createFloatView(url, data.getInt("x"), data.getInt("y"), data.getInt("width"), data.getInt("height"), uid);
                WebIntent.viewMap.put(uid, example.this.mLayout);
                WebIntent.viewMap.put(uid + "_webview", example.this.mWebView);
                return;
            }
        }
    };

    @Override // org.apache.cordova.DroidGap, android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default display fills the shared DisplayMetrics object in place.
        WebIntent.metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(WebIntent.metric);
        WebIntent.mainexamclass = this;
        WebIntent.maincontext = getContext();
        // Hands layout, view and drawable ids from this package's R to WebIntent, so the plugin
        // can inflate the share layout with them.
        WebIntent.area_id = R.id.sharetxt;
        WebIntent.view_id = R.layout.share;
        WebIntent.text_id = R.id.viewtitle;
        WebIntent.back_id = R.id.bakbtn;
        WebIntent.btn_id = R.id.sharebtn;
        WebIntent.icon_id = R.id.shareicon;
        WebIntent.icon_id_tt = R.drawable.ttwb;
        WebIntent.icon_id_si = R.drawable.siwb;
        WebIntent.dialogbg = R.drawable.dialog_bg;
        // Page load timeout of 60000 ms and the splash drawable are set before the first load.
        super.setIntegerProperty("loadUrlTimeoutValue", 60000);
        super.setIntegerProperty("splashscreen", R.drawable.load);
        String fromtitle = "";
        // localService's notification adds "from" = "tz"; the value goes to the start page as the
        // tz parameter. With no extras tz is empty, and with extras lacking "from" the
        // concatenation writes "null".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fromtitle = bundle.getString("from");
            if ("tz".equals(fromtitle)) {
                System.out.println("222");
            }
        }
        // pp carries the current time in milliseconds, so each launch requests a distinct URL; the
        // second argument is the splash-screen duration in milliseconds.
        super.loadUrl(Config.getStartUrl() + "?tz=" + fromtitle + "&pp=" + System.currentTimeMillis(), 15000);
        this.appView.setHorizontalScrollBarEnabled(false);
        this.appView.setVerticalScrollBarEnabled(false);
        // root and appView are published only after super.loadUrl, which sets up the main view.
        WebIntent.root = this.root;
        WebIntent.cwebview = this.appView;
        WebIntent.popupHandler = this.popupHandler;
        WebIntent.viewMap = new HashMap<>();
        // Starts the push-polling service; localReceiver also starts it.
        startService(new Intent(this, localService.class));
    }

    /**
     * Places a w by h container whose top-left corner sits X pixels from the left and Y pixels
     * from the top of the root; for example X=20, Y=100, w=300, h=400 gives a 300x400 box starting
     * 20 px right and 100 px down.
     */
    private void createFloatView(String url, int X, int Y, int w, int h, String uid) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.topMargin = Y;
        lp.leftMargin = X;
        this.mLayout = new LinearLayout(this);
        this.mLayout.setLayoutParams(lp);
        this.root.addView(this.mLayout);
        this.mWebView = new WebView(this);
        // Web database and geolocation data are kept under the app directory "qqdatabase", which
        // getDir creates when missing.
        File dir = getApplicationContext().getDir("qqdatabase", 8);
        String appCachePath = dir.getPath();
        WebSettings webSettings = this.mWebView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(appCachePath);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(appCachePath);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Network images stay blocked during the first load and are unblocked by
        // myWebViewClient.onPageFinished.
        webSettings.setBlockNetworkImage(true);
        webSettings.setAllowFileAccess(true);
        this.mWebView.setBackgroundColor(Color.TRANSPARENT);
        this.mWebView.setWebChromeClient(new MyWebChromeClient());
        this.mWebView.setWebViewClient(new myWebViewClient());
        // The tag carries the uid so the "myaction" links can find this overlay's map entries.
        this.mWebView.setTag(uid);
        this.mLayout.addView(this.mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.mWebView.loadUrl(url);
    }

    /**
     * Parses the Build.VERSION.SDK string and returns 0 when it is not an integer.
     */
    public static int getPhoneAndroidSDK() {
        int version = 0;
        try {
            version = Integer.valueOf(Build.VERSION.SDK).intValue();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Declines full-screen custom views by showing a toast instead of displaying the view.
     */
    class MyWebChromeClient extends WebChromeClient {
        MyWebChromeClient() {
        }

        @Override // android.webkit.WebChromeClient
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Toast.makeText(example.this.getApplicationContext(), "设备不支持开启全屏", Toast.LENGTH_SHORT).show();
        }
    }

    public class myWebViewClient extends WebViewClient {
        public myWebViewClient() {
        }

        @Override // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only URLs that begin with "tel:" are handed to the system as ACTION_VIEW.
            if (url.indexOf("tel:") == 0) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                example.this.startActivity(intent);
            } else {
                String[] info = url.split("://", 2);
                if (info.length == 2) {
                    String scheme = info[0];
                    if (scheme.equals("webhttp") || scheme.equals("webhttps")) {
                        Intent intent2 = new Intent();
                        intent2.setAction(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse(scheme.replace("web", "") + "://" + info[1]));
                        example.this.startActivity(intent2);
                    } else if (scheme.equals("parentscript")) {
                        try {
                            WebIntent.cwebview.loadUrl("javascript:" + URLDecoder.decode(info[1], "utf-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (scheme.equals("userok")) {
                        String[] parts = info[1].split("@@");
                        try {
                            WebIntent.cwebview.loadUrl("javascript:addwidwxid(" + JSONObject.quote(parts[0]) + "," + JSONObject.quote(parts[1]) + ");");
                            view.loadUrl("http://" + parts[2]);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    } else if (scheme.equals("userno")) {
                        // Same as "userok" except the third field is loaded exactly as given.
                        String[] parts = info[1].split("@@");
                        try {
                            WebIntent.cwebview.loadUrl("javascript:addwidwxid(" + JSONObject.quote(parts[0]) + "," + JSONObject.quote(parts[1]) + ");");
                            view.loadUrl(parts[2]);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    } else if (scheme.equals("myaction")) {
                        // The action applies to the overlay named by the view's tag; "close"
                        // blanks it and removes both map entries, "hide" only hides it, "uuid"
                        // sets window.deviceid from WebIntent.deviceid, and any other action does
                        // nothing.
                        String uid = (String) view.getTag();
                        example.this.mLayout = (LinearLayout) WebIntent.viewMap.get(uid);
                        if ("close".equals(info[1])) {
                            view.loadUrl("about:blank");
                            WebIntent.root.removeView(example.this.mLayout);
                            WebIntent.viewMap.remove(uid);
                            WebIntent.viewMap.remove(uid + "_webview");
                        } else if ("hide".equals(info[1])) {
                            example.this.mLayout.setVisibility(View.INVISIBLE);
                        } else if ("uuid".equals(info[1])) {
                            view.loadUrl("javascript:window.deviceid='" + WebIntent.deviceid + "';");
                        }
                    } else {
                        // Unrecognised schemes and URLs without "://" load in the same view.
                        view.loadUrl(url);
                    }
                } else {
                    view.loadUrl(url);
                }
            }
            return true;
        }

        @Override // android.webkit.WebViewClient
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override // android.webkit.WebViewClient
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Re-enables the network images blocked when the overlay was created.
            view.getSettings().setBlockNetworkImage(false);
        }
    }
}
