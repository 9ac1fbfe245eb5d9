/*
 * Runs a background poll every 30 seconds that fetches a push message for this app, records it
 * under external storage and posts a notification that reopens the example activity. The poll
 * depends on static fields that onCreate sets: appid for the request, rootpath for the timestamp
 * and message files, and me so the timer task can reach the notification manager. Each reply
 * carries the next timestamp to ask with, which is saved before the notification is shown.
 */
package com.bravibex.mqq.app32156;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import net.yyuc.phonegap.plugin.WebIntent;

public class localService extends Service {
    public static String appid;
    public static localService me;
    public static String rootpath;
    NotificationManager nm;
    private Timer timer;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Exceptions are caught inside run because an uncaught one would end the Timer thread and stop
     * all later polls.
     */
    public class PushPollTask extends TimerTask {
        public PushPollTask() {
        }

        @Override // java.util.TimerTask, java.lang.Runnable
        public void run() {
            try {
                // Without the pushtime file nothing is requested; this task only rewrites that
                // file after a reply, never creates it.
                File fs = new File(localService.rootpath + "/pushtime");
                if (fs.exists()) {
                    BufferedReader tmpbr = new BufferedReader(new InputStreamReader(new FileInputStream(fs)));
                    String pushtime = tmpbr.readLine();
                    tmpbr.close();
                    if (pushtime != null) {
                        URL url = new URL("http://www.apppush.example/getpushmsg-" + localService.appid + "-" + pushtime + ".html");
                        HttpURLConnection uc = (HttpURLConnection) url.openConnection();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                        String rs = "";
                        // Lines are joined with no separators; any line containing "@NO@" ends the
                        // poll with no files changed.
                        while (true) {
                            String line = rd.readLine();
                            if (line == null) {
                                break;
                            } else if (line.indexOf("@NO@") >= 0) {
                                rd.close();
                                return;
                            } else {
                                rs = rs + line;
                            }
                        }
                        rd.close();
                        // Expected reply: ...@ALL@title@TITLE@content@TITLE@nexttime
                        String[] reply = rs.split("@ALL@");
                        // Only a reply with exactly one "@ALL@" is used; for example
                        // "x@ALL@Hi@TITLE@Body@TITLE@123" gives title "Hi", content "Body" and
                        // next time "123". A reply with fewer than three fields throws and leaves
                        // both files unchanged.
                        if (reply.length == 2) {
                            String[] fields = reply[1].split("@TITLE@");
                            String pushtitle = fields[0].trim();
                            String pushcontent = fields[1].trim();
                            String pushnewtime = fields[2].trim();
                            // FileWriter truncates, so the file holds only the newest timestamp,
                            // which the next poll sends.
                            FileWriter fw = new FileWriter(fs);
                            fw.write(pushnewtime, 0, pushnewtime.length());
                            fw.flush();
                            fw.close();
                            // pushmsg is overwritten each time and keeps only the latest title and
                            // content joined by "@TITLE@".
                            FileWriter fw2 = new FileWriter(localService.rootpath + "/pushmsg");
                            String pushnewmsg = pushtitle + "@TITLE@" + pushcontent;
                            fw2.write(pushnewmsg, 0, pushnewmsg.length());
                            fw2.flush();
                            fw2.close();
                            localService.me.showNotification(R.drawable.icon, "系统通知", pushtitle, pushcontent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives clients bound in the same process direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        LocalBinder() {
        }

        localService getService() {
            return localService.this;
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        // The first poll runs 30000 ms after creation and then every 30000 ms, after the fields
        // below have been set.
        this.timer = new Timer();
        this.timer.schedule(new PushPollTask(), 30000L, 30000L);
        File sdcardDir = Environment.getExternalStorageDirectory();
        // appid comes from the fourth package segment: "app32156" makes rootpath end in
        // "/zzbapp32156", after which appid is trimmed to "32156", so rootpath must be built
        // before the trim.
        appid = getClass().getPackage().getName().split("\\.")[3];
        rootpath = sdcardDir.getPath() + "/zzb" + appid;
        appid = appid.replace("app", "");
        me = this;
        this.nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Cancelling stops later polls; one already running may still finish.
        this.timer.cancel();
        Toast.makeText(this, "服务停止", Toast.LENGTH_SHORT).show();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    private void showNotification() {
        Toast.makeText(this, "服务开始", Toast.LENGTH_SHORT).show();
    }

    /**
     * The notification uses the default sound, vibration and lights and clears when tapped;
     * tapping opens example with "from" = "tz". The fixed id makes each message replace the
     * previous one, and the main page's setpushmsg() is called when that view exists.
     */
    public void showNotification(int icon, String tickertext, String title, String content) {
        Notification notification = new Notification(icon, tickertext, System.currentTimeMillis());
        notification.defaults = Notification.DEFAULT_ALL;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(this, example.class);
        intent.putExtra("from", "tz");
        notification.setLatestEventInfo(this, title, content, PendingIntent.getActivity(this, 0, intent, 4194304));
        this.nm.notify(775852111, notification);
        if (WebIntent.cwebview != null) {
            WebIntent.cwebview.loadUrl("javascript:setpushmsg()");
        }
    }
}
