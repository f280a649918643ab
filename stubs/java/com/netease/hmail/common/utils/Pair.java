/*
 * Stand-in for the target mail server's utility library (it cannot be had here): a mutable pair.
 */
package com.netease.hmail.common.utils;

public class Pair<F, S> {
    private F first;
    private S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(S second) {
        this.second = second;
    }
}
