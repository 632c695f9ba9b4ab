package com.ixrazo.commons.activity;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Labels of the launchable apps by package, kept in the file AppListInfo.txt between runs. Each
 * record is a two byte big-endian length followed by "package,label", as onCreate reads it.
 */
final class AppInfoCache {
  final AppPickerActivity context;
  final Map<String, AppInfoEntry> entries = new HashMap<String, AppInfoEntry>();

  AppInfoCache(AppPickerActivity context) {
    this.context = context;
  }

  static boolean isCacheEmpty(AppInfoCache cache) {
    synchronized (cache.entries) {
      return cache.entries.isEmpty();
    }
  }

  static AppInfoEntry getEntry(AppInfoCache cache, String packageName) {
    synchronized (cache.entries) {
      return cache.entries.get(packageName);
    }
  }

  final void putEntry(AppInfoEntry entry) {
    synchronized (entries) {
      entries.put(entry.packageName, entry);
    }
  }

  /**
   * Writes every entry. Returns false when saving is not allowed (the loader stopped early) or
   * the file cannot be written.
   */
  final boolean writeCache() {
    if (!context.cacheSaveAllowed) {
      return false;
    }
    File file = new File(context.getFilesDir(), "AppListInfo.txt");
    FileOutputStream stream = null;
    try {
      stream = new FileOutputStream(file);
      synchronized (entries) {
        for (AppInfoEntry entry : entries.values()) {
          // The reader splits on "," and keeps the first two fields, so a comma in a label
          // would cut it short.
          byte[] record = (entry.packageName + "," + entry.label.replace(',', ' ')).getBytes();
          // The reader takes lengths of 1..1024 and reads each byte as signed.
          if (record.length > 1024 || (record.length & 0x80) != 0) {
            continue;
          }
          stream.write(record.length >> 8);
          stream.write(record.length & 0xff);
          stream.write(record);
        }
      }
      return true;
    } catch (IOException e) {
      Log.w("AppPickerActivity", "Failed writing to file : " + file + " with exception : " + e);
      return false;
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
