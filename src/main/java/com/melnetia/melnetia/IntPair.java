/*
 * Mutable pair of ints that both start at -1 until setValues stores them together; neither value
 * can be set alone.
 */
package com.melnetia.melnetia;

class IntPair{
    private int first = -1;
    private int second = -1;

    public IntPair() {
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public void setValues(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
