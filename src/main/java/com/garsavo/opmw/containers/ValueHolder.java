package com.garsavo.opmw.containers;

/**
 * A mutable holder, used as an out-parameter (response codes, byte offsets, flags).
 */
public class ValueHolder<T> {
    private T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
