/*
 * Turns a JSON response body into a single FlowMessage, or into a failure report sent to the
 * channel's onParseFailed with an error code. parseMessage reads only the first entry of the "msg"
 * array. It rejects that entry when its id is in FlowManager's history or when the package named
 * in its link is already installed. Otherwise it converts the UTC start and end strings to epoch
 * seconds and downloads the icon and image through HttpManager before filling a
 * FlowMessage.Builder. Each rejection path reports once and returns null, so callers get either a
 * filled message or null.
 */
package com.renrafen.lib.flow.impl;

import a.z;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.renrafen.lib.flow.FlowManager;
import com.renrafen.lib.flow.callback.CallbackInfo;
import com.renrafen.lib.flow.channel.IFlowChannel;
import com.renrafen.lib.flow.mesage.FlowMessage;
import com.renrafen.lib.net.HttpManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowMessageParser {

    // Extracts the package name from a store link such as "...?id=com.example.app".
    private static final Pattern packageIdPattern = Pattern.compile(".+id=([a-zA-Z0-9._]+).*");

    /**
     * Returns null on every failure path. The error codes sent to the channel are 1 for a status
     * other than "ok", 2 for an empty "msg" array, 3 for an id already in history, 5 for an
     * installed package, and 4 for any JSONException, such as a missing "msg" array or a body that
     * is not a JSON object.
     */
    public static FlowMessage parseMessage(Context context, IFlowChannel channel,
                                           String bodyString, String appKey, int saveType) {
        FlowMessage message = null;
        try {
            JSONObject bodyObject = new JSONObject(bodyString);
            String status = bodyObject.optString("status");
            if (!TextUtils.equals(status, "ok")) {
                channel.onParseFailed(new CallbackInfo.Builder(channel.getChannelId(), appKey, 5)
                        .saveType(saveType)
                        .errorCode(1)
                        .errorMessage("status not ok:" + status)
                        .build());
                return null;
            }
            JSONArray msgArray = bodyObject.getJSONArray("msg");
            if (msgArray.length() <= 0) {
                channel.onParseFailed(new CallbackInfo.Builder(channel.getChannelId(), appKey, 5)
                        .saveType(saveType)
                        .errorCode(2)
                        .errorMessage("message length < 0 ")
                        .build());
                return null;
            }
            // Entries after the first one in the array are ignored.
            JSONObject msgObj = msgArray.getJSONObject(0);

            // Not show current flow message if it in the history push cache.
            int id = msgObj.optInt("id");
            if (FlowManager.getInstance().inHistory(context, id)) {
                channel.onParseFailed(new CallbackInfo.Builder(channel.getChannelId(), appKey, 5)
                        .saveType(saveType)
                        .errorCode(3)
                        .errorMessage("message is pushed")
                        .build());
                return null;
            }

            int startTime = 0;
            int endTime = 0;

            // The pattern is parsed in UTC whatever the device time zone is, so the same string
            // gives the same epoch second on every device.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            String start = msgObj.optString("start");
            try {
                // Milliseconds are divided by 1000 and narrowed to int seconds. A missing or
                // unparsable start throws ParseException, which leaves startTime at 0.
                startTime = (int) (sdf.parse(start).getTime() / 1000);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            String end = msgObj.optString("end");
            // If end is empty or malformed, endTime stays 0.
            try {
                endTime = (int) (sdf.parse(end).getTime() / 1000);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }

            // The link is also the source of the package name that is used for the install check.
            String pkgLink = msgObj.optString("link");

            // This check runs before the bitmaps are fetched, so a message for an installed
            // package makes no image requests.
            if (isPackageInstalled(context, pkgLink)) {
                channel.onParseFailed(new CallbackInfo.Builder(channel.getChannelId(), appKey, 5)
                        .saveType(saveType)
                        .errorCode(5)
                        .errorMessage("pkg is installed")
                        .build());
                return null;
            }

            FlowMessage.Builder baseMessage = new FlowMessage.Builder()
                    .appKey(appKey)
                    .channelId(channel.getChannelId())
                    .groupId(msgObj.optString("gid"))
                    .id(id)
                    .probability(msgObj.optInt("prob"))
                    .title(msgObj.optString("title"))
                    .description(msgObj.optString("description"))
                    .link(pkgLink)
                    .callToAction(msgObj.optString("call_to_action"))
                    .iconUrl(msgObj.optString("icon"))
                    .imageUrl(msgObj.optString("image"))
                    .startTime(startTime)
                    .endTime(endTime)
                    .iconBitmap(downloadBitmap(context, msgObj.optString("icon")))
                    .imageBitmap(downloadBitmap(context, msgObj.optString("image")));

            message = baseMessage.message;

            return message;
        } catch (JSONException e) {
            e.printStackTrace();
            channel.onParseFailed(new CallbackInfo.Builder(channel.getChannelId(), appKey, 5)
                    .saveType(saveType)
                    .errorCode(4)
                    .errorMessage("parser json error")
                    .build());
            return null;
        }
    }

    private static boolean isPackageInstalled(Context context, String pkgLink) {
        if (!TextUtils.isEmpty(pkgLink)) {
            Matcher matcher = packageIdPattern.matcher(pkgLink);
            if (matcher.find()) {
                String packageName = matcher.group(1);

                PackageManager pm = context.getPackageManager();
                try {
                    if (pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) != null) {
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns a decoded bitmap only when the request returns a response that passes its a() check
     * and yields a stream. In every other case it returns null, including an OutOfMemoryError
     * during decoding, whose stack trace is logged line by line under the tag FlowPushLib.
     */
    private static Bitmap downloadBitmap(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpManager httpManager;
        InputStream inputStream = null;
        try {
            httpManager = HttpManager.getInstance(context);
            z response = httpManager.request(context, url, null, httpManager.defaultMethod, true);
            if (response != null && response.a()) {
                inputStream = response.g.d();
            } else if (response != null && response.g != null) {
                response.g.close();
            }

            if (inputStream != null) {
                return BitmapFactory.decodeStream(inputStream);
            }

        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            Log.d("FlowPushLib", "OutOfMemoryError:");
            for (StackTraceElement stack : ex.getStackTrace()) {
                if (stack != null) {
                    Log.d("FlowPushLib", "         " + stack.toString());
                }
            }
        } finally {
            // The stream is closed after decodeStream has finished, and also when decoding throws
            // OutOfMemoryError.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
