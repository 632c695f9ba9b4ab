package com.ixrazo.commons.activity;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixrazo.commons.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of the app picker: icon, label and a radio button for the selected app. Labels come from
 * the cache; until the loader has an app's label, its package name is shown.
 */
final class AppListAdapter extends BaseAdapter {
  private final AppPickerActivity activity;
  private final List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
  final Map<String, Drawable> icons = new HashMap<String, Drawable>();
  final SparseBooleanArray checkedStates = new SparseBooleanArray();

  AppListAdapter(AppPickerActivity activity, List list) {
    this.activity = activity;
    addApps(list);
  }

  /**
   * Adds the apps not yet listed; the app named by the activity's selected package is checked.
   */
  final void addApps(List list) {
    for (Object o : list) {
      ApplicationInfo app = (ApplicationInfo) o;
      if (indexOf(app.packageName) < 0) {
        apps.add(app);
        checkedStates.put(apps.size() - 1, app.packageName.equals(activity.selectedPackage));
      }
    }
  }

  final void removeApps(List packages) {
    for (Object o : packages) {
      int i = indexOf((String) o);
      if (i >= 0) {
        apps.remove(i);
        // Checked states are kept by position, so the ones after i move up.
        for (int j = i; j < apps.size(); j++) {
          checkedStates.put(j, checkedStates.get(j + 1));
        }
        checkedStates.delete(apps.size());
      }
    }
  }

  private int indexOf(String packageName) {
    for (int i = 0; i < apps.size(); i++) {
      if (apps.get(i).packageName.equals(packageName)) {
        return i;
      }
    }
    return -1;
  }

  final List getApps() {
    return new ArrayList<ApplicationInfo>(apps);
  }

  final void refresh() {
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return apps.size();
  }

  @Override
  public Object getItem(int position) {
    return apps.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView != null ? convertView
      : activity.layoutInflater.inflate(R.layout.app_item, parent, false);
    ApplicationInfo app = apps.get(position);
    AppInfoEntry entry = AppInfoCache.getEntry(activity.cache, app.packageName);
    ((TextView) row.findViewById(R.id.app_name)).setText(entry != null ? entry.label : app.packageName);
    Drawable icon;
    synchronized (icons) {
      icon = icons.get(app.packageName);
    }
    ((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(icon != null ? icon : AppPickerActivity.defaultIcon);
    ((RadioButton) row.findViewById(R.id.app_checked)).setChecked(checkedStates.get(position));
    return row;
  }
}
