/**
 * A PhysicsBody that also carries two separate records of four ints, rectA and rectB. Both start
 * at zero. Each record is replaced only as a whole through its setter and is read back one slot at
 * a time. Nothing here ties the two records to each other or to the inherited motion state, so
 * callers decide what the slots mean.
 */
public final class DualRectState extends PhysicsBody {
    private int[] rectA;
    private int[] rectB;

    public DualRectState() {
        this.rectA = new int[4];
        this.rectB = new int[4];
        this.rectA[0] = 0;
        this.rectA[1] = 0;
        this.rectA[2] = 0;
        this.rectA[3] = 0;
        this.rectB[0] = 0;
        this.rectB[1] = 0;
        this.rectB[2] = 0;
        this.rectB[3] = 0;
    }

    /**
     * Overwrites all four slots of rectA in argument order and leaves rectB untouched; getRectA0
     * to getRectA3 read them back by the same index.
     */
    public final void setRectA(int value0, int value1, int value2, int value3) {
        this.rectA[0] = value0;
        this.rectA[1] = value1;
        this.rectA[2] = value2;
        this.rectA[3] = value3;
    }

    public final int getRectA0() {
        return this.rectA[0];
    }

    public final int getRectA1() {
        return this.rectA[1];
    }

    public final int getRectA2() {
        return this.rectA[2];
    }

    public final int getRectA3() {
        return this.rectA[3];
    }

    public final void setRectB(int value0, int value1, int value2, int value3) {
        this.rectB[0] = value0;
        this.rectB[1] = value1;
        this.rectB[2] = value2;
        this.rectB[3] = value3;
    }

    public final int getRectB0() {
        return this.rectB[0];
    }

    public final int getRectB1() {
        return this.rectB[1];
    }

    public final int getRectB2() {
        return this.rectB[2];
    }

    public final int getRectB3() {
        return this.rectB[3];
    }
}
