/*
 * Runnable form of a cached GET: its creator fills the fields, then run calls manager.getRequest
 * with canSerialize true and, when a response comes back, passes its body field g to
 * HttpManager.readBody with the listener.
 */
package com.renrafen.lib.net;

import a.ac;

import android.content.Context;

import com.renrafen.lib.net.params.IHttpRequestParams;

class CachedRequestTask implements Runnable {

    String url;

    IHttpListener listener;

    IHttpRequestParams params;

    @CacheType
    int cacheType;

    HttpManager manager;

    Context context;

    @Override
    public void run() {
        ac respoonse = manager.getRequest(context, url, params, cacheType, true);
        if (respoonse != null) {
            HttpManager.readBody(respoonse.g, listener);
        }
    }

}
