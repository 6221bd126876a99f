/*
 * Robolectric tests that drive the baby screen after a full launch through Host. Each test opens
 * TalkingBabyActivity behind the cache-building start screen, advances the main looper with
 * Host.run, and taps or clicks. It then checks the current animation number, the last sound
 * number, which views are visible and the colour drawn at the picture's centre. The helpers read
 * the screen and baby fields, so open must run before any of them.
 */
package com.cyvivel.talkingbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.cyvivel.talkingbaby.Activity.TalkingBabyActivity;
import com.cyvivel.talkingbaby.view.TalkingBabyView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** Jobs 2 and 4 to 10: the baby screen, its touches, buttons, ads and lifecycle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BabyScreenTest {

    /**
     * Only the GIF passed as visibleGif may be VISIBLE in assertShown; each of the other five must
     * be GONE.
     */
    private static final int[] GIFS = {R.id.gif, R.id.gif1, R.id.gif2, R.id.gif3, R.id.gif4, R.id.gif5};
    /**
     * assertShown expects buttons 1 to 5 to share one visibility, while button 7 is checked apart.
     */
    private static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5};

    private TalkingBabyActivity screen;
    private TalkingBabyView baby;

    /**
     * Sets both shared fields from an already set-up controller, and looks up the baby view by the
     * catDrawableView id.
     */
    private void open(ActivityController<TalkingBabyActivity> controller) {
        screen = controller.get();
        baby = screen.findViewById(R.id.catDrawableView);
    }

    /** Opens the screen and waits until the startup talk is over. */
    private void openIdle() throws Exception {
        open(Host.babyScreen());
        // 3700 ms covers 2 s of idle before the talk plus Host's 1.5 s sound, with 200 ms to
        // spare.
        Host.run(screen, 3700);
        assertEquals(0, baby.currentAnimation);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Running 100 ms lets the work posted by the click and the next frame happen before the
        // caller asserts.
        Host.run(screen, 100);
    }

    /**
     * Button 7 gets its own argument because during an action it is expected shown while buttons 1
     * to 5 are hidden, and the reverse at idle.
     */
    private void assertShown(int visibleGif, int buttonsVisibility, int button7Visibility) {
        for (int gif : GIFS)
            assertEquals(gif == visibleGif ? View.VISIBLE : View.GONE, screen.findViewById(gif).getVisibility());
        for (int button : BUTTONS)
            assertEquals(buttonsVisibility, screen.findViewById(button).getVisibility());
        assertEquals(button7Visibility, screen.findViewById(R.id.button7).getVisibility());
    }

    /** The picture's middle shows the given frame colour, give or take the JPEG rounding. */
    private static void assertColour(int colour, Bitmap picture) {
        // The shifts 0, 8 and 16 compare blue, green and red in turn, leaving alpha out. For
        // example, with 0x4CAF50, a decoded green of 0xB8 passes, since 0xB8 - 0xAF = 9 is within
        // 12.
        int pixel = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(colour >> shift & 0xFF, pixel >> shift & 0xFF, 12);
    }

    @Test
    public void screenShowsIdleFramesThenTalksAfterTwoSeconds() throws Exception {
        open(Host.babyScreen());
        assertShown(R.id.gif, View.VISIBLE, View.INVISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.native_ad_container).getVisibility());
        // Half a second in, the idle frames are drawn, and their centre is expected to be green
        // 0x4CAF50.
        assertColour(0x4CAF50, Host.run(screen, 500));
        assertEquals(0, baby.currentAnimation);

        // At 2500 ms in total the screen is past the 2 s mark and inside talk animation 1, whose
        // frames are expected to be blue.
        Bitmap picture = Host.run(screen, 2000);
        assertEquals(1, baby.currentAnimation);
        assertColour(0x2196F3, picture);
        // The startup talk picks one of sounds 1 to 5, so only the range is checked.
        assertTrue(Host.lastSound >= 1 && Host.lastSound <= 5);
        assertTrue(Host.lastPlayer.isPlaying());
    }

    @Test
    public void tapsActOnlyWhileIdleAndRecordOnlyInSilence() throws Exception {
        openIdle();
        click(R.id.button2);
        // Both taps land during action 5, and the asserts after them show that neither started a
        // poke or a new sound.
        Host.tap(screen, 0.5, 0.6);
        Host.tap(screen, 0.45, 0.3);
        assertEquals(5, baby.currentAnimation);
        assertEquals(16, Host.lastSound);

        // Stopped before its sound starts, the action leaves the sound playing over idle.
        screen.findViewById(R.id.button3).performClick();
        click(R.id.button7);
        assertTrue(Host.lastPlayer.isPlaying());
        // A tap on the head while a sound still plays keeps idle and leaves no sound.wav recording
        // in the files folder.
        Host.tap(screen, 0.45, 0.3);
        assertEquals(0, baby.currentAnimation);
        assertFalse(screen.getFileStreamPath("sound.wav").exists());

        // 1600 ms outlasts the 1.5 s sound, so the next tap finds silence and pokes.
        Host.run(screen, 1600);
        Host.tap(screen, 0.5, 0.6);
        assertEquals(3, baby.currentAnimation);
        // A poke picks one of sounds 11 to 14.
        assertTrue(Host.lastSound >= 11 && Host.lastSound <= 14);
        Host.run(screen, 1600);
        assertEquals(0, baby.currentAnimation);

        // Frames gone from the cache keep their times: the poke lasts as long as its sound.
        for (String file : screen.fileList())
            screen.deleteFile(file);
        Host.tap(screen, 0.5, 0.6);
        Host.run(screen, 500);
        assertEquals(3, baby.currentAnimation);
    }

    @Test
    public void strokeFollowsTheFingerDressedOrNot() throws Exception {
        openIdle();
        // The loop runs once undressed (idle 0, stroke 4) and once dressed (idle 10, stroke 14).
        // The click on button 1 at its end dresses the baby for the second pass and undresses it
        // after.
        for (int idle : new int[] {0, 10}) {
            Host.touch(baby, MotionEvent.ACTION_DOWN, 0.82, 0.7);
            // A move at the same point after the down starts the stroke, and 300 ms later
            // animation idle + 4 with sound 15 is expected.
            Host.touch(baby, MotionEvent.ACTION_MOVE, 0.82, 0.7);
            Host.run(screen, 300);
            assertEquals(idle + 4, baby.currentAnimation);
            assertEquals(15, Host.lastSound);
            // Lifting the finger returns to idle and stops the stroke sound without any looper
            // time being run.
            Host.touch(baby, MotionEvent.ACTION_UP, 0.82, 0.7);
            assertEquals(idle, baby.currentAnimation);
            assertFalse(Host.lastPlayer.isPlaying());
            click(R.id.button1);
        }
    }

    @Test
    public void dressingRunsTheDressedFormsAndIsSavedOnPause() throws Exception {
        // The controller is kept so the test can pause and resume the same screen.
        ActivityController<TalkingBabyActivity> controller = Host.babyScreen();
        open(controller);
        Host.run(screen, 3700);
        click(R.id.button1);
        assertEquals(10, baby.currentAnimation);
        assertShown(R.id.gif1, View.VISIBLE, View.INVISIBLE);
        // An action hides buttons 1-5; back to idle the listener hears 0, not 10, and shows them.
        click(R.id.button2);
        click(R.id.button7);
        assertEquals(10, baby.currentAnimation);
        assertShown(R.id.gif, View.VISIBLE, View.INVISIBLE);
        Host.tap(screen, 0.5, 0.6);
        assertEquals(13, baby.currentAnimation);

        // Pausing stores the dressed flag under IS_DRESSED in the default preferences.
        controller.pause();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(screen);
        assertTrue(settings.getBoolean(TalkingBabyView.IS_DRESSED, false));
        // A volume of 30 saved while paused is read on resume, and later expected as a left volume
        // of 0.3 on the action's player.
        settings.edit().putInt("volume", 30).commit();
        controller.resume();
        // Resume restarts the dressed idle, animation 10.
        assertEquals(10, baby.currentAnimation);
        // Undressing before the action lets the final pause store false.
        click(R.id.button1);
        click(R.id.button4);
        assertEquals(0.3f, shadowOf(Host.lastPlayer).getLeftVolume(), 0.001f);
        controller.pause();
        assertFalse(settings.getBoolean(TalkingBabyView.IS_DRESSED, true));
    }

    @Test
    public void actionButtonsPlayTheirAnimationsThenReturnToIdle() throws Exception {
        openIdle();
        // Each row holds the button, expected animation, sound number and visible GIF. Button 3
        // appears twice because its second press is expected to play the alternate animation 7
        // with sound 18.
        int[][] actions = {{R.id.button2, 5, 16, R.id.gif2}, {R.id.button3, 6, 17, R.id.gif3},
                {R.id.button3, 7, 18, R.id.gif3}, {R.id.button4, 8, 19, R.id.gif4}, {R.id.button5, 9, 20, R.id.gif5}};
        for (int[] action : actions) {
            click(action[0]);
            assertEquals(action[1], baby.currentAnimation);
            assertEquals(action[2], Host.lastSound);
            assertShown(action[3], View.INVISIBLE, View.VISIBLE);
            // 1600 ms outlasts each 1.5 s sound, after which the screen is back at idle 0 with the
            // action's GIF still shown and buttons 1 to 5 back.
            Host.run(screen, 1600);
            assertEquals(0, baby.currentAnimation);
            assertShown(action[3], View.VISIBLE, View.INVISIBLE);
        }
    }

    @Test
    public void stopAndBackEndAnActionAndBackOtherwiseLeaves() throws Exception {
        openIdle();
        click(R.id.button4);
        // Stop ends the action at once and silences its sound.
        click(R.id.button7);
        assertEquals(0, baby.currentAnimation);
        assertShown(R.id.gif, View.VISIBLE, View.INVISIBLE);
        assertFalse(Host.lastPlayer.isPlaying());

        click(R.id.button5);
        // Back during an action acts like stop: the screen returns to idle and stays open.
        screen.onBackPressed();
        assertEquals(0, baby.currentAnimation);
        assertShown(R.id.gif, View.VISIBLE, View.INVISIBLE);
        // Two seconds later the screen is still idle and open, and only a back press at idle
        // finishes it.
        Host.run(screen, 2000);
        assertEquals(0, baby.currentAnimation);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void interstitialShowsOnceLoadedAndOfflineHidesNativeAd() throws Exception {
        // The controller is built but not set up, so connectivity can be cleared before onCreate
        // runs.
        ActivityController<TalkingBabyActivity> controller =
                Robolectric.buildActivity(TalkingBabyActivity.class, Host.launchApp());
        ConnectivityManager connectivity =
                (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the native ad container is expected to be GONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(controller.setup());
        assertEquals(View.GONE, screen.findViewById(R.id.native_ad_container).getVisibility());

        // The interstitial is read by reflection from the private field. After the button 3 click
        // it is expected to be no longer loaded.
        Field field = TalkingBabyActivity.class.getDeclaredField("mInterstitialAdMob");
        field.setAccessible(true);
        InterstitialAd interstitial = (InterstitialAd) field.get(screen);
        assertTrue(interstitial.isLoaded());
        click(R.id.button3);
        assertFalse(interstitial.isLoaded());
    }

    @Test
    public void pauseStopsDrawingAndSoundAndResumeRestartsIdle() throws Exception {
        ActivityController<TalkingBabyActivity> controller = Host.babyScreen();
        open(controller);
        // 2100 ms lands inside the startup talk, so a sound is playing when the pause comes.
        Host.run(screen, 2100);
        assertTrue(Host.lastPlayer.isPlaying());

        controller.pause();
        assertFalse(Host.lastPlayer.isPlaying());
        // After pause the baby view is not redrawn, so pixel (100, 200) of the fresh picture stays
        // 0, fully transparent.
        assertEquals(0, Host.run(screen, 1000).getPixel(100, 200));

        controller.resume();
        assertEquals(0, baby.currentAnimation);
        // Resume starts idle again, and the idle green is drawn within 500 ms.
        assertColour(0x4CAF50, Host.run(screen, 500));
    }
}
