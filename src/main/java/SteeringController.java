/**
 * Chooses an aim point and a placement for puck 0 by simulating shots on a BilliardsGame, in fixed
 * point where 65536 is one unit. step runs in phases: phase 0 resets per-shot state, and phase 1
 * tries aim points through scanForTarget, which replays the rack saved by savePucks. computeTarget
 * positions puck 0. chooseDirection and chooseFallbackDirection compare a position with aimPoint
 * or spin and return direction codes, and they share stuckCount and lastDir, which phase 0 resets.
 */
public final class SteeringController extends Aim {
    /**
     * Raises the step limits in scanForTarget and lowers both the chance and the size of random
     * aim error.
     */
    private int difficulty = 0;
    /**
     * Counts calls that found the position already lined up; past 6, the next such call returns a
     * distinct code and resets the count.
     */
    private int stuckCount = 0;
    private int targetPuck = 0;
    private int lastDir;

    public final void setDifficulty(int diff) {
        this.difficulty = diff;
    }

    /**
     * The low 16 bits of state select the phase. Phase 0 returns 131073, which is 2<<16 | 1. Phase
     * 1 returns 131074, which is 2<<16 | 2. Any other phase returns state unchanged.
     */
    public final int step(int state, boolean breakShot, BilliardsGame game) {
        int[] pos;
        switch (state & 65535) {
            case 0:
                this.spin[0] = 131072;
                this.spin[1] = 131072;
                this.targetPuck = game.getTargetPuck();
                this.stuckCount = 0;
                this.lastDir = 0;
                return 131073;
            case 1:
                int i;
                pos = game.getPuckState(this.targetPuck);
                int pucky;
                int puckx;
                if (breakShot) {
                    puckx = pos[0];
                    pucky = pos[1];
                    // A break aims straight at the target puck with a fixed power and no
                    // simulation.
                    this.power[0] = 5898240;
                    this.aimPoint[0] = puckx;
                    this.aimPoint[1] = pucky;
                } else {
                    boolean found = false;
                    puckx = pos[0];
                    pucky = pos[1];
                    // The rack is saved before the trials and restored at the end, and
                    // scanForTarget restores it before each trial, so planning leaves the pucks
                    // where they were.
                    game.savePucks();
                    int[] cue = game.getPuckState(0);
                    long dx = (long) (puckx - cue[0]);
                    long dy = (long) (pucky - cue[1]);
                    // Shifting the squared length right by 16 keeps the root in the same
                    // fixed-point scale, so perpX and perpY form a one-unit normal to the line
                    // from the cue to the target.
                    long dist = BilliardsGame.sqrt((dx * dx + dy * dy) >> 16);
                    int perpX = (int) (-((dy << 16) / dist));
                    int perpY = (int) ((dx << 16) / dist);
                    int bestOff = -100;
                    // Shift binds looser than +, so this is (90, 95 or 100) << 16 for non-negative
                    // nextRandom.
                    this.power[0] = 90 + (game.nextRandom() % 3) * 5 << 16;
                    // Try aim points sideways across the line from the cue to the target
                    int off = -5;
                    while (off <= 5 && !found) {
                        this.aimPoint[0] = puckx + perpX * off;
                        this.aimPoint[1] = pucky + perpY * off;
                        if (scanForTarget(game)) {
                            bestOff = off;
                        }
                        // A pot ends the search at once. A trial that only succeeds is remembered
                        // in bestOff, and later offsets overwrite earlier ones.
                        if (game.getPottedCount() > 0) {
                            found = true;
                        }
                        off++;
                    }
                    // bestOff stays -100 only if no trial succeeded; otherwise the aim falls back
                    // to the last offset that did.
                    if (!(found || bestOff <= -100)) {
                        this.aimPoint[0] = puckx + perpX * bestOff;
                        this.aimPoint[1] = pucky + perpY * bestOff;
                        found = true;
                    }
                    if (!found) {
                        // With nothing found, power rises to 110, 115, 120, 125 or 130 units
                        // before the edge sweep.
                        this.power[0] = 110 + (game.nextRandom() % 5) * 5 << 16;
                    }
                    // Fall back to sweeping aim points around the four edges
                    i = 524288;
                    // Each sweep walks one side of the rectangle from 8 to 60 units in x and 8 to
                    // 112 in y, in 5-unit steps, and stops at the first aim point scanForTarget
                    // accepts.
                    while (i < 3932160 && !found) {
                        this.aimPoint[0] = i;
                        this.aimPoint[1] = 524288;
                        found = scanForTarget(game);
                        i += 327680;
                    }
                    i = 524288;
                    while (i < 7340032 && !found) {
                        this.aimPoint[0] = 3932160;
                        this.aimPoint[1] = i;
                        found = scanForTarget(game);
                        i += 327680;
                    }
                    i = 3932160;
                    while (i > 524288 && !found) {
                        this.aimPoint[0] = i;
                        this.aimPoint[1] = 7340032;
                        found = scanForTarget(game);
                        i -= 327680;
                    }
                    i = 7340032;
                    while (i > 524288 && !found) {
                        this.aimPoint[0] = 524288;
                        this.aimPoint[1] = i;
                        found = scanForTarget(game);
                        i -= 327680;
                    }
                    if (!found) {
                        // For non-negative values, nextRandom % 9 - 4 gives an offset from -4 to 4
                        // units along the normal, drawn separately for each axis.
                        this.aimPoint[0] = puckx + (game.nextRandom() % 9 - 4) * perpX;
                        this.aimPoint[1] = pucky + (game.nextRandom() % 9 - 4) * perpY;
                    }
                    // Lower difficulty adds more random error to the aim
                    if (game.nextRandom() % 24 > this.difficulty + 4) {
                        // The error is up to ±0.75 units scaled by (20 - difficulty)/20: the full
                        // 49152 at difficulty 0, half of it at 10. At difficulty 0 it applies when
                        // the roll is 5 to 23, which is 19 of 24 values.
                        this.aimPoint[0] = this.aimPoint[0] + (((game.nextRandom() % 98304) - 49152) * (20 - this.difficulty)) / 20;
                        this.aimPoint[1] = this.aimPoint[1] + (((game.nextRandom() % 98304) - 49152) * (20 - this.difficulty)) / 20;
                    }
                    game.restorePucks();
                }
                return 131074;
            default:
                return state;
        }
    }

