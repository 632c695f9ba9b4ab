package com.ixrazo.commons.activity;

/**
 * One cached app: its package and label. The position is -1 for entries read from the cache file.
 */
final class AppInfoEntry {
  final String packageName;
  final int position;
  final String label;

  AppInfoEntry(String packageName, int position, String label) {
    this.packageName = packageName;
    this.position = position;
    this.label = label;
  }
}
