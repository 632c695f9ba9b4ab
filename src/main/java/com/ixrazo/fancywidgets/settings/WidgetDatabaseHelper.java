/*
 * Opens the SQLite database file FancyWidgets.db at schema version 1. When the file is first
 * created, it builds two tables, Preference and Forecast, which have the same layout: an
 * auto-increment id plus category, field name and field value columns.
 */
package com.ixrazo.fancywidgets.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class WidgetDatabaseHelper extends SQLiteOpenHelper {
    public WidgetDatabaseHelper(final Context context) {
        super(context, "FancyWidgets.db", null, 1);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        // All three data columns are TEXT NOT NULL in both tables, so any insert with a null
        // category, name or value is rejected by SQLite.
        db.execSQL("CREATE TABLE Preference (_ID INTEGER PRIMARY KEY AUTOINCREMENT, Category TEXT NOT NULL, FieldName TEXT NOT NULL, FieldValue TEXT NOT NULL);");
        db.execSQL("CREATE TABLE Forecast (_ID INTEGER PRIMARY KEY AUTOINCREMENT, Category TEXT NOT NULL, FieldName TEXT NOT NULL, FieldValue TEXT NOT NULL);");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                                final int newVersion) {
    }
}
