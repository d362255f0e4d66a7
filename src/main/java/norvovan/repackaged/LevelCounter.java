/*
 * Holds an int count that threads change concurrently through an AtomicInteger, so increments and
 * decrements from different threads are not lost.
 */
package norvovan.repackaged;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threadsafe counter of requests using a level.
 */
public class LevelCounter {

    private final AtomicInteger count = new AtomicInteger();

    public void increment() {
        count.incrementAndGet();
    }

    public void decrement() {
        count.decrementAndGet();
    }

    public int getCount() {
        return count.get();
    }
}
