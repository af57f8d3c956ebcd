/**
 * Tracks focus over a list of up to 16 item ids and records the focused id as selected in response
 * to key codes. setMode empties the list and resets focus and selection, so items must be added
 * after each setMode. handleKey tests keyCode against bit masks in a fixed order, and the first
 * match wins. Depending on the mode, some masks step focus with wraparound before selecting and
 * others only refresh the selection. getSelected and getFocus expose the outcome.
 */
public final class KeyNavigator {
    private int mode;
    private int selected;
    private int[] items;
    private int focus;
    private int count;

    public KeyNavigator() {
        this.count = 0;
        this.mode = 0;
        this.focus = 0;
        this.selected = 0;
        this.items = new int[16];
    }

    public final void setMode(int mode) {
        this.mode = mode;
        this.count = 0;
        this.focus = 0;
        this.selected = 0;
    }

    public final void addItem(int item) {
        // Items fill slots in order. A 17th add throws ArrayIndexOutOfBoundsException on the
        // 16-slot array.
        this.items[this.count++] = item;
    }

    public final void handleKey(int keyCode) {
        switch (this.mode) {
            case 0:
                // Each mask covers two key bits. A code matching several masks acts only on the
                // earliest test below.
                if ((keyCode & 65568) != 0) {
                    select(this.focus, 1);
                    return;
                } else if ((keyCode & 4100) != 0) {
                    // Adding count-1 steps back by one while keeping the operand non-negative:
                    // with count 4 and focus 0 this gives 3. count must be nonzero or the modulo
                    // throws.
                    this.focus = (this.focus + (this.count - 1)) % this.count;
                    select(this.focus, 2);
                    return;
                } else if ((keyCode & 33024) != 0) {
                    // Forward wrap: with count 4 and focus 3, (3+1)%4 gives 0.
                    this.focus = (this.focus + 1) % this.count;
                    select(this.focus, 2);
                    return;
                } else if ((keyCode & 8208) != 0) {
                    select(this.focus, 7);
                    return;
                } else if ((keyCode & 16448) != 0) {
                    select(this.focus, 8);
                    return;
                } else if ((keyCode & 131074) != 0) {
                    select(this.focus, 3);
                    return;
                } else if ((keyCode & 262152) != 0) {
                    select(this.focus, 4);
                    return;
                } else {
                    return;
                }
            // In mode 1 the roles swap: masks 8208 and 16448 move focus, while 4100 and 33024 only
            // refresh the selection.
            case 1:
                if ((keyCode & 65568) != 0) {
                    select(this.focus, 1);
                    return;
                } else if ((keyCode & 8208) != 0) {
                    this.focus = (this.focus + (this.count - 1)) % this.count;
                    select(this.focus, 2);
                    return;
                } else if ((keyCode & 16448) != 0) {
                    this.focus = (this.focus + 1) % this.count;
                    select(this.focus, 2);
                    return;
                } else if ((keyCode & 4100) != 0) {
                    select(this.focus, 5);
                    return;
                } else if ((keyCode & 33024) != 0) {
                    select(this.focus, 6);
                    return;
                } else if ((keyCode & 131074) != 0) {
                    select(this.focus, 3);
                    return;
                } else if ((keyCode & 262152) != 0) {
                    select(this.focus, 4);
                    return;
                } else {
                    return;
                }
            // Mode 2 ignores every key.
            case 2:
                return;
            // Modes 3 and 4 never move focus; every matching mask just copies the focused item
            // into selected.
            case 3:
                if ((keyCode & 65568) != 0) {
                    select(this.focus, 1);
                    return;
                } else if ((keyCode & 4100) != 0) {
                    select(this.focus, 5);
                    return;
                } else if ((keyCode & 33024) != 0) {
                    select(this.focus, 6);
                    return;
                } else if ((keyCode & 8208) != 0) {
                    select(this.focus, 7);
                    return;
                } else if ((keyCode & 16448) != 0) {
                    select(this.focus, 8);
                    return;
                } else if ((keyCode & 131074) != 0) {
                    select(this.focus, 3);
                    return;
                } else if ((keyCode & 262152) != 0) {
                    select(this.focus, 4);
                    return;
                } else {
                    return;
                }
            case 4:
                if ((keyCode & 65568) != 0) {
                    select(this.focus, 1);
                    return;
                } else if ((keyCode & 131074) != 0) {
                    select(this.focus, 3);
                    return;
                } else if ((keyCode & 262152) != 0) {
                    select(this.focus, 4);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * The second argument is ignored; each call only copies the id at the given focus into
     * selected.
     */
    private void select(int focus, int key) {
        this.selected = this.items[focus];
    }

    public final int getSelected() {
        return this.selected;
    }

    public final int getFocus() {
        return this.focus;
    }
}
