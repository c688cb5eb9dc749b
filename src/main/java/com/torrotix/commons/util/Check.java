package com.torrotix.commons.util;

public class Check {

    /**
     * @throws NullPointerException if the value is null
     */
    public static <T> T nonNull(T value) {
        // The value is returned so the check can be used inline in an assignment or argument.
        if (value == null) {
            throw new NullPointerException("Value must not be null");
        }
        return value;
    }

    private Check() {
    }
}
