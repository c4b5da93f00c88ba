/*
 * Mutable holder pairing an item of type T with its raw blob bytes; both are null until set.
 */
package com.company.core.util;

/** An item and its blob. */
public abstract class AbstractWrapper<T> {

    private T item;
    private byte[] blob;

    public T getItem() { return item; }
    public void setItem(T value) { item = value; }
    public byte[] getBlob() { return blob; }
    public void setBlob(byte[] value) { blob = value; }
}
