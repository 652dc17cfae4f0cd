// Stand-in for the hosting platform's class kd.bos.id.ID,
// written for this project (not the platform's code).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unique ids within this JVM: a counter that starts at the current time in milliseconds.
 */
public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

    private ID() {
    }

    public static String genStringId() {
        return String.valueOf(NEXT.incrementAndGet());
    }
}
