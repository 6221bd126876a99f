/*
 * Robolectric tests of the launch. One test drives BackActivity through Host.launch and checks the
 * started intent, the finished start screen, the full progress bar, the 396 cached files and a
 * frame's size. Another blocks the first frame's file and expects an error toast naming it and no
 * next screen. The last checks getResSizePoint against several screen configurations.
 */
package com.cyvivel.talkingbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyvivel.talkingbaby.Activity.BackActivity;
import com.cyvivel.talkingbaby.Activity.TalkingBabyActivity;
import com.cyvivel.talkingbaby.ScaleAndCrop.ScaleAndCropConsts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Job 1: the launch builds the frame cache for this screen and opens the baby screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void launchBuildsFrameCacheAndOpensBabyScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This file is left in the files folder before launch and is expected gone afterwards,
        // along with anything else that is not a frame.
        app.openFileOutput("old.txt", Context.MODE_PRIVATE).close();
        BackActivity back = Robolectric.buildActivity(BackActivity.class).setup().get();
        Intent next = Host.launch(back);

        assertEquals(TalkingBabyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(back.isFinishing());
        // The progress bar is the content view's only child, set by BackActivity, and 100 means
        // every frame was reported.
        assertEquals(100, ((ProgressBar) ((ViewGroup) back.findViewById(android.R.id.content)).getChildAt(0)).getProgress());
        // 396 matches the last frame number in Consts, so each frame gets exactly one file.
        assertEquals(396, app.fileList().length);
        assertFalse(Arrays.asList(app.fileList()).contains("old.txt"));
        // 1080x1920 scales the 800x1280 frames to 800x1280 and cuts 40 from each side.
        Bitmap frame = BitmapFactory.decodeStream(app.openFileInput("396.jpg"));
        // 720 = 800 - 2 * 40.
        assertEquals(720, frame.getWidth());
        assertEquals(1280, frame.getHeight());
    }

    @Test
    public void failedCacheBuildIsShownAndOpensNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A folder that can't be deleted stands where the first frame goes.
        new File(app.getFilesDir(), "1.jpg/old").mkdirs();
        BackActivity back = Robolectric.buildActivity(BackActivity.class).setup().get();
        // Polls up to 500 times at 20 ms, about 10 s, running the main looper so the error
        // callback can post its toast.
        for (int wait = 0; ShadowToast.getTextOfLatestToast() == null && wait < 500; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1.jpg"));
        // No intent was started, so the failure leaves the start screen in place.
        assertNull(shadowOf(back).getNextStartedActivity());
    }

    @Test
    public void resSizePointFollowsTheTable() {
        Context context = RuntimeEnvironment.getApplication();
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xxhdpi");
        // 360x640 dp at xxhdpi is 1080x1920 px, found without adding a bar.
        assertEquals(new Point(1080, 1920), ScaleAndCropConsts.getResSizePoint(context));
        // 720x1088 is found only with the 48 dp (96 px) bar added.
        RuntimeEnvironment.setQualifiers("w360dp-h544dp-port-xhdpi");
        assertEquals(new Point(720, 1184), ScaleAndCropConsts.getResSizePoint(context));
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xxhdpi");
        // Landscape 640x360 dp is expected to give the same portrait size, 1080x1920.
        assertEquals(new Point(1080, 1920), ScaleAndCropConsts.getResSizePoint(context));
        // In landscape the bar stands at the side, so the width lacks it.
        RuntimeEnvironment.setQualifiers("w592dp-h360dp-land-xxhdpi");
        // 592 dp is 1776 px, and adding the 48 dp bar (144 px at xxhdpi) reaches 1920.
        assertEquals(new Point(1080, 1920), ScaleAndCropConsts.getResSizePoint(context));
        RuntimeEnvironment.setQualifiers("w300dp-h300dp-port-mdpi");
        // 300x300 dp at mdpi is 300x300 px, and 480x800 is the expected answer for it.
        assertEquals(new Point(480, 800), ScaleAndCropConsts.getResSizePoint(context));
    }
}
