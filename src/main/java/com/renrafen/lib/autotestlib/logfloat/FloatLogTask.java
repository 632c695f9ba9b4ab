/*
 * Adds one LogBean to the floating log window, creating that window on demand. The view and its
 * layout parameters live on the shared FloatManager, so every task reuses the same window until
 * removeFloatView clears manager.floatView. After that, the next task builds a fresh FloatView
 * with an empty list. Once the window is attached, run makes it visible, appends the entry,
 * refreshes the adapter and scrolls to the new row.
 */
package com.renrafen.lib.autotestlib.logfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.renrafen.lib.autotestlib.LogBean;

public class FloatLogTask implements Runnable {

    final FloatManager manager;

    final Context context;

    final LogBean logBean;

    public FloatLogTask(FloatManager manager, Context context, LogBean logBean) {
        this.manager = manager;
        this.context = context;
        this.logBean = logBean;
    }

    @Override
    public void run() {
        // A null view means the window was never shown or was removed; either way a new FloatView
        // is built and added.
        if (manager.floatView == null) {
            try {
                WindowManager windowManager = manager.getWindowManager(context);
                int screenWidth = windowManager.getDefaultDisplay().getWidth();
                manager.floatView = new FloatView(context, manager);
                // Layout params survive removal of the view, so size and position are computed
                // only on the first creation and reused afterwards.
                if (manager.layoutParams == null) {
                    manager.layoutParams = new WindowManager.LayoutParams();
                    // The overlay window type needs the overlay permission that FloatManager checks.
                    manager.layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE;
                    manager.layoutParams.format = PixelFormat.RGBA_8888;
                    manager.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    manager.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    // Square window two thirds of the screen width: a 1080-pixel-wide display
                    // gives 720 by 720.
                    manager.layoutParams.width = screenWidth * 2 / 3;
                    manager.layoutParams.height = screenWidth * 2 / 3;
                    manager.layoutParams.x = 0;
                    manager.layoutParams.y = 0;
                }
                windowManager.addView(manager.floatView, manager.layoutParams);
            } catch (Exception e) {
                // On any failure floatView is reset to null, so this entry is dropped and the next
                // task tries to create the window again.
                e.printStackTrace();
                manager.floatView = null;
                return;
            }
        }
        // 显示悬浮窗并追加日志，滚动到最新一条
        FloatView floatView = manager.floatView;
        // The content layout may be GONE on a reused window; it is switched back to VISIBLE before
        // the entry is added.
        if (floatView.windowLayout.getVisibility() == View.GONE) {
            floatView.windowLayout.setVisibility(View.VISIBLE);
        }

        floatView.logs.add(logBean);
        floatView.adapter.notifyDataSetChanged();
        // The list holds at least the entry just added, so size() - 1 is always a valid index, the
        // newest row.
        floatView.logList.smoothScrollToPosition(floatView.logs.size() - 1);
    }
}
