/*
 * Robolectric tests for the record-and-say-back feature. Each screen test builds the baby screen
 * through Host, sets the fake microphone loudness, taps the head and steps the looper. It then
 * checks baby.currentAnimation and whether sound.wav exists: 2 holds while the recording runs. The
 * last test drives ExtAudioRecorder directly and checks the WAV header sizes it writes.
 */
package com.cyvivel.talkingbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioTrack;

import com.cyvivel.talkingbaby.Activity.TalkingBabyActivity;
import com.cyvivel.talkingbaby.utils.ExtAudioRecorder;
import com.cyvivel.talkingbaby.view.TalkingBabyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** Job 3: a head tap records the microphone and the baby says it back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalkBackTest {

    /**
     * Set only by listen, so every test that uses these three fields must call it first.
     */
    private ActivityController<TalkingBabyActivity> controller;
    private TalkingBabyActivity screen;
    private TalkingBabyView baby;

    /**
     * Runs the screen 3700 ms before tapping at 45% of the width and 30% of the height, then
     * asserts that recording began: animation 2 and a sound.wav file.
     */
    private void listen(short loudness) throws Exception {
        controller = Host.babyScreen();
        screen = controller.get();
        baby = screen.findViewById(R.id.catDrawableView);
        Host.run(screen, 3700);
        Host.loudness = loudness;
        Host.tap(screen, 0.45, 0.3);
        Host.run(screen, 100);
        assertEquals(2, baby.currentAnimation);
        assertTrue(screen.getFileStreamPath("sound.wav").exists());
    }

    /** Lets the microphone run for real time, then the looper past the next level check. */
    private void hear(long millis) throws InterruptedException {
        Thread.sleep(millis);
        Host.run(screen, 100);
    }

    @Test
    public void headTapRecordsUntilQuietAndTalksBack() throws Exception {
        List<AudioTrack> tracks = new ArrayList<>();
        List<byte[]> played = new ArrayList<>();
        // Keeps each played track with its bytes so the talk-back sound itself can be checked.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            played.add(data);
        });
        listen((short) 0);
        // Silence reads 0, which does not end the recording.
        Host.run(screen, 900);
        hear(300);
        assertEquals(2, baby.currentAnimation);
        // A quiet but nonzero level of 300 ends the recording at the next level check, unlike the
        // 0 before it.
        Host.loudness = 300;
        hear(300);

        assertEquals(1, baby.currentAnimation);
        assertFalse(screen.getFileStreamPath("sound.wav").exists());
        assertEquals(1, tracks.size());
        // Playback runs at 1.5 times the recording rate, 22050 * 3 / 2 = 33075 Hz.
        assertEquals(22050 * 3 / 2, tracks.get(0).getSampleRate());
        // The last samples heard, as the WAV holds them: little-endian 300.
        byte[] sound = played.get(0);
        // Masking the low byte stops sign extension: 300 is 0x012C, stored as 0x2C then 0x01.
        assertEquals(300, (sound[sound.length - 2] & 0xFF) | sound[sound.length - 1] << 8);
        // Polls in 100 ms steps, for at most 10 s, until the talk-back animation ends.
        for (int time = 0; baby.currentAnimation == 1 && time < 10000; time += 100)
            Host.run(screen, 100);
        assertEquals(0, baby.currentAnimation);
        Host.run(screen, 2000);
        assertEquals(1, baby.currentAnimation);
        assertTrue(Host.lastSound >= 6 && Host.lastSound <= 10);
    }

    @Test
    public void loudRecordingEndsAfterFifteenSeconds() throws Exception {
        // At loudness 2000 the sound never goes quiet, so only the time limit ends it: still
        // recording after about 14 s, stopped by about 16 s.
        listen((short) 2000);
        Host.run(screen, 900);
        hear(13000);
        assertEquals(2, baby.currentAnimation);
        hear(2000);
        assertEquals(1, baby.currentAnimation);
    }

    @Test
    public void pauseEndsTheRecordingAndResumeListensAgain() throws Exception {
        listen((short) 2000);
        // Pausing must stop writing, so the file length stays the same 300 ms later.
        controller.pause();
        File sound = screen.getFileStreamPath("sound.wav");
        long length = sound.length();
        Thread.sleep(300);
        assertEquals(length, sound.length());
        controller.resume();
        assertEquals(0, baby.currentAnimation);
        Host.tap(screen, 0.45, 0.3);
        Host.run(screen, 100);
        assertEquals(2, baby.currentAnimation);
    }

    @Test
    public void recorderWritesWavSizesAndResetsItsAmplitude() throws Exception {
        Host.setUp();
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "test.wav");
        ExtAudioRecorder recorder = ExtAudioRecorder.getInstance(false);
        recorder.setOutputFile(file.getPath());
        recorder.prepare();
        // A negative sample: getMaxAmplitude reports its size, 1234, then 0 on the next call,
        // since only silence arrived after the first read.
        Host.loudness = -1234;
        recorder.start();
        Thread.sleep(300);
        Host.loudness = 0;
        Thread.sleep(300);
        assertEquals(1234, recorder.getMaxAmplitude());
        Thread.sleep(300);
        assertEquals(0, recorder.getMaxAmplitude());
        recorder.stop();
        recorder.reset();

        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            // readInt is big-endian, so reverseBytes gives the little-endian RIFF size, file
            // length minus 8, and at offset 40 the data size, file length minus the 44-byte
            // header.
            wav.seek(4);
            assertEquals(file.length() - 8, Integer.reverseBytes(wav.readInt()));
            wav.seek(40);
            assertEquals(file.length() - 44, Integer.reverseBytes(wav.readInt()));
        }
        // More than 22050 bytes of samples after about 900 ms of recording.
        assertTrue(file.length() > 44 + 22050);
    }
}
