/*
 * Builds the request parameters for a flow request from the app key, FlowConfig values, locale,
 * device id, screen size, build info, first-open time and network type. It then appends every
 * entry of the config's extra map. All the work happens in the constructor, so the values reflect
 * the device state at the moment of construction.
 */
package com.renrafen.lib.flow.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import com.renrafen.lib.device.DeviceId;
import com.renrafen.lib.flow.config.FlowConfig;
import com.renrafen.lib.net.NetUtil;
import com.renrafen.lib.net.params.HttpRequestParamsImpl;

import java.util.Locale;
import java.util.Map;

public class HttpParams extends HttpRequestParamsImpl {

    @SuppressLint("MissingPermission")
    public HttpParams(Context context, FlowConfig config, String appKey) {
        addParam("appid", appKey);
        addParam("referrer", config.getReferrer());
        // Joins the language and country with an underscore; for example "en" and "US" give
        // "en_US".
        addParam("lang", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        addParam("appver", config.getAppVersionCode());
        addParam("spkg", context.getPackageName());
        addParam("cc", Locale.getDefault().getCountry());
        addParam("uid", DeviceId.getDeviceId(context));

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Starts at 0,0, so sw and sh are sent as 0 when no WindowManager is available.
        Point point = new Point(0, 0);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getSize(point);
        }

        addParam("sw", point.x);
        addParam("sh", point.y);
        addParam("brand", Build.BRAND);
        addParam("model", Build.MODEL);
        addParam("os_ver", Build.VERSION.RELEASE);
        addParam("os_vcode", Build.VERSION.SDK_INT);

        long firstOpenTime = config.getFirstOpenTime();
        // Written straight into the inherited params map as a decimal string rather than through
        // addParam.
        params.put("ftime", String.valueOf(firstOpenTime));

        addParam("network", NetUtil.getNetworkType(context));

        // Extra entries are added after all of the fixed keys above.
        for(Map.Entry<String, String> entry : config.getExtra().entrySet()){
            addParam(entry.getKey(), entry.getValue());
        }
    }
}
