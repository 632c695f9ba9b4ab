/*
 * Data holder for one log entry; LogAdapter shows its eventName and eventValue.
 */
package com.renrafen.lib.autotestlib;

public class LogBean {
    public String eventName;
    public String eventValue;
    String tag;
}
