/*
 * Robolectric tests of push delivery. A local HTTP server serves one PNG for every path. The push
 * helper sends a GCM RECEIVE broadcast with string extras and checks that the receiver started
 * GCMNotificationIntentService under a held wake lock. It then runs the service until the lock is
 * released and returns the single posted notification. The tests check its title, picture, large
 * icon, layout and the intent a tap opens for custom, image and plain pushes.
 */
package com.cyvivel.talkingbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;

import com.cyvivel.talkingbaby.Activity.BackActivity;
import com.cyvivel.talkingbaby.gcm_notification.GCMNotificationIntentService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

/** Job 11: a GCM push reaches the receiver, which has the service post a notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

    /**
     * The application is shared by every test, while each test gets a fresh server in serveImages.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String images;

    @Before
    public void serveImages() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64x32 bitmap is encoded as PNG, and its width lets the image test recognise the
        // downloaded picture.
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back below into the images base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path returns the same bytes, whether the push names picture.jpg, icon.png or
        // picture.gif.
        server.createContext("/", exchange -> {
            // Android reads any content as a stream; the JVM would turn image/* into an AWT
            // producer, so the bytes go out untyped.
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        images = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so the port does not outlive the test.
        server.stop(0);
    }

    /** Sends the push as GCM would and returns the notification that the service posts. */
    private Notification push(String... extras) throws Exception {
        // The extras come as name, value pairs, so their count must be even.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2)
            push.putExtra(extras[i], extras[i + 1]);
        // The broadcast is ordered, as GCM delivers it, which the receiver's setResultCode call
        // expects.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the receiver's startWakefulService instead of running it, so the
        // service is built by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // startWakefulService takes a wake lock that must stay held until the service has
        // finished.
        assertTrue(wakeLock.isHeld());

        // startCommand(0, 1) hands the intent to the IntentService's worker thread. The loop then
        // waits up to about 10 s for the lock's release, which marks the end of the work.
        IntentService service = Robolectric.buildService(GCMNotificationIntentService.class, started)
                .create().startCommand(0, 1).get();
        for (int wait = 0; wakeLock.isHeld() && wait < 500; wait++)
            Thread.sleep(20);
        assertFalse(wakeLock.isHeld());
        // onDestroy ends the service's worker before the notification count is checked.
        service.onDestroy();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected per push.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void customTextPushOpensBackActivity() throws Exception {
        // isCustom true with a message gives a notification titled by the message, and tapping it
        // opens BackActivity with fromNotification set.
        Notification notification = push("isCustom", "true", "message", "Hello");
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BackActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void imagePushShowsTheDownloadedPicture() throws Exception {
        // A .jpg image URL with isCustom false takes the picture path. The server's 64 px wide PNG
        // becomes the picture, the icon becomes the large icon and the message becomes the
        // summary.
        Notification notification = push("isCustom", "false", "message", "Look", "app_name", "App",
                "image_url", images + "picture.jpg", "icon", images + "icon.png", "play_link", "market://details");
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(64, picture.getWidth());
        assertNotNull(notification.getLargeIcon());
        assertEquals("Look", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        // play_link becomes the data of the intent that a tap opens.
        assertEquals("market://details", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void otherPushUsesTheLayoutEvenWithoutIcon() throws Exception {
        // Without isCustom, an image URL that is neither .png nor .jpg takes the plain branch; the
        // icon can't be had.
        Notification notification = push("message", "Plain", "app_name", "App",
                "image_url", images + "picture.gif", "icon", "http://127.0.0.1:1/icon.png", "play_link", "market://details");
        // The plain branch uses notification_layout as its content view and sets no big picture.
        assertEquals(R.layout.notification_layout, notification.contentView.getLayoutId());
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("market://details", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }
}
