/*
 * Stand-in for the native emulator core (libsgcore.so, see CheatUtils.nativeLibraries), which is
 * not part of this build. It does no CPU emulation: it runs no game code. Everything it returns
 * is computed from its input (the ROM bytes, the platform, the battery save, the key masks of the
 * frames run so far and the cheats set), so pictures, sound and states change with play.
 *
 * State layout (one byte[] is the whole machine; snapshot() copies it, restore() loads it back),
 * little endian, matching what CheatUtils reads (memoryRegions, adaptSnapshot):
 *   0  "SGST"                     magic
 *   4  u32 platform               1 gba, 2 gb, 3 gbc
 *   8  u32 game checksum          CRC-32 of the ROM bytes (CheatUtils reads it at offset 8)
 *   12 u32 frame counter          frames run
 *   16 u32 key mask               keys of the last frame (bit 0 A .. bit 9 L, GBA KEYINPUT order)
 *   20 u32 battery-save size
 *   GBA: IWRAM 32 KiB at 102400 (bus 0x03000000), EWRAM 256 KiB at 135168 (bus 0x02000000),
 *        battery save at 397312
 *   GB/GBC: WRAM 8 KiB at 17408 (bus 0xC000), battery save at 25600
 *   length = battery-save offset + save size (stateBytes)
 * Each frame the key mask (u32) and frame counter (u32) are written at the start of work RAM
 * (EWRAM 0x02000000 / 0x02000004, or WRAM 0xC000 / 0xC004), then the cheats are applied. Every 60
 * frames the frame counter (u32) is written at the start of the battery save, which makes the
 * save dirty while playing (saves shorter than 4 bytes are left alone).
 */
package cn.goose.soulgold;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

public final class SgCore {
    public static final int SAMPLE_RATE = 44100;
    /** Stereo sample frames per video frame (60 frames a second). */
    public static final int SAMPLES_PER_FRAME = SAMPLE_RATE / 60;

    private static final int OFF_PLATFORM = 4, OFF_CHECKSUM = 8, OFF_COUNTER = 12, OFF_KEYS = 16, OFF_SAVE_SIZE = 20;
    private static final int GBA_IWRAM = 102400, GBA_EWRAM = 135168, GBA_SAVE = 397312;
    private static final int GB_WRAM = 17408, GB_SAVE = 25600;

    private final ByteBuffer rom;
    private final int romLength;
    private final boolean gba;
    private final int platformCode;
    private final int saveSize;
    private final int width, height;
    private final byte[] state;
    private final int[] frame;
    private int[] cheatAddresses = new int[0];
    private byte[][] cheatValues = new byte[0][];
    private boolean saveDirty;
    private boolean editorAsked;

    /**
     * @param rom      the ROM as loaded by RomLibrary.loadGameBuffer (position..limit are the
     *                 ROM; the buffer itself is not moved)
     * @param platform "gba", "gb" or "gbc"
     * @param save     the battery save, or null for a blank one (0xFF); cut or padded to saveSize
     * @param saveSize battery-save size of the save type, in bytes
     */
    public SgCore(ByteBuffer rom, String platform, byte[] save, int saveSize) {
        this.rom = rom.slice();
        romLength = this.rom.remaining();
        platformCode = platformCode(platform);
        if (romLength == 0) throw new IllegalArgumentException("Empty ROM");
        if (saveSize < 0) throw new IllegalArgumentException("Negative save size");
        gba = platformCode == 1;
        this.saveSize = saveSize;
        width = gba ? 240 : 160;
        height = gba ? 160 : 144;
        state = new byte[stateBytes(platform, saveSize)];
        frame = new int[width * height];
        state[0] = 'S'; state[1] = 'G'; state[2] = 'S'; state[3] = 'T';
        CRC32 crc = new CRC32();
        crc.update(this.rom.duplicate());
        putInt(OFF_PLATFORM, platformCode);
        putInt(OFF_CHECKSUM, (int) crc.getValue());
        putInt(OFF_SAVE_SIZE, saveSize);
        int saveOffset = saveOffset();
        Arrays.fill(state, saveOffset, saveOffset + saveSize, (byte) 0xFF);
        if (save != null) System.arraycopy(save, 0, state, saveOffset, Math.min(save.length, saveSize));
        draw();
    }

