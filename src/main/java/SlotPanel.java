/**
 * Manages a window layer of up to ten slots, each a layer node paired with an int value, where 0
 * means empty or disabled. On areas at least 108 tall the constructor creates animated image boxes
 * in slots 0-3. setSlotsFull puts text labels in the four corners as slots 6-9, showing the top
 * pair only from a height of 32 and the lower pair only from 108. selectSlot and clearSelection
 * highlight and unhighlight one slot with a nonzero value and return that value, and visual
 * changes set dirty.
 */
class SlotPanel {
    WindowLayer layer;
    /**
     * -1 while nothing is selected.
     */
    private int selectedIndex;
    /**
     * Value reported for each slot; 0 marks a slot that is empty or drawn disabled and cannot be
     * selected.
     */
    private int[] slotValues = new int[10];
    LayerNode[] nodes;
    boolean dirty;

    SlotPanel(Rect2 area) {
        this.nodes = new LayerNode[10];
        this.layer = new WindowLayer(null, area, 0, 0);
        this.layer.addBox(120, 8, 8, 806354944, -1, -1, 1, 1, 1, 1);
        this.layer.addObjectAt(new Integer(UiStyles.bevelDark), new Rect2(), 16777216, 0, 0, 10, 10);
        this.selectedIndex = -1;
        this.dirty = true;

        for(int i = 0; i < 10; ++i) {
            this.slotValues[i] = 0;
            this.nodes[i] = null;
        }

        // Image slots 0-3 exist only on areas at least 108 tall and carry values 1-4.
        if (area.height >= 108) {
            this.createSlot(0, 198, 1, 1, 0, 0, 4);
            this.createSlot(1, 199, 2, 1, 2, 0, 4);
            this.createSlot(2, 200, 3, 0, 1, 70, 0);
            this.createSlot(3, 201, 4, 2, 1, 70, 0);
        }

    }

    private void clearSlot(int slot) {
        this.layer.removeItem(this.nodes[slot]);
        this.nodes[slot] = null;
        this.slotValues[slot] = 0;
        this.dirty = true;
    }

    /**
     * Any existing node in the slot is removed first, so a slot never owns two layer items; the
     * new box is the layer's last item, and its sequence is started at once.
     */
    private void createSlot(int slot, int imageId, int value, int alignX, int alignY, int insetX, int insetY) {
        if (this.nodes[slot] != null) {
            this.clearSlot(slot);
        }

        this.layer.addBox(imageId, 2, 1, 1048576, -1, -1, alignX, alignY, insetX, insetY);
        this.nodes[slot] = this.layer.getItem(this.layer.getCount() - 1);
        this.nodes[slot].startSequence(0, 0, 2, 4, 0, true);
        this.slotValues[slot] = value;
        this.dirty = true;
    }

    private static ColorSet styleFor(boolean highlight, boolean disabled) {
        // Highlight takes priority over the disabled style.
        return highlight ? UiStyles.highlightStyle : (disabled ? UiStyles.disabledStyle : UiStyles.normalStyle);
    }

    private void setSlotHighlight(int slot, boolean highlight) {
        this.setSlotStyle(slot, highlight, this.slotValues[slot] == 0);
    }

    private void setSlotStyle(int slot, boolean highlight, boolean disabled) {
        Cell cell = (Cell)this.nodes[slot].content;
        cell.style = new ColorSet(styleFor(highlight, disabled));
    }

    private void setSlotContent(int slot, String text, int value, int alignX, int alignY, int insetX, int insetY) {
        if (this.nodes[slot] != null) {
            Object content = this.nodes[slot].content;
            // an existing text node with the same text only needs its style refreshed
            if (text != null && (this.nodes[slot].contentFlags & 8388608) != 0 && ((String)((Cell)content).value).compareTo(text) == 0) {
                if (this.slotValues[slot] != value && (this.slotValues[slot] == 0 || value == 0)) {
                    this.setSlotStyle(slot, false, value == 0);
                    this.dirty = true;
                }
            } else {
                // Different text, or a node that is not text, is replaced; null text just empties
                // the slot and leaves its value at 0.
                this.clearSlot(slot);
                if (text == null) {
                    return;
                }
            }
        }

        if (this.nodes[slot] == null && text != null) {
            BitmapFont font = AGR.getInstance().fontLarge;
            ColorSet style = styleFor(false, value == 0);
            Frame frame = new Frame(null, false, false, alignX, alignY, insetX, insetY, true);
            frame.source = new LayerNode();
            frame.source.setTextContent(text, 0, -1, font, style, 1048576);
            // New labels are aligned to the layer bounds once, at insertion, using the frame's
            // corner alignment and insets.
            frame.source.alignWithin(this.layer.bounds, frame.alignX, frame.alignY, frame.insetX, frame.insetY);
            this.layer.insertItem(frame, -1);
            this.nodes[slot] = this.layer.getItem(this.layer.getCount() - 1);
            this.dirty = true;
        }

        // Stored even when nothing visible changed, so selectSlot returns the new value.
        this.slotValues[slot] = value;
    }

