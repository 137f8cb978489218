/*
 * Reads the whole file into memory. One parser then fills parallel arrays of frame offsets,
 * lengths and gains, together with the format fields. create returns the object only if parsing
 * finished and found at least one frame. writeFile copies a contiguous byte range of whole frames
 * straight from the loaded bytes, adding a fresh 44-byte header only for WAV, and the progress
 * callback can abort a read, in which case create returns null.
 */
package valvidor.videotomp3converter.audioconverter.cutter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * An audio file read as a list of frames, for the waveform and for cutting without re-encoding:
 * MP3 (its own frames, gains from each frame's global gain) and 16-bit PCM WAV (frames of 1152
 * samples, gains from their peak). A range of frames is written back as a file of the same kind.
 */
public final class SoundFile {
    /** Told how far reading has come (0 to 1); reading stops when it answers false. */
    public interface ProgressCallback {
        boolean reportProgress(double fractionComplete);
    }

    /**
     * Indexed by the 4-bit bitrate field; row 0 serves MPEG 1 and row 1 every other version.
     */
    private static final int[][] MP3_BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}};
    /**
     * Indexed by the 2-bit rate field; MPEG 2 and 2.5 shift these right by 1 and 2.
     */
    private static final int[] MP3_RATES = {44100, 48000, 32000};
    private static final int WAV_FRAME_SAMPLES = 1152;

    private final byte[] data;
    private final boolean wav;
    private int sampleRate;
    private int channels;
    private int samplesPerFrame;
    private int numFrames;
    /**
     * Start with 64 slots and double in addFrame. getFrameGains returns the array itself, which
     * may be longer than numFrames, so readers must stop at getNumFrames.
     */
    private int[] frameOffsets = new int[64];
    private int[] frameLengths = new int[64];
    private int[] frameGains = new int[64];
    private int dataStart;
    private int dataEnd;

    private SoundFile(byte[] data, boolean wav) {
        this.data = data;
        this.wav = wav;
    }

    /** Reads an MP3 or WAV file; null for any other kind of file, or one with no frames. */
    public static SoundFile create(String path, ProgressCallback callback) throws IOException {
        // The kind is chosen by extension only, ignoring case, so song.WAV is read as WAV.
        String name = path.toLowerCase();
        boolean wav = name.endsWith(".wav");
        if (!wav && !name.endsWith(".mp3")) {
            return null;
        }
        SoundFile soundFile = new SoundFile(Files.readAllBytes(new File(path).toPath()), wav);
        boolean read = wav ? soundFile.readWav(callback) : soundFile.readMp3(callback);
        return read && soundFile.numFrames > 0 ? soundFile : null;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    /** Average bit rate over the whole file, in kbit/s. */
    public int getAvgBitrateKbps() {
        long bytes = dataEnd - dataStart;
        // A WAV's last frame may be short, so its length comes from its samples.
        double seconds = wav ? bytes / (2.0 * channels * sampleRate) : (double) numFrames * samplesPerFrame / sampleRate;
        // For example, 1,000 MP3 frames of 1152 samples at 44100 Hz span 26.12 s, and 418,000
        // bytes over that give 128; zero duration gives 0.
        return seconds > 0 ? (int) (bytes * 8 / seconds / 1000) : 0;
    }

    /** The byte offset where a frame starts, or -1 past the end. */
    public int getSeekableFrameOffset(int frame) {
        return frame < 0 || frame >= numFrames ? -1 : frameOffsets[frame];
    }

    /** Writes frames startFrame to startFrame + numFrames - 1 to outFile, as they are. */
    public void writeFile(int startFrame, int count, File outFile) throws IOException {
        // Clamped to the frames that exist: startFrame -5 with count 10 and 3 frames copies frames
        // 0 to 2.
        int first = Math.max(0, startFrame);
        int last = Math.min(numFrames, startFrame + count);
        int start = first < numFrames ? frameOffsets[first] : dataEnd;
        // Frames lie in order, so one copy from the first frame's start to the last frame's end
        // covers them, along with any bytes the MP3 scan skipped between them; an empty range
        // writes no data.
        int end = last > first ? frameOffsets[last - 1] + frameLengths[last - 1] : start;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(outFile))) {
            if (wav) {
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                // Standard 44-byte PCM header: the RIFF size is 36 plus the data bytes, and 44100
                // Hz stereo gives a byte rate of 176,400 and a block align of 4.
                header.put("RIFF".getBytes()).putInt(36 + end - start).put("WAVEfmt ".getBytes())
                        .putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                        .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                        .put("data".getBytes()).putInt(end - start);
                out.write(header.array());
            }
            // An MP3 gets no header and any leading ID3 tag is left out, because start is a frame
            // offset.
            out.write(data, start, end - start);
        }
    }

    private void addFrame(int offset, int length, int gain) {
        // All three arrays double together, so their indices stay aligned.
        if (numFrames == frameOffsets.length) {
            frameOffsets = Arrays.copyOf(frameOffsets, numFrames * 2);
            frameLengths = Arrays.copyOf(frameLengths, numFrames * 2);
            frameGains = Arrays.copyOf(frameGains, numFrames * 2);
        }
        frameOffsets[numFrames] = offset;
        frameLengths[numFrames] = length;
        frameGains[numFrames] = gain;
        numFrames++;
    }

    private boolean readMp3(ProgressCallback callback) {
        int pos = 0;
        // An ID3v2 tag in front: "ID3", version, flags, then a size in four 7-bit bytes.
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // The tag's size excludes its 10-byte header and packs 7 bits a byte: 0, 0, 2, 1 gives
            // 257, so the search starts at 267.
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        dataStart = -1;
        // The scan moves one byte at a time until a frame header matches, so junk between frames
        // is skipped.
        while (pos + 4 <= data.length) {
            int h1 = data[pos + 1] & 0xff, h2 = data[pos + 2] & 0xff, h3 = data[pos + 3] & 0xff;
            int version = (h1 >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            int bitrateIndex = h2 >> 4, rateIndex = (h2 >> 2) & 3;
            // Rejects the lack of a sync word, version 1, any layer other than III, bitrate index
            // 0 or 15, and rate index 3.
            if ((data[pos] & 0xff) != 0xff || (h1 & 0xe0) != 0xe0 || version == 1 || ((h1 >> 1) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++; // not a layer III frame header: look further
                continue;
            }
            boolean mpeg1 = version == 3;
            // For example, rate index 0 gives 44100 for MPEG 1, 22050 for MPEG 2 and 11025 for
            // MPEG 2.5.
            int rate = MP3_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int bitrate = MP3_BITRATES[mpeg1 ? 0 : 1][bitrateIndex] * 1000;
            // For example, MPEG 1 at 128 kbit/s and 44100 Hz gives 417 bytes, or 418 with the
            // padding bit set.
            int length = (mpeg1 ? 144 : 72) * bitrate / rate + ((h2 >> 1) & 1);
            if (pos + length > data.length) {
                // A truncated last frame ends the scan and is left out, yet the read still counts
                // as complete.
                break;
            }
            boolean mono = (h3 >> 6) == 3;
            // The side information after the header (and its CRC) leads to the first granule's
            // global gain: skip main_data_begin, private bits and scfsi, then 12 + 9 bits.
            int bit = ((h1 & 1) == 0 ? 48 : 32) + (mpeg1 ? (mono ? 18 : 20) : (mono ? 9 : 10)) + 21;
            int gain = readBits(pos, bit, 8);
            // Only the first valid frame sets the format; later frames do not change it.
            if (dataStart < 0) {
                dataStart = pos;
                sampleRate = rate;
                channels = mono ? 1 : 2;
                samplesPerFrame = mpeg1 ? 1152 : 576;
            }
            addFrame(pos, length, gain);
            pos += length;
            dataEnd = pos;
            // Reports every 500 frames as bytes scanned over the file size; an answer of false
            // aborts the read.
            if (numFrames % 500 == 0 && callback != null && !callback.reportProgress((double) pos / data.length)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads count bits, most significant first, starting bitOffset bits after start, and bits past
     * the data read as 0; offset 73 begins at byte start + 9, second bit from the top.
     */
    private int readBits(int start, int bitOffset, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int bit = bitOffset + i;
            int index = start + bit / 8;
            int b = index < data.length ? data[index] & 0xff : 0;
            value = value << 1 | (b >> (7 - bit % 8)) & 1;
        }
        return value;
    }

    private boolean readWav(ProgressCallback callback) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || buffer.getInt(0) != 0x46464952 || buffer.getInt(8) != 0x45564157) {
            return false; // not "RIFF" ... "WAVE"
        }
        int pos = 12, bits = 0;
        while (pos + 8 <= data.length) {
            int id = buffer.getInt(pos), size = buffer.getInt(pos + 4);
            if (id == 0x20746d66) { // "fmt "
                // Offsets within the fmt chunk's body, which starts at pos + 8: channels at 2,
                // sample rate at 4 and bits per sample at 14.
                channels = buffer.getShort(pos + 10);
                sampleRate = buffer.getInt(pos + 12);
                bits = buffer.getShort(pos + 22);
            } else if (id == 0x61746164) { // "data"
                dataStart = pos + 8;
                dataEnd = Math.min(data.length, dataStart + size);
                // A size running past the file is cut to the bytes present; chunks after data are
                // never read.
                break;
            }
            // Chunks are padded to an even length: a 25-byte chunk advances 8 + 25 + 1 = 34 bytes.
            pos += 8 + size + (size & 1);
        }
        // A found data chunk starts at 20 or later, so a dataStart still at 0 means none was
        // found.
        if (bits != 16 || channels < 1 || dataStart == 0) {
            return false;
        }
        samplesPerFrame = WAV_FRAME_SAMPLES;
        // Stereo gives 1152 × 2 × 2 = 4608 bytes a frame; the last frame may be shorter.
        int frameBytes = WAV_FRAME_SAMPLES * channels * 2;
        for (int offset = dataStart; offset < dataEnd; offset += frameBytes) {
            int length = Math.min(frameBytes, dataEnd - offset);
            int peak = 0;
            for (int i = offset; i + 1 < offset + length; i += 2) {
                peak = Math.max(peak, Math.abs(buffer.getShort(i)));
            }
            // Scaled to the range of an MP3 global gain, so both draw alike.
            addFrame(offset, length, (int) Math.sqrt(peak) * 255 / 182);
            if (numFrames % 500 == 0 && callback != null && !callback.reportProgress((double) offset / dataEnd)) {
                return false;
            }
        }
        return true;
    }
}
