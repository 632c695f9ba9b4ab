/*
 * Keeps a registry of flow channels and process callbacks, stores fetched messages and
 * shown-message history in SQLite through FlowMessageDB, and runs channel fetch and show work on
 * one background thread. tryCheckGet and tryCheckShow only post a message to FlowHandle, whose
 * handleMessage walks the channel map under a read lock. There it drives each channel through
 * request, parse and save, or through tryShow. The channel and callback collections each have
 * their own read-write lock. init must run first, because the database methods and the handler
 * read mFlowMessageDB and mApplicationContext, and only init assigns them.
 */
package com.renrafen.lib.flow.impl;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.renrafen.lib.device.DeviceId;
import com.renrafen.lib.flow.FlowManager;
import com.renrafen.lib.flow.callback.CallbackInfo;
import com.renrafen.lib.flow.callback.IFlowCallback;
import com.renrafen.lib.flow.channel.IFlowChannel;
import com.renrafen.lib.flow.config.FlowConfig;
import com.renrafen.lib.flow.mesage.FlowMessage;
import com.renrafen.lib.net.HttpManager;
import com.renrafen.lib.net.NetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@Keep
public final class FlowManagerImpl extends FlowManager {

    /**
     * Passed to HttpManager.request for every channel, together with that channel's HttpParams.
     */
    private static final String URL = "https://push.flow-service.example/api/v1/message";

    /**
     * Assigned only by the init call that creates the database, and stays null until then; the
     * handler passes it to DeviceId and to every channel call.
     */
    private Context mApplicationContext;

    private FlowConfig mFlowConfig;

    /**
     * Created once under the class lock in init; later init calls leave it unchanged.
     */
    private FlowMessageDB mFlowMessageDB;
    /**
     * Set by setHistoryCompat and cleared by every init call, so a compat must be set before init
     * for migration to be considered.
     */
    private HistoryCompat mHistoryCompat;
    private final FlowHandle mFlowHandle;

    {
        // sHandlerThread is started in the static initializer before any instance exists, so this
        // handler always binds to a running thread's looper, and all instances share that one
        // thread.
        mFlowHandle = new FlowHandle(sHandlerThread.getLooper());
    }

    private final List<IFlowCallback> mPushCallback = new ArrayList<>();
    /**
     * Keyed by each channel's getChannelId at add time, so a second channel with the same id
     * replaces the first.
     */
    private final Map<String, IFlowChannel> mPushChannel = new HashMap<>();

    /**
     * Guards mPushChannel; the handler holds the read lock for a whole request or show pass, so
     * add and remove wait until that pass ends.
     */
    private ReadWriteLock mChannelLock = new ReentrantReadWriteLock();
    private ReadWriteLock mCallbackLock = new ReentrantReadWriteLock();


    @Override
    public void init(Context context) {
        // Stays null unless this call creates the database, so mApplicationContext is assigned
        // only on that call.
        Context applicationContext = null;
        if (mFlowMessageDB == null) {
            synchronized (FlowManagerImpl.class) {
                if (mFlowMessageDB == null) {
                    // An Application is already app-wide; any other context is replaced by its
                    // getApplicationContext before being handed to FlowMessageDB.
                    if (context instanceof Application) {
                        applicationContext = context;
                    } else {
                        applicationContext = context.getApplicationContext();
                    }
                    mFlowMessageDB = new FlowMessageDB(applicationContext);
                }
            }
        }

        // Migration runs only when a compat was set and HistoryCompat.shouldMigrate agrees; the
        // static methods receive the caller's context, not the application context.
        if (mHistoryCompat != null && HistoryCompat.shouldMigrate(context)) {
            HistoryCompat.migrate(context);
        }

        // Cleared every time, so a later init will not migrate again unless setHistoryCompat is
        // called again.
        mHistoryCompat = null;

        if (applicationContext != null) {
            mApplicationContext = applicationContext;
        }
    }

