/*
 * Holds static tables of images, strings and MIDI byte arrays that are filled by index through
 * setters and read back by index, and drives one shared MIDI Player. The eager static instance
 * runs the constructor at class load, which allocates the image and string tables. initMidiSlots
 * has to run before setMidiData. Every playback request goes through playMidi, which reuses the
 * existing player when the same track is asked for again and otherwise closes it and builds a new
 * one from the stored bytes.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Assets {
    private static Assets instance = new Assets();
    private static Image[] images;
    private static String[] strings;
    /**
     * -1 matches no track index, so the first request always builds a new player.
     */
    private static int currentMidi = -1;
    private static byte[][] midiData;
    private static Player player;

    public Assets() {
        images = new Image[77];
        strings = new String[180];
    }

    public static void setImage(int index, Image image) {
        images[index] = image;
    }

    public static void setString(int index, String value) {
        strings[index] = value;
    }

    public static Image getImage(int index) {
        return images[index];
    }

    public static String getString(int index) {
        return strings[index];
    }

    public static void playTrack(int trackIndex) {
        // Track 0 loops forever (loopFlag 0 becomes loop count -1), and every other track plays
        // once.
        playMidi(trackIndex, trackIndex == 0 ? 0 : 1);
    }

    public static void stopMusic() {
        closePlayer();
    }

    public static void playMidiOnce(int trackIndex) {
        playMidi(trackIndex, 1);
    }

    public static void stopPlayer() {
        closePlayer();
    }

    private static void closePlayer() {
        // Errors from stop or close are swallowed, and player is reset to null only when both
        // calls succeed.
        try {
            if (player == null) {
                return;
            }

            player.stop();
            player.close();
            player = null;
        } catch (Exception e) {
        }

    }

    private static void playMidi(int trackIndex, int loopFlag) {
        // Nothing plays while GameScreen.busy is set, while option 0 is nonzero, or for track 10.
        if (!GameScreen.busy) {
            if (GameScreen.optionValues[0] == 0 && trackIndex != 10) {
                try {
                    // Asking again for the current track while a player exists skips re-creation
                    // and only sets the loop count and restarts it.
                    if (currentMidi != trackIndex || player == null) {
                        closePlayer();
                        player = Manager.createPlayer(new ByteArrayInputStream(midiData[trackIndex]), "audio/midi");
                        player.realize();
                    }

                    player.setLoopCount(loopFlag == 0 ? -1 : loopFlag);
                    player.start();
                    currentMidi = trackIndex;
                } catch (Exception e) {
                }

            }
        }
    }

    public static void initMidiSlots(int count) {
        // Allocates 16 slots, so setMidiData indices must lie in 0..15.
        midiData = new byte[16][];
    }

    public static void setMidiData(int index, byte[] data) {
        midiData[index] = data;
    }
}
