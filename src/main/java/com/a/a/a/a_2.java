/*
 * Declares only fields: static constants that wrap the INTERNET and ACCESS_NETWORK_STATE
 * permission names and the UTF-8 charset name, a static map from strings to a_2 instances, a b_2,
 * and one public instance field.
 */
package com.a.a.a;

import com.a.a.a.a.c.b_2;
import com.a.a.a.a.c.c;

import java.util.HashMap;

public final class a_2
{
    private final static String b = com.a.b.a_2.a();
    private final static com.a.a.a.a.a.a.a_2 c = new com.a.a.a.a.a.a.a_2("AmazonMobileAnalyticsSDK", a_2.b);
    private final static c d = new c("android.permission.INTERNET");

    private final static c e = new c("android.permission.ACCESS_NETWORK_STATE");

    private final static HashMap<String, a_2> f = new HashMap<String, a_2>();

    private final static com.a.a.a.a.c.a_2 g = new com.a.a.a.a.c.a_2("UTF-8");

    private final static b_2 h = new b_2();

    public com.a.a.a.a.b.a_2 a;
}
