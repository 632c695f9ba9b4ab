/*
 * An abstract Android list screen that scans one skin folder on external storage and shows each
 * skin with its thumbnail, title, author and link. Tapping a row opens a quick-action popup to
 * choose, delete or open a store page. onResume starts SkinListLoadTask, which rebuilds
 * SkinRegistry on a background thread and then posts a refresh message; the handler passes the
 * names to SkinAdapter, which sorts them, and reveals the list. Thumbnails load on one background
 * thread that pops tasks from a stack, caches drawables in soft references and posts results to
 * the UI thread. Subclasses must set settings in configureSkinType, which runs before onCreate
 * uses it.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.commons.view.QuickActionItem;
import com.ixrazo.commons.view.QuickActionPopup;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.regex.Pattern;

public abstract class SkinListBase extends Activity
        implements DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {
    private static final String TAG = "SkinListBase";
    /**
     * Accepted values of the skin_type intent extra; each selects one of the folder names below
     * and the matching saved skin setting.
     */
    private static final String SKIN_TYPE_CLOCK = "skin_clock";
    private static final String SKIN_TYPE_WEATHER = "skin_weather";
    private static final String SKIN_TYPE_BATTERY = "skin_battery";
    /**
     * Subfolder names, under the app's directory on external storage, that hold one directory per
     * skin of each type.
     */
    private static final String SKIN_PATH_CLOCK = "clockskins";
    private static final String SKIN_PATH_WEATHER = "weatherskins";
    private static final String SKIN_PATH_BATTERY = "batteryskins";
    /**
     * Message codes for handler; only MESSAGE_REFRESH is handled, and cancelRefresh removes all of
     * them.
     */
    private static final int MESSAGE_REFRESH = 1;
    private static final int MESSAGE_THUMBNAIL = 2;
    private static final int MESSAGE_THUMBNAIL_DONE = 3;
    private static final int MESSAGE_THUMBNAIL_ERROR = 4;
    private static final int DIALOG_PROCESSING = 1;
    /**
     * Cap on skins from storage that are listed when isPremium returned false; the built-in
     * default skin is not counted.
     */
    private static final int MAX_SKINS_TO_SHOW = 10;
    /**
     * Static so the static nested Skin class can build its file paths and default title; onCreate
     * sets both from the intent.
     */
    private static String skinType;
    private static String skinFolder;
    /**
     * Shown for the built-in default skin, which has no folder on storage.
     */
    private static Drawable defaultThumbnail;
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * Must be assigned by the subclass in configureSkinType; onCreate dereferences it right after
     * that call.
     */
    protected WidgetPreferences settings = null;
    private SkinAdapter skinAdapter;
    private SkinManager skinManager = null;
    /**
     * Name of the skin in use for this type; getView replaces null or blank with "default", and
     * the delete action refuses to remove it.
     */
    private String currentSkin = null;
    /**
     * Created once in onCreate and reused by every popup; onItemClick replaces their click
     * listeners on each tap to bind the tapped skin.
     */
    private QuickActionItem deleteButton;
    private QuickActionItem chooseButton;
    private QuickActionItem giftButton;

    /**
     * Filled by the load task on a background thread and read by the adapter on the UI thread; its
     * methods synchronize on the registry.
     */
    SkinRegistry skinRegistry = new SkinRegistry();

    boolean premium = false;
    /**
     * The adapter is attached to the list only on the first refresh; later refreshes only replace
     * its data.
     */
    private boolean firstLoad = true;
    private ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
    /**
     * Set by the load task when the cap cut the scan short, and read in its onPostExecute to warn
     * the user.
     */
    boolean listTruncated = false;

    /**
     * Bound to the looper of the thread that creates the activity, so refresh work runs on the UI
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REFRESH:
                    // Hands over a copy of the registry's names; setSkinNames sorts them and
                    // records each skin's sorted position.
                    skinAdapter.setSkinNames(skinRegistry.getSkinNames());
                    if (firstLoad) {
                        firstLoad = false;
                        listView.setAdapter(skinAdapter);
                    }
                    showList();
                    break;
            }
        }
    };

    /**
     * Called first in onCreate; must set settings, which the rest of onCreate uses.
     */
    public abstract void configureSkinType();

    /**
     * Receives the skin's style value when a clock skin is chosen and the style setting is in use.
     */
    public abstract void applySkin(String skinId);

    /**
     * Read once in onCreate; false limits the list to MAX_SKINS_TO_SHOW skins from storage.
     */
    public abstract boolean isPremium();

    /**
     * Service started with the UPDATE_ALL action after a skin is applied, so widgets redraw.
     */
    public abstract Class<?> getUpdateServiceClass();

    /**
     * Drops pending handler messages so a refresh queued before onStop doesn't touch the list
     * afterwards.
     */
    private void cancelRefresh() {
        handler.removeMessages(MESSAGE_REFRESH);
        handler.removeMessages(MESSAGE_THUMBNAIL);
        handler.removeMessages(MESSAGE_THUMBNAIL_DONE);
        handler.removeMessages(MESSAGE_THUMBNAIL_ERROR);
        handler.removeMessages(5);
    }

    private void requestRefresh() {
        handler.sendEmptyMessage(MESSAGE_REFRESH);
    }

    /**
     * Removing before posting collapses repeated calls into one pending refresh; it redisplays the
     * registry but does not rescan storage.
     */
    public final void reloadSkins() {
        cancelRefresh();
        requestRefresh();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }

        // Must run before anything below touches settings.
        configureSkinType();

        CrashReporter.initRelease(this, settings.isUsageErrorReportingEnabled());

        WidgetUtils.setAppLocale(this, settings.getAppLocale());

        premium = isPremium();

        setContentView(R.layout.skin_list);

        skinManager = new SkinManager(this, settings);
        skinType = intent.getStringExtra("skin_type");

        // The extra selects the storage folder and the saved setting that names the current skin;
        // any other value ends the activity.
        if (SKIN_TYPE_CLOCK.equals(skinType)) {
            skinFolder = SKIN_PATH_CLOCK;
            currentSkin = settings.getClockSkin();
        } else if (SKIN_TYPE_WEATHER.equals(skinType)) {
            skinFolder = SKIN_PATH_WEATHER;
            currentSkin = settings.getWeatherSkin();
        } else if (SKIN_TYPE_BATTERY.equals(skinType)) {
            skinFolder = SKIN_PATH_BATTERY;
            currentSkin = settings.getBatterySkin();
        } else {
            finish();
        }

        defaultThumbnail = getResources().getDrawable(R.drawable.thumbnail);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        skinAdapter = new SkinAdapter();
        ListView list = (ListView) findViewById(R.id.list_view);
        list.setOnItemClickListener(this);
        list.setSaveEnabled(true);
        list.setItemsCanFocus(true);
        list.setFastScrollEnabled(true);
        list.setOnItemClickListener(this);
        listView = list;

        // Only icons are set here; listeners are bound per tap in onItemClick.
        chooseButton = new QuickActionItem();
        chooseButton.icon = getResources().getDrawable(R.drawable.btn_choose_selector);
        giftButton = new QuickActionItem();
        giftButton.icon = getResources().getDrawable(R.drawable.btn_gift_selector);
        deleteButton = new QuickActionItem();
        deleteButton.icon = getResources().getDrawable(R.drawable.btn_delete_selector);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROCESSING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle(R.string.please_wait);
                progressDialog.setMessage(getString(R.string.processing));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        final QuickActionPopup popup = new QuickActionPopup(view);
        final String skinName = skinAdapter.getSkinName(position);
        if (skinName == null) {
            return;
        }
        final Skin skin = skinRegistry.getSkin(skinName);
        if (skin == null) {
            return;
        }

        chooseButton.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clock skins also carry a style and text color; weather and battery skins only
                // save their name.
                if (SKIN_TYPE_CLOCK.equals(skinType)) {
                    settings.setClockSkin(skin.name);
                    String style = skin.style;
                    try {
                        // Any exception in style or color handling is swallowed, so the skin name
                        // stays saved and the caches below are still cleared.
                        if (settings.isClockSkinStyleUsed() && !TextUtils.isEmpty(style)) {
                            applySkin(style);
                        }

                        // Maps the style to the stored clock_skin_style number: "flip" gives 2,
                        // "classic" or "new" gives 1, anything else, empty included, gives 0.
                        if ("flip".equals(style)) {
                            settings.setInt("clock_skin_style", 2);
                        } else if ("classic".equals(style) || "new".equals(style)) {
                            settings.setInt("clock_skin_style", 1);
                        } else {
                            settings.setInt("clock_skin_style", 0);
                        }

                        String color = skin.color;
                        // Only a value starting with "#" is used; Color.parseColor throws on a
                        // string it can't parse, and the catch below absorbs that.
                        if (settings.isClockSkinColorUsed() && !TextUtils.isEmpty(color) && color.startsWith("#")) {
                            // Expand "#rrggbb" to an opaque "#ffrrggbb"
                            String hex = color.substring(1);
                            // For example "#00ff00" becomes "#ff00ff00"; an eight-digit value is
                            // passed through as is.
                            if (hex.length() == 6) {
                                color = "#ff" + hex;
                            }
                            settings.setWidgetTextColor(Color.parseColor(color));
                        }
                    } catch (Exception e) {
                    }

                    // Both background caches are cleared so the next render is built from the
                    // newly chosen skin.
                    skinManager.clearBackgroundCache();
                    settings.clearBackgroundCache();
                } else if (SKIN_TYPE_WEATHER.equals(skinType)) {
                    settings.setWeatherSkin(skin.name);
                } else if (SKIN_TYPE_BATTERY.equals(skinType)) {
                    settings.setBatterySkin(skin.name);
                } else {
                    return;
                }

                // Updating currentSkin and notifying redraws the rows, moving the "current" label
                // to the chosen skin.
                currentSkin = skin.name;
                skinAdapter.notifyDataSetChanged();

                // With storage mounted, the apply task clears cached files off the UI thread and
                // starts the update service when done; otherwise the service is started here right
                // away.
                if (WidgetUtils.isExternalStorageMounted()) {
                    try {
                        // The title is what the task's completion toast shows.
                        new SkinApplyTask().execute(skin.title);
                    } catch (Exception e) {
                        Toast.makeText(SkinListBase.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (SKIN_TYPE_CLOCK.equals(skinType)) {
                        settings.setWidgetAlpha(100);
                    }
                    Intent intent = new Intent(SkinListBase.this, getUpdateServiceClass());
                    intent.setAction("com.ixrazo.fancywidgets.UPDATE_ALL");
                    startService(intent);
                    Toast.makeText(SkinListBase.this, getString(R.string.skin_applied, skin.title), Toast.LENGTH_SHORT).show();
                }

                popup.dismiss();
            }
        };
        popup.addItem(chooseButton);

        deleteButton.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default skin has no folder and the current skin is still in use, so both are
                // refused before anything is deleted.
                if ((skin.name != null) && (skin.name.equals("default"))) {
                    Toast.makeText(SkinListBase.this, R.string.cant_delete_default_skin_msg, Toast.LENGTH_SHORT).show();
                } else if ((currentSkin != null) && (currentSkin.equals(skin.name))) {
                    Toast.makeText(SkinListBase.this, R.string.cant_delete_current_skin_msg, Toast.LENGTH_SHORT).show();
                } else if (WidgetUtils.deleteRecursively(new File(Environment.getExternalStorageDirectory(),
                        "/Android/data/fancywidgets/" + skinFolder + "/" + skin.name))) {
                    // Only after the folder is removed is the skin dropped from the registry and
                    // the list redrawn; if deletion fails, an error toast appears and the popup
                    // stays open.
                    Toast.makeText(SkinListBase.this, getString(R.string.skin_deleted, skin.title), Toast.LENGTH_SHORT).show();
                    skinRegistry.removeSkin(skinName);
                    reloadSkins();

                    // When hosted in a tabbed skin browser, the deleted name is passed to it
                    // through addPendingSkin.
                    Activity parent = getParent();
                    if (parent != null && parent instanceof TabbedSkinBrowserBase) {
                        TabbedSkinBrowserBase skinBrowser = (TabbedSkinBrowserBase) parent;
                        skinBrowser.addPendingSkin(skin.name);
                    }
                    popup.dismiss();
                } else {
                    Toast.makeText(SkinListBase.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                }
            }
        };
        popup.addItem(deleteButton);

        // Tries the market: scheme first and falls back to the web address when no activity
        // handles it; if neither resolves, the tap only closes the popup.
        giftButton.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=mobi.infolife.ezweather.widget.weather.galaxy.widget"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=mobi.infolife.ezweather.widget.weather.galaxy.widget"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                    }
                }
                popup.dismiss();
            }
        };

        popup.addItem(giftButton);

        popup.show();
    }

    /**
     * Reverses the loading state set in onResume: hides the full-screen spinner, shows the list
     * container and stops the title-bar progress indicator.
     */
    private void showList() {
        View progressView = findViewById(R.id.fullscreen_loading_indicator);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        View listView = findViewById(R.id.asset_list);
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }

        // Inside a tab host, the progress indicator belongs to the parent activity's window.
        Activity parent = getParent();
        if (parent == null) {
            parent = this;
        }
        parent.setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!WidgetUtils.isExternalStorageMounted()) {
            Toast.makeText(this, R.string.sd_card_error, Toast.LENGTH_SHORT).show();
        }

        View progressView = findViewById(R.id.fullscreen_loading_indicator);
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        View listView = findViewById(R.id.asset_list);
        if (listView != null) {
            listView.setVisibility(View.INVISIBLE);
        }

        Activity parent = getParent();
        if (parent == null) {
            parent = this;
        }
        parent.setProgressBarIndeterminateVisibility(true);

        // If the task can't be queued, execute throws; the list is then shown with whatever the
        // adapter already holds.
        try {
            new SkinListLoadTask().execute();
        } catch (Exception e) {
            Log.w(TAG, "Failed to refresh skin list.");
            showList();
            Toast.makeText(this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a refresh queued by a load task that finished just before the screen went away.
        cancelRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupting the loader thread ends its loop: a wait in progress throws
        // InterruptedException, and otherwise the interrupted check after the current task stops
        // it.
        thumbnailLoader.loaderThread.interrupt();
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static final class ViewHolder {
        TextView title;
        ImageView thumbnail;
        TextView author;
        TextView url;
        TextView count;
        TextView state;
    }

    /**
     * Backs the list with a sorted copy of skin names; row content is looked up in the registry
     * when each row is bound.
     */
    final class SkinAdapter extends BaseAdapter {
        List<String> skinNames;
        SkinNameComparator comparator = new SkinNameComparator();

        /**
         * Copies the names so later registry changes don't alter the shown order, sorts them with
         * SkinNameComparator and writes each index into Skin.position, which getItemId returns.
         * For example, names b, default and a with titles B, Default and A sort to default, a, b,
         * giving positions 0, 1 and 2.
         */
        final void setSkinNames(List<String> names) {
            skinNames = new ArrayList<String>(names);
            notifyDataSetChanged();
            if (skinNames != null) {
                Collections.sort(skinNames, comparator);
                if (skinNames != null) {
                    int n = skinNames.size();
                    for (int pos = 0; pos < n; pos++) {
                        String name = skinNames.get(pos);
                        if (skinRegistry.getSkin(name) != null) {
                            skinRegistry.getSkin(name).position = pos;
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns null for positions outside the current list, which onItemClick treats as nothing
         * to show.
         */
        public final String getSkinName(int position) {
            String name = null;
            if (skinNames != null) {
                int n = skinNames.size();
                if ((position >= 0) && (position < n)) {
                    name = skinNames.get(position);
                }
            }
            return name;
        }

        @Override
        public final int getCount() {
            return skinNames == null ? 0 : skinNames.size();
        }

        @Override
        public final Object getItem(int position) {
            return getSkinName(position);
        }

        /**
         * Returns the sorted position stored on the skin, or -1 when the position or the skin
         * can't be resolved.
         */
        @Override
        public final long getItemId(int position) {
            if (skinNames == null) {
                return -1L;
            }
            int n = skinNames.size();
            if ((position < 0) || (position >= n)) {
                Log.w(TAG, "Position out of bounds in List Adapter");
                return -1L;
            }
            String name = skinNames.get(position);
            Skin skin = skinRegistry.getSkin(name);
            return skin == null ? -1L : skin.position;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (skinNames == null) {
                Log.w(TAG, "Skin list is empty.");
                return null;
            }
            if (position >= skinNames.size()) {
                Log.w(TAG, "Invalid view position: " + position + ", actual size is: " + skinNames.size());
                return null;
            }
            View row;
            ViewHolder holder;
            // New rows are inflated and given a ViewHolder; recycled rows reuse the one in their
            // tag.
            if (convertView == null) {
                row = inflater.inflate(R.layout.skin_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
                holder.author = (TextView) row.findViewById(R.id.author);
                holder.url = (TextView) row.findViewById(R.id.url);
                holder.count = (TextView) row.findViewById(R.id.count);
                holder.state = (TextView) row.findViewById(R.id.state);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
            String name = skinNames.get(position);
            Skin skin = skinRegistry.getSkin(name);

            if (skin != null) {
                if (skin.title != null) {
                    holder.title.setText(skin.title);
                }

                // The default skin uses the built-in drawable; clearing the tag and its queued
                // tasks stops a pending load for the row's previous skin from overwriting it.
                if ((skin.name == null) || (skin.name.equalsIgnoreCase("default"))) {
                    holder.thumbnail.setTag(null);
                    thumbnailLoader.taskQueue.removeTasksFor(holder.thumbnail);
                    holder.thumbnail.setImageDrawable(defaultThumbnail);
                } else {
                    // The tag records which file the row expects; the loader thread sets a loaded
                    // image only while the tag still matches, so a recycled row doesn't show
                    // another skin's thumbnail.
                    holder.thumbnail.setTag(skin.thumbnailFile);
                    thumbnailLoader.loadThumbnail(skin, holder.thumbnail);
                }

                if (skin.developer != null) {
                    holder.author.setText(skin.developer);
                }

                // Shows the website, else the e-mail, else clears the text so a recycled row keeps
                // no old link.
                if ((skin.website != null) && (skin.website.length() > 0)) {
                    holder.url.setText(skin.website);
                } else if ((skin.email != null) && (skin.email.length() > 0)) {
                    holder.url.setText(skin.email);
                } else {
                    holder.url.setText("");
                }

                holder.count.setVisibility(View.INVISIBLE);

                holder.state.setTextColor(getResources().getColor(R.color.green));
                // A missing saved skin counts as the default one.
                if ((currentSkin == null) || (currentSkin.trim().length() == 0)) {
                    currentSkin = "default";
                }
                if (currentSkin.equals(skin.name)) {
                    holder.state.setText(R.string.state_current);
                } else {
                    holder.state.setText("");
                }
            }
            return row;
        }
    }

    /**
     * Case by case: when the first skin or its title is missing the result is -1, and when only
     * the second one is missing it is 1. Otherwise, a skin named "default" in either position
     * sorts first, and the rest follow the locale Collator's order of titles.
     */
    final class SkinNameComparator implements Comparator {
        private final Collator collator;

        SkinNameComparator() {
            collator = Collator.getInstance();
        }

        @Override
        public final int compare(Object object1, Object object2) {
            int val = -1;
            String name1 = (String) object1;
            String name2 = (String) object2;
            Skin skin1 = skinRegistry.getSkin(name1);
            Skin skin2 = skinRegistry.getSkin(name2);
            if ((skin1 != null) && (skin1.title != null)) {
                if ((skin2 == null) || (skin2.title == null)) {
                    val = 1;
                } else if (skin1.name.equals("default")) {
                    val = -1;
                } else if (skin2.name.equals("default")) {
                    val = 1;
                } else {
                    val = collator.compare(skin1.title.toString(), skin2.title.toString());
                }
            }
            return val;
        }
    }

    /**
     * Metadata of one skin folder, read from storage when constructed; name is the folder name and
     * also the base of the metadata and thumbnail file names.
     */
    private static final class Skin {

        public String title;
        public String style;
        public String color;
        public String thumbnailFile;
        String name;
        String developer;
        String website;
        String email;
        String donation;
        int position;

        /**
         * title starts as the name, so a skin without a metadata file still shows its folder name.
         */
        public Skin(String name, int position) {
            this.position = position;
            this.name = name;
            thumbnailFile = name + ".jpg";
            title = name;
            loadProperties();
        }

        /**
         * Fills metadata for the default skin from constants; for any other skin it reads
         * <name>/<name>.txt, first as a properties file, then, if that gives no title, line by
         * line.
         */
        private void loadProperties() {
            String skinName = name;
            String defaultTitle = "Default Skin";

            if (SKIN_TYPE_CLOCK.equals(skinType)) {
                defaultTitle = "Default Clock Skin";
            } else if (SKIN_TYPE_WEATHER.equals(skinType)) {
                defaultTitle = "Default Weather Skin";
            } else if (SKIN_TYPE_BATTERY.equals(skinType)) {
                defaultTitle = "Default Battery Skin";
            }

            // An empty name is treated like the default skin.
            if (TextUtils.isEmpty(skinName) || skinName.equalsIgnoreCase("default")) {
                title = defaultTitle;
                developer = "Widget Studio";
                website = "http://www.widgetstudio.example/";
                email = "support@widgetstudio.example";
                style = "all";
                color = "#ffffffff";
                return;
            }

            File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + skinFolder + "/" + skinName + "/" + skinName + ".txt");
            if (!file.exists()) {
                return;
            }

            Properties props = new Properties();
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                try {
                    props.load(fileInputStream);
                } finally {
                    fileInputStream.close();
                }
                title = props.getProperty("title");
                developer = props.getProperty("developer");
                website = props.getProperty("website");
                email = props.getProperty("email");
                style = props.getProperty("style");
                if (!TextUtils.isEmpty(style)) {
                    // Values are trimmed, lowercased and stripped of line breaks, so onItemClick's
                    // checks for styles such as "flip" and for the "#" prefix match.
                    style = style.trim().toLowerCase();
                    style = style.replace("\r", "");
                    style = style.replace("\n", "");
                }
                color = props.getProperty("color");
                if (!TextUtils.isEmpty(color)) {
                    color = color.trim().toLowerCase();
                    color = color.replace("\r", "");
                    color = color.replace("\n", "");
                }
                donation = props.getProperty("donation");
                // A non-empty title ends here; otherwise title is null, and the line reader below
                // fills only fields still null, in order.
                if (!TextUtils.isEmpty(title))
                    return;
            } catch (Exception e) {
                // A file that can't be opened or parsed as properties keeps only what the
                // constructor set.
                return;
            }

            // Fall back to a plain text file: title, developer, then website or e-mail
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file.getAbsoluteFile()), 1024);

                String line;
                // The first unset fields take the first lines in order: title, developer, then
                // website.
                while ((line = reader.readLine()) != null) {
                    if (title == null) {
                        title = line.trim();
                    } else if (developer == null) {
                        developer = line.trim();
                    } else if (website == null) {
                        website = line.trim();
                        // The third value becomes the e-mail, with website blanked, when it has at
                        // least five characters and matches the address pattern; otherwise it
                        // stays as the website.
                        if (!(website.trim().length() >= 5
                                && Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
                                        .matcher(website).matches())) {
                            continue;
                        }
                        email = website;
                        website = "";
                    } else {
                        // Lines after the first three unset fields are ignored.
                        break;
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Decodes <name>/<name>.jpg from the skin folder on the calling thread; returns null when
         * the file is missing or decoding fails, out-of-memory included.
         */
        public final Drawable loadThumbnail() {
            if (thumbnailFile != null) {
                File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + skinFolder + "/" + name + "/" + thumbnailFile);
                if (file.exists()) {
                    try {
                        return BitmapDrawable.createFromPath(file.getAbsolutePath());
                    } catch (OutOfMemoryError t) {
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }
    }

    /**
     * Map from skin name to Skin. A duplicate name replaces the earlier entry, and addSkin ignores
     * a null name.
     */
    final class SkinRegistry {
        Map<String, Skin> skins;

        SkinRegistry() {
            skins = new HashMap<>();
        }

        final synchronized Skin getSkin(String name) {
            return skins.get(name);
        }

        /**
         * Returns a new list in the map's unspecified order; the adapter sorts it.
         */
        final synchronized List<String> getSkinNames() {
            List<String> list = new ArrayList<>();
            for (String s : skins.keySet()) {
                list.add(s);
            }
            return list;
        }

        public final synchronized void addSkin(Skin skin) {
            if (skin.name != null) {
                skins.put(skin.name, skin);
            }
        }

        public final synchronized void removeSkin(String name) {
            if (name != null) {
                skins.remove(name);
            }
        }
    }

    /**
     * Loads row thumbnails on one lower-priority thread, which is started on the first request.
     */
    final class ThumbnailLoader {
        final int defaultThumbnailRes = R.drawable.default_thumbnail;
        TaskQueue taskQueue = new TaskQueue();
        /**
         * Keyed by thumbnail file name; soft references let the garbage collector reclaim
         * drawables under memory pressure, after which the entry is dropped and the image is
         * loaded again.
         */
        HashMap<String, SoftReference<Drawable>> thumbnailCache = new HashMap<>();
        ThumbnailLoaderThread loaderThread = new ThumbnailLoaderThread();

        @SuppressWarnings({"boxing"})
        public ThumbnailLoader() {
            loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        }

        @SuppressWarnings({"synthetic-access"})
        final void loadThumbnail(Skin skin, ImageView imageView) {
            try {
                synchronized (thumbnailCache) {
                    if (thumbnailCache.containsKey(skin.thumbnailFile)) {
                        SoftReference<Drawable> drawableRef = thumbnailCache.get(skin.thumbnailFile);
                        Drawable drawable = drawableRef.get();
                        if (drawable != null) {
                            imageView.setImageDrawable(drawable);
                            return;
                        }
                        thumbnailCache.remove(skin.thumbnailFile);
                    }
                }
                // A recycled view keeps only its latest request, so fast scrolling doesn't queue
                // loads for rows no longer shown.
                taskQueue.removeTasksFor(imageView);
                ThumbnailTask task = new ThumbnailTask(skin, imageView);
                synchronized (taskQueue.tasks) {
                    // A stack, so the most recently bound rows load first; notifyAll wakes the
                    // loader thread if it is waiting.
                    taskQueue.tasks.push(task);
                    taskQueue.tasks.notifyAll();
                }

                // A thread can be started only once; checking NEW avoids
                // IllegalThreadStateException on later calls.
                if (loaderThread.getState() == Thread.State.NEW) {
                    loaderThread.start();
                }
                imageView.setImageResource(defaultThumbnailRes);
            } catch (Exception e) {
            }
        }

        /**
         * Posted through runOnUiThread because views may only be changed on the UI thread.
         */
        final class ThumbnailSetter implements Runnable {
            ImageView imageView;
            Drawable drawable;

            public ThumbnailSetter(Drawable drawable, ImageView imageView) {
                this.drawable = drawable;
                this.imageView = imageView;
            }

            @Override
            public final void run() {
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                } else {
                    imageView.setImageResource(defaultThumbnailRes);
                }
            }
        }

        final class ThumbnailLoaderThread extends Thread {
            @SuppressWarnings({"boxing"})
            @Override
            public final void run() {
                try {
                    // Waits while the stack is empty and pops one task under the lock, then
                    // decodes outside it, so the UI thread can queue tasks meanwhile.
                    do {
                        ThumbnailTask task = null;
                        synchronized (taskQueue.tasks) {
                            if (taskQueue.tasks.size() == 0) {
                                taskQueue.tasks.wait();
                            }
                            // Checked again because wait can return while the stack is still
                            // empty, such as after removeTasksFor dropped the only task.
                            if (taskQueue.tasks.size() != 0) {
                                task = taskQueue.tasks.pop();
                            }
                        }
                        if (task != null) {
                            Drawable drawable = task.skin.loadThumbnail();
                            if (drawable != null) {
                                SoftReference<Drawable> drawableRef = new SoftReference<>(drawable);
                                synchronized (thumbnailCache) {
                                    // Cached even when the row has moved on, so scrolling back
                                    // finds the image.
                                    thumbnailCache.put(task.skin.thumbnailFile, drawableRef);
                                }
                                Object tag = task.imageView.getTag();
                                // Applied only if the row's tag still names this file; a recycled
                                // row that now shows another skin is left alone.
                                if ((tag != null) && (((String) tag).equals(task.skin.thumbnailFile))) {
                                    ThumbnailSetter thumbnailSetter = new ThumbnailSetter(drawable, task.imageView);
                                    ((Activity) task.imageView.getContext()).runOnUiThread(thumbnailSetter);
                                }
                            }
                        }
                    } while (!Thread.interrupted());
                } catch (OutOfMemoryError e) {
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Pending thumbnail tasks; all access synchronizes on the tasks stack, which is also the
         * monitor the loader thread waits on.
         */
        final class TaskQueue {
            Stack<ThumbnailTask> tasks = new Stack<>();

            public final void removeTasksFor(ImageView imageView) {
                synchronized (tasks) {
                    int i = 0;
                    // The index advances only when nothing was removed, since a removal shifts
                    // later tasks down.
                    while (i < tasks.size()) {
                        ThumbnailTask task = tasks.get(i);
                        if (task.imageView == imageView) {
                            tasks.remove(i);
                        } else {
                            i++;
                        }
                    }
                }
            }
        }

        private final class ThumbnailTask {
            public Skin skin;
            public ImageView imageView;

            public ThumbnailTask(Skin skin, ImageView imageView) {
                this.skin = skin;
                this.imageView = imageView;
            }
        }
    }

    /**
     * Clears cached files for the chosen skin type in the background while the processing dialog
     * shows. Then it starts the update service and shows a toast with the title passed to execute.
     */
    private final class SkinApplyTask extends AsyncTask<String, Void, Void> {
        private String skinName = "";

        @Override
        protected final Void doInBackground(String... names) {
            skinName = names[0];

            try {
                // Cache files are cleared only when the skin cache setting is on; a clock skin is
                // applied in either case.
                if (settings.isSkinCacheEnabled()) {
                    if (SKIN_TYPE_CLOCK.equals(skinType)) {
                        skinManager.clearClockSkinFiles(false);
                        skinManager.clearClockCache();
                    } else if (SKIN_TYPE_WEATHER.equals(skinType)) {
                        skinManager.deleteWeatherFiles();
                        skinManager.deleteWeatherSkinFiles();
                    } else if (SKIN_TYPE_BATTERY.equals(skinType)) {
                        // Remove the cached files of the current battery skin
                        SkinManager manager = skinManager;
                        // An empty value means the default skin; each name in batteryFileNames is
                        // deleted with the skin name and an underscore as prefix, such as
                        // "default_" for the default skin.
                        String batterySkin = manager.settings.getBatterySkin();
                        if (TextUtils.isEmpty(batterySkin)) {
                            batterySkin = "default";
                        }
                        for (int i = 0; i < SkinManager.batteryFileNames.length; i++) {
                            try {
                                manager.context.deleteFile(batterySkin + "_" + SkinManager.batteryFileNames[i]);
                            } catch (Exception e) {
                            }
                        }
                        skinManager.clearBatterySkin();
                    }
                }

                if (SKIN_TYPE_CLOCK.equals(skinType)) {
                    skinManager.applySkin();
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            try {
                // dismissDialog throws IllegalArgumentException when the dialog was never shown;
                // that case is ignored.
                dismissDialog(DIALOG_PROCESSING);
            } catch (IllegalArgumentException e) {
            }
            Intent intent = new Intent(SkinListBase.this, getUpdateServiceClass());
            intent.setAction("com.ixrazo.fancywidgets.UPDATE_ALL");
            startService(intent);
            Toast.makeText(SkinListBase.this, getString(R.string.skin_applied, skinName), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected final void onPreExecute() {
            showDialog(DIALOG_PROCESSING);
        }
    }

    /**
     * Rebuilds the registry from storage off the UI thread, then posts a refresh whatever the
     * outcome.
     */
    private final class SkinListLoadTask extends AsyncTask<Void, Void, Boolean> {
        private Boolean loadSkinList() {
            try {
                SkinRegistry skinRegistry = SkinListBase.this.skinRegistry;
                synchronized (skinRegistry) {
                    // skins is accessed directly here, so it is cleared under the same lock the
                    // registry's methods use.
                    skinRegistry.skins.clear();
                }
                // The default skin is always listed at position 0, even when storage is not
                // mounted.
                skinRegistry.addSkin(new Skin("default", 0));

                listTruncated = false;
                int loadedCount = 0;

                if (WidgetUtils.isExternalStorageMounted()) {
                    File skinDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + skinFolder);
                    if (skinDir.exists()) {
                        File[] skinDirs = skinDir.listFiles();
                        for (int index = 0; index < skinDirs.length; index++) {
                            // Without premium, once ten folders have been added, the next
                            // directory entry examined sets listTruncated and ends the scan, even
                            // if it would not have qualified.
                            if ((!premium) && (loadedCount >= MAX_SKINS_TO_SHOW)) {
                                listTruncated = true;
                                break;
                            }

                            File skinFile = skinDirs[index];
                            if (skinFile.isDirectory()) {
                                String skinId = skinFile.getName();
                                File propsFile = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + skinFolder + "/" + skinId + "/" + skinId + ".txt");
                                // Folders without <name>/<name>.txt are skipped and don't count
                                // toward the cap.
                                if (!propsFile.exists()) {
                                    continue;
                                }

                                loadedCount++;

                                // index + 1 leaves 0 to the default skin; setSkinNames later
                                // overwrites positions with the sorted order.
                                Skin skin = new Skin(skinId, index + 1);
                                skinRegistry.addSkin(skin);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the scan yields false; skins added before it stay in the
                // registry.
                return false;
            }
            return true;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            return loadSkinList();
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // On failure the list is shown with whatever the registry now holds, plus an error
            // toast.
            if (!result) {
                showList();
                Toast.makeText(SkinListBase.this, R.string.load_skin_list_error, Toast.LENGTH_SHORT).show();
            } else if (listTruncated) {
                Toast.makeText(SkinListBase.this, getString(R.string.skin_list_warning_msg, MAX_SKINS_TO_SHOW), Toast.LENGTH_SHORT).show();
            }

            // Posted on every outcome, so the adapter picks up the registry's current contents.
            requestRefresh();
        }
    }
}
