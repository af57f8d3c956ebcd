/**
 * Per-shot bookkeeping shared by the rule strategies: a foul flag, the target puck, the first puck
 * hit and a count of pocketed pucks, plus two sequences of up to 20 ints. Separators of -1 split
 * runs within the sequences, and the runs are scored. reset clears both sequences and the
 * counters. softReset clears only the counters, so the sequences build up across shots. Subclasses
 * supply target choice, foul rules, respotting and the win test.
 */
abstract class MoveHistory {
    protected boolean foul;
    protected int targetPuck;
    protected int firstHit;
    private int[] firstRow;
    private int[] secondRow;
    private int firstRowLength;
    private int secondRowLength;
    private int pottedCount;

    public MoveHistory() {
        this.firstRow = new int[20];
        this.secondRow = new int[20];
        this.pottedCount = 0;
        this.targetPuck = 0;
        this.firstRowLength = 0;
        this.secondRowLength = 0;
    }

    public final void reset() {
        this.pottedCount = 0;
        // -1 means no puck hit yet; setFirstHitIfUnset relies on this so that only the first hit
        // is kept.
        this.firstHit = -1;
        this.foul = false;
        this.firstRowLength = 0;
        this.secondRowLength = 0;
    }

    /**
     * Keeps both sequences, so their scores carry over between shots, unlike reset.
     */
    public final void softReset() {
        this.pottedCount = 0;
        this.firstHit = -1;
        this.foul = false;
    }

    public final boolean isFoul() {
        return this.foul;
    }

    public final void setFirstHitIfUnset(int firstHit) {
        if (this.firstHit < 0) {
            this.firstHit = firstHit;
        }
    }

    public final int getFirstHit() {
        return this.firstHit;
    }

    public final void countPotted(int puck) {
        // Puck 0 is never counted.
        if (puck != 0) {
            this.pottedCount++;
        }
    }

    public final int getPottedCount() {
        return this.pottedCount;
    }

    public final void setTargetPuck(int targetPuck) {
        this.targetPuck = targetPuck;
    }

    public final void appendFirstRow(int count, int[] values) {
        if (count != 0) {
            int idx = 0;
            while (idx < count) {
                this.firstRow[this.firstRowLength++] = values[idx];
                idx++;
            }
        } else if (this.firstRowLength > 0 && this.firstRow[this.firstRowLength - 1] != -1) {
            this.firstRow[this.firstRowLength++] = -1;
        }
    }

    public final void appendSecondRow(int count, int[] values) {
        int idx = 0;
        while (idx < count) {
            // A -1 is inserted whenever the new value is not the previous entry plus one, so
            // consecutive values stay in one run: 3,4 then 7 gives 3,4,-1,7.
            if (this.secondRowLength > 0 && this.secondRow[this.secondRowLength - 1] + 1 != values[idx]) {
                this.secondRow[this.secondRowLength++] = -1;
            }
            this.secondRow[this.secondRowLength++] = values[idx];
            idx++;
        }
    }

    public final int[] getFirstRow() {
        return this.firstRow;
    }

    public final int[] getSecondRow() {
        return this.secondRow;
    }

    public final int scoreFirstRow() {
        int count = 0;
        int idx = 0;
        while (idx < this.firstRowLength - 1) {
            // Adds 500 for each adjacent pair with no separator: 5,6,-1,8 scores 500, and 5,6,7
            // scores 1000.
            if (this.firstRow[idx] != -1 && this.firstRow[idx + 1] != -1) {
                count += 500;
            }
            idx++;
        }
        return count;
    }

    public final int scoreSecondRow() {
        int count = 0;
        int idx = 0;
        while (idx < this.secondRowLength - 1) {
            if (this.secondRow[idx] != -1 && this.secondRow[idx + 1] != -1) {
                count += 500;
            }
            idx++;
        }
        return count;
    }

    abstract int findTargetPuck(BilliardsGame board);

    abstract void updateFoul(BilliardsGame board);

    abstract void respot(BilliardsGame board);

    abstract boolean isRackWon(BilliardsGame board);
}
