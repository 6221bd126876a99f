package org.pielot.openal;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the OpenAL binding org.pielot.openal (an audio renderer, served by no registry).
 * Buffers are 16-bit PCM WAV files from the app's private files, read into memory; their sources
 * play through Android's AudioTrack.
 */
public class SoundEnv {

    private static SoundEnv instance;

    private final Context context;
    private final List<Buffer> buffers = new ArrayList<>();

    static class Buffer {
        byte[] samples;
        int sampleRate;
        int channels = 1;
    }

    private SoundEnv(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundEnv getInstance(Context context) {
        // One environment per application.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new SoundEnv(context);
        return instance;
    }

    /**
     * Reads name.wav from the app's private files and returns the buffer's number.
     */
    public int addBuffer(String name) throws IOException {
        byte[] wav = Files.readAllBytes(new File(context.getFilesDir(), name + ".wav").toPath());
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        Buffer buffer = new Buffer();
        // Chunks follow the 12-byte RIFF header, each an id, a size and an even-padded body.
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, "US-ASCII");
            int size = in.getInt(pos + 4);
            if (id.equals("fmt ")) {
                buffer.channels = in.getShort(pos + 10);
                buffer.sampleRate = in.getInt(pos + 12);
            } else if (id.equals("data")) {
                buffer.samples = Arrays.copyOfRange(wav, pos + 8, Math.min(wav.length, pos + 8 + size));
            }
            pos += 8 + size + (size & 1);
        }
        if (buffer.samples == null)
            throw new IOException("No sound data in " + name + ".wav");
        buffers.add(buffer);
        return buffers.size() - 1;
    }

    public Source addSource(int buffer) {
        return new Source(buffers.get(buffer));
    }
}
