package com.galtavo.application.license.key;

/**
 * One application of a bundle answer: its code, its expiry date ({"year":..,"month":..,"day":..})
 * or, when refused, only a message.
 */
public class License {

    private String application;
    /**
     * Null for a refused application, so check it before reading the date.
     */
    private Expire expire;
    private String message;

    public String getApplication() {
        return application;
    }

    public Expire getExpire() {
        return expire;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Expiry date as its year, month (1-12) and day.
     */
    public static class Expire {

        /**
         * Primitive fields read as 0 when absent, and LocalDate.of rejects a 0 month or day.
         */
        private int year;
        private int month;
        private int day;

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }
    }
}
