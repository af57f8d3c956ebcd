/**
 * Turns a key-state bit mask, sampled once per update call, into adjustments of one aiming value
 * chosen by mode: aim point, shot power, spin or cue position. Direction bits build a per-axis
 * delta that keeps growing while any key stays held and clears once all keys are released. The
 * mode set through setMode picks which value the delta moves, and each value is then clamped to
 * its range. The setters and resets seed those values before updating starts.
 */
public final class PadController extends Aim {

    private int mode;
    private int holdDelay;
    private long startTime;
    private int startFlags;
    /**
     * Per-axis step, indexed 0 and 1, that grows by 65536 for every update call in which a
     * matching bit stays set.
     */
    private int[] pressDelta = new int[2];
    private boolean reverse;

    public PadController() {
        this.mode = 0;

        this.pressDelta[0] = 0;
        this.pressDelta[1] = 0;

        this.holdDelay = 300;
        this.startTime = -1l;
        this.startFlags = 0x00;
    }

    /**
     * Returns true when any bit of 0x10020 is set, whatever the mode.
     */
    public final boolean update(int keyState, boolean breakShot) {
        if (keyState == 0x0000) {
            this.startTime = -1l;
            this.startFlags = 0x0000;
        } else if (this.startTime < 0) {
            this.startTime = System.currentTimeMillis();
            this.startFlags = keyState;
        }

        // The delta clears only when no keys are held, so holding a key makes each later step
        // larger: 65536, then 131072, then 196608.
        if (this.startFlags == 0x0000) {
            this.pressDelta[0] = 0;
            this.pressDelta[1] = 0;
        }

        if ((keyState & 0x2010) != 0x0000) {
            this.pressDelta[0] -= 65536;
        }
        if ((keyState & 0x4040) != 0x0000) {
            this.pressDelta[0] += 65536;
        }
        if ((keyState & 0x1004) != 0x0000) {
            this.pressDelta[1] -= 65536;
        }
        if ((keyState & 0x8100) != 0x0000) {
            this.pressDelta[1] += 65536;
        }

        switch (this.mode) {
            case 0:
                // Half the delta is used, with the axes crossed: delta index 1 moves aimPoint
                // index 0 down, and delta index 0 moves aimPoint index 1 up.
                this.aimPoint[0] -= this.pressDelta[1] / 2;
                this.aimPoint[1] += this.pressDelta[0] / 2;
                this.aimPoint[0] = Math.min(Math.max(this.aimPoint[0], 524288), 3932160);
                this.aimPoint[1] = Math.min(Math.max(this.aimPoint[1], 524288), 7340032);
                break;
            case 1:
                // Power bounces between 0 and 8388608 with no key input. Starting from 0 going up,
                // the 26th step reaches 8519680, flips the direction and is clamped back to
                // 8388608.
                if (this.reverse) {
                    this.power[0] += 327680;
                    if (this.power[0] > 8388608) {
                        this.reverse = false;
                    }
                } else {
                    this.power[0] -= 327680;
                    if (this.power[0] < 0) {
                        this.reverse = true;
                    }
                }

                this.power[0] = Math.min(Math.max(this.power[0], 0), 8388608);
                this.power[1] = Math.min(Math.max(this.power[1], 0), 0);
                break;
            case 2:
                this.spin[0] += this.pressDelta[0];
                this.spin[1] += this.pressDelta[1];
                // Pushing spin index 1 below 0 switches to the narrower range. Spin index 0 is
                // shifted down by 131072 and then snapped by its sign, so 131072 becomes 65536 and
                // 262144 becomes 131072.
                if (!this.surfaceMode && this.spin[1] < 0) {
                    this.surfaceMode = true;
                    this.spin[0] -= 131072;
                    if (this.spin[0] < 0) {
                        this.spin[0] = 0;
                    } else if (this.spin[0] > 0) {
                        this.spin[0] = 131072;
                    } else {
                        this.spin[0] = 65536;
                    }
                    this.spin[1] = 131072;
                } else if (this.surfaceMode && this.spin[1] > 131072) {
                    this.surfaceMode = false;
                    this.spin[0] += 65536;
                    this.spin[1] = 0;
                }
                if (!this.surfaceMode) {
                    this.spin[0] = Math.min(Math.max(this.spin[0], 0), 262144);
                    this.spin[1] = Math.min(Math.max(this.spin[1], 0), 262144);
                } else {
                    this.spin[0] = Math.min(Math.max(this.spin[0], 0), 131072);
                    this.spin[1] = Math.min(Math.max(this.spin[1], 0), 131072);
                }
                break;
            case 3:
                this.cuePosition[0] -= this.pressDelta[1];
                this.cuePosition[1] += this.pressDelta[0];
                this.cuePosition[0] = Math.min(Math.max(this.cuePosition[0], 688128), 3768320);
                // A break shot raises the lower bound on index 1 from 688128 to 5570560.
                if (breakShot) {
                    this.cuePosition[1] = Math.min(Math.max(this.cuePosition[1], 5570560), 7176192);
                } else {
                    this.cuePosition[1] = Math.min(Math.max(this.cuePosition[1], 688128), 7176192);
                }
                break;
            default:
                break;
        }

        if ((keyState & 0x10020) != 0x0000) {
            return true;
        }
        return false;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        // The power sweep always starts out increasing.
        this.reverse = true;
    }

    public final void setPosition(int x, int y) {
        this.aimPoint[0] = x;
        this.aimPoint[1] = y;
    }

    /**
     * Both arguments are ignored, and power is zeroed.
     */
    public final void resetPower(int x, int y) {
        this.power[0] = 0;
        this.power[1] = 0;
    }

    /**
     * Both arguments are ignored, and each spin axis is set to 131072.
     */
    public final void resetSpin(int x, int y) {
        this.spin[0] = 131072;
        this.spin[1] = 131072;
    }

    public final void setCuePosition(int x, int y) {
        this.cuePosition[0] = x;
        this.cuePosition[1] = y;
    }

}
