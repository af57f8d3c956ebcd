/**
 * Rules where the lowest-numbered active puck must be struck first, and losing puck 9 without a
 * foul wins the rack.
 */
public final class HintMoveStrategy extends MoveHistory {

    public final int findTargetPuck(BilliardsGame game) {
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

    /**
     * Only ever sets foul; clearing it is left to reset or softReset.
     */
    public final void updateFoul(BilliardsGame game) {
        // Pocketing the cue puck is a foul
        if (!game.isPuckActive(0)) {
            this.foul = true;
        }
        
        if (game.hasMovingPuck()) {
            // While pucks roll, first hitting a puck other than the target is a foul
            if (this.firstHit != -1 && this.firstHit != this.targetPuck) {
                this.foul = true;
            }
        } else {
            // Once they stop, hitting no puck or another puck first is a foul
            if (this.firstHit == -1 || this.firstHit != this.targetPuck) {
                this.foul = true;
            }
        }
    }

    public final void respot(BilliardsGame game) {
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
                // Only the respotted puck is resolved, right after it is placed.
                game.resolveAgainst(puckIndex, false);
            }
            // Index goes 9, then 0, then -9, which ends the loop.
            puckIndex -= 9;
        }
    }
    
    public final boolean isRackWon(BilliardsGame game) {
        if (!this.foul && !game.isPuckActive(9)) {
            return true;
        }
        return false;
    }
}
