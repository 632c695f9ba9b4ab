// Stand-in for the analytics SDK's (Umeng) log switch (obfuscated name as its caller uses it).
package com.b.a.a;

public final class ar {
    public static boolean a;
}