    private void setSlot6Text(String text, int value) {
        this.setSlotContent(6, text, value, 0, 0, 11, 7);
    }

    private void setSlot7Text(String text, int value) {
        this.setSlotContent(7, text, value, 2, 0, 11, 7);
    }

    private void setSlot8Text(String text, int value) {
        this.setSlotContent(8, text, value, 0, 2, 11, 7);
    }

    private void setSlot9Text(String text, int value) {
        this.setSlotContent(9, text, value, 2, 2, 11, 7);
    }

    /**
     * Left label uses string 105 with value 6, and the right corner is cleared.
     */
    final void showLeftKey() {
        this.setSlots(AGR.getInstance().stringTable.strings[105], 6, null, 0);
    }

    final void showRightKey() {
        this.setSlots(null, 0, AGR.getInstance().stringTable.strings[16], 5);
    }

    final void showBothKeys() {
        StringTable table = AGR.getInstance().stringTable;
        this.setSlots(table.strings[110], 6, table.strings[16], 5);
    }

    final void setSlots(String leftText, int leftValue, String rightText, int rightValue) {
        this.setSlotsFull(leftText, leftValue, rightText, rightValue, null, 0, null, 0);
    }

    final void setSlotsFull(String leftText, int leftValue, String rightText, int rightValue, String lowerLeftText, int lowerLeftValue, String lowerRightText, int lowerRightValue) {
        // Below a height of 32 the top corners are cleared, and below 108 the lower ones, whatever
        // text is passed.
        if (this.layer.bounds.height >= 32) {
            this.setSlot6Text(leftText, leftValue);
            this.setSlot7Text(rightText, rightValue);
        } else {
            this.setSlot6Text(null, 0);
            this.setSlot7Text(null, 0);
        }

        if (this.layer.bounds.height >= 108) {
            this.setSlot8Text(lowerLeftText, lowerLeftValue);
            this.setSlot9Text(lowerRightText, lowerRightValue);
        } else {
            this.setSlot8Text(null, 0);
            this.setSlot9Text(null, 0);
        }
    }

    final int selectSlot(int slot) {
        // Slots out of range or with value 0 select nothing and return 0.
        if (slot >= 0 && slot < 10 && this.slotValues[slot] != 0) {
            this.selectedIndex = slot;
            if (this.nodes[this.selectedIndex] != null) {
                // Text nodes are highlighted through their style; image nodes with flag 4 get
                // their sequence's left field set to 1, which clearSelection sets back to 0.
                if ((this.nodes[slot].contentFlags & 8388608) != 0) {
                    this.setSlotHighlight(slot, true);
                    this.dirty = true;
                } else if ((this.nodes[slot].contentFlags & 4) != 0) {
                    this.nodes[slot].sequence.left = 1;
                    this.dirty = true;
                }
            }

            return this.slotValues[this.selectedIndex];
        } else {
            this.selectedIndex = -1;
            return 0;
        }
    }

    final int clearSelection() {
        // Returns the selected slot's value and resets selectedIndex, or returns 0 when nothing is
        // selected.
        if (this.selectedIndex >= 0) {
            int value = this.slotValues[this.selectedIndex];
            if (this.nodes[this.selectedIndex] != null) {
                if ((this.nodes[this.selectedIndex].contentFlags & 8388608) != 0) {
                    this.setSlotHighlight(this.selectedIndex, false);
                    this.dirty = true;
                } else if ((this.nodes[this.selectedIndex].contentFlags & 4) != 0) {
                    this.nodes[this.selectedIndex].sequence.left = 0;
                    this.dirty = true;
                }
            }

            this.selectedIndex = -1;
            return value;
        } else {
            return 0;
        }
    }
}
