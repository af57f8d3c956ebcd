public final class HintMoveStrategy extends MoveHistory {

    public final int findHint(BilliardsGame game) {
        int targetPuck = 1;
        
        // First active puck from 1 to 9, or 10 if none
        while (targetPuck < 10) {
            if (game.isPuckActive(targetPuck)) {
                return targetPuck;
            }
            targetPuck++;
        }
        
        return targetPuck;
    }

    public final void updateFlags(BilliardsGame game) {
        int lastHint = this.lastMove;
        
        // Flag is set when puck 0 is not active
        if (!game.isPuckActive(0)) {
            this.solved = true;
        }
        
        if (game.hasMovingPuck()) {
            // A set hint that differs from the last move sets the flag
            if (this.hint != -1 && this.hint != lastHint) {
                this.solved = true;
            }
        } else {
            // An unset hint or one that differs from the last move sets the flag
            if (this.hint == -1 || this.hint != lastHint) {
                this.solved = true;
            }
        }
    }

    public final void applyMarks(BilliardsGame game) {
        int[] position = new int[3];

        // Only pucks 9 and 0 are checked
        int puckIndex = 9;
        while (puckIndex >= 0) {
            if (game.isPuckPocketed(puckIndex)) {
                game.resetPuck(puckIndex);
                
                // Puck 0 and puck 9 are put back on different spots
                if (puckIndex != 0) {
                    position[0] = 2195456;
                    position[1] = 2162688;
                    position[2] = 0;
                } else {
                    position[0] = 2195456;
                    position[1] = 5570560;
                    position[2] = 0;
                }
                
                game.placePuck(puckIndex, position[0], position[1], position[2]);
                game.resolveAgainst(puckIndex, false);
            }
            puckIndex -= 9;
        }
    }
    
    public final boolean isDone(BilliardsGame game) {
        if (!this.solved && !game.isPuckActive(9)) {
            return true;
        }
        return false;
    }
}
