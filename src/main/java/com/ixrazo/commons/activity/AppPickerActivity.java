package com.ixrazo.commons.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ixrazo.commons.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AppPickerActivity extends ListActivity implements DialogInterface.OnCancelListener,
  AdapterView.OnItemClickListener {

  /**
   * Intent extras for output
   */
  public static String extraResultAppName = "extra_result_appname";
  public static String extraResultPkgName = "extra_result_pkgname";
  public static String extraResultActivity = "extra_result_activity";

  /**
   * Intent extras for input
   */
  public static String extraArgument = "extra_argument";
  public static String extraInitAppName = "extra_init_appname";
  public static String extraInitPkgName = "extra_init_pkgname";

  /**
   * Message codes handled by the handler.
   */
  private static final int MSG_LOAD_APP_LIST = 1;
  private static final int MSG_ADD_NEW_APP = 7;
  private static final int MSG_REMOVE_APP = 8;
  private static final int MSG_CHECK_FOR_APP_UPDATES = 9;
  private static final int MSG_LOADING_FINISHED = 11;

  AppListAdapter adapter;

  /**
   * Name and package of the currently selected app.
   */
  String selectedAppName = null;
  String selectedPackage = null;

  /**
   * App info cache
   */
  AppInfoCache cache;

  boolean loading = false;

  /**
   * True until the adapter is first attached to the list.
   */
  boolean firstLoad = true;

  ListView listView;

  /**
   * The handler instance created to send messages
   */
  Handler handler;

  /**
   * The loader thread launched for loading icons/labels for apps
   */
  AppLoader appLoader;

  PackageManager packageManager;

  LayoutInflater layoutInflater;
  boolean cacheSaveAllowed = true;
  String argument = null;

  public AppPickerActivity() {
    cache = new AppInfoCache(this);
    handler = new PickerHandler(this);
  }

  /**
   * Selects the item at the specified position
   *
   * @param i Position of the item to be selected
   */
  final void selectItem(int i) {
    clearSelection();

    ApplicationInfo selectedApp = (ApplicationInfo) adapter.getItem(i);
    selectedAppName = selectedApp.loadLabel(packageManager).toString();
    selectedPackage = selectedApp.packageName;

    // clearSelection has just reset this position, so the toggle leaves it checked.
    adapter.checkedStates.put(i, !adapter.checkedStates.get(i));
  }

  /**
   * Compares the given apps with the cache. Cached packages that are no longer in the list are
   * removed from the adapter.
   *
   * @return true if an app was added or removed
   */
  static boolean hasAppListChanged(AppPickerActivity activity, List list) {
    boolean changed = false;
    if (list != null && !AppInfoCache.isCacheEmpty(activity.cache)) {
      Set cachedPackages = new HashSet();
      // A listed package missing from the cache counts as a change. A cached package missing from
      // the list is removed from the adapter and also counts. A null list or an empty cache
      // returns false and removes nothing.
      for (int i = list.size() - 1; i >= 0; i--) {
        String packageName = ((ApplicationInfo) list.get(i)).packageName;
        if (AppInfoCache.getEntry(activity.cache, packageName) != null) {
          cachedPackages.add(packageName);
        } else {
          changed = true;
        }
      }

      List removedPackages = null;
      for (String packageName : (Set<String>) activity.cache.entries.keySet()) {
        if (!cachedPackages.contains(packageName)) {
          if (removedPackages == null) {
            removedPackages = new ArrayList();
          }
          removedPackages.add(packageName);
          changed = true;
        }
      }

      if (removedPackages != null) {
        activity.adapter.removeApps(removedPackages);
      }
    }
    return changed;
  }

  /**
   * Shows the progress indicator and hands the apps to the adapter.
   */
  static void addApps(AppPickerActivity activity, List list) {
    activity.setProgressBarIndeterminateVisibility(true);
    activity.loading = false;
    activity.adapter.addApps(list);
  }

  /**
   * Clears the highlight of currently selected item.
   */
  final void clearSelection() {
    selectedAppName = null;
    selectedPackage = null;

    // Positions beyond checkedStates' size are skipped. Only rows that currently have child views
    // get their radio button unchecked.
    for (int j = 0; j < listView.getCount(); j++) {
      if (j < adapter.checkedStates.size()) {
        adapter.checkedStates.put(j, false);
      }

      if (j < listView.getChildCount()) {
        RadioButton radioButton =
          (RadioButton) listView.getChildAt(j).findViewById(R.id.app_checked);
        radioButton.setChecked(false);
      }
    }
  }

  static void markLoading(AppPickerActivity activity) {
    activity.loading = true;
  }

  /**
   * Refreshes the adapter; on the first call it is attached to the list and the progress dialog
   * is dismissed.
   */
  static void refreshList(AppPickerActivity activity) {
    activity.adapter.refresh();
    // The adapter is attached to the list only on the first refresh. Later refreshes update the
    // data in place.
    if (activity.firstLoad) {
      activity.firstLoad = false;
      activity.listView.setAdapter(activity.adapter);
      try {
        // dismissDialog throws IllegalArgumentException when dialog 1 was never shown, for example
        // after it was cancelled.
        activity.dismissDialog(1);
      } catch (IllegalArgumentException e) {
        // The dialog is not showing
      }
    }
  }

  static void disableCacheSave(AppPickerActivity activity) {
    activity.cacheSaveAllowed = false;
  }

  static void hideProgress(AppPickerActivity activity) {
    activity.setProgressBarIndeterminateVisibility(false);
  }

  /**
   * Stops a running loader thread and starts a new one for the adapter's apps.
   */
  static void startAppLoader(AppPickerActivity activity) {
    // The running loader is stopped first so that two loaders never work on the same adapter. With
    // an empty app list the new loader is created but never started.
    if (activity.appLoader != null && activity.appLoader.isAlive()) {
      activity.appLoader.stopLoading();
    }
    activity.appLoader = new AppLoader(activity);
    List apps = activity.adapter.getApps();
    if (apps != null && apps.size() > 0) {
      activity.appLoader.loadApps(apps);
    }
  }

  final List getLaunchableApps() {
    List applications = packageManager.getInstalledApplications(0);
    // A null result is treated as no installed apps.
    if (applications == null) {
      return new ArrayList();
    }

    List launchableApps = new ArrayList();

    Intent intent = new Intent("android.intent.action.MAIN");
    // 0x10000000 is FLAG_ACTIVITY_NEW_TASK.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addCategory("android.intent.category.LAUNCHER");

    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
    // An app is kept if any launcher activity's package matches it, ignoring case. It is added at
    // most once, in the order getInstalledApplications returned.
    for (Iterator iterator = applications.iterator(); iterator.hasNext(); ) {
      ApplicationInfo applicationInfo = (ApplicationInfo) iterator.next();
      Iterator resolveIterator = resolveInfos.iterator();
      do {
        if (!resolveIterator.hasNext()) {
          break;
        }
        if (((ResolveInfo) resolveIterator.next()).activityInfo.packageName.equalsIgnoreCase(
          applicationInfo.packageName)) {
          launchableApps.add(applicationInfo);
          break;
        }
      } while (true);
    }

    return launchableApps;
  }

  /**
   * Listeners for the Ok, Clear and Cancel buttons
   */
  private final View.OnClickListener okListener = new OkClickListener(this);
  private final View.OnClickListener clearListener = new ClearClickListener(this);
  private final View.OnClickListener cancelListener = new CancelClickListener(this);

  ///////////////////////////////////////////////////////////////////////////
  //                            Activity Events                            //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Called when the configuration changes
   */
  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The result stays cancelled unless a button listener sets another one, so back or dialog
    // cancel returns RESULT_CANCELED.
    setResult(Activity.RESULT_CANCELED);

    Intent launchIntent = getIntent();
    if (launchIntent == null) {
      finish();
    }

    argument = launchIntent.getStringExtra(extraArgument);

    selectedAppName = launchIntent.getStringExtra(extraInitAppName);
    selectedPackage = launchIntent.getStringExtra(extraInitPkgName);

    packageManager = getPackageManager();
    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_RIGHT_ICON);
    requestWindowFeature(Window.FEATURE_PROGRESS);
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    setContentView(R.layout.app_list);
    // Dialog id 1 is the loading spinner from onCreateDialog. refreshList dismisses it.
    showDialog(1);

    defaultIcon = Resources.getSystem().getDrawable(android.R.drawable.sym_def_app_icon);
    layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    List launchableApps = getLaunchableApps();

    // Create the list adapter
    adapter = new AppListAdapter(this, launchableApps);

    ListView listView = (ListView) findViewById(android.R.id.list);
    listView.setOnItemClickListener(this);
    listView.setSaveEnabled(true);
    listView.setItemsCanFocus(true);
    listView.setOnItemClickListener(this);

    this.listView = listView;

    // Load the cached app list. "disableCache" stays set while the cache is in use, so an
    // interrupted read leaves the cache disabled.
    SharedPreferences prefs = cache.context.getSharedPreferences("AppListInfo.prefs", 0);
    // The default is true, so on first run nothing is read until onDestroy has written the cache
    // once. The flag is set to true before reading and cleared only after the read attempt ends.
    // If the process dies mid-read, the next launch skips the cache.
    boolean disableCache = prefs.getBoolean("disableCache", true);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("disableCache", true);
    editor.commit();
    if (!disableCache) {
      File file = new File(cache.context.getFilesDir(), "AppListInfo.txt");
      if (file.exists()) {
        FileInputStream stream = null;
        try {
          stream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
          Log.w("AppPickerActivity",
            "Error opening file for read operation : " + file + " with exception " + e);
        }

        if (stream != null) {
          boolean failed = false;
          try {
            byte[] buffer = new byte[1024];
            byte[] lengthBytes = new byte[2];
            // Entries read from the file replace anything already cached.
            cache.entries.clear();
            // Each record is a two byte length followed by "package,label"
            while (stream.available() > 0) {
              stream.read(lengthBytes, 0, 2);
              // Big-endian record length: bytes 0x00, 0x1A give 26. A length outside 1..1024 (the
              // buffer size) marks the whole cache as failed.
              int length = (lengthBytes[0] & 0xFF) << 8 | (lengthBytes[1] & 0xFF);
              if (length <= 0 || length > buffer.length) {
                failed = true;
                break;
              }
              stream.read(buffer, 0, length);
              // Only the first two fields are used: "com.a,Foo,Bar" yields the label "Foo". A
              // record with no comma discards the entire cache.
              String[] fields = new String(buffer, 0, length).split(",");
              if (fields.length < 2) {
                failed = true;
                break;
              }
              AppInfoEntry entry = new AppInfoEntry(fields[0], -1, fields[1]);
              cache.entries.put(entry.packageName, entry);
            }
          } catch (IOException e) {
            Log.w("AppPickerActivity", "Failed reading from file : " + file + " with exception : " + e);
            failed = true;
          } finally {
            try {
              stream.close();
            } catch (IOException e) {
              Log.w("AppPickerActivity", "Failed to close file " + file + " with exception : " + e);
              failed = true;
            }
            if (failed) {
              Log.i("AppPickerActivity", "Failed to load cache. Not using cache for now.");
              cache.entries.clear();
            }
          }
        }
      }
      // Reached even after a failed read. In that case the entries were already cleared, so
      // re-enabling the cache only allows the next save to be read.
      editor.putBoolean("disableCache", false);
      editor.commit();
    }

    findViewById(R.id.btn_ok).setOnClickListener(okListener);
    findViewById(R.id.btn_clear).setOnClickListener(clearListener);
    findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
  }

  /**
   * Creates progress dialog for loading
   */
  @Override
  public Dialog onCreateDialog(int i) {
    // Create the dialog
    if (i == 1) {
      final ProgressDialog dialog = new ProgressDialog(this);
      dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      dialog.setMessage(getText(R.string.loading));
      dialog.setIndeterminate(true);
      // Cancelling the loading dialog finishes the activity.
      dialog.setOnCancelListener(this);
      return dialog;
    }
    return null;
  }

  /**
   * Called when this activity is destroyed. Saves the cache; it is only enabled again when the
   * save succeeded.
   */
  @Override
  protected void onDestroy() {
    // The flag is set before writing and cleared only when writeCache reports success. A crashed
    // or failed save therefore keeps the file from being read next time.
    SharedPreferences.Editor editor =
      cache.context.getSharedPreferences("AppListInfo.prefs", 0).edit();
    editor.putBoolean("disableCache", true);
    editor.commit();
    boolean saved = cache.writeCache();
    // The in-memory entries are dropped after the save attempt, whether or not it succeeded.
    cache.entries.clear();
    if (saved) {
      editor.putBoolean("disableCache", false);
      editor.commit();
    }
    super.onDestroy();
  }

  /**
   * Handle cancel events
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    finish();
  }

  /**
   * Handles the list box item click
   */
  @Override
  public void onItemClick(AdapterView adapterView, View rowView, int position, long id) {
    // Clicks outside the adapter's range are ignored.
    if (position >= 0 && position < adapter.getCount()) {
      selectItem(position);
      RadioButton radioButton = (RadioButton) rowView.findViewById(R.id.app_checked);
      radioButton.setChecked(true);
    }
  }

  /**
   * Called when the activity becomes visible to the user
   */
  @Override
  public void onStart() {
    super.onStart();
    // The app list is reloaded every time the activity becomes visible.
    handler.sendEmptyMessage(MSG_LOAD_APP_LIST);
  }

  /**
   * Called when this activity is not visible to the user
   */
  @Override
  public void onStop() {
    super.onStop();

    // The loader is stopped and pending messages are dropped, so no list updates arrive while the
    // activity is not visible.
    if (appLoader != null) {
      appLoader.stopLoading();
    }

    handler.removeMessages(MSG_LOAD_APP_LIST);

    // Promptly remove unsent notifications on exit
    handler.removeMessages(MSG_ADD_NEW_APP);
    handler.removeMessages(MSG_REMOVE_APP);
    handler.removeMessages(MSG_CHECK_FOR_APP_UPDATES);
    handler.removeMessages(MSG_LOADING_FINISHED);
  }

  static Drawable defaultIcon;
}
