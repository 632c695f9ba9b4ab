/*
 * Owns the state of the floating log window shared with FloatLogTask and FloatView: a cached
 * WindowManager, the current FloatView and its layout params. Static helpers check whether the app
 * may draw overlays and open the system settings screen to ask for it. removeFloatView detaches
 * the view on the main thread and nulls floatView, which tells the next FloatLogTask to rebuild
 * the window.
 */
package com.renrafen.lib.autotestlib.logfloat;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FloatManager {

    /**
     * 用于在线程中创建或移除悬浮窗。
     */
    private WindowManager windowManager;

    /** 上下文 */
    private Context context;

    /** 悬浮窗View的实例 */
    FloatView floatView;

    /** 悬浮窗View的参数 */
    WindowManager.LayoutParams layoutParams;

    public FloatManager(Context context) {
        this.context = context;
    }

    /**
     * Below KITKAT this returns true without checking. Otherwise it calls
     * Settings.canDrawOverlays, which exists only from API 23; where that method is absent, the
     * NoSuchMethodError sends the check to the AppOps fallback.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkOverlayPermission(Context context){
        boolean result = true;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return result;
        try {
            result = Settings.canDrawOverlays(context);
        } catch (NoSuchMethodError e) {
            result = checkOpsPermission(context);
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean checkOpsPermission(Context context){
        boolean result = false;

        try {
            AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOp is looked up by reflection and called with op code 24, the calling uid and
            // this app's package name; any reflection or invocation failure leaves the result
            // false.
            Method op = AppOpsManager.class.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
            Integer mode = (Integer)op.invoke(opsManager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());

            // Only MODE_ALLOWED counts as permitted; every other returned mode gives false.
            if(mode == AppOpsManager.MODE_ALLOWED)
                result = true;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static void requestOverlayPermission(Context context){
        try {
            // The action string is read by reflection, so on a platform without this field the
            // exception is caught, logged and no screen opens.
            Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
            Intent intent = new Intent(field.get(null).toString());
            // NEW_TASK allows starting an activity from a non-activity context such as the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The package: URI points the settings screen at this app's own entry.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the WindowManager on first use; later calls return the cached one and ignore their
     * context. If the lookup throws, null is returned and the next call tries again.
     */
    final WindowManager getWindowManager(Context context) {
        try {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return windowManager;
    }

    /**
     * 将悬浮窗从屏幕上移除。
     */
    public final void removeFloatView(final Context context) {
        // Posting to the main looper lets any thread call this; the null check runs when the task
        // executes, so a second queued removal finds floatView null and does nothing.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (floatView != null) {
                        getWindowManager(context).removeView(floatView);
                        floatView = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