    private static int platformCode(String platform) {
        switch (String.valueOf(platform)) {
            case "gba": return 1;
            case "gb": return 2;
            case "gbc": return 3;
            default: throw new IllegalArgumentException("Unknown platform " + platform);
        }
    }

    /** Size of one state for the platform and battery-save size. */
    public static int stateBytes(String platform, int saveSize) {
        return (platformCode(platform) == 1 ? GBA_SAVE : GB_SAVE) + saveSize;
    }

    public int stateBytes() {
        return state.length;
    }

    public int width() { return width; }

    public int height() { return height; }

    /** (width << 16) | height, as Game.frameSize() reports it. */
    public int frameSize() { return width << 16 | height; }

    public int sampleRate() { return SAMPLE_RATE; }

    /** CRC-32 of the ROM, the value stored at state offset 8. */
    public int gameChecksum() { return getInt(OFF_CHECKSUM); }

    public synchronized int frameCounter() { return getInt(OFF_COUNTER); }

    /**
     * Sets the cheat writes applied after every frame: values[i] is written byte by byte from
     * bus address addresses[i] (so a little-endian value is given low byte first). Writes outside
     * work RAM are ignored. Null clears the list.
     */
    public synchronized void setCheats(int[] addresses, byte[][] values) {
        if (addresses == null || values == null) {
            cheatAddresses = new int[0];
            cheatValues = new byte[0][];
            return;
        }
        if (addresses.length != values.length) throw new IllegalArgumentException("Length mismatch");
        cheatAddresses = addresses.clone();
        cheatValues = new byte[values.length][];
        for (int i = 0; i < values.length; i++) cheatValues[i] = values[i].clone();
    }

    /** State offset of a bus address in work RAM, or -1. */
    private int ramOffset(long address) {
        if (gba) {
            if (address >= 0x02000000L && address < 0x02040000L) return GBA_EWRAM + (int) (address - 0x02000000L);
            if (address >= 0x03000000L && address < 0x03008000L) return GBA_IWRAM + (int) (address - 0x03000000L);
            return -1;
        }
        return address >= 0xC000L && address < 0xE000L ? GB_WRAM + (int) (address - 0xC000L) : -1;
    }

    /** Runs one frame with the keys held (bit 0 A, 1 B, 2 SELECT, 3 START, 4 right .. 9 L). */
    public synchronized void runFrame(int keyMask) {
        int counter = getInt(OFF_COUNTER) + 1;
        putInt(OFF_COUNTER, counter);
        putInt(OFF_KEYS, keyMask);
        int ram = gba ? GBA_EWRAM : GB_WRAM;
        putInt(ram, keyMask);
        putInt(ram + 4, counter);
        for (int i = 0; i < cheatAddresses.length; i++) {
            for (int j = 0; j < cheatValues[i].length; j++) {
                int offset = ramOffset((cheatAddresses[i] & 0xFFFFFFFFL) + j);
                if (offset >= 0) state[offset] = cheatValues[i][j];
            }
        }
        if (counter % 60 == 0 && saveSize >= 4) {
            int at = saveOffset();
            if (getInt(at) != counter) {
                putInt(at, counter);
                saveDirty = true;
            }
        }
        draw();
    }

