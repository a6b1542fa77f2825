package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * The ShortBufferQueue class will be used to allow the transfer of data from one entity to another.
 * This will keep track of the head and tail of the queue so they can be tracked by elements
 * pushing and pulling data on the data queue.
 *
 * This code has been building requiring that the tail of the queue is pointed at the first byte
 * of the next data to be appended to the queue.  The head will point to the first byte of the data
 * in the queue.
 *
 */
public class ShortBufferQueue {

    /**
     * Circular storage: head indexes the oldest element and tail the slot the next append writes.
     * Because head equals tail both when empty and when full, count is what tells the two apart.
     */
    private short[] shortBuffer;
    private volatile int size;
    private volatile int head;
    private volatile int tail;
    private volatile int count;
    /**
     * Append owns tail, read owns head, and count is shared. A writer and a reader can therefore
     * copy at the same time and only meet on semaphoreCount. Fair semaphores hand out permits in
     * arrival order.
     */
    private Semaphore semaphoreAppend                                       = new Semaphore(1, true);
    private Semaphore semaphoreRead                                         = new Semaphore(1, true);
    private Semaphore semaphoreCount                                        = new Semaphore(1, true);

    /**
     * Creates a circular queue of the specified size.
     *
     * @param size - The size to make the queue.
     */
    public ShortBufferQueue(int size) {

        // Size must be greater than zero, because every index below is taken modulo size.
        shortBuffer = new short[size];

        this.size = size;

        head = 0;
        tail = 0;
        count = 0;
    }

    /**
     * This method zeros out the queue and clears the fields.
     */
    public void clear() {

        // SemaphoreCount is taken last here, as in append, read and markRead. That keeps the lock
        // order the same everywhere, so no two paths can each hold what the other waits for.
        int acquired = 0;
        try {
            semaphoreRead.acquire();
            acquired++;
            semaphoreAppend.acquire();
            acquired++;
            semaphoreCount.acquire();
        } catch (InterruptedException e) {

            // Give back the semaphores taken before the interrupt
            if (acquired > 1) {
                semaphoreAppend.release();
            }
            if (acquired > 0) {
                semaphoreRead.release();
            }
            return;
        }

        Arrays.fill(shortBuffer, (short)0);

        head = 0;
        tail = 0;
        count = 0;

        semaphoreRead.release();
        semaphoreAppend.release();
        semaphoreCount.release();
    }

    /**
     * This method will return the current count of the values in the queue.
     */
    public int getCount() {

        // Read without a semaphore; being volatile, the latest written value is seen.
        return count;
    }

    /**
     * This method will append the passed in array into the queue.
     *
     * @param data
     */
    public void append(short[] data) {

        if (data != null) {
            append(data, 0, data.length);
        }
    }

    /**
     * This method will append a portion of the passed in array into the queue.
     *
     * @param data
     */
    public void append(short[] data, int offset, int length) {

        int                 i;

        if (data != null) {

            // This check only logs. The copy below still runs with the given offset and length.
            if (data.length < (offset + length)) {
                Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
            }

            try {
                semaphoreAppend.acquire();
            } catch (InterruptedException e) {

                return;
            }

            // Writes wrap around the end of the array. With size 8, tail 6 and length 4, indices
            // 6, 7, 0 and 1 are written and tail becomes 2.
            for (i = 0; i < length; i++) {

                shortBuffer[(tail + i) % size] = data[i + offset];
            }

            // Now set the tail past the common array
            tail = ((tail + length) % size);

            // Count grows only after the data and tail are in place, so a reader that sees the new
            // count finds the samples already written.
            try {
                semaphoreCount.acquire();
            } catch (InterruptedException e) {

                // Take the tail back, so the samples not counted are not appended either
                tail = ((tail + size - length % size) % size);

                semaphoreAppend.release();

                return;
            }

            count += length;

            // Check to see if there was a buffer overflow
            if (count > size) {
                Debug.outputDebugMessage("Critical error in BufferQueue: buffer overflow error");
            }

            semaphoreCount.release();

            semaphoreAppend.release();
        }
    }

    /**
     * This method will read the data passed over any data that is within the queue.
     *
     * @param data
     */
    public int read(short[] data) {

        int                                 readlength;

        if (data != null) {

            readlength = read(data, 0, data.length);
        } else {
           readlength = 0;
        }

        return readlength;
    }

    /**
     * This method will read a portion of the passed over any data that is within the queue.
     *
     * @param data
     */
    public int read(short[] data, int offset, int length) {

        int                                 i;
        int                                 readlength;

        if (data == null) {

            readlength = 0;
        } else {

            if (data.length < (offset + length)) {
                Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
            }

            readlength = 0;

            try {
                semaphoreRead.acquire();
            } catch (InterruptedException e) {

                return readlength;
            }

            // Copies at most the smaller of length and the current count. An empty queue returns
            // 0.
            for (i = 0; (i < length) && (i != count); i++) {

                data[i + offset] = shortBuffer[(head + i) % size];

                readlength++;
            }

            // Now set the head past the bytes that were just read
            head = ((head + readlength) % size);

            try {
                semaphoreCount.acquire();
            } catch (InterruptedException e) {

                // Take the head back, so the samples not counted as read stay in the queue
                head = ((head + size - readlength % size) % size);

                semaphoreRead.release();

                return 0;
            }

            count -= readlength;

            semaphoreCount.release();

            semaphoreRead.release();
        }

        return readlength;
    }

    /**
     * This method will peek data passed over any data that is within the queue.
     *
     * @param data
     */
    public int peek(short[] data) {

        int                                 readlength;

        if (data != null) {

            readlength = peek(data, 0, data.length);
        } else {
            readlength = 0;
        }

        return readlength;
    }

    /**
     * This method will peek a portion of the passed over any data that is within the queue.  This
     * method does not update the count or head variables for the buffer after the operation.  The
     * caller is responsible for marking the data as read by making a call to markRead().
     *
     * @param data
     */
    public int peek(short[] data, int offset, int length) {

        int                                 i;
        int                                 readlength;

        if (data == null) {

            readlength = 0;
        } else {

            if (data.length < (offset + length)) {
                Debug.outputDebugMessage("Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array.");
            }

            readlength = 0;

            try {
                semaphoreRead.acquire();
            } catch (InterruptedException e) {

                return readlength;
            }

            // Same copy as read, but head and count stay put. Holding semaphoreRead keeps another
            // reader from moving head mid-copy.
            for (i = 0; (i < length) && (i != count); i++) {

                data[i + offset] = shortBuffer[(head + i) % size];

                readlength++;
            }

            semaphoreRead.release();
        }

        return readlength;
    }

    /**
     * This method will mark the data read within the queue.
     *
     * @return 0 - always.
     */
    public int markRead(int length) {

        // Length should be no more than the number a preceding peek returned, since it is not
        // bounded by count here.
        try {
            semaphoreRead.acquire();
        } catch (InterruptedException e) {

            return 0;
        }

        // Now set the head past the bytes that were just read
        head = ((head + length) % size);

        try {
            semaphoreCount.acquire();
        } catch (InterruptedException e) {

            // Take the head back, so the samples not counted as read stay in the queue
            head = ((head + size - length % size) % size);

            semaphoreRead.release();

            return 0;
        }

        count -= length;

        semaphoreCount.release();

        semaphoreRead.release();

        return 0;
    }

    /**
     * Returns the capacity of the queue.
     */
    public int getCapacity() {
        return this.size;
    }
}
