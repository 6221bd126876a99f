package com.cyvivel.talkingbaby.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone as uncompressed 16-bit mono PCM into a WAV file. Samples are read and
 * written on a background thread between start and stop; stop writes the header's real sizes.
 */
public class ExtAudioRecorder {

    /**
     * At 22050 Hz with 2-byte mono samples, the stream is 44100 bytes a second, the value written
     * into the header.
     */
    private static final int SAMPLE_RATE = 22050;

    private AudioRecord audioRecord;
    private int bufferSize;
    private String filePath;
    private RandomAccessFile writer;
    /**
     * Only the reading thread writes this; stop reads it after join, which makes the final count
     * visible.
     */
    private int payloadSize;
    private int maxAmplitude;
    /**
     * Volatile, so the reading thread sees stop's false and leaves its loop.
     */
    private volatile boolean reading;
    private Thread readingThread;

    /**
     * Every recorder writes uncompressed PCM; the flag keeps the callers' form.
     */
    public static ExtAudioRecorder getInstance(boolean compressed) {
        return new ExtAudioRecorder();
    }

    public void setOutputFile(String filePath) {
        this.filePath = filePath;
    }

    public void prepare() {
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            writer = new RandomAccessFile(filePath, "rw");
            // Truncating first keeps a longer earlier recording from leaving stale bytes after the
            // new data.
            writer.setLength(0);
            // Sizes stay 0 until stop knows them.
            writer.writeBytes("RIFF");
            // This RIFF size at offset 4 and the data size at offset 40 are filled in by stop.
            writer.writeInt(0);
            writer.writeBytes("WAVEfmt ");
            // WAV numbers are little-endian but RandomAccessFile writes big-endian, hence
            // reverseBytes; the four-letter tags go out as written.
            writer.writeInt(Integer.reverseBytes(16));
            writer.writeShort(Short.reverseBytes((short) 1)); // PCM
            writer.writeShort(Short.reverseBytes((short) 1)); // mono
            writer.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            writer.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2)); // bytes per second
            writer.writeShort(Short.reverseBytes((short) 2)); // bytes per frame
            writer.writeShort(Short.reverseBytes((short) 16)); // bits per sample
            writer.writeBytes("data");
            writer.writeInt(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        payloadSize = 0;
    }

    public void start() {
        // Throws IllegalStateException when the microphone could not be opened.
        audioRecord.startRecording();
        reading = true;
        readingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readAudio();
            }
        });
        readingThread.start();
    }

    private void readAudio() {
        // bufferSize counts bytes and each 16-bit sample takes two.
        short[] samples = new short[bufferSize / 2];
        byte[] bytes = new byte[samples.length * 2];
        while (reading) {
            int count = audioRecord.read(samples, 0, samples.length);
            int max = 0;
            for (int i = 0; i < count; i++) {
                max = Math.max(max, Math.abs(samples[i]));
                // Low byte first, as WAV requires: sample 0x1234 is written as 0x34, 0x12.
                bytes[2 * i] = (byte) samples[i];
                bytes[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            // A zero or negative count writes nothing; the loop above also skips a negative count.
            if (count > 0) {
                try {
                    writer.write(bytes, 0, count * 2);
                    payloadSize += count * 2;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // getMaxAmplitude reads and clears this on another thread, so both sides lock the
            // recorder.
            synchronized (this) {
                maxAmplitude = Math.max(maxAmplitude, max);
            }
        }
    }

    /**
     * The largest absolute sample read since the previous call, 0 when none was read.
     */
    public synchronized int getMaxAmplitude() {
        int result = maxAmplitude;
        maxAmplitude = 0;
        return result;
    }

    public void stop() {
        reading = false;
        try {
            // Joining first means no write can race the seeks below, and payloadSize is final.
            readingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioRecord.stop();
        try {
            writer.seek(4);
            // The RIFF size counts the 36 header bytes after this field plus the data: one second,
            // 44100 bytes, gives 44136.
            writer.writeInt(Integer.reverseBytes(36 + payloadSize));
            writer.seek(40);
            writer.writeInt(Integer.reverseBytes(payloadSize));
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        // After release, prepare must build a new AudioRecord before the next start.
        audioRecord.release();
    }
}