    @Override
    public void tryCheckGet(Context context, String... channelId) {
        // what=1 makes FlowHandle run requestChannels on the background thread; the varargs array
        // travels as obj, and an empty or null array means every channel.
        Message message = new Message();
        message.what = 1;
        message.obj = channelId;
        mFlowHandle.sendMessage(message);
    }


    @Override
    public void tryCheckShow(Context context, String... channelId) {
        Message message = new Message();
        // what=2 routes to showChannels, with the same channel filter rules.
        message.what = 2;
        message.obj = channelId;
        mFlowHandle.sendMessage(message);
    }

    @Override
    public FlowManager setFlowConfig(FlowConfig config) {
        mFlowConfig = config;
        return this;
    }

    @Override
    public FlowConfig getFlowConfig() {
        return mFlowConfig;
    }

    @Override
    public FlowManager addFlowChannel(IFlowChannel channel) {
        // A null channel is ignored; otherwise the channel is stored under its current
        // getChannelId, replacing any channel with that id.
        if (channel != null) {
            mChannelLock.writeLock().lock();
            mPushChannel.put(channel.getChannelId(), channel);
            mChannelLock.writeLock().unlock();
        }
        return this;
    }

    @Override
    public FlowManager removeChannel(IFlowChannel channel) {
        if (channel != null) {
            mChannelLock.writeLock().lock();
            // Removal is by id, so whatever is registered under this channel's id is dropped, even
            // if it is a different object.
            if (mPushChannel.containsKey(channel.getChannelId())) {
                mPushChannel.remove(channel.getChannelId());
            }
            mChannelLock.writeLock().unlock();
        }
        return this;
    }

    @Override
    public IFlowChannel getFlowChannel(String channelId) {
        mChannelLock.readLock().lock();
        // Returns null when no channel is registered under channelId.
        IFlowChannel channel = mPushChannel.get(channelId);
        mChannelLock.readLock().unlock();
        return channel;
    }

    @Override
    public FlowManager setHistoryCompat(HistoryCompat compat) {
        // Only takes effect if set before init, which checks it and then clears it.
        mHistoryCompat = compat;
        return this;
    }

    @Override
    public FlowManager addProcessCallback(IFlowCallback callback) {
        mCallbackLock.writeLock().lock();
        // contains uses equals, so registering an equal callback twice keeps a single entry.
        if (!mPushCallback.contains(callback)) {
            mPushCallback.add(callback);
        }
        mCallbackLock.writeLock().unlock();
        return this;
    }

    @Override
    public FlowManager removeProcessCallback(IFlowCallback callback) {
        mCallbackLock.writeLock().lock();
        if (mPushCallback.contains(callback)) {
            mPushCallback.remove(callback);
        }
        mCallbackLock.writeLock().unlock();
        return this;
    }

    @Override
    public List<IFlowCallback> getProcessCallback() {
        mCallbackLock.readLock().lock();
        // Copies under the read lock so callers can iterate the snapshot while others add or
        // remove callbacks.
        ArrayList<IFlowCallback> callbacks = new ArrayList<>(mPushCallback);
        mCallbackLock.readLock().unlock();
        return callbacks;
    }

