package com.a.a.a.a.c;

/**
 * A class to carry name of Charset
 */
public final class a_2 {
    private final String a;

    /**
     * Stores the name as given, with no check that the charset exists.
     */
    public a_2(final String a) {
        this.a = a;
    }

}
