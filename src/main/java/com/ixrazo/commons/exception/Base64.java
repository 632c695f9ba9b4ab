package com.ixrazo.commons.exception;

/* Base64 codec for the licence data and the cache format, on the platform's Base64. */

public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String data) throws AppException {
        try {
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new AppException(e.getMessage());
        }
    }

}
