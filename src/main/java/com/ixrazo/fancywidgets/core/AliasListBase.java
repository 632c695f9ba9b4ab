/*
 * Lists every location alias on an editable screen. onCreate collects one fixed row per provider
 * profile location, then one removable row per stored alias that no profile uses, and AliasAdapter
 * draws the rows from that same list object. Tapping a row opens a rename dialog, and tapping a
 * row's delete button opens a confirmation dialog; both write straight to LocationAliasPreferences
 * and set the changed flag. onPause then calls the subclass's saveAliases once for the batch of
 * edits. Subclasses also supply applyTheme, which runs before the shared settings field is first
 * read.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.LocationAliasPreferences;
import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AliasListBase extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    
    private ListView listView = null;
    /**
     * Read in onCreate right after applyTheme, so a subclass must have assigned it by then or
     * onCreate fails.
     */
    protected WidgetPreferences settings = null;
    private WeatherPreferences profileStore = null;
    private LocationAliasPreferences aliasStore = null;
    private AliasAdapter adapter;
    private LayoutInflater inflater;
    /**
     * Shared with the adapter, which receives this very list, so rows removed here disappear once
     * notifyDataSetChanged runs.
     */
    private List<AliasItem> items = new ArrayList<AliasListBase.AliasItem>();
    /**
     * Set by any rename or delete; tells onPause whether saveAliases has to run.
     */
    private boolean changed = false;
    
    protected abstract void saveAliases();
    
    /**
     * key is the location text and alias its display name; deletable is true only for stored
     * aliases that no profile uses.
     */
    private final class AliasItem {
        public String key;
        public String alias;
        public boolean deletable;
    }
    
    /**
     * Kept on each row view through setTag; each child view is looked up on first use and then
     * reused.
     */
    private final class ItemHolder {
        View itemView = null;

        TextView title = null;
        TextView summary = null;
        ImageButton deleteButton = null;
        
        ItemHolder(View view) {
            itemView = view;
        }
        
        final ImageButton getDeleteButton() {
            if (deleteButton == null) {
                deleteButton = (ImageButton) itemView.findViewById(R.id.delete_button);
            }
            return deleteButton;
        }
    }
    
    private final class AliasAdapter extends BaseAdapter {

        private List<AliasItem> items = null;

        public AliasAdapter(List<AliasItem> items) {
            this.items = items;
        }
        
        /**
         * Returns null rather than throwing for a position outside the list, so callers must check
         * for null.
         */
        public final AliasItem getItemAt(int position) {
            AliasItem item = null;
            if (position >= 0 && position < items.size()) {
                item = items.get(position);
            }
            return item;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public final long getItemId(int position) {
            // The row position doubles as its id; -1 marks an out-of-range request.
            long id = -1;
            if (position >= 0 && position < items.size()) {
                id = position;
            } else {
                Log.w("AliasListBase", "Position out of bounds in List Adapter");
            }
            return id;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // For a position past the end no row is built and null is returned.
            if (position < items.size()) {
                ItemHolder holder = null;
                // A fresh row gets a new holder stored as its tag; a recycled row brings its
                // holder back from the tag.
                if (convertView == null) {
                    view = inflater.inflate(R.layout.alias_item, parent, false);
                    holder = new ItemHolder(view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ItemHolder) view.getTag();
                }
                try {
                    AliasItem item = getItemAt(position);
    
                    if (holder.title == null) {
                        holder.title = (TextView) holder.itemView.findViewById(R.id.title);
                    }
                    holder.title.setText(item.key);
    
                    if (holder.summary == null) {
                        holder.summary = (TextView) holder.itemView.findViewById(R.id.summary);
                    }
                    holder.summary.setText(getString(R.string.alias_title) + ": " + item.alias);

                    // The position is stored on the button so onClick can find the row; it is
                    // rewritten on every bind because a recycled row can show a different
                    // position.
                    holder.getDeleteButton().setTag(position);
                    holder.getDeleteButton().setOnClickListener(AliasListBase.this);
                    // Only rows for stray aliases show a delete button, so profile locations
                    // cannot be removed here.
                    holder.getDeleteButton().setVisibility((item.deletable ? View.VISIBLE : View.GONE));
                } catch (Exception e) {
                }
            } else {
                Log.w("AliasListBase", "Invalid view position: " + position + ", actual size is: " + items.size());
            }
            return view;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AliasItem item = adapter.getItemAt(position);
        if (item != null) {
            final EditText input = new EditText(this);
            // Names are capped at 20 characters, and each word is capitalised as it is typed.
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            input.setText(item.alias);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.set_alias)
                    .setView(input)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String oldAlias = item.alias;
                            item.alias = input.getText().toString().trim();
                            // Nothing is stored when the trimmed text equals the old alias. Blank
                            // input falls back to WidgetUtils.getFirstToken of the key, so
                            // clearing the field stores that token instead of an empty alias.
                            if (!item.alias.equals(oldAlias)) {
                                if (TextUtils.isEmpty(item.alias)) {
                                    item.alias = WidgetUtils.getFirstToken(item.key);
                                }
                                // The store is written at once, and changed makes onPause call
                                // saveAliases afterwards.
                                aliasStore.setAlias(item.key, item.alias);
                                changed = true;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }
    
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        try {
            // The delete button's tag holds the row position; a missing or non-numeric tag throws
            // here, and the catch turns the click into a no-op.
            final int position = Integer.parseInt(String.valueOf(tag));
            final AliasItem item = adapter.getItemAt(position);
            if (item != null) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning_title)
                        .setMessage(R.string.delete_alias_msg)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // position was captured when the dialog opened, so the row removed
                                // is the one that was tapped.
                                aliasStore.remove(item.key);
                                items.remove(position);
                                adapter.notifyDataSetChanged();
                                changed = true;
                            }
                        })
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        } catch (Exception e) {
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // applyTheme runs before settings is dereferenced on the next line.
        applyTheme();
        CrashReporter.initRelease(this, settings.isUsageErrorReportingEnabled());
        WidgetUtils.setAppLocale(this, settings.getAppLocale());
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        profileStore = new WeatherPreferences(this);
        aliasStore = new LocationAliasPreferences(this);
        
        setContentView(R.layout.alias_list);
        
        listView = (ListView) findViewById(R.id.alias_list);
        listView.setOnItemClickListener(this);
        
        List<String> profileKeys = ProviderList.loadProviders(this);
        
        // Profile rows come first. profileStore is switched to each profile in turn, its location
        // becomes the key, and the alias is resolved through aliasStore.
        items.clear();
        List<String> locations = new ArrayList<String>();
        for (String profile : profileKeys) {
            AliasItem item = new AliasItem();
            profileStore.setProfile(profile);
            item.key = profileStore.getLocation();
            item.alias = WidgetUtils.resolveStringValue(item.key, aliasStore);
            item.deletable = false;
            // A Default profile with an empty location is left out. Any other profile is listed
            // even when its location is empty, and two profiles that share a location give two
            // rows.
            if (!"Default".equals(profile) || !TextUtils.isEmpty(item.key)) { //skip unassigned profiles
                locations.add(item.key);
                items.add(item);
            }
        }
        // After all profile rows, every stored alias whose key matches no profile location is
        // added as a deletable row.
        Map<String,String> aliases = aliasStore.getAliases();
        for (String key : aliases.keySet()) {
            if (!locations.contains(key)) {
                AliasItem item = new AliasItem();
                item.key = key;
                item.alias = aliases.get(key);
                item.deletable = true;
                items.add(item);
            }
        }
        
        adapter = new AliasAdapter(items);
        listView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Edits since the last resume are saved once, and the flag is then cleared so a later
        // pause with no edits saves nothing.
        if (changed) {
            saveAliases();
            changed = false;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Each resumed session starts with a clean flag, so only edits made from here on trigger a
        // save.
        changed = false;
    }
    
    protected abstract void applyTheme();
}
