// Stand-in for the platform's DB: ids, and read/write splitting that does nothing here.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.splittingread.RW;

public class DB {

    private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis());

    public static long genLongId(String prefix) {
        return ID.incrementAndGet();
    }

    public static RW rw() {
        return new RW();
    }
}
