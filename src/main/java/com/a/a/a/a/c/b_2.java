/*
 * Empty final class with only a public no-argument constructor and no state.
 */
package com.a.a.a.a.c;

public final class b_2 {
    public b_2() {
    }
}