    /**
     * On a break, puck 0 goes to a fixed spot. Otherwise it is set back from the target puck along
     * the line running away from a reference point. It is then clamped, resolved and copied into
     * cuePosition.
     */
    public final int[] computeTarget(BilliardsGame game, boolean breakShot) {
        if (breakShot) {
            this.cuePosition[0] = 2162688;
            this.cuePosition[1] = 5570560;
            game.placePuck(0, this.cuePosition[0], this.cuePosition[1], 0);
        } else {
            int[] pos = game.getPuckState(game.getTargetPuck());
            // Integer division picks the reference point. x below 2195456 gives tx 131072, and up
            // to twice that gives 4259840. ty is 131072 plus 0, 1 or 2 times 3702784, depending on
            // which 2555904-wide band y falls in.
            long tx = pos[0] / 2195456 * 4128768 + 131072;
            long ty = pos[1] / 2555904 * 3702784 + 131072;
            long dist = BilliardsGame.sqrt((tx - pos[0]) * (tx - pos[0]) + (ty - pos[1]) * (ty - pos[1]) >> 16);
            int dx = (int) ((tx - pos[0] << 16) / dist);
            int dy = (int) ((ty - pos[1] << 16) / dist);
            // Move puck 0 back along the line until it reaches no other puck
            int offset = 10;
            // Tries distances of 10 to 29 units and keeps the first one where puck 0 is within
            // reach of none of pucks 1 to 9. If every distance fails, the try at 29 units stays.
            while (offset < 30) {
                game.placePuck(0, pos[0] - (dx * offset), pos[1] - (dy * offset), 0);
                int k = 1;
                while (k < 10 && !game.isWithinReach(0, k)) {
                    k++;
                }
                if (k >= 10) {
                    break;
                }
                offset++;
            }
            int[] new_pos = game.getPuckState(0);
            // Clamps x to 10.5 to 57.5 units and y to 10.5 to 109.5 units. resolveAgainst may then
            // move the puck, which is why the final position is read back afterwards.
            if (new_pos[0] < 688128) {
                new_pos[0] = 688128;
            }
            if (new_pos[0] > 3768320) {
                new_pos[0] = 3768320;
            }
            if (new_pos[1] < 688128) {
                new_pos[1] = 688128;
            }
            if (new_pos[1] > 7176192) {
                new_pos[1] = 7176192;
            }
            game.placePuck(0, new_pos[0], new_pos[1], 0);
            game.resolveAgainst(0, false);
            int[] placed = game.getPuckState(0);
            this.cuePosition[0] = placed[0];
            this.cuePosition[1] = placed[1];
        }
        return this.cuePosition;
    }

