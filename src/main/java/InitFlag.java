/**
 * Creating any instance sets the private static initialized flag to true for the rest of the
 * class's life.
 */
public final class InitFlag {
    private static boolean initialized = false;

    public InitFlag() {
        initialized = true;
    }
}
