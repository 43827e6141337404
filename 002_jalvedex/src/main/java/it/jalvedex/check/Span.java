/*
 * Mutable pair of int bounds. getLength returns end minus begin, and nothing keeps begin at or
 * below end, so the length can be negative, e.g. begin 5 and end 2 give -3.
 */
package it.jalvedex.check;

public class Span {
    private int begin;
    private int end;

    public Span(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getLength() {
        return end - begin;
    }
}
