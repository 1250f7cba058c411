/*
 * Generates increasing serial strings from the clock with atomic updates, so concurrent callers in
 * one process never receive the same value.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 流水号：按毫秒时间递增，同一毫秒内顺延，进程内不重复
 */
public class UUID {

    private static final AtomicLong LAST = new AtomicLong();

    // 批次号的秒（毫秒数取整到秒）加顺序号，同一秒内顺延，进程内不重复
    private static final AtomicLong LAST_BATCH = new AtomicLong();

    private static long nextValue() {
        // Milliseconds are multiplied by 1000, leaving three low digits for values in the same
        // millisecond; taking the max with last + 1 keeps the sequence rising even if the clock
        // goes back.
        long now = System.currentTimeMillis() * 1000;
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }

    /**
     * 唯一序号，如 1700000000000000
     */
    public static String next() {
        return String.valueOf(nextValue());
    }

    /**
     * 批次号：时间（精确到秒）加三位顺序号，如 20240101120000001
     */
    public static String getBatchNumber() {
        // Starts from the current second in milliseconds, and each further call in that second
        // adds 1, so value % 1000 is the counter: the third call in one second gets suffix 002.
        // Past 1000 calls the value carries into the next second's timestamp.
        long value = LAST_BATCH.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() / 1000 * 1000));
        // A new SimpleDateFormat per call avoids sharing a formatter that is not thread-safe; the
        // date uses the JVM's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(value)) + String.format("%03d", value % 1000);
    }
}
