/**
 * Extends PhysicsBody with plain mode, index, level, tag, count and extra fields, a pair, a triple
 * and a bit set, plus three snapshot pairs. saveIndex and restoreIndex copy index to and from
 * savedIndex. saveActive and restoreActive do the same for active through savedActive. savePrev
 * and restorePrev do it through prevActive, which hasChanged compares with active. saveTriple
 * stores three values that restoreTriple later writes into the inherited acceleration, so these
 * calls must come in save-then-restore order to carry anything.
 */
public final class FlagState extends PhysicsBody {
    private int mode = 0;
    private int index = -1;
    private boolean active;
    private int[] pairs;
    private int tag;
    private int count = 0;
    private int level = 0;
    private int[] triple;
    private int extra = 0;
    private boolean savedActive;
    private int savedIndex;
    private int bits = 0;
    private boolean prevActive;
    private int[] savedTriple;

    public FlagState() {
        this.pairs = new int[2];
        this.triple = new int[3];
        this.savedTriple = new int[3];
        this.pairs[0] = 0;
        this.pairs[1] = 0;
        this.triple[0] = 0;
        this.triple[1] = 0;
        this.triple[2] = 0;
        // Passing -1 clears every bit, so a new object starts with bits at zero.
        this.updateBits(-1);
        this.tag = 0;
        this.active = false;
    }

    /**
     * The argument is ignored; index always goes back to -1, its initial value.
     */
    public final void resetIndex(int unused) {
        this.index = -1;
    }

    public final void saveIndex() {
        this.savedIndex = this.index;
    }

    public final void restoreIndex() {
        this.index = this.savedIndex;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void saveActive() {
        this.savedActive = this.active;
    }

    public final void restoreActive() {
        this.active = this.savedActive;
    }

    /**
     * hasChanged compares against this copy, so it must be taken before active is changed or
     * hasChanged reports false.
     */
    public final void savePrev() {
        this.prevActive = this.active;
    }

    public final void restorePrev() {
        this.active = this.prevActive;
    }

    public final boolean hasChanged() {
        return this.prevActive != this.active;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * Any value other than -1 ORs in that bit and keeps the others: calls with 0 then 3 give bits
     * 9. Java uses only the low five bits of the shift count, so 32 sets bit 0 again.
     */
    public final void updateBits(int bit) {
        if (bit == -1) {
            this.bits = 0;
        } else {
            this.bits |= 1 << bit;
        }
    }

    public final int getBits() {
        return this.bits;
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }

    public final int getTag() {
        return this.tag;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getTriple0() {
        return this.triple[0];
    }

    public final int getTriple1() {
        return this.triple[1];
    }

    public final void setTriple(int first, int second, int third) {
        this.triple[0] = first;
        this.triple[1] = second;
        this.triple[2] = third;
    }

    public final void setTriple0(int value) {
        this.triple[0] = value;
    }

    public final void setTriple1(int value) {
        this.triple[1] = value;
    }

    public final void setTriple2(int value) {
        this.triple[2] = value;
    }

    public final int getExtra() {
        return this.extra;
    }

    public final int getPair0() {
        return this.pairs[0];
    }

    public final int getPair1() {
        return this.pairs[1];
    }

    public final void setExtra(int extra) {
        this.extra = extra;
    }

    public final void setPair0(int value) {
        this.pairs[0] = value;
    }

    public final void setPair1(int value) {
        this.pairs[1] = value;
    }

    public final void saveTriple(int first, int second, int third) {
        this.savedTriple[0] = first;
        this.savedTriple[1] = second;
        this.savedTriple[2] = third;
    }

    /**
     * The saved values go into the inherited acceleration X, Y and Z, not back into triple, which
     * stays as it was.
     */
    public final void restoreTriple() {
        this.setAccelX(this.savedTriple[0]);
        this.setAccelY(this.savedTriple[1]);
        this.setAccelZ(this.savedTriple[2]);
    }
}
