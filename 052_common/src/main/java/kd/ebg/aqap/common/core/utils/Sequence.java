/*
 * Builds numeric serial numbers from the current time text plus a zero-padded counter, with one
 * Generator for each length. Each Generator is synchronized, resets its counter whenever the time
 * text changes, and sleeps while the counter for the current time text is used up.
 */
package kd.ebg.aqap.common.core.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 流水号生成器
 * 流水号由当前时间加序号组成，全为数字；同一长度的流水号在本进程内不重复
 */
public class Sequence {

    /**
     * Lengths come from time text plus counter: 6+2=8, 12+2=14, 15+1=16, 17+1=18 and 17+3=20.
     */
    private static final Generator SEQ_8 = new Generator("HHmmss", 2);
    private static final Generator SEQ_14 = new Generator("yyMMddHHmmss", 2);
    private static final Generator SEQ_16 = new Generator("yyMMddHHmmssSSS", 1);
    private static final Generator SEQ_18 = new Generator("yyyyMMddHHmmssSSS", 1);
    private static final Generator SEQ_20 = new Generator("yyyyMMddHHmmssSSS", 3);

    /**
     * 20位流水号，如 20240305142501123001
     */
    public static String genSequence() {
        return SEQ_20.next();
    }

    /**
     * 8位流水号：时分秒加2位序号，一天内不重复
     */
    public static String gen8Sequence() {
        return SEQ_8.next();
    }

    /**
     * 14位流水号：年月日时分秒（两位年）加2位序号
     */
    public static String gen14Sequence() {
        return SEQ_14.next();
    }

    /**
     * 16位流水号：年月日时分秒毫秒（两位年）加1位序号
     */
    public static String gen16Sequence() {
        return SEQ_16.next();
    }

    /**
     * 18位流水号：年月日时分秒毫秒加1位序号
     */
    public static String gen18Sequence() {
        return SEQ_18.next();
    }

    /**
     * Numbers the values of one time text. When the counter runs out within one time text, the
     * next value waits for the clock to move on, so values never repeat.
     */
    private static class Generator {
        private final DateTimeFormatter formatter;
        private final int counterDigits;
        private final int counterLimit;
        /**
         * Holds the time text the counter belongs to; a different text resets the counter.
         */
        private String lastTime = "";
        private int counter;

        Generator(String pattern, int counterDigits) {
            this.formatter = DateTimeFormatter.ofPattern(pattern);
            this.counterDigits = counterDigits;
            // 10 to the power of counterDigits: 2 digits allow 100 values per time text, numbered
            // 00 to 99.
            this.counterLimit = (int) Math.pow(10, counterDigits);
        }

        /**
         * Synchronized, so two threads never receive the same counter value for the same time
         * text.
         */
        synchronized String next() {
            while (true) {
                String time = LocalDateTime.now().format(formatter);
                if (!time.equals(lastTime)) {
                    lastTime = time;
                    counter = 0;
                }
                // For example, with SEQ_8 the 101st call in one second finds counter at 100 and
                // sleeps until the seconds change. That wait can approach a whole second.
                if (counter < counterLimit) {
                    return time + String.format("%0" + counterDigits + "d", counter++);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Restores the flag and keeps looping, so an interrupted caller still waits
                    // until the time text changes.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
