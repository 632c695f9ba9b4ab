package com.renrafen.lib.applive;

import android.content.Context;
import android.content.Intent;

import com.renrafen.lib.applive.assist.job.LiveJobCreator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered services running: start() schedules the periodic LiveSyncJob and starts
 * them; every run of the job and every boot (BootCompletedReceiver) starts them again.
 */
public final class AppLiveManager {

    public interface ServiceLauncher {
        boolean a(Intent intent);
    }

    /**
     * Starts a service for the manager; the app sets it. Unset, the manager starts it itself.
     */
    public static ServiceLauncher a;

    private static AppLiveManager instance;

    private final Context context;
    private final List<Class<?>> services = new CopyOnWriteArrayList<>();

    private AppLiveManager(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static AppLiveManager a(Context context) {
        return getInstance(context);
    }

    public static synchronized AppLiveManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppLiveManager(context);
        }
        return instance;
    }

    public final AppLiveManager a(Class<?> serviceClass) {
        if (!this.services.contains(serviceClass)) {
            this.services.add(serviceClass);
        }
        return this;
    }

    public final void a() {
        start();
    }

    public final void start() {
        LiveJobCreator.init(this.context);
        sync();
    }

    public final void sync() {
        for (Class<?> serviceClass : this.services) {
            Intent intent = new Intent(this.context, serviceClass);
            if (a != null) {
                a.a(intent);
            } else {
                try {
                    this.context.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
