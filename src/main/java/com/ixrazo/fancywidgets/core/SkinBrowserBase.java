/*
 * Lists downloadable skins of one kind (clock, weather or battery), lets the user sort them, and
 * installs a chosen skin into external storage. The list comes as XML from the skin server or from
 * a cache file under five minutes old. onStart runs LoadSkinListTask, which parses the list off
 * the UI thread into SkinCache. Its completion posts messages to handler, which copies the cached
 * codes into SkinListAdapter, sorts them with one of the comparators and attaches the adapter.
 * Each row asks a ThumbnailLoader worker thread for its picture through a request stack, and
 * loaded pictures are held in a soft-reference map. Tapping an entitled row opens a popup whose
 * download action runs DownloadSkinTask, which fetches a zip, unpacks it under the skin folder and
 * marks the row installed.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.commons.view.QuickActionItem;
import com.ixrazo.commons.view.QuickActionPopup;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;

/**
 * The activity is its own dialog cancel listener and list click listener, and subclasses supply
 * settings, premium status and setup steps through the four abstract hooks.
 */
public abstract class SkinBrowserBase extends Activity implements
		DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {

	/**
	 * Package-visible so the handler and the download task can redraw rows; it is created in
	 * onCreate but attached to listView only when the first message of what 4 is handled.
	 */
	SkinListAdapter adapter;
	private ListView listView;
	
	private String skinType;
	private String cacheFileName;
	
	private LayoutInflater inflater;

	/**
	 * Index shared by the sort dialog and the switch in sortSkins: 0 date, 1 downloads, 2 title, 3
	 * author, 4 state, with any other value sorting by date.
	 */
	private int sortOrder = 0;

	/**
	 * Holds every parsed skin keyed by its code; the adapter keeps only codes, so rows,
	 * comparators and clicks all look items up here.
	 */
	SkinCache skinCache = new SkinCache();
	
	private QuickActionItem downloadAction;
	private QuickActionItem giftAction;

	/**
	 * Set by message 3 and when the cache turns out empty, cleared by message 1; while it is true,
	 * message 4 leaves the list and empty views as they are.
	 */
	private boolean loading = false;
	/**
	 * Guards listView.setAdapter so the adapter is attached once, on the first message 4.
	 */
	private boolean adapterUnset = true;

	/**
	 * Read from the skin_featured extra; when true, parseSkinList keeps only entries flagged
	 * featured.
	 */
	private boolean featuredOnly = false;
	/**
	 * True from the construction of LoadSkinListTask until its onPostExecute; blocks a second
	 * refresh and keeps the refresh menu item disabled.
	 */
	private boolean loadingList = false;
	protected boolean premium = false;
	
	/**
	 * List entry built from a parsed SkinEntry plus its skin kind, its index among accepted
	 * entries and an install state computed when it is constructed.
	 */
	static final class SkinItem extends SkinEntry {

		/**
		 * Starts as the parse order and is rewritten by sortSkins after every sort; getItemId
		 * returns it.
		 */
		int position;
		
		public SkinItem(String title, String type, String code, String thumbUrl, String author, String authorUrl, String caption, int downloads, long date, String authorId, boolean free, int position) {
			super();
			this.position = position;
			
			this.title = title;
			this.type = type;
			this.code = code;
			this.thumbnail = thumbUrl;
			this.date = date;
			this.author = author;
			this.authorUrl = authorUrl;
			this.caption = caption;
			this.downloads = downloads;
			this.authorId = authorId;
			this.free = free;
			// The state is computed once here from the files on storage; afterwards only
			// DownloadSkinTask changes it, to INSTALLED.
			this.state = computeState(code, type, date);
		}
		
		/**
		 * Starts from NEW when the server date is under three days old, then overrides that with
		 * UPDATE or INSTALLED when the skin's folder already holds its .txt file. Example: code
		 * "rain.zip" of kind skin_weather is looked up as weatherskins/rain/rain.txt; if that
		 * folder was last modified at 1000 and the server date is 2000 the result is UPDATE, while
		 * a folder time of 3000 gives INSTALLED. Unknown kinds return right after the age check.
		 */
		public static SkinState computeState(String code, String skinType, long date)
		{
			SkinState state = SkinState.NORMAL;
			
            long now = System.currentTimeMillis();
            if (now - date < 259200000) // 3 days
                state = SkinState.NEW;

            String skinsDir;
            if ("skin_clock".equals(skinType))
            	skinsDir = "clockskins";
            else if ("skin_weather".equals(skinType))
            	skinsDir = "weatherskins";
            else if ("skin_battery".equals(skinType))
            	skinsDir = "batteryskins";
            else
            	return state;
            
            String skinName = null;
			if (code != null)
			{
				// The part of the code before the first ".zip" names the folder, so "rain.zip" and
				// "rain" both map to "rain"; a null code maps to the empty name.
				int ext = code.indexOf(".zip");
				if (ext == -1)
				{
					skinName = code;
				}
				else
				{
					skinName = code.substring(0, ext);
				}
			}
			if (skinName == null)
				skinName = "";
			
			File skinDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + skinsDir + "/" + skinName);
			File skinFile = new File(skinDir, skinName + ".txt");

			// A skin counts as present only if its folder is a directory and contains the text
			// file of the same name.
			if (skinDir.exists() && skinDir.isDirectory() && skinFile.exists())
			{
				long localTimeStamp = skinDir.lastModified();
				// A zero timestamp means the time is unknown, so the skin is treated as installed
				// rather than outdated. DownloadSkinTask stamps unpacked folders one second past
				// the server date, so a freshly installed skin lands in INSTALLED here.
				if (localTimeStamp > 0 && localTimeStamp < date)
					state = SkinState.UPDATE;
				else
					state = SkinState.INSTALLED;
			}
			return state;
		}
		
		
		/**
		 * Mutable so the download task can mark the row installed without rebuilding it;
		 * SortByStateComparator orders by it.
		 */
		public SkinState state;

		/**
		 * Runs on the loader thread. Decodes the thumbnail from a file in the cache folder for the
		 * skin kind, downloading it first unless a copy at least as new as the skin's date is
		 * already there. Returns null when the skin has no thumbnail name, the kind is unknown,
		 * the name would leave the cache folder, or decoding fails.
		 */
		public Drawable loadThumbnail() {
			Drawable drawable = null;
			
			if (thumbnail == null)
				return drawable;
			
			String thumbUrl;
			String skinsDir;
			
			if ("skin_clock".equals(type))
			{
				thumbUrl = "http://skinserver.example/downloadthumbnail/?type=clock&thumbnail=" + URLEncoder.encode(thumbnail);
				skinsDir = "clockskins";
			}
			else if ("skin_weather".equals(type))
			{
				thumbUrl = "http://skinserver.example/downloadthumbnail/?type=weather&thumbnail=" + URLEncoder.encode(thumbnail);
				skinsDir = "weatherskins";
			}
			else if ("skin_battery".equals(type))
			{
				thumbUrl = "http://skinserver.example/downloadthumbnail/?type=battery&thumbnail=" + URLEncoder.encode(thumbnail);
				skinsDir = "batteryskins";
			}
			else
				return drawable;
			
			
			File thumbDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/" + skinsDir);
			// The .nomedia file keeps media scanners away from the cached pictures; the folder is
			// created together with it.
			File nomediaFile = new File(thumbDir, ".nomedia");
			if (!nomediaFile.exists())
			{
				thumbDir.mkdirs();
				try {
					nomediaFile.createNewFile();
				} catch (IOException e) {
				}
			}
		
			
			File thumbFile = new File(thumbDir, thumbnail);
			// The thumbnail name comes from the server list, so a name that resolves outside
			// thumbDir, for example through "..", is refused before any file is touched.
			if (!isInsideDir(thumbDir, thumbFile))
				return drawable;
			boolean mustDownload = true;
			
			if (thumbFile.exists() && thumbFile.lastModified() >= date)
			{
				// we already have the same version, no need to download it again.
				mustDownload = false;
			}
				
			if (mustDownload)
			{
				HttpURLConnection urlConnection = null;
				BufferedInputStream in = null;
				BufferedOutputStream out = null;

				try {
	
					String connectionUrl = thumbUrl;
					
					URL Url = new URL(connectionUrl);
					urlConnection = (HttpURLConnection) Url.openConnection();
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(30000);
					urlConnection.addRequestProperty("User-Agent", "Dalvik (Linux; U; Android; FancyWidget)");
					urlConnection.connect();
	
					in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
					out = new BufferedOutputStream(new FileOutputStream(thumbFile), 8 * 1024);
	
					byte[] buffer = new byte[1024];
					// Copies until read reports end of stream.
					while (true) {
						int size = in.read(buffer);
						if (size > 0) {
							out.write(buffer, 0, size);
						} else {
							break;
						}
					}
					out.flush();
					urlConnection.disconnect();
				} catch (Exception e) {
					// A partial file is deleted so a broken thumbnail is not taken for a cached
					// one next time.
					thumbFile.delete();
				} finally {
					try {
						if (in != null) 
							in.close();
						
						if (out != null)
							out.close();
					} catch (Exception ioe) {
					}
				}
				// Stamping the file one second past the skin's date makes the lastModified >= date
				// check pass on later calls, so the same version is not fetched again.
				thumbFile.setLastModified(date + 1000);
			}
			
			try {
				// Decoding failures, including running out of memory, leave drawable null, and the
				// row then shows the placeholder.
				drawable = BitmapDrawable.createFromPath(thumbFile.getAbsolutePath());
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			}

			return drawable;
		}
	}
	
	/**
	 * Declaration order is the order SortByStateComparator uses: new first, then update,
	 * installed, and normal last.
	 */
	enum SkinState
	{
		NEW, UPDATE, INSTALLED, NORMAL;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * separator suffix keeps a sibling with a longer name out: for dir /x/cache, /x/cache/a is
	 * inside while /x/cache2/a and /x/cache/../a are not. The directory itself counts as inside,
	 * and any failure to resolve a path gives false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dirPath)
					|| filePath.startsWith(dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Map from skin code to item; every method is synchronized because the list task fills it on a
	 * worker thread while the UI thread reads it.
	 */
	final class SkinCache {
		private Map<String, SkinItem> skins = new HashMap<String, SkinItem>();
		
		synchronized SkinItem getSkin(String code) {
			return skins.get(code);
		}

		public synchronized void addSkin(final SkinItem skinEntry) {
			// Entries without a code are dropped, and a later entry with the same code replaces
			// the earlier one.
			if (skinEntry.code != null)
				skins.put(skinEntry.code, skinEntry);
		}
		
		synchronized boolean isEmpty() {
			return skins.size() == 0;
		}
		
		synchronized void clear() {
			skins.clear();
		}
		
		/**
		 * Returns a new list of the codes in the map's own order; the handler copies it again and
		 * sortSkins puts it in order.
		 */
		synchronized List<String> getSkinNames() {
			List<String> skinNames = new ArrayList<String>();
			for (String skinName : skins.keySet()) {
				skinNames.add(skinName);
			}
			return skinNames;
		}
	}

	/**
	 * Newest first: with dates 200 and 100 the first item gets -1 and sorts ahead. The long
	 * difference is reduced to its sign, so large gaps never have to fit in an int.
	 */
	final class SortByDateComparator implements Comparator<String> {

		public int compare(String data1, String data2) {
			SkinItem item1 = skinCache.getSkin(data1);
			SkinItem item2 = skinCache.getSkin(data2);
			
			if (item1 == null)
				return -1;
			
			if (item2 == null)
				return 1;
			
			long comparison = item1.date - item2.date;
			int result = comparison >= 0 ? (comparison == 0 ? 0 : -1) : 1;
			
			// For users without premium a free item sorts ahead of a locked one whatever the
			// chosen key, and the key decides only when both are free or both are locked; every
			// comparator below ends with the same rule.
			if (premium == false && item1.free ^ item2.free)
				result = item1.free ? -1 : 1;
			
			return result;
		}
	}

	/**
	 * Most downloaded first: with 900 and 40 downloads the difference is positive, the result is
	 * -1, and the item with 900 sorts ahead.
	 */
	final class SortByDownloadsComparator implements Comparator<String> {

		public int compare(String data1, String data2) {
			SkinItem item1 = skinCache.getSkin(data1);
			SkinItem item2 = skinCache.getSkin(data2);
			
			if (item1 == null)
				return -1;
			
			if (item2 == null)
				return 1;
			
			int comparison = item1.downloads - item2.downloads;
			
			int result = comparison < 0 ? 1 : -1;
			if (comparison == 0)
				result = 0;
			
			if (premium == false && item1.free ^ item2.free)
				result = item1.free ? -1 : 1;
			
			return result;
		}
	}

	/**
	 * Orders titles with the default locale's Collator, so case and accents follow locale rules
	 * rather than character codes; an item with no title sorts to the front.
	 */
	final class SortByTitleComparator implements Comparator<String> {

		private final Collator collator = Collator.getInstance();

		public int compare(String data1, String data2) {
			SkinItem item1 = skinCache.getSkin(data1);
			SkinItem item2 = skinCache.getSkin(data2);
			
			if (item1 == null || item1.title == null)
				return -1;
			
			if (item2 == null || item2.title == null)
				return 1;
			
			CharSequence item1ToSort = item1.title.toString();
			CharSequence item2ToSort = item2.title.toString();
			
			int result = collator.compare(item1ToSort, item2ToSort);
			
			if (premium == false && item1.free ^ item2.free)
				result = item1.free ? -1 : 1;
			
			return result;
		}
	}

	/**
	 * Same as the title comparator but keyed on the author name; an item with no author sorts to
	 * the front.
	 */
	final class SortByAuthorComparator implements Comparator<String> {

		private final Collator collator = Collator.getInstance();

		public int compare(String data1, String data2) {
			SkinItem item1 = skinCache.getSkin(data1);
			SkinItem item2 = skinCache.getSkin(data2);
			
			if (item1 == null || item1.author == null)
				return -1;
			
			if (item2 == null || item2.author == null)
				return 1;
			
			CharSequence item1ToSort = item1.author.toString();
			CharSequence item2ToSort = item2.author.toString();
			
			int result = collator.compare(item1ToSort, item2ToSort);
			
			if (premium == false && item1.free ^ item2.free)
				result = item1.free ? -1 : 1;
			
			return result;
		}
	}

	/**
	 * Ascending enum order, so new skins lead, then updates and installed ones, and plain ones
	 * come last.
	 */
	final class SortByStateComparator implements Comparator<String> {

		public int compare(String data1, String data2) {
			SkinItem item1 = skinCache.getSkin(data1);
			SkinItem item2 = skinCache.getSkin(data2);
			
			if (item1 == null)
				return -1;
			
			if (item2 == null)
				return 1;
			
			int result = item1.state.compareTo(item2.state);
			
			if (premium == false && item1.free ^ item2.free)
				result = item1.free ? -1 : 1;
			
			return result;
		}
	}

	protected String baseUrl;
	protected WidgetPreferences settings = null;
	
	/**
	 * onCreate reads settings right after this call, so the hook must leave it non-null.
	 */
	public abstract void setupBeforeContent();
	/**
	 * Read once in onCreate into premium, which unlocks every skin for download and drops the
	 * free-first rule from sorting.
	 */
	public abstract boolean isPremium();
	/**
	 * Called after the intent extras are read and before the content view is set.
	 */
	public abstract void setupAfterContent();
	/**
	 * Called when a user without premium taps a skin that is not free.
	 */
	public abstract void onLockedSkinClicked();

	/**
	 * Cancelling a dialog that uses this activity as its listener closes the browser.
	 */
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		if (i == null)
			finish();
		
		// The next two lines dereference settings, which this hook is expected to have assigned.
		setupBeforeContent();
		
		CrashReporter.initRelease(this, settings.isUsageErrorReportingEnabled());
		WidgetUtils.setAppLocale(this, settings.getAppLocale());

		premium = isPremium();
		
        // The skin kind chooses the list URL here; the same kind later picks the thumbnail and
        // download URLs and the storage folders.
        skinType = i.getStringExtra("skin_type");
        if ("skin_clock".equals(skinType))
        {
        	baseUrl = "http://skinserver.example/getskinlist/?type=clock&key=";
        }
        else if ("skin_weather".equals(skinType))
        {
        	baseUrl = "http://skinserver.example/getskinlist/?type=weather&key=";
        }
        else if ("skin_battery".equals(skinType))
        {
        	baseUrl = "http://skinserver.example/getskinlist/?type=battery&key=";
        }
        else
        {
        	finish();
        }
        
        // Drops the "skin_" prefix: "skin_clock" gives the cache name "clockskins.xml".
        cacheFileName = skinType.substring(5) + "skins.xml";
        
        featuredOnly = i.getBooleanExtra("skin_featured", false);
				
		setupAfterContent();
		
		setContentView(R.layout.skin_list);
		ListView lv;

		// The spinner stays up until message 4 or a load failure hides it.
		showLoadingIndicator();

		inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		adapter = new SkinListAdapter();

		lv = (ListView) findViewById(R.id.list_view);

		lv.setOnItemClickListener(this);
		lv.setSaveEnabled(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);
		lv.setOnItemClickListener(this);
		this.listView = lv;
		
        // Icons are set once; the click listeners are replaced on every tap in onItemClick.
        downloadAction = new QuickActionItem();
        downloadAction.icon = getResources().getDrawable(R.drawable.btn_download_selector);
         
        giftAction = new QuickActionItem();
        giftAction.icon = getResources().getDrawable(R.drawable.btn_gift_selector);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 5 opens the sort dialog and item 6 refreshes; refresh starts disabled and
		// onPrepareOptionsMenu enables it once no list load is running.
		menu.add(0, 5, 1, R.string.sort).setIcon(R.drawable.ic_menu_sort);
		menu.add(0, 6, 2, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.findItem(6).setEnabled(false);
		return true;
	}

	/**
	 * Resolves the row to its item through the adapter's code list and the cache, ignoring
	 * positions that no longer map to an item. Free items, or any item for premium users, get a
	 * popup with download and gift actions whose listeners capture this item and popup, so the
	 * shared action objects are rebound on each tap. Locked items go to onLockedSkinClicked.
	 */
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {
		String code = adapter.getSkinNameAt(position);
		if (code == null)
			return;

		final SkinItem item = skinCache.getSkin(code);
		if (item == null)
			return;
		
	    if (item.free || premium)
	    {
	        final QuickActionPopup popup = new QuickActionPopup(view);
	        downloadAction.clickListener = new View.OnClickListener() {
				
				public void onClick(View v) {
					// Network, storage and entitlement are checked again at tap time because they
					// can change while the popup is open.
					if (!WidgetUtils.isNetworkConnected(SkinBrowserBase.this, false)) {
						Toast.makeText(SkinBrowserBase.this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
					} else if (!WidgetUtils.isExternalStorageMounted()) {
			            Toast.makeText(SkinBrowserBase.this, R.string.sd_card_error, Toast.LENGTH_SHORT).show();
			        } else if (!(premium || item.free))
			        {
			        	Toast.makeText(SkinBrowserBase.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
			        } else {
						DownloadSkinTask task = new DownloadSkinTask();
						task.skinName = item.code;
						task.skinType = item.type;
						task.free = item.free;
						task.timestamp = item.date;
						try {
							task.execute();
						} catch (Exception e) {
							Log.w("SkinBrowserBase",
									"Failed to start skin download task.");
							Toast.makeText(SkinBrowserBase.this,
									R.string.action_error_msg, Toast.LENGTH_SHORT)
									.show();
						}
					}
					popup.dismiss();
				}
			};
	        popup.addItem(downloadAction);
	        
	        giftAction.clickListener = new View.OnClickListener() {
				
				public void onClick(View v) {
					try {
						// Tries the store app's scheme first and falls back to the web listing
						// when no activity handles it; if neither can be opened, nothing happens.
						startActivity(new Intent(
								Intent.ACTION_VIEW, 
								Uri.parse("market://details?id=mobi.infolife.ezweather.widget.weather.galaxy.widget")));
					} catch (ActivityNotFoundException ex1) {
						try {						
							startActivity(new Intent(
									Intent.ACTION_VIEW, 
									Uri.parse("https://play.google.com/store/apps/details?id=mobi.infolife.ezweather.widget.weather.galaxy.widget")));
						} catch (ActivityNotFoundException ex2) {
						}
					}
					popup.dismiss();
				}
			};
	        popup.addItem(giftAction);
	        
	        popup.show();
	    }
	    else
	    {
	    	onLockedSkinClicked();
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The dialog does not sort directly: it posts message 2 with the chosen index, and the
		// handler re-sorts only when that differs from sortOrder.
		case 5:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sort_order);
			builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}

			});
			builder.setSingleChoiceItems(R.array.sort_option_entries,
					sortOrder, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Message message = handler.obtainMessage(2);
							message.arg1 = which;
							handler.sendMessage(message);
							dialog.cancel();
						}
					});
			builder.show();
			break;
		// Refresh drops the cached items and row codes and cancels queued handler messages so a
		// stale message cannot repaint the old list, then forces a server fetch. While a load is
		// already running, only the spinner is shown.
		case 6:
			showLoadingIndicator();
			if (!loadingList) {
				cancelPendingMessages();
				skinCache.clear();
				if (adapter.skinNames != null)
					adapter.skinNames.clear();
				adapter.notifyDataSetChanged();
				loadSkinList(true);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!loadingList) {
			menu.findItem(6).setEnabled(true);
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A Thread can be started only once, so after onStop has interrupted the previous loader a
		// new one is created and started; a thread still in state NEW is left for getView to
		// start.
		if (thumbnailLoader.loaderThread.getState() != Thread.State.NEW) {
			thumbnailLoader.loaderThread = thumbnailLoader.new ThumbnailLoaderThread();
			thumbnailLoader.loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
			thumbnailLoader.loaderThread.start();
		}
		// Each start reloads the list, from the cache file when it is under five minutes old.
		loadSkinList(false);
	}

	public void onStop() {
		super.onStop();
		// The interrupt ends the loader's wait on the empty stack; queued handler messages are
		// dropped while the activity is stopped.
		thumbnailLoader.loaderThread.interrupt();
		cancelPendingMessages();
	}

	/**
	 * Backs the list with an ordered list of skin codes; all row data is read from skinCache when
	 * a row is bound.
	 */
	final class SkinListAdapter extends BaseAdapter {
		List<String> skinNames;
		SortByDateComparator dateSorter = new SortByDateComparator();
		SortByDownloadsComparator downloadsSorter = new SortByDownloadsComparator();
		SortByTitleComparator titleSorter = new SortByTitleComparator();
		SortByAuthorComparator authorSorter = new SortByAuthorComparator();
		SortByStateComparator stateSorter = new SortByStateComparator();
		
		/**
		 * Returns null for an unset list or an index out of range, so callers can ignore stray
		 * clicks.
		 */
		public String getSkinNameAt(int position) {
			String code = null;

			if (skinNames != null) {
				int size = skinNames.size();
				if (position >= 0 && position < size)
					code = skinNames.get(position);
			}

			return code;

		}

		/**
		 * Sorts the codes with the comparator for the given order, then writes each item's new
		 * index into its position so getItemId matches the visible order, and redraws. Example: if
		 * a title sort puts code "b" first, item "b" gets position 0.
		 */
		public void sortSkins(int order) {
			Comparator<String> sorter = null;
			switch (order) {
			case 0:
				sorter = dateSorter;
				break;
			case 1:
				sorter = downloadsSorter;
				break;
			case 2:
				sorter = titleSorter;
				break;
			case 3:
				sorter = authorSorter;
				break;
			case 4:
				sorter = stateSorter;
				break;
			default:
				sorter = dateSorter;
			}
			if (skinNames != null && skinNames.size() > 0)
				Collections.sort(skinNames, sorter);
			
			if (skinNames != null)
			{
				int size = skinNames.size();
				for (int i=0; i < size; i++) {
					String code = skinNames.get(i);
					// Codes come from skinCache.getSkinNames in message 1, and refresh clears both
					// the cache and this list together.
					skinCache.getSkin(code).position = i;
				}
			}
			notifyDataSetChanged();
		}

		public int getCount() {
			return skinNames != null ? skinNames.size() : 0;
		}

		public Object getItem(int position) {
			return getSkinNameAt(position);
		}

		public long getItemId(int position) {
			long id = -1;
			if (skinNames == null)
				return id;
			int size = skinNames.size();
			if (position < 0 || position >= size) {
				Log.w("SkinBrowserBase", "Position out of bounds in List Adapter");
				return id;
			}
			String code = skinNames.get(position);
			SkinItem item = skinCache.getSkin(code);
			if (item != null)
				id = item.position;
			return id;
		}

		/**
		 * Reuses a recycled row's ViewHolder, fills title, author and a download range, and shows
		 * the state label only for entitled items and the lock overlay only for locked ones. The
		 * thumbnail comes from the soft-reference cache when it is still held; otherwise the
		 * placeholder is shown and a request is queued for the loader thread.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if (skinNames == null || position >= skinNames.size()) {
				Log.w("SkinBrowserBase", "Invalid view position: " + position
						+ ", actual size is: " + skinNames.size());
				return null;
			}

			if (view == null) {
				view = inflater.inflate(R.layout.skin_item, null);

				holder = new ViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.title);
				holder.thumbnailView = (ImageView) view
						.findViewById(R.id.thumbnail);
				holder.authorView = (TextView) view.findViewById(R.id.author);
				holder.urlView = (TextView) view.findViewById(R.id.url);
				holder.countView = (TextView) view.findViewById(R.id.count);
				holder.stateView = (TextView) view.findViewById(R.id.state);
		
				holder.overlayView = view.findViewById(R.id.overlay);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			String code = skinNames.get(position);
			SkinItem item = skinCache.getSkin(code);
			
			if (item != null)
			{
				if (item.title != null)
				{
					holder.titleView.setText(item.title);
				}
				
				// The tag records which thumbnail this view now wants; the loader compares it
				// before setting an image, so a recycled row does not show another skin's picture.
				holder.thumbnailView.setTag(item.thumbnail);
				ThumbnailLoader loader = thumbnailLoader;
				ImageView thumbnailView = holder.thumbnailView;
				try {
					boolean hasImage = false;
					// use the cached thumbnail if it is still in memory
					synchronized (loader.thumbnailCache) {
						if (loader.thumbnailCache.containsKey(item.thumbnail)) {
							Drawable cached = loader.thumbnailCache.get(item.thumbnail).get();
							if (cached != null) {
								thumbnailView.setImageDrawable(cached);
								hasImage = true;
							} else {
								// A cleared soft reference means the drawable was collected, so
								// the stale key is removed and the picture is requested again.
								loader.thumbnailCache.remove(item.thumbnail);
							}
						}
					}
					if (!hasImage) {
						// cancel any other pending requests for the image view
						loader.requestQueue.cancelFor(thumbnailView);

						ThumbnailLoader.ThumbnailRequest request = loader.new ThumbnailRequest(item, thumbnailView);

						synchronized (loader.requestQueue.pending) {
							// A stack makes the most recently bound rows load first; notifyAll
							// wakes the loader if it is waiting on the empty stack.
							loader.requestQueue.pending.push(request);
							loader.requestQueue.pending.notifyAll();
						}

						// The first row bound starts the thread created with the loader.
						if (loader.loaderThread.getState() == Thread.State.NEW) {
							loader.loaderThread.start();
						}
						thumbnailView.setImageResource(placeholderRes);
					}
				} catch (Exception e) {
				}
				
				if (item.author != null)
				{
					holder.authorView.setText(item.author);
				}
				holder.urlView.setVisibility(View.GONE);
				holder.countView.setVisibility(View.VISIBLE);

				int downloads = item.downloads;
				DecimalFormat decimalFormat = new DecimalFormat();
				DecimalFormatSymbols dfs = new DecimalFormatSymbols();
				dfs.setGroupingSeparator(',');
				decimalFormat.setDecimalFormatSymbols(dfs);

				String countText;
				// Shows a range rather than the exact count: 750 downloads reads "500 - 1,000" and
				// 2,000,000 reads ">1,000,000"; the comma separator is forced whatever the locale.
				if (downloads < 50)
					countText = "<" + decimalFormat.format(50);
				else if (downloads < 100)
					countText = decimalFormat.format(50) + " - " + decimalFormat.format(100);
				else if (downloads < 500)
					countText = decimalFormat.format(100) + " - " + decimalFormat.format(500);
				else if (downloads < 1000)
					countText = decimalFormat.format(500) + " - " + decimalFormat.format(1000);
				else if (downloads < 5000)
					countText = decimalFormat.format(1000) + " - " + decimalFormat.format(5000);
				else if (downloads < 10000)
					countText = decimalFormat.format(5000) + " - " + decimalFormat.format(10000);
				else if (downloads < 50000)
					countText = decimalFormat.format(10000) + " - " + decimalFormat.format(50000);
				else if (downloads < 100000)
					countText = decimalFormat.format(50000) + " - " + decimalFormat.format(100000);
				else if (downloads < 500000)
					countText = decimalFormat.format(100000) + " - " + decimalFormat.format(500000);
				else if (downloads < 1000000)
					countText = decimalFormat.format(500000) + " - " + decimalFormat.format(1000000);
				else
					countText = ">" + decimalFormat.format(1000000);

				holder.countView.setText(getString(R.string.downloads) + ": " + countText);
				if (item.state == SkinState.NEW)
				{
					holder.stateView.setText(R.string.state_new);
					holder.stateView.setTextColor(getResources().getColor(R.color.red));
				} else if (item.state == SkinState.UPDATE) {
					holder.stateView.setText(R.string.state_update);
					holder.stateView.setTextColor(getResources().getColor(R.color.orange));
				} else if (item.state == SkinState.INSTALLED) {
					holder.stateView.setText(R.string.state_installed);
					holder.stateView.setTextColor(getResources().getColor(R.color.blue));
				} else {
					holder.stateView.setText("");
				}
				
				// The state label and the lock overlay exclude each other: entitled rows show the
				// label, locked rows the overlay.
				holder.stateView.setVisibility(premium || item.free ? View.VISIBLE : View.GONE);
				
				holder.overlayView.setVisibility(premium || item.free ? View.GONE : View.VISIBLE);
			}

			return view;
		}
	}

	/**
	 * Kept in each row's tag so findViewById runs only when a row is inflated.
	 */
	static final class ViewHolder {
		TextView titleView;
		ImageView thumbnailView;
		TextView authorView;
		TextView urlView;
		TextView countView;
		TextView stateView;
		View overlayView;
	}

	/**
	 * Runs on the UI thread and orders all list updates. What 1: the list load ended, so the
	 * cached codes are copied into the adapter and 4 follows. What 2: a new sort order arrives in
	 * arg1. What 3: loading is set and 4 follows. What 4: sort, attach the adapter on first use,
	 * hide the spinner and switch between the list and the empty view.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(final Message message) {
			switch (message.what) {
			case 1:
				loading = false;
				adapter.skinNames = new ArrayList<String>(skinCache
						.getSkinNames());
				adapter.notifyDataSetChanged();
				handler.sendEmptyMessage(4);
				break;
			case 2:
				int newSortOrder = message.arg1;
				if (newSortOrder != sortOrder) {
					sortOrder = newSortOrder;
					adapter.sortSkins(sortOrder);
				}
				break;
			case 3:
				loading = true;
				handler.sendEmptyMessage(4);
				break;
			case 4:
				adapter.sortSkins(sortOrder);
				if (adapterUnset) {
					adapterUnset = false;
					listView.setAdapter(adapter);
				}
				hideLoadingIndicator();
				// An empty cache shows the empty view and sets loading, so the check below does
				// not switch the list back on.
				if (skinCache.isEmpty()) {
					findViewById(R.id.list_view).setVisibility(View.GONE);
					findViewById(R.id.list_empty).setVisibility(View.VISIBLE);
					loading = true;
				}
				if (!loading) {
					findViewById(R.id.list_view).setVisibility(View.VISIBLE);
					findViewById(R.id.list_empty).setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	/**
	 * Removes queued messages of each what value from 1 to 5.
	 */
	private void cancelPendingMessages() {
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(4);
		handler.removeMessages(5);
	}

	/**
	 * Downloads one skin zip into the cache folder, unpacks it into the folder for its kind and
	 * reports a DownloadResult. The caller fills skinName, skinType, free and timestamp before
	 * execute; onPreExecute shows a progress dialog that onProgressUpdate fills and onPostExecute
	 * dismisses.
	 */
	private final class DownloadSkinTask extends
			AsyncTask<Void, Integer, Object> {

		private ProgressDialog progressDialog;
		String skinName = null;
		String skinType = null;
		boolean free = false;
		long timestamp = 0;

		private DownloadSkinTask() {
		}

		@Override
		protected final Object doInBackground(final Void... aparams) {
	        String skinsDir;
	        String baseUrl;
        	
        	if ("skin_clock".equals(skinType))
        	{
        		baseUrl = "http://skinserver.example/downloadskin/?type=clock&file=";
        		skinsDir = "clockskins";
        	}
        	else if ("skin_weather".equals(skinType))
        	{
            	baseUrl = "http://skinserver.example/downloadskin/?type=weather&file=";
            	skinsDir = "weatherskins";
        	}
        	else if ("skin_battery".equals(skinType))
        	{
        		baseUrl = "http://skinserver.example/downloadskin/?type=battery&file=";
        		skinsDir = "batteryskins";
        	}
        	else
        		return DownloadResult.DOWNLOAD_ERROR;
	        
	        // Entitlement is checked again on the worker, matching the check in the download
	        // action.
	        if (premium == false && free == false)
	        {
				return DownloadResult.DOWNLOAD_ERROR;
	        }
	        
			// create paths
			DownloadResult result = DownloadResult.NONE_ERROR;
			HttpURLConnection urlConnection = null;
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			ZipInputStream zipIn = null;
			File cacheFolder = new File(Environment
					.getExternalStorageDirectory(),
					"/Android/data/fancywidgets/cache/");
			File destinationFile = new File(cacheFolder, skinName);
			// skinName comes from the server list, so it must name a file inside the cache folder:
			// an empty name, a name that resolves outside, or one that resolves to the folder
			// itself is rejected before any download.
			if (destinationFile.getName().length() == 0
					|| !isInsideDir(cacheFolder, destinationFile)
					|| !isInsideDir(cacheFolder, destinationFile.getParentFile())
					|| destinationFile.getAbsoluteFile().equals(cacheFolder.getAbsoluteFile()))
				return DownloadResult.DOWNLOAD_ERROR;

			// ensure directory exists
			cacheFolder.mkdirs();

			try {
				String connectionUrl = baseUrl
						+ URLEncoder.encode(skinName);
				
				URL Url = new URL(connectionUrl);
				urlConnection = (HttpURLConnection) Url.openConnection();
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(30000);
				urlConnection.addRequestProperty("User-Agent",
						"Dalvik (Linux; U; Android; FancyWidget)");
				urlConnection.connect();

				// The size drives both the progress percentage and the completeness check, so a
				// missing Content-Length falls back to an X-Content-Length header, and a response
				// with neither fails as a download error.
				int length = urlConnection.getContentLength();
				if (length <= 0)
					length = urlConnection.getHeaderFieldInt(
							"X-Content-Length", -1);
				if (length <= 0)
					throw new SkinDownloadException();

				in = new BufferedInputStream(urlConnection.getInputStream(),
						8 * 1024);
				out = new BufferedOutputStream(new FileOutputStream(destinationFile), 8 * 1024);

				int total = 0;
				int size = 0;
				byte[] buffer = new byte[1024];
				while (true) {
					size = in.read(buffer);
					if (size > 0) {
						total += size;
						out.write(buffer, 0, size);
						// Progress is the whole percentage received so far: 512 of 2048 bytes
						// gives 25.
						publishProgress(Integer
								.valueOf((int) ((float) total / length * 100)));
					} else {
						break;
					}
				}
				in.close();
				out.flush();
				out.close();
				in = null;
				out = null;

				// A body shorter or longer than announced counts as a failed download, before any
				// unpacking.
				if (total != length)
					throw new SkinDownloadException();
	            
				boolean created = false;
				// From here on zipIn is non-null, so an unexpected exception is reported as an
				// install error rather than a download error.
				zipIn = new ZipInputStream(new FileInputStream(destinationFile));
				
				final File skinsFolder = new File(Environment
						.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + skinsDir);
				ZipEntry ze;
				while ((ze = zipIn.getNextEntry()) != null) {
					final File destFile = new File(Environment
							.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + skinsDir + "/"
							+ ze.getName());
					// Each entry name is resolved under the skin folder and checked, so an entry
					// such as "../x" that would land outside fails the whole install.
					if (!isInsideDir(skinsFolder, destFile))
						throw new InvalidSkinException();

					if (ze.isDirectory()) {
						destFile.mkdirs();
						// The folder gets the server date plus one second, which computeState
						// later reads to report INSTALLED rather than UPDATE.
						destFile.setLastModified(timestamp + 1000);
						created = true;
					} else {
						// a file entry must follow the skin directory entry
						if (!created)
							throw new InvalidSkinException();

						out = new BufferedOutputStream(new FileOutputStream(
								destFile), 8 * 1024);

						while (true) {
							size = zipIn.read(buffer);
							if (size > 0) {
								out.write(buffer, 0, size);
							} else {
								break;
							}
						}
						out.flush();
						out.close();
						out = null;
					}
				}
				zipIn.close();
				urlConnection.disconnect();
				result = DownloadResult.NONE_ERROR;
			} catch (SkinDownloadException sde) {
				result = DownloadResult.DOWNLOAD_ERROR;
			} catch (InvalidSkinException ise) {
				result = DownloadResult.INSTALL_ERROR;
			} catch (Exception e) {
				// Exceptions before the zip stream opened are download errors; those after it are
				// unpacking errors.
				result = zipIn != null ? DownloadResult.INSTALL_ERROR
						: DownloadResult.DOWNLOAD_ERROR;
			} finally {
				// delete the zip file
				destinationFile.delete();

				try {
					if (in != null)
						in.close();
				} catch (Exception ioe) {
				}
				try {
					if (zipIn != null)
						zipIn.close();
				} catch (Exception ioe) {
				}
				try {
					if (out != null)
						out.close();
				} catch (Exception ioe) {
				}
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			return result;
		}

		/**
		 * dismiss can throw IllegalArgumentException when the dialog's window is already gone, and
		 * that is ignored. On success the row is marked installed without reading storage again,
		 * and a tabbed parent, if there is one, is told to refresh and given the skin code.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}

			if (result == DownloadResult.NONE_ERROR) {
				SkinItem item = skinCache.getSkin(skinName);
				if (item != null)
				{
					item.state = SkinState.INSTALLED;
					adapter.notifyDataSetChanged();
					Toast.makeText(SkinBrowserBase.this, R.string.install_skin_success,
							Toast.LENGTH_SHORT).show();
				}
				
				Activity parent = getParent();
				if (parent != null && parent instanceof TabbedSkinBrowserBase)
				{
					TabbedSkinBrowserBase tabbedBrowser = (TabbedSkinBrowserBase) parent;
					tabbedBrowser.pendingRefresh = true;
					tabbedBrowser.addPendingSkin(skinName);
				}
			} else if (result == DownloadResult.DOWNLOAD_ERROR) {
				Toast.makeText(SkinBrowserBase.this, R.string.download_skin_error,
						Toast.LENGTH_SHORT).show();
			} else if (result == DownloadResult.INSTALL_ERROR) {
				Toast.makeText(SkinBrowserBase.this, R.string.install_skin_error,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected final void onPreExecute() {
			// The dialog is not cancelable, so the user waits for the result toast.
			progressDialog = new ProgressDialog(SkinBrowserBase.this);
			progressDialog.setTitle(getString(R.string.downloading));
			progressDialog.setIcon(R.drawable.ic_tab_download);
			progressDialog.setMessage(getString(R.string.skin_wait_msg));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected final void onProgressUpdate(final Integer... values) {
			Integer[] integers = values;
			progressDialog.setProgress((Integer) integers[0]);
			// 100 means all bytes are in and unpacking follows, so the title switches to
			// installing.
			if ((Integer) (integers[0]) >= 100) {
				try {
					progressDialog.setTitle(getString(R.string.installing));
				} catch (Exception e) {
				}
			}
		}

	}

	final class SkinDownloadException extends Exception {
	}

	final class InvalidSkinException extends Exception {
	}

	enum DownloadResult {
		NONE_ERROR, DOWNLOAD_ERROR, INSTALL_ERROR
	}
	
	/**
	 * Runs parseSkinList off the UI thread. The constructor sets loadingList as soon as the task
	 * is built, so a refresh tapped before the task runs is already blocked.
	 */
	private final class LoadSkinListTask extends AsyncTask<Void, Void, Object> {
		private boolean forceRefresh;
		public LoadSkinListTask(boolean forceRefresh) {
			this.forceRefresh = forceRefresh;
	    	loadingList = true;
		}
		
		protected final Object doInBackground(final Void... params) {
			return parseSkinList(forceRefresh);
		}

		protected final void onPostExecute(final Object result) {
			// A failed load hides the spinner and shows a toast; message 1 is sent either way, so
			// the adapter shows whatever the cache holds.
			if (((Boolean)result).booleanValue() == false) {
				hideLoadingIndicator();
				Toast.makeText(SkinBrowserBase.this, R.string.load_skin_list_error,
						Toast.LENGTH_SHORT).show();
			}
			loadingList = false;
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Without a network connection no load starts, even when the cache file could serve the list;
	 * the spinner is hidden and a toast shown. A failure to start the task is reported the same
	 * way.
	 */
	private void loadSkinList(boolean forceRefresh)
	{
		if (!WidgetUtils.isNetworkConnected(this, false)) {
			hideLoadingIndicator();
			Toast.makeText(this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
		} else {
			try {
				new LoadSkinListTask(forceRefresh).execute();
			} catch (Exception e) {
				Log.w("SkinBrowserBase", "Failed to start skin list download task.");
				hideLoadingIndicator();
				Toast.makeText(this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Reads the list XML from the server when forced or when the cache file is missing or more
	 * than five minutes old, otherwise from the cache file. Returns false after any failure,
	 * deleting the cache file. On success it adds one SkinItem per accepted entry to skinCache and
	 * returns true.
	 */
	private boolean parseSkinList(boolean forceRefresh)
	{
		SkinList skinList = null;
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		File cacheFile = null;
		
		try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // keep the parser from resolving external entities
            try {
                // A parser that does not support one of these features throws, which is ignored,
                // and parsing goes on.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
            }
            SkinsXmlHandler skinsXMLHandler = new SkinsXmlHandler();
            xr.setContentHandler(skinsXMLHandler);
            
            // Five minutes is 300,000 ms, counted from the cache file's modification time, which
            // is set whenever the cache is written.
            if (!forceRefresh)
            {
                File cacheDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/");
				cacheFile = new File(cacheDir, cacheFileName);

				// the cached list is used for five minutes
				if (!cacheFile.exists() || (System.currentTimeMillis() - cacheFile.lastModified()) > 1000 * 60 * 5) {
					forceRefresh = true;
				}
            }
				
			if (forceRefresh)
			{
				// writeMode is set only for server reads, so a list read from the cache file is
				// never written back over itself.
				skinsXMLHandler.writeMode = true;
				// open a connection to the URL 
				String connectionUrl = baseUrl;
				URL Url = new URL(connectionUrl);

				Log.d("SkinBrowserBase", "Load skin list from server.");

				urlConnection = (HttpURLConnection) Url.openConnection();
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(30000);
				urlConnection.addRequestProperty("User-Agent", "Dalvik (Linux; U; Android; FancyWidget)");
				urlConnection.connect();
				
				in = urlConnection.getInputStream();
			}
			else 
			{
				Log.d("SkinBrowserBase", "Load skin list from cache file.");

				if (cacheFile == null)
				{
					cacheFile = new File(Environment.getExternalStorageDirectory(), cacheFileName);
				}
				
				in = new FileInputStream(cacheFile);
			}
		
			InputSource ins = new InputSource();
			// The stream is always decoded as UTF-8.
			ins.setCharacterStream(new InputStreamReader(in, "UTF-8"));
			xr.parse(ins);
			
			
			skinList = skinsXMLHandler.skins;
			String fileName = cacheFileName;
				
			// cache file
			if (skinsXMLHandler.writeMode && skinsXMLHandler.documentEnded && WidgetUtils.isExternalStorageMounted())
			{
				File cacheWriteDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/");
				File cacheWriteFile = new File(cacheWriteDir, fileName);

				if (!cacheWriteFile.exists()) {

					cacheWriteDir.mkdirs();
				}

				FileWriter cacheWriter = null;

				try {
					cacheWriter = new FileWriter(cacheWriteFile);
					// The text collected in the handler's output replaces the previous cache file.
					cacheWriter.write(skinsXMLHandler.output.toString());
					cacheWriter.flush();
				} catch (Exception e) {
				} finally {
					try {
						if (cacheWriter != null)
							cacheWriter.close();
						
						// The timestamp is set explicitly so the five-minute check counts from
						// this write.
						cacheWriteFile.setLastModified(System.currentTimeMillis());

					} catch (Exception ex) {
					}
				}
			}
			if (urlConnection != null)
				urlConnection.disconnect();
		} catch (Exception e) {
			// drop the cache file that could not be loaded
			try {
				if (cacheFile == null)
				{
					cacheFile = new File(Environment.getExternalStorageDirectory(), cacheFileName);
				}
				cacheFile.delete();
			} catch (Exception ex) {
			}
			// Any connection or parse error discards the partial result, so nothing is added to
			// skinCache.
			skinList = null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
		
		if (skinList == null)
			return false;
		else {
			int position = 0;
			for (SkinEntry skinEntry : skinList.entries) {
				// In featured mode only entries flagged featured are kept; position counts
				// accepted entries, so indexes run without gaps.
				if (skinEntry != null && (featuredOnly == false || (featuredOnly && skinEntry.featured == true ))) {
					skinCache.addSkin(new SkinItem(skinEntry.title, skinType, skinEntry.code, skinEntry.thumbnail, skinEntry.author, skinEntry.authorUrl, skinEntry.caption, skinEntry.downloads, skinEntry.date, skinEntry.authorId, skinEntry.free, position));
					position++;
				}
			}				
			
			return true;
		}
	}
	
	/**
	 * Created with the activity; onStart replaces its thread after a stop.
	 */
	private ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
	
	final int placeholderRes = R.drawable.default_thumbnail;
	
	/**
	 * The UI thread pushes requests onto a stack and reads a soft-reference drawable map in
	 * getView; one worker thread pops requests, loads the pictures and posts them back. Each
	 * shared structure is locked on itself.
	 */
	final class ThumbnailLoader {
		ThumbnailQueue requestQueue = new ThumbnailQueue();
		HashMap<String, SoftReference<Drawable>> thumbnailCache = new HashMap<String, SoftReference<Drawable>>();
		ThumbnailLoaderThread loaderThread = new ThumbnailLoaderThread();

		public ThumbnailLoader() {
			loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		}

		/**
		 * Pairs the skin whose thumbnail is wanted with the view that asked for it.
		 */
		private final class ThumbnailRequest {
			public SkinItem skin;
			public ImageView view;

			public ThumbnailRequest(SkinItem skin, ImageView view) {
				this.skin = skin;
				this.view = view;
			}
		}

		/**
		 * This worker thread takes requests from the queue and loads the
		 * images.
		 */
		final class ThumbnailLoaderThread extends Thread {

			/**
			 * Waits while the stack is empty, pops the newest request, loads the picture and
			 * caches the result under the thumbnail name. The image is set only if the view's tag
			 * still names that thumbnail.
			 */
			@Override
			public final void run() {
				try {
					while (true) {
						// thread waits until there are images in the queue to
						// be retrieved
						synchronized (requestQueue.pending) {
							if (requestQueue.pending.size() == 0) {
								requestQueue.pending.wait();
							}
						}

						// when we have images to be loaded
						if (requestQueue.pending.size() != 0) {
							ThumbnailRequest thumbnailToLoad;

							synchronized (requestQueue.pending) {
								thumbnailToLoad = requestQueue.pending.pop();
							}

							Drawable drawable = thumbnailToLoad.skin.loadThumbnail();

							// A null drawable is cached too; a later bind finds a reference that
							// yields null, removes it and requests the picture again.
							SoftReference<Drawable> sr = new SoftReference<Drawable>(drawable);
							synchronized (thumbnailCache) {
								thumbnailCache.put(thumbnailToLoad.skin.thumbnail, sr);
							}

							Object tag = thumbnailToLoad.view.getTag();

							// If thumbnail_url of the view is not the same as
							// thumbnail_url we just loaded, then do not update the
							// view
							// It means the view is now used for other request
							if (tag != null
									&& ((String) tag).equals(thumbnailToLoad.skin.thumbnail)) {
								ThumbnailSetter thumbnailSetter = new ThumbnailSetter(drawable, thumbnailToLoad.view);
								// The view's context is the activity, so the result is posted to
								// its UI thread, which is the thread allowed to touch views.
								Activity activity = (Activity) thumbnailToLoad.view.getContext();
								activity.runOnUiThread(thumbnailSetter);
							}
						}

						// stops the thread when it is interrupted by onStop()
						if (Thread.interrupted()) {
							break;
						}
					}
				} catch (OutOfMemoryError e) {

				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Used to display bitmap in the UI thread
		 */
		final class ThumbnailSetter implements Runnable {
			Drawable drawable;
			ImageView view;

			public ThumbnailSetter(Drawable d, ImageView v) {
				drawable = d;
				view = v;
			}

			/**
			 * A failed load falls back to the placeholder, so the row does not keep an older
			 * picture.
			 */
			public final void run() {
				if (drawable != null) {
					view.setImageDrawable(drawable);
				} else {
					view.setImageResource(placeholderRes);
				}
			}
		}

		/**
		 * Stack of pending requests
		 */
		final class ThumbnailQueue {
			/**
			 * Newest request on top; cancelFor removes entries by view identity.
			 */
			Stack<ThumbnailRequest> pending = new Stack<ThumbnailRequest>();

			/**
			 * Removes every pending request for the given view; the index moves on only when
			 * nothing was removed, so adjacent matches are not skipped.
			 */
			public void cancelFor(ImageView tv) {
				synchronized (pending) {
					int i = 0;
					while (i < pending.size()) {
						if (pending.get(i).view == tv) {
							pending.remove(i);
						} else { 
							i++;
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Both views may be absent from the layout, so each is null-checked; the list is made
	 * invisible rather than gone, so it keeps its space.
	 */
	private void showLoadingIndicator() {
		View indicator = findViewById(R.id.fullscreen_loading_indicator);
		if (indicator != null)
			indicator.setVisibility(View.VISIBLE);
		
		View skinList = findViewById(R.id.asset_list);
		if (skinList != null)
			skinList.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reverses showLoadingIndicator: the spinner is removed from the layout and the list shown.
	 */
	private void hideLoadingIndicator() {
		View indicator = findViewById(R.id.fullscreen_loading_indicator);
		if (indicator != null)
			indicator.setVisibility(View.GONE);
		
		View skinList = findViewById(R.id.asset_list);
		if (skinList != null)
			skinList.setVisibility(View.VISIBLE);
	}
}
