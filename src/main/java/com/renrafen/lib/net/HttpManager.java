/*
 * Wraps an HTTP client, called OkHttp in its own comments, for synchronous GET and POST calls.
 * getRequest picks a cache setting from the cache type and network state, adds an escaped
 * User-Agent built from app and device details, appends the parameters merged with defaultHeaders
 * as a query string, and runs the call on either a shared client or one built with the parameters'
 * own timeouts; postRequest sends the same parameters as a form body. Every client shares one
 * static disk cache under the app cache directory, and buildClient dereferences the static
 * appContext, so it must be assigned before the first request.
 */
package com.renrafen.lib.net;

import a.a.c_2;
import a.aa;
import a.ab;
import a.ac;
import a.ad;
import a.c;
import a.d;
import a.e;
import a.u;
import a.v;
import a.x;
import a.z;

import android.content.Context;
import android.text.TextUtils;

import com.renrafen.lib.device.DeviceId;
import com.renrafen.lib.net.params.HttpRequestParamsImplWithConfig;
import com.renrafen.lib.net.params.IHttpRequestParams;
import com.renrafen.lib.tools.AppUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 对网络请求相关 OkHttp 的封装。
 */
public class HttpManager {

    /** OkHttp 的 Client。 */
    private x client;

    /** 默认的参数。 */
    private Map<String, String> defaultHeaders = new HashMap<String, String>();

    /** 所有 Client 共用的磁盘缓存。 */
    private static c netCache;

    private static final v FORM_MEDIA_TYPE =
            v.a("application/x-www-form-urlencoded; charset=utf-8");

    private static final v MARKDOWN_MEDIA_TYPE =
            v.a("text/x-markdown; charset=utf-8");

    /** 上下文 */
    static Context appContext;

    // 保存一次即可。
    private String userAgentCache;

