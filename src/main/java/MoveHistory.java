abstract class MoveHistory {
    protected boolean solved;
    protected int lastMove;
    protected int hint;
    private int[] moves;
    private int[] flags;
    private int seqLen;
    private int flagLen;
    private int moveCount;

    public MoveHistory() {
        this.seqLen = 0;
        this.flagLen = 0;
        this.moves = new int[20];
        this.flags = new int[20];
        this.moveCount = 0;
        this.lastMove = 0;
        this.seqLen = 0;
        this.flagLen = 0;
    }

    public final void reset() {
        this.moveCount = 0;
        this.hint = -1;
        this.solved = false;
        this.seqLen = 0;
        this.flagLen = 0;
    }

    public final void softReset() {
        this.moveCount = 0;
        this.hint = -1;
        this.solved = false;
    }

    public final boolean isSolved() {
        return this.solved;
    }

    public final void setHintIfUnset(int hint) {
        if (this.hint < 0) {
            this.hint = hint;
        }
    }

    public final int getHint() {
        return this.hint;
    }

    public final void countMove(int moved) {
        if (moved != 0) {
            this.moveCount++;
        }
    }

    public final int getMoveCount() {
        return this.moveCount;
    }

    public final void setLastMove(int lastMove) {
        this.lastMove = lastMove;
    }

    public final void appendMoves(int count, int[] values) {
        if (count != 0) {
            int idx = 0;
            while (idx < count) {
                this.moves[this.seqLen++] = values[idx];
                idx++;
            }
        } else if (this.seqLen > 0 && this.moves[this.seqLen - 1] != -1) {
            this.moves[this.seqLen++] = -1;
        }
    }

    public final void appendFlags(int count, int[] values) {
        int idx = 0;
        while (idx < count) {
            if (this.flagLen > 0 && this.flags[this.flagLen - 1] + 1 != values[idx]) {
                this.flags[this.flagLen++] = -1;
            }
            this.flags[this.flagLen++] = values[idx];
            idx++;
        }
    }

    public final int[] getMoves() {
        return this.moves;
    }

    public final int[] getFlags() {
        return this.flags;
    }

    public final int countMoveBreaks() {
        int count = 0;
        int idx = 0;
        while (idx < this.seqLen - 1) {
            if (this.moves[idx] != -1 && this.moves[idx + 1] != -1) {
                count += 500;
            }
            idx++;
        }
        return count;
    }

    public final int countFlagBreaks() {
        int count = 0;
        int idx = 0;
        while (idx < this.flagLen - 1) {
            if (this.flags[idx] != -1 && this.flags[idx + 1] != -1) {
                count += 500;
            }
            idx++;
        }
        return count;
    }

    abstract int findHint(BilliardsGame board);

    abstract void updateFlags(BilliardsGame board);

    abstract void applyMarks(BilliardsGame board);

    abstract boolean isDone(BilliardsGame board);
}
