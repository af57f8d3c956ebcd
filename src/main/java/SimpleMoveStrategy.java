/**
 * Looser rules: any first contact is legal, and the rack is won once no other puck is active and
 * there is no foul.
 */
public final class SimpleMoveStrategy extends MoveHistory {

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
     * Only ever sets foul; a foul stays until reset or softReset.
     */
    public final void updateFoul(BilliardsGame game) {
        // Pocketing the cue puck is a foul
        if (!game.isPuckActive(0)) {
            this.foul = true;
        }
        
        // Once the pucks stop, hitting no puck is a foul
        if (!game.hasMovingPuck() && this.firstHit == -1) {
            this.foul = true;
        }
    }

    public final void respot(BilliardsGame game) {
        int[] position = new int[3];

        // Process pucks 9 down to 0
        int puckIndex = 9;
        while (puckIndex >= 0) {
            if (game.isPuckPocketed(puckIndex)) {
                game.resetPuck(puckIndex);
                
                // Puck 0 is put back on its own spot, all others on a shared one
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
            }
            puckIndex--;
        }

        // Resolve all pucks
        int i = 0;
        // Runs after every pocketed puck is placed, and covers all ten pucks, including those not
        // moved.
        while (i < 10) {
            game.resolveAgainst(i, false);
            i++;
        }
    }
    
    public final boolean isRackWon(BilliardsGame game) {
        if (!this.foul && !game.hasOtherActivePuck()) {
            return true;
        }
        return false;
    }
}
