package com.ixrazo.commons.activity;

/**
 * One cached app: its package and label.
 */
final class AppInfoEntry {
  final String packageName;
  final String label;

  AppInfoEntry(String packageName, int position, String label) {
    this.packageName = packageName;
    this.label = label;
  }
}
