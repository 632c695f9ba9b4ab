/*
 * Singleton preference store named __toollib_net_config, built on AbsConfigSharedPreference;
 * HttpManager.buildClient reads the connect, write and read timeout integers from it.
 */
package com.renrafen.lib.net;

import android.content.Context;

import com.renrafen.lib.storage.impl.AbsConfigSharedPreference;

public class NetConfigPreference extends AbsConfigSharedPreference {
    private static volatile NetConfigPreference instance;

    /**
     * These keys match the literal strings buildClient passes to getInt.
     */
    private final String connectTimeoutKey = "connect_timeout";
    private final String writeTimeoutKey = "write_timeout";
    private final String readTimeoutKey = "read_timeout";

    private NetConfigPreference(Context context) {
        super(context);
    }

    /**
     * Double-checked locking on the volatile field creates one instance; only the first caller's
     * context is used, later ones are ignored.
     */
    public static NetConfigPreference getInstance(Context context) {
        if (instance == null) {
            synchronized (NetConfigPreference.class) {
                if (instance == null) {
                    instance = new NetConfigPreference(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected final String getPreferenceName() {
        return "__toollib_net_config";
    }

}
