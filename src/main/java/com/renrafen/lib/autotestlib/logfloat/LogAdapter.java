/*
 * Feeds LogBean rows to the floating window's ListView from a list held by reference, the same
 * list FloatView appends to, so count and contents follow that list whenever the ListView asks.
 * Row ids are simply positions. getView recycles row views through a ViewHolder stored as the
 * view's tag and colors the newest two rows green and the rest white.
 */
package com.renrafen.lib.autotestlib.logfloat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrafen.lib.autotestlib.LogBean;
import com.renrafen.lib.autotestlib.R;

import java.util.List;

/**
 * 日志ListView的Adapter
 */
public class LogAdapter extends BaseAdapter {

    private List<LogBean> logs;

    private Context context;

    public LogAdapter(Context context, List<LogBean> list) {
        this.logs = list;
        this.context = context;
    }

    /**
     * Plain List.get, so a position outside 0 to size() - 1 throws IndexOutOfBoundsException.
     */
    private LogBean getLogBean(int position) {
        return logs.get(position);
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Object getItem(int position) {
        return getLogBean(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogBean logBean = getLogBean(position);
        ViewHolder holder;
        // A new row view gets a new holder stored in its tag; a recycled one takes its holder back
        // from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_log_list,
                    parent, false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.eventNameView = (TextView) convertView.findViewById(R.id.event_name);
        holder.eventValueView = (TextView) convertView.findViewById(R.id.event_value);
        // 最后两条日志高亮显示
        if(position > logs.size() - 3){
            holder.eventNameView.setTextColor(context.getResources().getColor(R.color.green));
            holder.eventValueView.setTextColor(context.getResources().getColor(R.color.green));
        }else{
            holder.eventNameView.setTextColor(context.getResources().getColor(R.color.white));
            holder.eventValueView.setTextColor(context.getResources().getColor(R.color.white));
        }
        holder.eventNameView.setText(logBean.eventName);
        holder.eventValueView.setText(logBean.eventValue);
        return convertView;
    }

    class ViewHolder {
        public TextView eventNameView;

        public TextView eventValueView;
    }
}
