/*
 * Turns images.txt and strings.txt into pck.res and the logo images. main renders each images.txt
 * row as a single-colour PNG, writes rows under logo/ straight to files and keeps the rest in row
 * order. It then appends one strings entry and the generated MIDI tracks, and writes a size table
 * followed by every entry. The counts are checked before pck.res is built, so a wrong table aborts
 * it, though logo files may already be on disk.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step (run by Maven before the classes are packed): writes pck.res and logo/*.png into the
 * build output from images.txt and strings.txt beside this file.
 * pck.res, as GameScreen states 5 and 6 read it: a short N = 94, N shorts (sizes), then the data:
 * 77 PNG images, one block of 180 writeUTF strings, 16 MIDI files.
 * The art and music are blank placeholders: each image is one opaque colour, each track a few notes.
 */
public final class Pack {
    /**
     * IMAGES counts only non-logo rows, so IMAGES + 1 strings entry + TRACKS gives the 94 entries
     * in the header.
     */
    private static final int IMAGES = 77;
    private static final int STRINGS = 180;
    private static final int TRACKS = 16;

    public static void main(String[] args) throws IOException {
        // args[0] is the folder holding the two tables and args[1] the output root; a missing
        // argument throws ArrayIndexOutOfBoundsException.
        File source = new File(args[0]);
        File output = new File(args[1]);
        List<byte[]> entries = new ArrayList<>();
        for (String[] row : table(new File(source, "images.txt"))) {
            // Colour is hex without a prefix, so "ff8000" becomes 0xFF8000; a row with fewer than
            // four fields throws ArrayIndexOutOfBoundsException.
            byte[] png = png(Integer.parseInt(row[1]), Integer.parseInt(row[2]), Integer.parseInt(row[3], 16));
            if (row[0].startsWith("logo/")) {
                write(new File(output, row[0]), png);
            } else {
                entries.add(png);
            }
        }
        List<String> strings = lines(new File(source, "strings.txt"));
        if (entries.size() != IMAGES || strings.size() != STRINGS) {
            throw new IOException("images.txt needs " + IMAGES + " images, strings.txt " + STRINGS + " lines");
        }
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream utf = new DataOutputStream(block);
        for (String s : strings) {
            utf.writeUTF(s);
        }
        // Each string carries writeUTF's two-byte length prefix, so a reader can walk the block
        // with readUTF in file order.
        entries.add(block.toByteArray());
        for (int track = 0; track < TRACKS; track++) {
            entries.add(midi(track));
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        // Header is 2 + 2 × 94 = 190 bytes, so the first entry starts at byte 190 and each later
        // one after the sum of the sizes before it.
        out.writeShort(entries.size());
        for (byte[] entry : entries) {
            // A length of 32768 or more would read back negative as a signed short.
            if (entry.length >= 32768) {
                throw new IOException("a pck.res entry reaches 32768 bytes");
            }
            out.writeShort(entry.length);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        write(new File(output, "pck.res"), pack.toByteArray());
    }

    private static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Rows of images.txt: name width height colour; '#' starts a comment. */
    private static List<String[]> table(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : lines(file)) {
            // Drops everything from the first '#' and trims, so comment-only and blank lines never
            // become rows.
            String row = line.replaceAll("#.*", "").trim();
            if (!row.isEmpty()) {
                rows.add(row.split("\\s+"));
            }
        }
        return rows;
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so the top byte of rgb is ignored and the image is
        // fully opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A standard MIDI file, format 0: one instrument, four notes of a chord rising with the track. */
    private static byte[] midi(int track) throws IOException {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // Program change on channel 0 to instrument track × 8, so track 15 selects 120, still
        // under 128.
        events.write(new byte[]{0, (byte) 0xC0, (byte) (track * 8)});
        int[] steps = {0, 4, 7, 12};
        for (int step : steps) {
            // Track 3 gives 54, 58, 61 and 66: a major triad plus octave, rooted two semitones
            // higher per track.
            int note = 48 + track * 2 + step;
            // Note-on at velocity 96 with zero delta, then note-off 48 ticks later, half a beat at
            // 96 ticks per quarter note.
            events.write(new byte[]{0, (byte) 0x90, (byte) note, 96, 48, (byte) 0x80, (byte) note, 0});
        }
        // End-of-track meta event that closes the MTrk chunk.
        events.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(events.size());
        out.write(events.toByteArray());
        return file.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        // Creates missing folders such as logo/ under the output root before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
