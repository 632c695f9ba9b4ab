/*
 * Inflates the float_window layout into the overlay view and binds its ListView to a LogAdapter
 * over the logs list that FloatLogTask appends to. Both buttons remove the whole window through
 * FloatManager.removeFloatView; close also sets AutoTestManger.isShowLog to false. Removing the
 * view is how the log is cleared: the next FloatLogTask builds a new FloatView whose list starts
 * empty.
 */
package com.renrafen.lib.autotestlib.logfloat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renrafen.lib.autotestlib.AutoTestManger;
import com.renrafen.lib.autotestlib.LogBean;
import com.renrafen.lib.autotestlib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * FloatView
 *
 */
public class FloatView extends LinearLayout implements View.OnClickListener {

    private Button clearButton;

    private Button closeButton;

    ListView logList;

    /** 数据 */
    List<LogBean> logs;

    public LogAdapter adapter;

    FrameLayout windowLayout;

    private Context context;

    private FloatManager manager;

    public FloatView(Context context, final FloatManager manager) {
        super(context);
        this.context = context;
        this.manager = manager;
        LayoutInflater.from(context).inflate(R.layout.float_window, this);

        windowLayout = (FrameLayout) findViewById(R.id.window_layout);
        clearButton = (Button) findViewById(R.id.clear_log);
        closeButton = (Button) findViewById(R.id.close_log_btn);
        logList = (ListView) findViewById(R.id.log_list);

        // The adapter keeps this same list, so appending here and calling notifyDataSetChanged is
        // enough to show a new row.
        logs = new ArrayList<>();
        adapter = new LogAdapter(this.context, logs);
        logList.setAdapter(adapter);

        clearButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clear discards the window together with its list instead of emptying the list in place,
        // and leaves isShowLog unchanged.
        if (id == R.id.clear_log) {
            manager.removeFloatView(context);
        } else if (id == R.id.close_log_btn && manager != null && context != null) {
            // Close removes the window the same way and additionally sets the static
            // AutoTestManger.isShowLog to false.
            manager.removeFloatView(context);
            AutoTestManger.isShowLog = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
