/**
 * GmodeBoot subclass whose initGame adds nothing to the boot sequence.
 */
final class NullBoot extends GmodeBoot {
    public final void initGame() {
    }
}
