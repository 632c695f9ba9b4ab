/*
 * Keeps widget settings in SQLite tables as rows of Category, FieldName and FieldValue, with the
 * table named by the caller, such as "Forecast" or "Preference". Reads check a static in-memory
 * cache first and fall back to a query whose result is then cached. Writes update a row or insert
 * it if none matched, then cache the value, and category deletes drop both the rows and the cached
 * Entry. Every method that touches the cache holds the class lock, and each call opens a database
 * from the helper and closes it before returning. Errors are swallowed, so callers get null or a
 * partial list.
 */
package com.ixrazo.fancywidgets.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class WidgetStore {
    // In-memory cache of field values, one entry per table and category.
    private static List<Entry> entries = new ArrayList<>();

    /**
     * The cache holds at most one Entry per table and category pair, because cacheValue reuses a
     * matching Entry before adding one. deleteCategory removes the Entry of the category it
     * deletes.
     */
    private static final class Entry {
        /**
         * Field name to value for one table and category; values come from reads and writes, not a
         * full copy of the rows.
         */
        public HashMap<String, String> values;
        /**
         * May be null; lookups compare it through nullToEmpty, so null and "" name the same Entry.
         */
        public String category;
        public String table;

        public Entry(String table, String category) {
            this.values = new HashMap<>();
            this.table = table;
            this.category = category;
        }
    }

    /**
     * Returns a new helper on each call, so callers that want to reuse one must keep it
     * themselves.
     */
    public static synchronized WidgetDatabaseHelper getHelper(Context context) {
        return new WidgetDatabaseHelper(context);
    }

    /**
     * Returns the cached value when one is present, else the first matching row's FieldValue, or
     * null when no row matches or the query fails.
     */
    public static synchronized String getValue(WidgetDatabaseHelper helper, String table, String category, String fieldName) {
        String value = null;
        Entry cached = null;
        for (Entry entry : entries) {
            // A linear scan of the cache; a null category matches an Entry stored under "" and the
            // reverse.
            if (entry.table.equals(table) && nullToEmpty(entry.category).equals(nullToEmpty(category))) {
                cached = entry;
                break;
            }
        }
        if (cached != null) {
            if (cached.values.containsKey(fieldName)) {
                value = (String) cached.values.get(fieldName);
            }
        }
        // A null value counts as a miss, so a field cached as null is queried again each time.
        if (value != null) {
            return value;
        }
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = helper.getReadableDatabase();
            // Only category and field name are bound as parameters; the table name is spliced into
            // the SQL text, so callers pass fixed table names.
            cursor = database.rawQuery((("select FieldValue from " + table) + " where Category=?") + " and  FieldName=?", new String[]{nullToEmpty(category), nullToEmpty(fieldName)});
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        if (!cursor.isAfterLast()) {
                            value = cursor.getString(0);
                            // Caches under the caller's category, so a following
                            // getValue("Preference", "WidgetDataCategory7", "widget_id") is
                            // answered without opening the database.
                            cacheValue(table, category, fieldName, value);
                        }
                    }
                } catch (Exception e) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e2) {
                        }
                    }
                    if (database != null) {
                        try {
                            database.close();
                        } catch (Exception e3) {
                        }
                    }
                    return value;
                } catch (Throwable th) {
                    throw th;
                }
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e6) {
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e7) {
                }
            }
            return value;
        } catch (Exception e8) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e9) {
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e10) {
                }
            }
            return value;
        } catch (Throwable th2) {
            if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e11) {
            }

            }
            if (database != null) {
            try {
                database.close();
            } catch (Exception e12) {
            }

            }
            throw th2;
        }
    }

    private static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Returns the categories of Forecast rows whose sort_time field is set, ordered by that
     * field's value.
     */
    public static synchronized List<String> getSortedCategories(WidgetDatabaseHelper helper) {
        SQLiteDatabase database = null;
        List<String> list = new ArrayList();
        Cursor cursor = null;
        try {
            database = helper.getReadableDatabase();
            // FieldValue is compared as text, so a sort_time of "9" sorts after "10".
            cursor = database.rawQuery("select Category, FieldValue from Forecast where FieldName = 'sort_time'  order by FieldValue", null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    while (true) {
                        // On an empty result isAfterLast is already true, giving an empty list.
                        if (cursor.isAfterLast()) {
                            break;
                        }
                        list.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e2) {
                        }
                    }
                    if (database != null) {
                        try {
                            database.close();
                        } catch (Exception e3) {
                        }
                    }
                    return list;
                } catch (Throwable th) {
                    throw th;
                }
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e6) {
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e7) {
                }
            }
            return list;
        } catch (Exception e8) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e9) {
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e10) {
                }
            }
            return list;
        } catch (Throwable th2) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e11) {
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e12) {
                }
            }
            throw th2;
        }
    }

    /**
     * Not synchronized itself; the lock is taken inside deleteCategory.
     */
    public static void deleteForecast(WidgetDatabaseHelper helper, String category) {
        deleteCategory(helper, "Forecast", category);
    }

    /**
     * Deletes every row of the category in the table and then its cached Entry; a failure is
     * swallowed and leaves the cache as it was.
     */
    private static synchronized void deleteCategory(WidgetDatabaseHelper helper, String table, String category) {
        String sql = "delete from " + table + " where  Category=?";
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
            database.execSQL(sql, new Object[]{nullToEmpty(category)});
            // the deleted values leave the cache too
            Iterator<Entry> it = entries.iterator();
            while (it.hasNext()) {
                Entry entry = it.next();
                if (entry.table.equals(table) && nullToEmpty(entry.category).equals(nullToEmpty(category))) {
                    it.remove();
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e2) {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e3) {
                }
            }
        } catch (Throwable th) {
            if (database != null) {
            try {
                database.close();
            } catch (Exception e4) {
            }

            }
            throw th;
        }
    }

    /**
     * Stores value under the category and field, writing null as "" to both the table and the
     * cache.
     */
    public static synchronized void putValue(WidgetDatabaseHelper helper, String table, String category, String fieldName, String value) {
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("FieldValue", nullToEmpty(value));
            // update returns the number of rows changed; 0 means no row exists yet, so one is
            // inserted, and if several rows match, all are updated.
            if (database.update(table, contentValues, "Category=? and  FieldName=?", new String[]{nullToEmpty(category), nullToEmpty(fieldName)}) == 0) {
                database.execSQL(("Insert into " + table + "(Category, FieldName, FieldValue) Values(?,?,?)"), new Object[]{nullToEmpty(category), nullToEmpty(fieldName), nullToEmpty(value)});
            }
            // Reached only after the write succeeded, so a failed write leaves the old cached
            // value in place.
            cacheValue(table, category, fieldName, nullToEmpty(value));
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e2) {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e3) {
                }
            }
        } catch (Throwable th) {
            if (database != null) {
            try {
                database.close();
            } catch (Exception e4) {
            }

            }
            throw th;
        }
    }

    /**
     * Finds the Entry for the table and category or appends a new one, then sets the field. It is
     * neither synchronized nor locked here, so it relies on its callers, getValue and putValue,
     * holding the class lock.
     */
    private static void cacheValue(String table, String category, String fieldName, String value) {
        Entry entry = null;
        for (Entry candidate : entries) {
            if (candidate.table.equals(table) && nullToEmpty(candidate.category).equals(nullToEmpty(category))) {
                entry = candidate;
                break;
            }
        }
        if (entry == null) {
            entry = new Entry(table, category);
            entries.add(entry);
        }
        entry.values.put(fieldName, value);
    }

    /**
     * Collects the FieldValue of every Preference row named widget_id, one per row, in whatever
     * order the query returns them.
     */
    public static synchronized List<String> getWidgetIds(WidgetDatabaseHelper helper) {
        SQLiteDatabase database = null;
        ArrayList arrayList = new ArrayList();
        Cursor cursor = null;
        try {
            database = helper.getReadableDatabase();
            Cursor rawQuery = database.rawQuery((("select Category, FieldValue from Preference where ") + " FieldName='widget_id' "), null);
            if (rawQuery != null) {
                try {
                    rawQuery.moveToFirst();
                    while (true) {
                        if (rawQuery.isAfterLast()) {
                            break;
                        }
                        // Column 1 is FieldValue, the stored id, not the Category.
                        arrayList.add(rawQuery.getString(1));
                        rawQuery.moveToNext();
                    }
                } catch (Exception e) {
                    cursor = rawQuery;
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e2) {
                        }
                    }
                    if (database != null) {
                        try {
                            database.close();
                        } catch (Exception e3) {
                        }
                    }
                    return arrayList;
                } catch (Throwable th) {
                    // Handing the cursor to the outer variable lets the outer Throwable handler
                    // close it before rethrowing.
                    cursor = rawQuery;
                    throw th;
                }
            }
            if (rawQuery != null) {
                try {
                    rawQuery.close();
                } catch (Exception e6) {
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e7) {
                }
            }
            return arrayList;
        } catch (Exception e8) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e9) {
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e10) {
                }
            }
            return arrayList;
        } catch (Throwable th2) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e11) {
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e12) {
                }
            }
            throw th2;
        }
    }

    /**
     * Used by clearPreferences; like deleteForecast, it relies on deleteCategory for locking.
     */
    public static void deletePreference(WidgetDatabaseHelper helper, String category) {
        deleteCategory(helper, "Preference", category);
    }
}
