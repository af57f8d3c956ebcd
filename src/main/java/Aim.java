/** 球杆：瞄准点、力度、击球点与母球位置四组 16.16 定点向量，玩家与电脑共用。 */
public abstract class Aim {
    protected int[] offset = new int[2];
    protected int[] slide = new int[2];
    protected int[] tilt = new int[2];
    protected int[] drift = new int[2];
    protected boolean flipped;

    // 电脑（SteeringController）对同四组向量的称呼
    protected int[] aimPoint = this.offset;
    protected int[] gauge = this.slide;
    protected int[] homePos = this.tilt;
    protected int[] cuePlacement = this.drift;

    public final int[] getTarget() {
        return this.offset;
    }

    public final int[] getResetTarget() {
        return this.aimPoint;
    }

    public final int[] getPower() {
        return this.slide;
    }

    public final int[] getOffset() {
        return this.tilt;
    }

    public final int[] getSpin() {
        return this.tilt;
    }

    public final int[] getCuePosition() {
        return this.drift;
    }

    public final boolean isHeld() {
        return this.flipped;
    }

    public final boolean isSurfaceMode() {
        return this.flipped;
    }

    public final void setSurfaceMode(boolean surface) {
        this.flipped = surface;
    }
}