    /**
     * Returns the response, or null when the URL is rejected or the call throws IOException.
     * canSerialize true means add the User-Agent and append the query; the retries below pass
     * false because url already carries the query.
     */
    final ac getRequest(Context context, String url, IHttpRequestParams params, @CacheType int cacheType, boolean canSerialize){
        aa.a_2 builder = new aa.a_2();

        // 无网络时，非 0 的缓存类型一律按 1 处理。
        int realCacheType = !NetUtil.isNetworkAvailable(context) && cacheType != 0 ? 1 : cacheType;

        d.a_2 cb = new d.a_2();
        cb.a(300, TimeUnit.SECONDS);
        cb.b(3600, TimeUnit.SECONDS);
        // Offline, any non-zero type becomes 1, so a type 3 request runs as type 1, while type 0
        // stays 0 even offline. Types 0 and 3 set cb.a, types 1 and 2 set cb.f, and any other
        // value adds no cb to the request.
        switch (realCacheType) {
            case 0:
            case 3:
                cb.a = true;
                builder.a(cb.a());
                break;
            case 1:
            case 2:
                cb.f = true;
                builder.a(cb.a());
                break;
            default:
                break;
        }

        if (canSerialize) {
            String userAgent = buildUserAgent(context);
            if (!TextUtils.isEmpty(userAgent)) {
                // 将非 ASCII 字符转为 \\u 形式，全角字符转为半角。
                char[] arr = userAgent.toCharArray();
                StringBuffer uSb = new StringBuffer();
                // Each char is copied as is if Basic Latin, shifted down by 0xfee0 if in the
                // halfwidth and fullwidth forms block, and otherwise written as a backslash-u
                // escape.
                for (int i = 0; i < userAgent.length(); i++) {
                    Character.UnicodeBlock uni = Character.UnicodeBlock.of(arr[i]);
                    if (uni == Character.UnicodeBlock.BASIC_LATIN) {
                        uSb.append(arr[i]);
                    } else if (uni == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                        // Fullwidth A (U+FF21) minus 0xfee0 gives 0x41, a plain A.
                        uSb.append((char) (arr[i] - 0xfee0));
                    } else {
                        String string = Integer.toHexString((short) arr[i]);
                        while (string.length() < 4) {
                            string = "0" + string;
                        }
                        String head = "\\u";
                        StringBuffer sb = new StringBuffer();
                        sb.append(head);
                        sb.append(string);
                        String ret = sb.toString();
                        ret.toLowerCase();
                        if (ret.contains("ffff") && ret.length() >= 10) {
                            ret = ret.replaceAll("ffff", "");
                        }
                        uSb.append(ret);
                    }
                }
                builder.b("User-Agent", uSb.toString());
            }
            // The ? is always added, so with no parameters and no defaults the URL ends in a bare
            // ?.
            url = String.format("%s?%s", url, encodeParams(params));
        }
        try {
            // If builder.a rejects the URL, the exception is logged and null is returned before
            // any call is made.
            builder.a(url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        builder.a("GET", (ab) null);
        aa request = builder.a();

        e call = null;
        // Parameters carrying their own timeouts get a fresh client for this call; all others
        // share the lazily built client.
        if (params instanceof HttpRequestParamsImplWithConfig) {
            HttpRequestParamsImplWithConfig param = (HttpRequestParamsImplWithConfig) params;
            call = z.a(buildClient(param.startTime, param.endTime, param.duration), request, false);
        } else {
            call = z.a(sharedClient(), request, false);
        }

        ac response = null;
        try {
            response = call.b();
            // 请求失败时换一种缓存策略重试。
            if (!response.a()) {
                // The retry uses the caller's cacheType, not realCacheType: type 2 retries as 0
                // and type 3 as 1. The retry's type is 0 or 1, so it never retries again, and with
                // canSerialize false it sends no User-Agent and does not append the query a second
                // time.
                if (cacheType == 2) {
                    response.close();
                    response = getRequest(context, url, params, 0, false);
                } else if (cacheType == 3) {
                    response.close();
                    response = getRequest(context, url, params, 1, false);
                }
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return response;
    }

    /**
     * Sends params as a form-encoded body with the raw, unescaped User-Agent; no cache setting is
     * applied, and an IOException yields null.
     */
    private ac postRequest(Context context, String url, IHttpRequestParams params){
        aa.a_2 requestBuilder = new aa.a_2();
        String userAgent = buildUserAgent(context);
        if (!TextUtils.isEmpty(userAgent)) {
            requestBuilder.b("User-Agent", userAgent);
        }
        requestBuilder.a(url);
        requestBuilder.a("POST", ab.create(FORM_MEDIA_TYPE, encodeParams(params)));

        aa request = requestBuilder.a();

        e call = null;
        if (params instanceof HttpRequestParamsImplWithConfig) {
            HttpRequestParamsImplWithConfig param = (HttpRequestParamsImplWithConfig) params;
            call = z.a(buildClient(param.startTime, param.endTime, param.duration), request, false);
        } else {
            call = z.a(sharedClient(), request, false);
        }

        ac response = null;
        try {
            response = call.b();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Built once with zero overrides, so its timeouts come from NetConfigPreference at that
     * moment; later preference changes do not reach it.
     */
    private synchronized x sharedClient() {
        if (client == null) {
            client = buildClient(0, 0, 0);
        }
        return client;
    }

    /**
     * Static and synchronized, so the first directory passed wins and every client gets that same
     * cache instance.
     */
    private static synchronized c sharedCache(File dir) {
        if (netCache == null) {
            netCache = new c(dir);
        }
        return netCache;
    }

    /**
     * Each positive argument overrides its timeout, otherwise the stored preference or its default
     * in milliseconds is used: startTime feeds connect (default 10000), endTime write (10000),
     * duration read (20000). For example (5000, 0, 0) gives 5000, 10000 and 20000 when nothing is
     * stored.
     */
    private x buildClient(long startTime, long endTime, long duration) {
        long connectTime = startTime > 0 ? startTime : NetConfigPreference.getInstance(appContext).getInt("connect_timeout", 10000);
        long writeTime = endTime > 0 ? endTime : NetConfigPreference.getInstance(appContext).getInt("write_timeout", 10000);
        long readTime = duration > 0 ? duration :  NetConfigPreference.getInstance(appContext).getInt("read_timeout", 20000);

        x.a_2 builder = new x.a_2();
        File cachedir = new File(appContext.getCacheDir(), "net");
        builder.j = sharedCache(cachedir);
        builder.k = null;
        builder.x_2 = c_2.a("timeout", connectTime, TimeUnit.MILLISECONDS);
        builder.z = c_2.a("timeout", writeTime, TimeUnit.MILLISECONDS);
        builder.y = c_2.a("timeout", readTime, TimeUnit.MILLISECONDS);
        // This interceptor rewrites the Cache-Control header of every response it passes on to
        // max-age=2419200, 28 days, whatever the server sent.
        u interceptor = new u() {
            @Override
            public final ac a(u.a_2 chain) throws IOException {
                aa request = chain.a();

                ac.a_2 b = chain.a(request).b();
                b.f.b("Cache-Control");
                String cacheControl = "max-age=2419200";
                return b.a("Cache-Control", cacheControl).a();
            }
        };

        builder.f.add(interceptor);

        return new x(builder);
    }

    /**
     * The fixed part (channel, app name, version code, package, version name and device id, each
     * followed by a space) is computed once and cached; network info is appended fresh on every
     * call.
     */
    private String buildUserAgent(Context context) {
        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(userAgentCache)) {
            StringBuilder builder2 = new StringBuilder(8);
            builder2.append(AppUtil.getChannel(context)).append(" ");
            builder2.append(AppUtil.getAppName(context)).append(" ");
            builder2.append(AppUtil.getVersionCode(context)).append(" ");
            builder2.append(context.getPackageName()).append(" ");// package name.
            builder2.append(AppUtil.getVersionName(context)).append(" ");
            builder2.append(DeviceId.getDeviceId(context)).append(" ");
            userAgentCache = builder2.toString();
        }
        builder.append(userAgentCache);
        builder.append(NetUtil.getNetworkInfo(context));

        return builder.toString();
    }

    /**
     * 对 url 进行编码，主要对多个参数进行编码，防止中文乱码。
     */
    private String encodeParams(IHttpRequestParams paramsCls) {
        // Empty or missing caller parameters fall back to defaultHeaders itself. Otherwise
        // defaults are put into the map returned by getParams() only for keys it lacks and only
        // when both key and value are non-empty: {page=1} with defaults {page=2, uid=7} becomes
        // {page=1, uid=7}.
        Map<String, String> params = null;
        if (paramsCls == null || paramsCls.getParams() == null || paramsCls.getParams().size() == 0) {
            // 有默认的参数
            params = defaultHeaders;
        } else {
            params = paramsCls.getParams();
            for (Map.Entry<String, String> entry : defaultHeaders.entrySet()) {
                if (entry != null
                        && !TextUtils.isEmpty(entry.getKey())
                        && !TextUtils.isEmpty(entry.getValue())
                        && !params.containsKey(entry.getKey())) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return encodeQuery(params);
    }

    /**
     * 对参数进行编码，防止中文乱码。
     */
    private static String encodeQuery(Map<String, String> params) {
        // A null or empty map gives an empty string, so the URL gets only the bare ?.
        if (params == null || params.size() <= 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        try {
            int i = 0;
            for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
                if (i > 0) {
                    sb.append("&");
                }

                Map.Entry<String, String> entry = it.next();
                // Only values are URL-encoded as UTF-8; keys go in unchanged and pairs follow the
                // map's iteration order, e.g. {q=中 文} gives q=%E4%B8%AD+%E6%96%87. UTF-8 is always
                // supported in Java, so the empty catch is not reached.
                sb.append(String.format("%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8")));
                i++;
            }
        } catch (UnsupportedEncodingException e) {
        }

        return sb.toString();
    }

    /**
     * 按 listener 的类型读取响应体。
     */
    static Object readBody(ad body, IHttpListener listener) {

        // Returns null for a null body or listener, for a listener of none of the four
        // subinterfaces, or when reading bytes or a string fails. The first matching subinterface
        // wins, and stream and reader results are returned unread.
        if (body == null || listener == null) {
            return null;
        }

        Object msg = null;
        // byte[]
        if (listener instanceof IHttpBytesListener) {
            try {
                msg = body.bytes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (listener instanceof IHttpInputStreamListener) {
            msg =  body.byteStream();
        } else if (listener instanceof IHttpStrListener) {
            try {
                msg = body.string();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (listener instanceof IHttpReaderListener) {
            msg = body.charStream();
        }
        return msg;
    }

    /**
     * Runnable for a POST: its creator sets the fields, then run calls postRequest and passes the
     * response's g field to readBody.
     */
    static class PostRequestTask implements Runnable{
        HttpManager manager;
        Context context;
        String url;
        IHttpListener listener;

        IHttpRequestParams params;

        @Override
        public void run() {
            ac respoonse = manager.postRequest(context, url, params);
            if (respoonse != null) {
                HttpManager.readBody(respoonse.g, listener);
            }
        }
    }

}
