/**
 * A PhysicsBody with an int mode and four ints that setValues replaces together and the getters
 * read one at a time. All four values start at zero.
 */
public final class QuadState extends PhysicsBody {
    private int[] values;
    private int mode;

    public QuadState() {
        this.values = new int[4];
        this.values[0] = 0;
        this.values[1] = 0;
        this.values[2] = 0;
        this.values[3] = 0;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setValues(int value0, int value1, int value2, int value3) {
        this.values[0] = value0;
        this.values[1] = value1;
        this.values[2] = value2;
        this.values[3] = value3;
    }

    public final int getFirst() {
        return this.values[0];
    }

    public final int getSecond() {
        return this.values[1];
    }

    public final int getThird() {
        return this.values[2];
    }

    public final int getFourth() {
        return this.values[3];
    }
}
