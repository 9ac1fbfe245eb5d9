/*
 * Bridges page calls from Cordova to native work. execute dispatches on the action name: it hands
 * floating-view requests to popupHandler as a Bundle message, builds the share screen on the UI
 * thread, and reads or writes the push files under localService.rootpath. All state lives in
 * public static fields that must be filled in before the plugin is used. maincontext is read as
 * soon as Cordova initializes the plugin, and metric, popupHandler, root and the layout ids are
 * read when an action runs. Results reach the page through the given CallbackContext: at once for
 * popview and the file actions, and later from a button click for share.
 */
package net.yyuc.phonegap.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import com.bravibex.mqq.app32156.localService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/** The app's Cordova plugin: floating web views, the share screen, the device id and push for the page. */
public class WebIntent extends CordovaPlugin {
    /**
     * Supplies the density that popview uses to turn page pixels into device pixels.
     */
    public static DisplayMetrics metric;
    public static Activity mainexamclass;
    public static Context maincontext;
    /**
     * Layout and view ids used by showShare to inflate the share screen and find its parts; the
     * share target picks icon_id_si or icon_id_tt.
     */
    public static int area_id;
    public static int view_id;
    public static int text_id;
    public static int back_id;
    public static int btn_id;
    public static int icon_id;
    public static int icon_id_tt;
    public static int icon_id_si;
    public static int dialogbg;
    /**
     * Container that showShare adds the share screen to; both of its buttons remove the screen
     * from here again.
     */
    public static LinearLayout root;
    public static CordovaWebView cwebview;
    public static Handler popupHandler;
    public static HashMap<String, Object> viewMap;
    /**
     * Set by pluginInitialize from the system ANDROID_ID, and null until then.
     */
    public static String deviceid;

    @Override // org.apache.cordova.CordovaPlugin
    protected void pluginInitialize() {
        // Runs when Cordova creates the plugin, so maincontext must already be set or this throws
        // NullPointerException.
        deviceid = Settings.Secure.getString(maincontext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override // org.apache.cordova.CordovaPlugin
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // This branch only posts the request. popupHandler does the work when its looper handles
        // the message, so success is sent before the view exists.
        if ("popview".equals(action)) {
            // args: uuid, url, then x, y, width, height in CSS pixels
            Bundle data = new Bundle();
            data.putString("uuid", args.getString(0));
            data.putString("url", args.getString(1));
            String[] keys = {"x", "y", "width", "height"};
            for (int i = 0; i < keys.length; i++) {
                // Missing coordinates read as 0 through optInt, so short calls carry only a uuid
                // and a command in the url slot. With density 2.0, a width of 100 becomes 200.
                data.putInt(keys[i], Math.round(args.optInt(i + 2) * metric.density));
            }
            Message msg = popupHandler.obtainMessage();
            msg.setData(data);
            popupHandler.sendMessage(msg);
            callbackContext.success();
            return true;
        } else if ("share".equals(action)) {
            final String target = args.getString(0);
            final String title = args.getString(1);
            final String text = args.getString(2);
            // Views must be built and attached on the UI thread. The callback is answered later
            // from showShare's buttons, not here.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    showShare(target, title, text, callbackContext);
                }
            });
            return true;
        } else if ("setpushtime".equals(action)) {
            try {
                // mkdirs creates rootpath if it is absent. The value is written as given and
                // replaces any earlier pushtime.
                new File(localService.rootpath).mkdirs();
                FileWriter fw = new FileWriter(localService.rootpath + "/pushtime");
                fw.write(args.getString(0));
                fw.close();
                callbackContext.success();
            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if ("getpushmsg".equals(action)) {
            try {
                // Only the first line is returned. A missing pushmsg file fails with
                // FileNotFoundException and reaches the page as an error.
                BufferedReader br = new BufferedReader(new FileReader(localService.rootpath + "/pushmsg"));
                callbackContext.success(br.readLine());
                br.close();
            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        }
        // Cordova reports a false return to the page as an invalid action.
        return false;
    }

    private void showShare(String target, String title, String text, final CallbackContext callbackContext) {
        // Inflated without a parent, so its size comes from the layout params given to addView at
        // the end.
        final View view = LayoutInflater.from(maincontext).inflate(view_id, null);
        view.setBackgroundResource(dialogbg);
        ((TextView) view.findViewById(text_id)).setText(title);
        final EditText area = (EditText) view.findViewById(area_id);
        area.setText(text);
        ((ImageView) view.findViewById(icon_id)).setImageResource("si".equals(target) ? icon_id_si : icon_id_tt);
        view.findViewById(back_id).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Cancelling removes the screen and answers with an error of back, so the page can
                // tell it apart from a send.
                root.removeView(view);
                callbackContext.error("back");
            }
        });
        view.findViewById(btn_id).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                root.removeView(view);
                // Answers with the text as edited in the box, not the text that was passed in.
                callbackContext.success(area.getText().toString());
            }
        });
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
}
