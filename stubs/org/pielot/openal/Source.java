package org.pielot.openal;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Stand-in for the OpenAL binding's Source (an audio renderer, served by no registry): plays its
 * buffer through a static AudioTrack, the pitch scaling the sample rate and the gain the volume.
 */
public class Source {

    private final SoundEnv.Buffer buffer;
    private float pitch = 1f;
    private float gain = 1f;
    private AudioTrack track;

    Source(SoundEnv.Buffer buffer) {
        this.buffer = buffer;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setGain(float gain) {
        this.gain = gain;
    }

    public void play(boolean loop) {
        int frames = buffer.samples.length / (2 * buffer.channels);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, (int) (buffer.sampleRate * pitch),
                buffer.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffer.samples.length, AudioTrack.MODE_STATIC);
        // Little-endian bytes, as the WAV holds them.
        track.write(buffer.samples, 0, buffer.samples.length);
        track.setVolume(Math.min(gain, AudioTrack.getMaxVolume()));
        if (loop)
            track.setLoopPoints(0, frames, -1);
        track.play();
    }
}
