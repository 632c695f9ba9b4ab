/*
 * SQLite helper for the lib_push_message database at version 2. It holds a PushMessage table of
 * message fields with PNG-encoded image and icon bitmaps, and a PushMessageHistory table of
 * message ids. saveMessage writes by message id, updating a matching row first and inserting only
 * when none changed. addHistory calls hasHistory before inserting, so an id recorded through it
 * appears once. The tables are created by SQLiteOpenHelper on first database access.
 */
package com.renrafen.lib.flow.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.provider.BaseColumns;

import com.renrafen.lib.flow.mesage.FlowMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FlowMessageDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "lib_push_message";

    private static final String TABLE = "PushMessage";
    private static final String CHANNEL_ID = "channelId";
    private static final String REQUEST_ID = "requestId";
    private static final String MES_ID = "id";
    /**
     * This is the row key; message identity lives in the separate id column, which has no unique
     * constraint.
     */
    private static final String _ID = BaseColumns._ID;
    private static final String MES_PROB = "prob";
    private static final String MES_GID = "gid";
    private static final String MES_MSG = "title";
    private static final String MES_LANG = "description";
    private static final String MES_LINK = "link";
    private static final String MES_CALL = "callToAction";
    private static final String MES_ICO = "icon";
    private static final String MES_IMG = "image";
    private static final String MES_START = "start";
    private static final String MES_END = "end";
    private static final String MES_IMG_BITMAP = "imgBitmap";
    private static final String MES_ICO_BITMAP = "iconBitmap";

    /**
     * The column order matters only here; reads find columns by name through getColumnIndex.
     */
    private static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE + " ("
            + _ID + " INTEGER PRIMARY KEY , "    //BaseColumns._ID
            + CHANNEL_ID + " TEXT ,"
            + REQUEST_ID + " TEXT ,"
            + MES_ID + " INTEGER ,"           //msg_id
            + MES_PROB + " INTEGER ,"         //prob
            + MES_GID + " TEXT ,"             //gid
            + MES_MSG + " TEXT ,"             //title
            + MES_LANG + " TEXT ,"            //description
            + MES_LINK + " TEXT ,"            //link
            + MES_CALL + " TEXT ,"            //callToAction
            + MES_ICO + " TEXT ,"             //icon
            + MES_IMG + " TEXT ,"             //image
            + MES_START + " INTEGER ,"        //start time
            + MES_END + " INTEGER ,"          //end time
            + MES_IMG_BITMAP + " BLOB ,"
            + MES_ICO_BITMAP + " BLOB "
            + " )";

    private static final String TABLE_HISTORY = "PushMessageHistory";
    /**
     * History rows hold only a message id; duplicates are prevented by addHistory checking first,
     * not by the schema.
     */
    private static final String CREATE_TABLE_HISTORY = "CREATE TABLE "
            + TABLE_HISTORY + " ("
            + _ID + " INTEGER PRIMARY KEY , "    //BaseColumns._ID
            + MES_ID + " INTEGER "           //msg_id
            + " )";

    FlowMessageDB(Context context) {
        // Version 2; opening a database with an older version makes SQLiteOpenHelper call
        // onUpgrade with that old version.
        super(context, DATABASE_NAME, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database does not yet exist, and creates both tables with the current
        // columns.
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_TABLE_HISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an old version of 1 is handled: it gains channelId, with existing rows taking the
        // '17001' default, and requestId, left null; any other old version changes nothing.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + CHANNEL_ID + " TEXT default '17001'");
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + REQUEST_ID + " TEXT");
                break;
            default:
                break;
        }
    }

    /**
     * A null message returns false; bitmaps go through toBytes, so a null bitmap is stored as SQL
     * NULL.
     */
    final boolean saveMessage(FlowMessage message) {
        boolean suc = false;
        if (message != null) {
            ContentValues values = new ContentValues();
            values.put(CHANNEL_ID, message.getChannelId());
            values.put(REQUEST_ID, message.getUniqueId());
            values.put(MES_ID, message.getId());
            values.put(MES_PROB, message.getProb());
            values.put(MES_GID, message.getGid());
            values.put(MES_MSG, message.getTitle());
            values.put(MES_LANG, message.getDescription());
            values.put(MES_LINK, message.getLink());
            values.put(MES_CALL, message.getCallToAction());
            values.put(MES_ICO, message.getIcon());
            values.put(MES_IMG, message.getImage());
            values.put(MES_START, message.getStart());
            values.put(MES_END, message.getEnd());

            byte[] imgBytes = toBytes(message.getImageBitmap());
            values.put(MES_IMG_BITMAP, imgBytes);

            byte[] iconBytes = toBytes(message.getIconBitmap());
            values.put(MES_ICO_BITMAP, iconBytes);

            try {
                // Update comes first, by message id: if message 42 already has a row, that row is
                // overwritten and true is returned with no insert; with no match, a new row is
                // inserted.
                int update = getWritableDatabase().update(TABLE, values, "id=?",
                        new String[]{String.valueOf(message.getId())});
                if (update > 0) {
                    suc = true;
                    return suc;
                }

                // insert returns the new row id, or -1 on failure, so only a positive id counts as
                // saved.
                suc = getWritableDatabase().insert(TABLE, null, values) > 0;
            } catch (Exception e) {
                // Any exception from update or insert is printed and leaves the result false.
                e.printStackTrace();
            }
        }
        return suc;
    }

    /**
     * Encodes as PNG at quality 100; a null bitmap gives null, which getNextMessage skips when
     * decoding.
     */
    private static byte[] toBytes(Bitmap bitmap) {
        byte[] out = null;
        if (bitmap != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            try {
                os.flush();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reading after close is fine here, because closing a ByteArrayOutputStream has no
            // effect on its buffer.
            out = os.toByteArray();
        }
        return out;
    }

    final boolean hasHistory(int msgId) {
        boolean has = false;

        Cursor query = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            // Any row with this message id means true; the finally block closes the cursor on the
            // early return as well.
            query = database.query(TABLE_HISTORY, null, "id = ?",
                    new String[]{String.valueOf(msgId)}, null, null, null);
            if (query == null || query.getCount() <= 0) {
                return has;
            }

            has = true;
        } finally {
            if (query != null && !query.isClosed()) {
                query.close();
            }
        }

        return has;
    }

    final boolean addHistory(int msgId) {
        // Starts true, so an id already in history returns true without inserting.
        boolean success = true;

        if (!hasHistory(msgId)) {
            ContentValues values = new ContentValues();
            values.put(MES_ID, msgId);
            try {
                // An insert that returns -1 or 0, or that throws, reports false.
                if (getWritableDatabase().insert(TABLE_HISTORY, null, values) <= 0) {
                    success = false;
                }
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }
        }

        return success;
    }

}
