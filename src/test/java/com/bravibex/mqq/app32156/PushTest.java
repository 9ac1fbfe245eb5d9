/*
 * Checks the push path against the stub PushServer. Tests post messages to the stub and run one
 * localService.PushPollTask pass at a time. They then inspect the notification the service raises,
 * the pushtime and pushmsg files under localService.rootpath, and the script run in the main
 * webview. A fresh stub is started before each test and stopped after it. The app is started
 * through ExampleTest.start when the page side is involved, and through a boot broadcast when it
 * is not.
 */
package com.bravibex.mqq.app32156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import apppush.PushServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import net.yyuc.phonegap.plugin.WebIntent;

import org.apache.cordova.CordovaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Integer.getInteger returns null when http.proxyPort is unset, and unboxing null then throws,
     * so the tests need that property.
     */
    private final int port = Integer.getInteger("http.proxyPort");
    private PushServer stub;

    @Before
    public void startStub() throws Exception {
        stub = new PushServer(port);
    }

    @After
    public void stopStub() {
        // Stopping with no delay frees the port for the next test's stub.
        stub.server.stop(0);
    }

    private void send(String form) throws Exception {
        // The stub keeps messages per app id taken from this path, so the id must match the one
        // the service polls for, or its polls never see these messages.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/send-32156").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(form.getBytes());
        assertEquals(200, post.getResponseCode());
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(localService.rootpath, name).toPath()));
    }

    @Test
    public void pollsRaiseNotificationsAndCallThePage() throws Exception {
        CordovaPlugin plugin = ExampleTest.start(ExampleTest.launcher());
        Intent started = shadowOf(app).getNextStartedService();
        // One task instance is reused, and each run() is a single poll, so the test controls the
        // timing.
        localService.PushPollTask poll = Robolectric.buildService(localService.class, started).create().get().new PushPollTask();
        // Without a pushtime file the poll raises nothing, even though a message is waiting.
        new File(localService.rootpath, "pushtime").delete();
        send("title=Early&content=before");
        poll.run();
        assertNull(shadowOf(nm).getNotification(775852111));

        // Only messages sent after this time count as newer than pushtime, so Early stays unseen.
        ExampleTest.exec(plugin, "setpushtime", String.valueOf(System.currentTimeMillis()));
        send("title=First&content=one");
        send("title=Second&content=two");
        poll.run();
        // A poll delivers only the oldest newer message, so this one is First, not Second.
        assertEquals("one", shadowOf(nm).getNotification(775852111).extras.getString(Notification.EXTRA_TEXT));
        // getpushmsg returns the stored title@TITLE@content line as a JSON string.
        assertEquals("\"First@TITLE@one\"", ExampleTest.exec(plugin, "getpushmsg").result.getMessage());
        // The page is told through setpushmsg() that a message is waiting.
        assertEquals("javascript:setpushmsg()", ExampleTest.loaded(WebIntent.cwebview));
        String firstTime = read("pushtime");
        // This poll moves on to Second, because pushtime has advanced past First's time.
        poll.run();
        Notification second = shadowOf(nm).getNotification(775852111);
        assertEquals("Second", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.icon, second.icon);
        // Tapping the notification opens example with from=tz.
        Intent tap = shadowOf(second.contentIntent).getSavedIntent();
        assertEquals(example.class.getName(), tap.getComponent().getClassName());
        assertEquals("tz", tap.getStringExtra("from"));
        String secondTime = read("pushtime");
        assertTrue(Long.parseLong(secondTime) > Long.parseLong(firstTime));

        // With nothing newer there is no new notification, and pushtime and pushmsg stay as they
        // were.
        nm.cancelAll();
        poll.run();
        assertNull(shadowOf(nm).getNotification(775852111));
        assertEquals(secondTime, read("pushtime"));
        assertEquals("Second@TITLE@two", read("pushmsg"));
    }

    @Test
    public void bootStartsTheServiceWhichNotifiesBeforeTheAppIsOpened() throws Exception {
        WebIntent.mainexamclass = null; // as in a fresh process: the app's screen never opened
        WebIntent.cwebview = null;
        // The boot broadcast alone must start localService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(localService.class.getName(), started.getComponent().getClassName());
        localService.PushPollTask poll = Robolectric.buildService(localService.class, started).create().get().new PushPollTask();
        new File(localService.rootpath).mkdirs();
        // A pushtime of 0 makes any stored message newer.
        Files.write(new File(localService.rootpath, "pushtime").toPath(), "0".getBytes());
        send("title=Boot&content=news");
        poll.run();
        assertEquals("Boot", shadowOf(nm).getNotification(775852111).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bindingReturnsTheServiceAndStoppingShowsToast() {
        ServiceController<localService> controller = Robolectric.buildService(localService.class).create();
        assertEquals(controller.get(), ((localService.LocalBinder) controller.get().onBind(new Intent())).getService());
        controller.destroy();
        // The toast is shown when the service is destroyed.
        assertEquals("服务停止", ShadowToast.getTextOfLatestToast());
    }
}
