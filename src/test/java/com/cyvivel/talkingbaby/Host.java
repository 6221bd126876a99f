package com.cyvivel.talkingbaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvivel.talkingbaby.Activity.BackActivity;
import com.cyvivel.talkingbaby.Activity.TalkingBabyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for the start and the tests: what a device's sound decoder, microphone and
 * renderer would do under Robolectric, and the launch of the app from its launcher activity.
 */
public class Host {

    /** Sample value the microphone hears. */
    public static volatile short loudness;
    /** Number N of the dzwiekN.mp3 played last, 0 before any. */
    public static int lastSound;
    public static MediaPlayer lastPlayer;

    public static void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The transform below gets only a descriptor and offset, so each sound asset is recognised
        // by its start offset.
        Map<Long, Integer> sounds = new HashMap<>();
        for (int n = 1; n <= 20; n++) {
            try (AssetFileDescriptor fd = context.getAssets().openFd("dzwiek" + n + ".mp3")) {
                sounds.put(fd.getStartOffset(), n);
            }
        }
        lastSound = 0;
        // Records each MediaPlayer as it is created so tests can inspect the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
        // A decoder knows each sound by its file and its length: every tone lasts 1.5 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            lastSound = sounds.get(offset);
            return "dzwiek" + lastSound + ".mp3";
        });
        // Each sound lasts 1500 ms and takes 10 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 10));
        // A microphone delivers its samples in real time.
        loudness = 0;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps as long as the samples would take: 1024 samples at 22050 Hz is about
                    // 46 ms; the 1 ms floor keeps tiny reads from spinning.
                    Thread.sleep(Math.max(1, size * 1000L / record.getSampleRate()));
                } catch (InterruptedException e) {
                    // An interrupted read delivers no samples.
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, loudness);
                return size;
            }
        });
    }

    /** Launches BackActivity as Android would and returns the intent it starts once done. */
    public static Intent launch(BackActivity back) throws InterruptedException {
        Intent next;
        // Polls every 20 ms for at most 6000 rounds, two minutes.
        for (int wait = 0; (next = shadowOf(back).getNextStartedActivity()) == null; wait++) {
            if (wait == 6000)
                throw new AssertionError("The frame cache was not built in two minutes");
            // Android collects garbage when bitmaps' native memory grows; the JVM only sees its heap.
            if (wait % 25 == 0)
                System.gc();
            Thread.sleep(20);
            // The task's progress and finish callbacks run only when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return next;
    }

    /** Sets the host up and launches the app: the intent that BackActivity starts once done. */
    public static Intent launchApp() throws Exception {
        setUp();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start and resume, as a real launch would.
        return launch(Robolectric.buildActivity(BackActivity.class, launcher).setup().get());
    }

    /** The baby screen, opened the way the app opens it. */
    public static ActivityController<TalkingBabyActivity> babyScreen() throws Exception {
        return Robolectric.buildActivity(TalkingBabyActivity.class, launchApp()).setup();
    }

    /** A touch at a point given as fractions of the view's size. */
    public static void touch(View view, int action, double x, double y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                (float) (x * view.getWidth()), (float) (y * view.getHeight()), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap, counted once the double-tap timeout has passed. */
    public static void tap(Activity activity, double x, double y) {
        View baby = activity.findViewById(R.id.catDrawableView);
        touch(baby, MotionEvent.ACTION_DOWN, x, y);
        touch(baby, MotionEvent.ACTION_UP, x, y);
        // 350 ms is past the usual 300 ms double-tap timeout, so the tap is taken as a single tap.
        run(activity, 350);
    }

    /**
     * Lets the main looper run for the given time in 16 ms frames, drawing the window into the
     * returned picture whenever a view asked to be redrawn, as the renderer would.
     */
    public static Bitmap run(Activity activity, long millis) {
        View window = activity.getWindow().getDecorView();
        // A new bitmap starts fully transparent, so frames never drawn read as 0.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        View baby = activity.findViewById(R.id.catDrawableView);
        for (long time = 0; time < millis; time += 16) {
            // idleFor advances the clock; a length that is not a multiple of 16 rounds up, so 500
            // ms runs 32 frames, 512 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Only the baby view's invalidation triggers a draw, so a paused screen leaves the
            // picture blank.
            if (baby.isDirty())
                window.draw(canvas);
        }
        return picture;
    }
}
