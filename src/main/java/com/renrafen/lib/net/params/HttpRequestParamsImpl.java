/*
 * Holds request parameters in an insertion-ordered map exposed through getParams, plus a file map
 * keyed by identity.
 */
package com.renrafen.lib.net.params;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequestParamsImpl implements IHttpRequestParams {

    private LinkedHashMap<String, String> params;
    /**
     * IdentityHashMap compares keys by reference, so two equal names stay separate entries.
     */
    private IdentityHashMap<String, File> files;

    public HttpRequestParamsImpl() {
        this.params = new LinkedHashMap<>();
        this.files = new IdentityHashMap<>();
    }

    @Override
    public final Map<String, String> getParams() {
        // Returns the live map, so changes by callers alter these params.
        return params;
    }
}
