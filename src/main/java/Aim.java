/** 球杆：瞄准点、力度、击球点与母球位置四组 16.16 定点向量，玩家与电脑共用。 */
public abstract class Aim {
    /**
     * The getters below return these same arrays, not copies, so a caller writing into one changes
     * the aim that every other holder sees, and a caller keeping one for later must clone it
     * first.
     */
    protected int[] aimPoint = new int[2];
    protected int[] power = new int[2];
    protected int[] spin = new int[2];
    protected int[] cuePosition = new int[2];
    protected boolean surfaceMode;

    public final int[] getTarget() {
        return this.aimPoint;
    }

    public final int[] getPower() {
        return this.power;
    }

    public final int[] getSpin() {
        return this.spin;
    }

    public final int[] getCuePosition() {
        return this.cuePosition;
    }

    public final boolean isSurfaceMode() {
        return this.surfaceMode;
    }

    public final void setSurfaceMode(boolean surface) {
        this.surfaceMode = surface;
    }
}
