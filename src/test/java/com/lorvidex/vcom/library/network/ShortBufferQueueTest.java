/*
 * Checks that a clear interrupted while blocked on the append semaphore does not leave the queue
 * stuck.
 */
package com.lorvidex.vcom.library.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

import org.junit.Test;

public class ShortBufferQueueTest {

    @Test(timeout = 10000)
    public void clearInterruptedWhileWaitingLeavesTheQueueUsable() throws Exception {
        ShortBufferQueue queue = new ShortBufferQueue(8);
        // Stands for an append in progress: clear takes the read semaphore, then waits for this one.
        Field field = ShortBufferQueue.class.getDeclaredField("semaphoreAppend");
        field.setAccessible(true);
        Semaphore appendInProgress = (Semaphore) field.get(queue);
        appendInProgress.acquire();

        Thread clearer = new Thread(queue::clear);
        clearer.start();
        // Spins until clear is parked in Semaphore.acquire, which puts the thread in WAITING, so
        // the interrupt reaches it while it is blocked.
        while (clearer.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        clearer.interrupt();
        clearer.join();
        appendInProgress.release();

        // A full append and read afterwards show the semaphores were given back; if either waited
        // forever, the 10-second timeout would fail the test.
        queue.append(new short[] {1, 2, 3});
        short[] data = new short[3];
        assertEquals(3, queue.read(data));
        assertArrayEquals(new short[] {1, 2, 3}, data);
    }
}
