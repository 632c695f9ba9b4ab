/*
 * Adds public timing fields to the parameter holder; none are set here.
 */
package com.renrafen.lib.net.params;

public class HttpRequestParamsImplWithConfig extends HttpRequestParamsImpl {

    public long startTime;
    public long endTime;
    public long duration;
}
