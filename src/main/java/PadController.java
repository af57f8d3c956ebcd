public final class PadController extends Aim {

    private int mode;
    private int holdDelay;
    private long startTime;
    private int startFlags;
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

    public final boolean update(int keyState, boolean wideScreen) {
        if (keyState == 0x0000) {
            this.startTime = -1l;
            this.startFlags = 0x0000;
        } else if (this.startTime < 0) {
            this.startTime = System.currentTimeMillis();
            this.startFlags = keyState;
        } else {
            System.currentTimeMillis();
        }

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
                this.offset[0] -= this.pressDelta[1] / 2;
                this.offset[1] += this.pressDelta[0] / 2;
                this.offset[0] = Math.min(Math.max(this.offset[0], 524288), 3932160);
                this.offset[1] = Math.min(Math.max(this.offset[1], 524288), 7340032);
                break;
            case 1:
                if (this.reverse) {
                    this.slide[0] += 327680;
                    if (this.slide[0] > 8388608) {
                        this.reverse = false;
                    }
                } else {
                    this.slide[0] -= 327680;
                    if (this.slide[0] < 0) {
                        this.reverse = true;
                    }
                }

                this.slide[0] = Math.min(Math.max(this.slide[0], 0), 8388608);
                this.slide[1] = Math.min(Math.max(this.slide[1], 0), 0);
                break;
            case 2:
                this.tilt[0] += this.pressDelta[0];
                this.tilt[1] += this.pressDelta[1];
                if (!this.flipped && this.tilt[1] < 0) {
                    this.flipped = true;
                    this.tilt[0] -= 131072;
                    if (this.tilt[0] < 0) {
                        this.tilt[0] = 0;
                    } else if (this.tilt[0] > 0) {
                        this.tilt[0] = 131072;
                    } else {
                        this.tilt[0] = 65536;
                    }
                    this.tilt[1] = 131072;
                } else if (this.flipped && this.tilt[1] > 131072) {
                    this.flipped = false;
                    this.tilt[0] += 65536;
                    this.tilt[1] = 0;
                }
                if (!this.flipped) {
                    this.tilt[0] = Math.min(Math.max(this.tilt[0], 0), 262144);
                    this.tilt[1] = Math.min(Math.max(this.tilt[1], 0), 262144);
                } else {
                    this.tilt[0] = Math.min(Math.max(this.tilt[0], 0), 131072);
                    this.tilt[1] = Math.min(Math.max(this.tilt[1], 0), 131072);
                }
                break;
            case 3:
                this.drift[0] -= this.pressDelta[1];
                this.drift[1] += this.pressDelta[0];
                this.drift[0] = Math.min(Math.max(this.drift[0], 688128), 3768320);
                if (wideScreen) {
                    this.drift[1] = Math.min(Math.max(this.drift[1], 5570560), 7176192);
                } else {
                    this.drift[1] = Math.min(Math.max(this.drift[1], 688128), 7176192);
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
        this.reverse = true;
    }

    public final void setPosition(int x, int y) {
        this.offset[0] = x;
        this.offset[1] = y;
    }

    public final void resetOffsetB(int x, int y) {
        this.slide[0] = 0;
        this.slide[1] = 0;
    }

    public final void resetOffsetC(int x, int y) {
        this.tilt[0] = 131072;
        this.tilt[1] = 131072;
    }

    public final void setOffsetD(int x, int y) {
        this.drift[0] = x;
        this.drift[1] = y;
    }

}