    /** Draws the frame: ROM bytes scrolled by the counter, tinted by the keys, plus a key bar. */
    private void draw() {
        int counter = getInt(OFF_COUNTER);
        int keys = getInt(OFF_KEYS) & 0x3FF;
        long shift = Math.floorMod((counter & 0xFFFFFFFFL) * width + keys * 97L, (long) romLength);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = rom.get((int) (((long) y * width + x + shift) % romLength)) & 0xFF;
                int r = (v + x + counter) & 0xFF;
                int g = (v * 3 + y + (keys << 3)) & 0xFF;
                int b = (v ^ (keys * 37) ^ counter) & 0xFF;
                frame[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        // One 8x6 block per key along the bottom edge: white while held, black otherwise.
        for (int k = 0; k < 10; k++) {
            int color = (keys >> k & 1) != 0 ? 0xFFFFFFFF : 0xFF000000;
            for (int y = height - 6; y < height; y++) {
                for (int x = 4 + k * 12; x < 12 + k * 12; x++) frame[y * width + x] = color;
            }
        }
    }

    /** Copy of the current frame, ARGB, width*height pixels, row by row. */
    public synchronized int[] pixels() {
        return frame.clone();
    }

    /**
     * This frame's sound: SAMPLES_PER_FRAME stereo frames of 16-bit samples, left/right
     * interleaved. A square-ish tone whose pitch follows the key mask (220 Hz plus 2 Hz per mask
     * unit), at a quarter of full scale; the phase runs on with the frame counter.
     */
    public synchronized short[] audio() {
        int counter = getInt(OFF_COUNTER);
        int keys = getInt(OFF_KEYS) & 0x3FF;
        double hz = 220.0 + keys * 2.0;
        short[] out = new short[SAMPLES_PER_FRAME * 2];
        long first = (long) Math.max(counter - 1, 0) * SAMPLES_PER_FRAME;
        for (int i = 0; i < SAMPLES_PER_FRAME; i++) {
            double s = Math.sin(2 * Math.PI * hz * (first + i) / SAMPLE_RATE);
            short v = (short) (8191 * Math.max(-1.0, Math.min(1.0, s * 1.5)));
            out[2 * i] = v;
            out[2 * i + 1] = v;
        }
        return out;
    }

    private int saveOffset() {
        return gba ? GBA_SAVE : GB_SAVE;
    }

    /** Copy of the battery save (saveSize bytes). */
    public synchronized byte[] batterySave() {
        byte[] out = new byte[saveSize];
        System.arraycopy(state, saveOffset(), out, 0, saveSize);
        return out;
    }

    /** Whether the battery save changed since the last call; the call clears the flag. */
    public synchronized boolean batteryDirty() {
        boolean dirty = saveDirty;
        saveDirty = false;
        return dirty;
    }

    /**
     * The real core reports when the running game asks for the editor (the 修改器 item of a
     * built-in edition's menu). This one runs no game code, so only this call, standing in for
     * that choice, makes the request.
     */
    public synchronized void askForEditor() {
        editorAsked = true;
    }

    /** Whether the game asked for the editor since the last call; the call clears the request. */
    public synchronized boolean editorAsked() {
        boolean asked = editorAsked;
        editorAsked = false;
        return asked;
    }

    /** The whole machine state (layout at the top of this file). */
    public synchronized byte[] snapshot() {
        return state.clone();
    }

    /**
     * Loads a state made by snapshot(). Refused (false, nothing changed) when the length differs
     * from stateBytes() or the magic, platform, game checksum or save size differ.
     */
    public synchronized boolean restore(byte[] other) {
        if (other == null || other.length != state.length) return false;
        for (int i = 0; i < 4; i++) if (other[i] != state[i]) return false;
        for (int at = OFF_PLATFORM; at <= OFF_SAVE_SIZE; at += 4) {
            if (at != OFF_COUNTER && at != OFF_KEYS && readInt(other, at) != getInt(at)) return false;
        }
        int saveOffset = saveOffset();
        if (!Arrays.equals(state, saveOffset, saveOffset + saveSize, other, saveOffset, saveOffset + saveSize)) {
            saveDirty = true;
        }
        System.arraycopy(other, 0, state, 0, state.length);
        draw();
        return true;
    }

    private int getInt(int at) {
        return readInt(state, at);
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private void putInt(int at, int v) {
        state[at] = (byte) v;
        state[at + 1] = (byte) (v >> 8);
        state[at + 2] = (byte) (v >> 16);
        state[at + 3] = (byte) (v >> 24);
    }
}
