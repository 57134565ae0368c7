/*
 * Counts calls to checkIfReachLimit and throws LimitException once the count exceeds the limit
 * fixed at construction.
 */
package com.seldaria.jmdata;

import java.util.concurrent.atomic.AtomicInteger;

class TimesCheck {

    private AtomicInteger base = new AtomicInteger(0);
    private AtomicInteger limit = new AtomicInteger(0);

    TimesCheck(int limit) {
        this.limit.getAndAdd(limit);
    }

    /**
     * With limit 1, the first call sets base to 1 and passes; the second sets it to 2 and throws,
     * as does every later call.
     */
    public void checkIfReachLimit() {
        base.getAndIncrement();
        if (base.get() > limit.get()) {
            throw new LimitException(limit.get());
        }
    }

    @SuppressWarnings("serial")
    static final class LimitException extends RuntimeException {

        /**
         * @param limit
         */
        public LimitException(int limit) {
            super(String.format("unexcpet limit %d found", limit));
        }
    }

    public static TimesCheck getTimesCheck(int limit) {
        return new TimesCheck(limit);
    }

    public static TimesCheck getOnceTimeLimitCheck() {
        return new TimesCheck(1);
    }

}
