package com.ixnoria.context.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed-size ring buffer. Once it is full, add overwrites the oldest slot. A size of zero lets
 * construction succeed, but add and get then throw ArithmeticException from modulo by zero.
 */
public class CircularBuffer<T>  {
    private T[] buffer;             // the buffer
    private int head;               // the head of buffer

    /**
     * Instantiates a new circular buffer with the given size.
     */
    @SuppressWarnings("unchecked")
    public CircularBuffer(int size) {
        buffer = (T[]) new Object[size];
        head = 0;
    }

    /**
     * Checks if the buffer has no capacity.
     *
     * @return true, if the buffer has a capacity of zero
     */
    public boolean isEmpty() {
        // Reports zero capacity, not the absence of items. A size-4 buffer holding only nulls
        // returns false.
        return capacity() > 0 ? false : true;
    }

    /**
     * Returns the capacity of the buffer.
     *
     * @return the capacity of the buffer
     */
    public int capacity() {
        return buffer.length;
    }

    public void add(T item) {
        buffer[head] = item;
        // head is the next slot to write and wraps around. With size 4 and head 3, add writes
        // index 3 and head becomes 0.
        head = (head + 1) % buffer.length;
    }

    /**
     * Gets the buffer cell at position.
     *
     * @return the object at the position
     */
    public T get(int position) {
        T t = null;
        // Java % keeps the dividend's sign, so -1 % 4 is -1. Adding the length maps it to 3.
        int pos = position % buffer.length;
        if (pos < 0)
            pos += buffer.length;
        t = buffer[pos];
        return t;
    }

    public int getHead() {
        return head;
    }

    /**
     * Gets the range specified by start and end.
     * <p>
     * e.g. given a buffer with size 4 then
     * {@code getRange(4, 7) == get(0), get(1), get(2)}
     * {@code getRange(3, 5) == get(3), get(0)}
     *
     * @param start start position
     * @param end   end position (exclusive)
     * @return a list of elements with in the range
     */
    public List<T> getRange(int start, int end) {
        List<T> content = new ArrayList<T>();
        // Adds only one wrap. With size 4, getRange(3, 1) becomes 3..5, giving get(3), get(0).
        // Equal start and end return an empty list.
        int mEnd = end < start ? end + buffer.length : end;
        for (int i = start; i < mEnd; i ++) {
            content.add(get(i));
        }
        return content;
    }

    /**
     * Clears the buffer.
     */
    @SuppressWarnings("unchecked")
    public void clear() {
        int size = capacity();
        // Replaces the array instead of nulling cells, so capacity is kept and old items are
        // dropped.
        buffer = (T[]) new Object[size];
        head = 0;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("CircularBuffer(")
                .append("size=").append(buffer.length).append(", ")
                .append("head=").append(head).append(")")
                .toString();
    }
}
