/*
 * Stand-in for the target mail server's data layer (its library cannot be had here), over the
 * target store of stub.TargetStore. Only the members the migration code calls.
 */
package com.netease.hmail.dao;

import java.util.TreeSet;

/** The mailbox flag bits (by position) to set in one update. */
public class FlagUpdateRegister {
    private final TreeSet<Integer> marks = new TreeSet<Integer>();

    public void addMark(int bit) {
        marks.add(bit);
    }

    public boolean isEmpty() {
        return marks.isEmpty();
    }

    public TreeSet<Integer> getMarks() {
        return marks;
    }

    @Override
    public String toString() {
        return "marks=" + marks;
    }

    /** Adds a mark for each bit set in the mask. */
    public void addMarks(Long mask) {
        for (int bit = 0; bit < 64; bit++) {
            if ((mask >>> bit & 1L) != 0) {
                marks.add(bit);
            }
        }
    }
}
