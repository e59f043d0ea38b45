/*
 * Holds two values in fields that cannot be reassigned. of is a shorthand for the constructor that
 * lets the type arguments be inferred.
 */
package com.garsavo.opmw.containers;

/**
 * Two values kept together.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }
}
