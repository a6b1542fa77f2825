package com.lorvidex.vcom.library.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Fixed-capacity circular FIFO. Separate append and read semaphores let one writer and one reader
 * work at once, and count changes only under semaphoreCount, which is always taken last.
 */
@SuppressWarnings("nls")
public class BufferQueue {

    private byte[] byteBuffer; // Circular byte storage.
    private volatile int head; // Start location within the "loop" of byteBuffer
    private volatile int tail; // End location within the "loop" of byteBuffer
    private volatile int size; // Max size of the byteBuffer
    private volatile int count; // Current size of the used portion of byteBuffer

    /**
     * Protect byteBuffer when it is being appended to
     */
    private Semaphore semaphoreAppend = new Semaphore(1, true); // /< To protect byteBuffer when it is being appended to.

    /**
     * Protect byteBuffer when it is being read from
     */
    private Semaphore semaphoreRead = new Semaphore(1, true); // /< To protect byteBuffer when it is being read from.

    /**
     * Protect variable count. Without this semaphore count may be left in an undefined state.
     */
    private Semaphore semaphoreCount = new Semaphore(1, true); // /< To protect variable count.

    /**
     * Creates a new thread safe byte buffer queue object
     *
     * @param size the max size of the buffer in bytes
     */
    public BufferQueue(int size) {
        // Size must be above zero, since every index is taken modulo size.
        byteBuffer = new byte[size];
        this.size = size;
        head = 0;
        tail = 0;
        count = 0;
    }

    /**
     * Clears the byte array and sets all values in the array to 0
     */
    public void clear() {
        try {
            // Taken in the same order as append and read, with count last, so clear cannot
            // deadlock against them.
            semaphoreRead.acquire();
            semaphoreAppend.acquireUninterruptibly();
            semaphoreCount.acquireUninterruptibly();

        } catch (InterruptedException e) {
            return;
        }

        Arrays.fill(byteBuffer, (byte) 0);
        head = 0;
        tail = 0;
        count = 0;

        semaphoreRead.release();
        semaphoreAppend.release();
        semaphoreCount.release();
        return;
    }

    /**
     * @return the current count of elements in the queue.
     */
    public int getCount() {
        // Read without a lock; the value may change as soon as it is returned.
        return count;
    }

    /**
     * Adds an array of bytes to the queue
     *
     * @param data to append to the queue.
     */
    public void append(byte[] data) {
        if (data == null) {
            return;
        }

        append(data, 0, data.length);
    }

    /**
     * Adds an array of bytes to the queue. This method does not alter the state of the data byte array passed in.
     *
     * @param data to append to the queue - offset and length select the part of the array to append.
     * @param offset to start reading data array
     * @param length of data to read from array
     *
     */
    public void append(byte[] data, int offset, int length) {
        if (data == null) {
            return;
        }

        // This check only logs. The copy below still runs and throws
        // ArrayIndexOutOfBoundsException if offset + length is past the array.
        if (data.length < (offset + length)) {
            Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
        }

        try {
            semaphoreAppend.acquire();
        } catch (InterruptedException e) {
            return;
        }

        // Free space is not checked: writing more than size - count bytes overwrites the oldest
        // unread bytes. With size 8, tail 6 and length 4, bytes go to 6, 7, 0, 1 and tail becomes
        // 2.
        for (int i = 0; i < length; ++i) {
            byteBuffer[(tail + i) % size] = data[i + offset];
        }
        tail = (tail + length) % size;

        try {
            semaphoreCount.acquire();
        } catch (InterruptedException e) {
            semaphoreAppend.release();
            return;
        }

        // Raised only after the bytes are stored, so a reader bounded by count never reaches
        // unwritten slots.
        count += length;

        if (count > size) {
            Debug.outputDebugMessage("Critical error in BufferQueue: buffer overflow error: size = " + this.size + ", count = " + this.count);
        }

        semaphoreCount.release();
        semaphoreAppend.release();
    }

    /**
     * Returns 0 on an empty queue, which cannot be told apart from a stored zero byte.
     */
    public byte readByte() {
        byte[] data = new byte[1];
        read(data, 0, 1);
        return data[0];
    }

