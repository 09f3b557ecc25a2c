package com.rennevik.legends;

// My repetitive long numerical constants ONE, TWO
class LongConstants {
    /**
     * These fields are not final, so every use reads the current value.
     */
    public static long ONE = 1;
    public static long TWO = 2;
}
