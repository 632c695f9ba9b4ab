package com.a.a.a.a.c;

/**
 * A class to carry name of Permissions
 */
public final class c {
    private final String a;
    /**
     * Stores the permission name as given, with no validation or null check.
     */
    public c(final String a) {
        this.a = a;
    }
}