    /**
     * Reads bytes from the queue
     *
     * @param data the bytes to read from the queue
     * @return the number of elements read
     */
    public int read(byte[] data) {
        if (data == null) {
            return 0;
        }

        return read(data, 0, data.length);
    }

    /**
     * Reads bytes from the queue
     *
     * @param data the bytes to read from the queue
     * @param offset
     * @param length
     * @return the number of elements read
     *
     */
    public int read(byte[] data, int offset, int length) {
        // Avoid null pointer.
        if (data == null) {
            return 0;
        }

        // Warn when the requested length is greater than the array length.
        if (data.length < (offset + length)) {
            Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
        }

        int readlength = 0;

        try {
            semaphoreRead.acquire();
        } catch (InterruptedException e) {
            return readlength;
        }

        // First in first out
        for (int i = 0; i < length; ++i) {
            // Stops at count, so at most min(length, count) bytes are returned.
            if (i == this.count) {
                break;
            }

            data[i + offset] = byteBuffer[(head + i) % size];

            // Count the number of bytes that have been read
            readlength += 1;
        }
        // Advance the index of the start of the active data region within the loop buffer
        head = (head + readlength) % this.size;

        try {
            semaphoreCount.acquire();
        } catch (InterruptedException e) {
            head = (head - readlength + this.size) % this.size; // the bytes stay queued
            semaphoreRead.release();
            return 0;
        }

        this.count -= readlength;

        semaphoreCount.release();
        semaphoreRead.release();

        return readlength;
    }

    /**
     * Reads bytes from the queue
     *
     * @param data the bytes to read from the queue
     * @return the number of elements read
     */
    public int peek(byte[] data) {
        if (data == null) {
            return 0;
        }

        return peek(data, 0, data.length);
    }

    /**
     * Reads the values from the queue with an offset and length. Returns the number of values read. Will peek at but not 'remove' values from the queue.
     *
     * @param data the bytes to read from the queue
     * @param offset
     * @param length
     * @return the number of elements read
     *
     */
    public int peek(byte[] data, int offset, int length) {
        // Avoid null pointer.
        if (data == null) {
            return 0;
        }

        // Warn when the requested length is greater than the array length.
        if (data.length < (offset + length)) {
            Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
        }

        // Copies like read but leaves head and count alone, so repeated peeks return the same
        // bytes.
        int readlength = 0;

        try {
            semaphoreRead.acquire();
        } catch (InterruptedException e) {
            return readlength;
        }

        // First in first out
        for (int i = 0; i < length; ++i) {
            if (i == this.count) {
                break;
            }

            data[i + offset] = byteBuffer[(head + i) % size];

            // Count the number of bytes that have been read
            readlength += 1;
        }

        semaphoreRead.release();

        return readlength;
    }

    /**
     * Advances the head by the length requested. Allows the caller to mark length number of element from the queue as 'read'
     *
     * @param length the number of element from the queue to 'read'.
     * @return always 0
     *
     */
    public int markRead(int length) {
        // Length is not checked against count; callers pass at most what peek returned.
        try {
            semaphoreRead.acquire();
        } catch (InterruptedException e) {
            return 0;
        }

        // Advances the index of the start of the active data region within the loop buffer
        head = (head + length) % this.size;

        try {
            semaphoreCount.acquire();
        } catch (InterruptedException e) {
            head = (head - length + this.size) % this.size; // nothing is marked read
            semaphoreRead.release();
            return 0;
        }

        this.count -= length;

        semaphoreCount.release();
        semaphoreRead.release();

        return 0;
    }

    /**
     * Returns the bytes in the buffer to be used externally
     *
     * @return a copy of the elements in the buffer
     *
     */
    public ByteBuffer readBytes() {
        // Takes the count once: exactly that many bytes are read, and anything appended afterwards
        // stays queued. The returned buffer is still at position 0, ready to read.
        int returnSize = this.count;

        ByteBuffer newBuffer = ByteBuffer.allocate(returnSize);
        newBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] newByteBuffer = newBuffer.array();
        try {
            read(newByteBuffer);
        } catch (Exception e) {
            return newBuffer;
        }

        return newBuffer;
    }

    /**
     * @return the size of the internal circular buffer
     */
    public int getCapacity() {
        return this.size;
    }

}