    @Override
    public FlowMessage getNextMessage(Context context, String channelId) {
        FlowMessage message = null;
        // A null or empty channelId returns null without touching the database.
        if (!TextUtils.isEmpty(channelId)) {
            // The query is limited to one row but has no ORDER BY, so SQLite decides which stored
            // message for the channel comes back.
            Cursor cursor = mFlowMessageDB.getReadableDatabase().query("PushMessage", null, "channelId=?"
                    , new String[]{channelId}, null, null, null, "1");
            if (cursor != null && cursor.getCount() > 0) {
                FlowMessage.Builder builder = null;
                if (cursor.moveToFirst()) {
                    builder = new FlowMessage.Builder()
                            .setChannelId(cursor.getString(cursor.getColumnIndex("channelId")))
                            .setUniqueId(cursor.getString(cursor.getColumnIndex("requestId")))
                            .setId(cursor.getInt(cursor.getColumnIndex("id")))
                            .setProb(cursor.getInt(cursor.getColumnIndex("prob")))
                            .setGid(cursor.getString(cursor.getColumnIndex("gid")))
                            .setTitle(cursor.getString(cursor.getColumnIndex("title")))
                            .setDescription(cursor.getString(cursor.getColumnIndex("description")))
                            .setLink(cursor.getString(cursor.getColumnIndex("link")))
                            .setCallToAction(cursor.getString(cursor.getColumnIndex("callToAction")))
                            .setIcon(cursor.getString(cursor.getColumnIndex("icon")))
                            .setImage(cursor.getString(cursor.getColumnIndex("image")))
                            .setStart(cursor.getInt(cursor.getColumnIndex("start")))
                            .setEnd(cursor.getInt(cursor.getColumnIndex("end")));
                    // The blobs hold the PNG bytes written by FlowMessageDB.toBytes; a null or
                    // empty blob leaves the bitmap unset instead of being decoded.
                    byte[] imgBitmap = cursor.getBlob(cursor.getColumnIndex("imgBitmap"));
                    if (imgBitmap != null && imgBitmap.length > 0) {
                        builder.setImageBitmap(BitmapFactory.decodeByteArray(imgBitmap, 0, imgBitmap.length));
                    }

                    byte[] iconBitmap = cursor.getBlob(cursor.getColumnIndex("iconBitmap"));
                    if (iconBitmap != null && iconBitmap.length > 0) {
                        builder.setIconBitmap(BitmapFactory.decodeByteArray(iconBitmap, 0, iconBitmap.length));
                    }
                }
                // The cursor is closed on both branches, whether or not it had rows.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                if (builder != null) {
                    // builder is null only when moveToFirst failed, and then null is returned.
                    message = builder.message;
                }
            } else if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return message;
    }

    @Override
    public boolean addMessage(Context context, FlowMessage message) {
        return mFlowMessageDB.saveMessage(message);
    }

    @Override
    public boolean deleteMessage(Context context, int msgId) {
        // Negative ids are rejected; for any other id the call returns true even when no row
        // matched.
        if (msgId < 0) {
            return false;
        }
        // Matches the message id column, not the row key, so every stored row with this message id
        // is deleted.
        mFlowMessageDB.getWritableDatabase().delete("PushMessage", " id = ? ", new String[]{String.valueOf(msgId)});
        return true;
    }

