/*
 * Intercepts each request, rebuilds it with a cache setting from d.a_2 chosen by whether NetUtil
 * reports the network available for HttpManager.appContext, then proceeds down the chain and
 * returns the rebuilt response.
 */
package com.renrafen.lib.net;

import a.aa;
import a.ac;
import a.d;
import a.u;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 对 OkHttp 的 cache 拦截器。
 */
class CacheInterceptor implements u {

    @Override
    public final ac a(u.a_2 chain) throws IOException {
        aa request = chain.a();
        ac response ;

        // 如果网络环境正常，每次请求都进行一次网络请求，保持数据最新。
        if (NetUtil.isNetworkAvailable(HttpManager.appContext)) {

            // 2419200 seconds is 28 days, the same value the offline branch computes as
            // 60*60*24*28; only this online branch also passes 60 seconds to cb.a.
            int maxStale = 2419200; // 最多保留有效时间，单位秒。
            d.a_2 cb = new d.a_2();
            cb.a(60, TimeUnit.SECONDS);
            cb.b(maxStale, TimeUnit.SECONDS);
            request = request.a().a(cb.a()).a();

            response = chain.a(request).b().a();

        }

        // 网络环境不正常，使用 cache。
        else {
            // Here cb.a is not called; instead cb.f is set true alongside the same 28 days passed
            // to cb.b.
            int maxStale = 60 * 60 * 24 * 28; // 最多保留有效时间，单位秒。小于该时间会使用 cache 中的内容。
            d.a_2 cb = new d.a_2();
            cb.b(maxStale, TimeUnit.SECONDS);
            cb.f = true;
            request = request.a().a(cb.a()).a();

            response = chain.a(request).b().a();
        }

        return response;
    }
}
