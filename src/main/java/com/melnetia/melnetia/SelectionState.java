/*
 * Remembers an index and an offset, starting at -1 and 0; setPosition replaces both together.
 */
package com.melnetia.melnetia;

class SelectionState {
    public SelectionState() {}
    private int index = -1;
    private int offset = 0;

    public int getOffset() {
        return offset;
    }

    public int getIndex() {
        return index;
    }

    public void setPosition(int index, int offset) {
        this.index = index;
        this.offset = offset;
    }
}