    protected List<Integer> getHistory(Context context) {
        // Reads every history row and collects its message id; an empty table yields an empty
        // list.
        Cursor cursor = mFlowMessageDB.getReadableDatabase()
                .query("PushMessageHistory", null, null, null, null, null, null);
        List<Integer> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                list.add(cursor.getInt(cursor.getColumnIndex("id")));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    @Override
    public boolean addHistory(Context context, FlowMessage message) {
        // A null message or a negative id returns false before touching the database; otherwise
        // the result of FlowMessageDB.addHistory is returned.
        return message != null && message.getId() >= 0
                && mFlowMessageDB.addHistory(message.getId());
    }

    @Override
    public boolean addHistory(Context context, int msgId) {
        // The id goes straight to FlowMessageDB.addHistory, which also returns true when the id is
        // already recorded.
        return mFlowMessageDB.addHistory(msgId);
    }

    @Override
    public boolean inHistory(Context context, int msgId) {
        // True when at least one history row has this message id.
        return mFlowMessageDB.hasHistory(msgId);
    }

    /**
     * Runs on sHandlerThread, so request and show passes from all instances run one at a time, in
     * the order they were posted.
     */
    private class FlowHandle extends Handler {

        /**
         * These must match the what values posted by tryCheckGet (1) and tryCheckShow (2).
         */
        private final int requestWhat = 1;
        private final int showWhat = 2;

        private FlowHandle(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg == null) {
                return;
            }

            if (msg.what == requestWhat) {
                // One request id is made per pass from the device id and the current time, for
                // example "dev_1000"; each channel then appends its own id, giving "dev_1000_ch1".
                String requestId = DeviceId.getDeviceId(mApplicationContext)
                        + "_" + System.currentTimeMillis();
                // The cast relies on obj being the String[] set by tryCheckGet or tryCheckShow.
                String[] channelId = (String[]) msg.obj;
                requestChannels(mApplicationContext, requestId, channelId);
            }

            if (msg.what == showWhat) {
                String[] channelId = (String[]) msg.obj;
                showChannels(mApplicationContext, channelId);
            }
        }

        private void requestChannels(Context context, String requestId, String... channels) {

            List<String> filterChannels = null;
            boolean filter = false;
            // A null or empty array leaves filter false, so every registered channel is processed;
            // otherwise only map keys listed in channels are processed.
            if (channels != null && channels.length != 0) {
                filterChannels = Arrays.asList(channels);
                filter = true;
            }

            // The read lock is held across the network call for every channel, so addFlowChannel
            // and removeChannel block until the whole pass finishes.
            mChannelLock.readLock().lock();
            // callback states: 0 start, 1 request start, 2 request success, 3 request failed,
            // 4 parse success, -1 complete
            Set<Map.Entry<String, IFlowChannel>> datas = mPushChannel.entrySet();
            for (Map.Entry<String, IFlowChannel> data : datas) {
                if (data == null || data.getValue() == null) {
                    continue;
                }
                String channelId = data.getKey();
                if (!TextUtils.isEmpty(channelId)) {
                    if (filter) {
                        if (!filterChannels.contains(channelId)) {
                            continue;
                        }
                    }
                    String channelRequestId = requestId + "_" + channelId;
                    IFlowChannel channel = data.getValue();
                    if (channel == null) {
                        continue;
                    }
                    // check whether a request is allowed
                    int retryCount = channel.getRetryCount(context);
                    long lastSuccessTime = channel.getLastPushTime(context);
                    // onStart is sent for every matching channel before canRequest decides, so a
                    // channel that is refused receives only this callback.
                    CallbackInfo info = new CallbackInfo.Builder(channel.getChannelId(), channelRequestId, 0).setRetryCount(retryCount).build();
                    channel.onStart(info);
                    // The retry count and last push time read just above are what canRequest
                    // receives to allow or refuse the request.
                    if (channel.canRequest(context, retryCount, lastSuccessTime)) {
                        // The push time is saved before the request is made, so it is updated even
                        // if the network check or the request then fails.
                        channel.saveLastPushTime(context);
                        // build params
                        HttpParams params = new HttpParams(context, mFlowConfig, channel.getChannelId());
                        // do request
                        info = new CallbackInfo.Builder(channel.getChannelId(), channelRequestId, 1).setRetryCount(retryCount).build();
                        channel.onRequestStart(info);
                        // check whether the network can be used
                        if (!NetUtil.isNetworkAvailable(context)) {
                            // With no network, the channel gets a failure with error code 1 and
                            // the network info, then completion, then a raised retry count, and
                            // the loop moves to the next channel.
                            info = new CallbackInfo.Builder(channel.getChannelId(), channelRequestId, 3)
                                    .setRetryCount(retryCount)
                                    .setErrorCode(1)
                                    .setErrorMessage("network can't use")
                                    .setNetworkInfo(NetUtil.getNetworkInfo(context))
                                    .build();
                            channel.onRequestFailed(info);
                            info = new CallbackInfo.Builder(channel.getChannelId(), channelRequestId, -1)
                                    .setRetryCount(retryCount)
                                    .build();
                            channel.onComplete(info);
                            channel.addRetryCount(context);
                            continue;
                        }
                        String mobileInfo = NetUtil.getNetworkInfo(context);
                        // This call runs on the handler thread while the lock is held; an empty or
                        // null body is handled as a failure below.
                        String s = HttpManager.getInstance(context).request(context, URL, params);
                        // parse request result
                        if (TextUtils.isEmpty(s)) {
                            // An empty response gets a failure with error code -1, completion and
                            // a retry increment, the same sequence as the no-network path.
                            info = new CallbackInfo.Builder(channel.getChannelId(), channelRequestId, 3)
                                    .setRetryCount(retryCount)
                                    .setErrorCode(-1)
                                    .setErrorMessage("msg is null")
                                    .setNetworkInfo(mobileInfo)
                                    .build();
                            channel.onRequestFailed(info);
                            info = new CallbackInfo.Builder(channel.getChannelId(), channelRequestId, -1)
                                    .setRetryCount(retryCount)
                                    .build();
                            channel.onComplete(info);
                            channel.addRetryCount(context);
                            continue;
                        }
                        info = new CallbackInfo.Builder(channel.getChannelId(), channelRequestId, 2)
                                .setRetryCount(retryCount)
                                .setNetworkInfo(mobileInfo)
                                .build();
                        channel.onRequestSuccess(info);
                        // parse msg
                        FlowMessage message = FlowMessageParser.parseMessage(context, channel, s, channelRequestId, retryCount);
                        // A null parse result ends with completion and resetRetryCount, whereas
                        // the two failure paths raise the count.
                        if (message == null) {
                            info = new CallbackInfo.Builder(channel.getChannelId(), channelRequestId, -1)
                                    .setRetryCount(retryCount)
                                    .build();
                            channel.onComplete(info);
                            channel.resetRetryCount(context);
                            continue;
                        }
                        // The parse-success extras are msg_id, msg_gid (a null gid becomes the
                        // string "null" through String.valueOf) and "true" or "false" for whether
                        // the icon and big image bitmaps are present.
                        CallbackInfo.Builder builder = new CallbackInfo.Builder(channel.getChannelId(), channelRequestId, 4)
                                .setRetryCount(retryCount);
                        // callback
                        int msgId = message.getId();
                        builder.info.addExtra("msg_id", String.valueOf(msgId));
                        String msg_gid = message.getGid();
                        builder.info.addExtra("msg_gid", String.valueOf(msg_gid));
                        boolean has_img = message.getIconBitmap() != null;
                        builder.info.addExtra("has_icon", String.valueOf(has_img));
                        boolean has_big_img = message.getImageBitmap() != null;
                        builder.info.addExtra("has_big_img", String.valueOf(has_big_img));
                        info = builder.build();
                        // This path sends onParseSuccess and then saves the message without an
                        // onComplete call; saveMessage updates a row with the same message id or
                        // inserts a new one.
                        channel.onParseSuccess(info);
                        // save message
                        FlowManagerImpl.this.mFlowMessageDB.saveMessage(message);
                    }
                }
            }
            mChannelLock.readLock().unlock();
        }

        private void showChannels(Context context, String... channels) {

            List<String> filterChannels = null;
            boolean filter = false;
            // The filter rule is the same as in requestChannels, except that here the id compared
            // is the channel's getChannelId rather than the map key.
            if (channels != null && channels.length != 0) {
                filterChannels = Arrays.asList(channels);
                filter = true;
            }

            mChannelLock.readLock().lock();
            Set<Map.Entry<String, IFlowChannel>> datas = mPushChannel.entrySet();
            for (Map.Entry<String, IFlowChannel> data : datas) {
                if (data == null) {
                    continue;
                }
                IFlowChannel channel = data.getValue();
                if (channel != null) {
                    String channelId = channel.getChannelId();
                    if (!TextUtils.isEmpty(channelId)) {
                        if (filter) {
                            if (!filterChannels.contains(channelId)) {
                                continue;
                            }
                        }
                        // Only channels reporting isAutoShow get tryShow; the others are skipped
                        // silently.
                        if (data.getValue().isAutoShow()) {
                            IFlowChannel iFlowChannel = data.getValue();
                            if (iFlowChannel != null) {
                                iFlowChannel.tryShow(context);
                            }
                        }
                    }
                }
            }
            mChannelLock.readLock().unlock();
        }

    }

    /**
     * Static and shared by every instance, so it is created and started in the static block below
     * before the instance initializer asks for its looper.
     */
    private static final HandlerThread sHandlerThread = new HandlerThread("flow_request_thread");

    static {
        // Started once when the class initialises and never quit here, so its looper lives for the
        // process.
        sHandlerThread.start();
    }
}