    /**
     * Replays one shot from the saved rack. It runs up to 40+difficulty steps waiting for a first
     * hit, and a foul there returns false. It then runs up to 40+2*difficulty more steps, where a
     * pot keeps true, a foul gives false, and reaching the limit keeps true.
     */
    private boolean scanForTarget(BilliardsGame game) {
        int i;
        boolean found = false;
        game.restorePucks();
        game.aimShot(false, this);
        for (i = 0; i < 40 + this.difficulty; i++) {
            game.step();
            if (game.checkFoul()) {
                return found;
            }
            if (game.getFirstHit() >= 0) {
                found = true;
                break;
            }
        }
        if (!found) {
            return found;
        }
        i = 0;
        while (i < 40 + (this.difficulty << 1)) {
            game.step();
            if (game.getPottedCount() > 0) {
                break;
            } else if (game.checkFoul()) {
                found = false;
                break;
            } else {
                i++;
            }
        }
        return found;
    }

    /**
     * Compares the position with aimPoint using a one-unit dead band, x before y. A move is
     * returned only if it matches lastDir or lastDir is 0, so reversing direction first yields 0
     * for one call. Inside the band on both axes, it returns -1 seven times, then 65536 with the
     * count reset.
     */
    public final int chooseDirection(int[] cuePos) {
        int dir = 0;
        if (cuePos[0] > this.aimPoint[0] + 65536) {
            if (this.lastDir == 32768 || this.lastDir == 0) {
                dir = 32768;
            }
        } else if (cuePos[0] < this.aimPoint[0] - 65536) {
            if (this.lastDir == 4096 || this.lastDir == 0) {
                dir = 4096;
            }
        } else if (cuePos[1] > this.aimPoint[1] + 65536) {
            if (this.lastDir == 8192 || this.lastDir == 0) {
                dir = 8192;
            }
        } else if (cuePos[1] < this.aimPoint[1] - 65536) {
            if (this.lastDir == 16384 || this.lastDir == 0) {
                dir = 16384;
            }
        } else if (this.stuckCount > 6) {
            dir = 65536;
            this.stuckCount = 0;
        } else {
            dir = -1;
            this.stuckCount++;
        }
        this.lastDir = dir;
        return dir;
    }

    /**
     * Compares with spin exactly, with no dead band or lastDir check. x above gives 8192 and x
     * below gives 16384; then y above gives 4096 and y below gives 32768. When matched, it returns
     * 0 while counting, and -1 once the count passes 6.
     */
    public final int chooseFallbackDirection(int[] cuePos) {
        int dir = 0;
        if (cuePos[0] > this.spin[0]) {
            dir = 8192;
        } else if (cuePos[0] < this.spin[0]) {
            dir = 16384;
        } else if (cuePos[1] > this.spin[1]) {
            dir = 4096;
        } else if (cuePos[1] < this.spin[1]) {
            dir = 32768;
        } else if (this.stuckCount > 6) {
            dir = -1;
            this.stuckCount = 0;
        } else {
            this.stuckCount++;
        }
        this.lastDir = dir;
        return dir;
    }

    /**
     * Compares pos[0] with power[0]: within 8 units either side, inclusive, it returns 262144,
     * otherwise 0.
     */
    public final int checkNear(int[] pos) {
        return (pos[0] < this.power[0] - 524288 || pos[0] > this.power[0] + 524288) ? 0 : 262144;
    }
}
