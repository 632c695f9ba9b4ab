/*
 * Keeps a static JSON object whose "native" array collects every pid passed in. It initialises the
 * ad network with the whole object each time a new pid is added. getIds does the bookkeeping, and
 * initBaiduID acts on its result and then reports privacy consent.
 */
package com.dorroto.sdk.amberadsdk.utils;

import android.content.Context;

import com.renrafen.lib.statistical.privacy.PrivacyManager;
import com.duapps.ad.base.DuAdNetwork;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduIDUtils {

    private static JSONObject ids = null;

    /**
     * Returns true only when id was newly added. A pid already in the array returns false, and a
     * JSONException resets ids to null so the next call builds a new object.
     */
    private static boolean getIds(String id) {
        boolean ret = false;
        try {
            if (ids != null) {
                JSONArray array = ids.optJSONArray("native");
                int n = array.length();
                for (int i = 0; i < n; i++) {
                    String pid = array.getJSONObject(i).optString("pid");
                    if (pid.equals(id))
                        return ret;
                }
                JSONObject object = new JSONObject();
                object.put("pid", id);
                array.put(object);
                ids.put("native", array);
                ret = true;
            } else {
                JSONObject object = new JSONObject();
                object.put("pid", id);
                JSONArray array = new JSONArray();
                array.put(object);
                ids = new JSONObject();
                ids.put("native", array);
                ret = true;
            }
        } catch (JSONException e) {
            ids = null;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 初始化百度sdk
     */
    public static void initBaiduID(Context context, String id) {
        // Repeated calls with the same id skip init, so each distinct id triggers one init that
        // carries all ids seen so far.
        if (getIds(id) && ids != null) {
            DuAdNetwork.init(context, ids.toString());
            // 设置用户是否同意隐私政策协议
            PrivacyManager.getInstance();
            boolean disagreePrivacyPolicy = PrivacyManager.isPrivacyDenied(context);
            // Consent passed is the inverse of the stored denial.
            DuAdNetwork.setConsentStatus(context, !disagreePrivacyPolicy);
        }
    }
}
