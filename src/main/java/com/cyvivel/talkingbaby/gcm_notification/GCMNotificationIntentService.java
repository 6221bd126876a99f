/*
 * Turns incoming push message intents into system notifications. The IntentService worker thread
 * runs onHandleIntent, which passes a non-empty extras bundle to handleMessage and then completes
 * the wakeful intent through GcmBroadcastReceiver. handleMessage chooses one of three layouts from
 * the bundle keys. The first is a text notification that opens BackActivity. The second is a
 * big-picture notification, and the third is a custom RemoteViews layout; both open the play_link
 * URI. Remote images are fetched synchronously by getBitmapFromURL, and each notification gets a
 * random id from 1 to 50.
 */
package com.cyvivel.talkingbaby.gcm_notification;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cyvivel.talkingbaby.Activity.BackActivity;
import com.cyvivel.talkingbaby.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class GCMNotificationIntentService extends IntentService {
    public static int NOTIFICATION_ID = 1;
    public static int REQUESTCODE = 111222;

    public static final String TAG = "GCMIntentService";

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * The first two branches of handleMessage reassign this before posting, while the third branch
     * uses its own local manager instead.
     */
    private NotificationManager notificationManager;

    public GCMNotificationIntentService() {
        // The name passed to the superclass names the worker thread that runs onHandleIntent.
        super("GcmIntentService");
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The returned message type is not inspected, so every non-empty bundle is handled
        // whatever its type.
        gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            handleMessage(getApplicationContext(), extras);
            Log.i(TAG, "Received: " + extras.toString());
        }
        // This runs after handling and also when the bundle is empty, so each delivered intent is
        // completed exactly once.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void handleMessage(Context mContext, Bundle data) {
        Intent gotoIntent;

        PendingIntent contentIntent;
        Bitmap remote_picture = null;
        int icon = R.mipmap.notification_icon;
        String url;
        Random rand = new Random();
        // nextInt(50) gives 0 to 49, so n runs from 1 to 50 (0 becomes id 1, 49 becomes id 50).
        // Pushes that draw different ids stack as separate notifications, and two that draw the
        // same id replace one another.
        int n = rand.nextInt(50) + 1;
        Log.i(TAG, "handleMessage:  DEVICE_ID" );

        // Branches are tried in order: custom text, then image, then plain message. A push without
        // "isCustom" is not custom.
        if ("true".equalsIgnoreCase(data.getString("isCustom"))) {
            if (data.getString("message") != null) {
                try {

                    notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);

                    gotoIntent = new Intent(this, BackActivity.class);
                    gotoIntent.putExtra("fromNotification", true);
                    // The request code (int)(Math.random() * 100) falls in 0 to 99 and becomes
                    // part of the PendingIntent's identity. FLAG_UPDATE_CURRENT refreshes the
                    // extras of an existing match instead of creating a new one.
                    contentIntent = PendingIntent.getActivity(mContext, (int) (Math.random() * 100), gotoIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

                    Notification notification = mBuilder.setSmallIcon(icon)
                            .setTicker(getString(R.string.app_name))
                            .setWhen(0)
                            .setAutoCancel(true)
                            .setContentTitle(data.getString("message"))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(data.getString("message")))
                            .setContentIntent(contentIntent)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentText(data.getString("message"))
                            .setColor(getResources().getColor(R.color.colorPrimary))
                                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                            R.mipmap.ic_launcher)).build();

                    // Assigning to flags replaces the whole field, so after this line auto-cancel
                    // is the only flag set.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;

                    notificationManager.notify(n, notification);

                } catch (Throwable e) {
                    // Any failure, including runtime errors, is only logged, and no notification
                    // is posted for this push.
                    e.printStackTrace();
                }
            }
        } else if (data.getString("message") != null && data.getString("image_url") != null &&
                (data.getString("image_url").endsWith(".png")||data.getString("image_url").endsWith(".jpg"))
                ) {

            // This branch runs only for non-custom pushes that have both message and image_url,
            // with image_url ending exactly in ".png" or ".jpg". The check is case-sensitive, so
            // "a.JPG" with a message falls through to the third branch.
            try {
                Log.v("TAG_IMAGE",""+data.getString("message"));
                Log.v("TAG_IMAGE",""+data.getString("image_url"));
                Log.v("TAG_IMAGE",""+data.getString("play_link"));
                String image_icon = data.getString("icon");
                String app_name = data.getString("app_name");

                NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
                notiStyle.setSummaryText(data.getString("message"));

                 // The icon key supplies the large icon. This stays null if getBitmapFromURL
                 // fails.
                 Bitmap bitmap = getBitmapFromURL(image_icon);
                try {
                    // An IOException here is caught locally, so the notification is still posted
                    // without its picture and bigPicture receives null. Other failures, such as a
                    // failed cast, jump to the outer catch and nothing is posted.
                    InputStream picture = (InputStream)new URL(data.getString("image_url")).getContent();
                    remote_picture = BitmapFactory.decodeStream(picture);
                    picture.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                notiStyle.bigPicture(remote_picture);



                notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
                // If play_link is absent, Uri.parse below throws, and the outer catch drops the
                // notification.
                url = data.getString("play_link");

                gotoIntent = new Intent(Intent.ACTION_VIEW);
                gotoIntent.setData(Uri.parse(url));
                contentIntent = PendingIntent.getActivity(mContext, (int) (Math.random() * 100), gotoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

                // setStyle is called twice. The builder keeps only the last style, so the
                // BigPictureStyle holding the image and summary text replaces the BigTextStyle.
                Notification notification = mBuilder.setSmallIcon(R.mipmap.notification_icon)
                        .setTicker(app_name)
                        .setWhen(0)
                        .setAutoCancel(true)
                        .setContentTitle(app_name)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(data.getString("message")))
                        .setContentIntent(contentIntent)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentText(data.getString("message"))
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setLargeIcon(bitmap).setStyle(notiStyle).build();

                notification.flags = Notification.FLAG_AUTO_CANCEL;

                notificationManager.notify(n, notification);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }else if (data.getString("message")!=null)
        {
            // This is the fallback for any remaining push that has a message. The custom layout
            // shows the downloaded icon on the left, a bundled download image on the right, and
            // the app_name and message text.
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
            try {
                Log.v("TAG_IMAGE",""+data.getString("message"));
                Log.v("TAG_IMAGE",""+data.getString("icon"));
                Log.v("TAG_IMAGE",""+data.getString("play_link"));
                Log.v("TAG_IMAGE",""+data.getString("app_name"));
                String image_icon = data.getString("icon");
                String app_name = data.getString("app_name");
                String msg = data.getString("message");
                Bitmap bitmap_icon = getBitmapFromURL(image_icon);
                remoteViews.setImageViewBitmap(R.id.imagenotileft, bitmap_icon);
                remoteViews.setImageViewResource(R.id.imagenotiright,R.mipmap.download);
                remoteViews.setTextViewText(R.id.title,app_name);
                remoteViews.setTextViewText(R.id.text,msg);

                url = data.getString("play_link");

                gotoIntent = new Intent(Intent.ACTION_VIEW);
                gotoIntent.setData(Uri.parse(url));
                // Unlike the other two branches, the request code here is fixed at 0.
                contentIntent = PendingIntent.getActivity(this, 0, gotoIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.notification_icon)
                        .setTicker(app_name)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)

                        .setContent(remoteViews);

                NotificationManager notificationmanager =
                        (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                notificationmanager.notify(n, builder.build());
            } catch (Throwable e) {
                e.printStackTrace();
            }}
    }

    /**
     * This fetches strURL over HTTP and decodes it into a Bitmap. It blocks the calling thread, so
     * it relies on onHandleIntent's worker thread. It returns null when an IOException is thrown
     * or when the data does not decode as an image.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        Bitmap result = null;
        try {
          URL   url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // The bitmap decoded from this first connection is discarded, and only the second
            // request below determines the result.
            BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            // This opens a new connection to the same URL. Its stream, decoded once, becomes the
            // returned bitmap.
            input = url.openConnection().getInputStream();
            result = BitmapFactory.decodeStream(input);
            input.close();

        } catch (IOException e) {
            Log.i("vv", "getBitmapFromURL: "+e);
            e.printStackTrace();

        }

        return result;
    }
}
