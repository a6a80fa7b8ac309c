/*
 * Counts started activities to mark the user online or offline in users/{uid}, and lazily builds
 * one cached video data source factory. While at least one activity is started, a main-thread
 * handler reruns the heartbeat every minute, writing the status and a server last_active time.
 * When the count drops to zero, the loop is removed and an offline status with last_seen is
 * written. updateMe skips all writes when FirebaseAuth has no user.
 */
package com.evlevan.len;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the video cache that every feed player shares, and keeps users/{uid}.status and
 * last_active fresh while the app is in the foreground, so that chats show the user online.
 */
public class GlobalApplication extends Application {
    /**
     * 200 × 1024 × 1024 = 209,715,200 bytes; beyond that, the evictor drops the least recently
     * used data.
     */
    private static final long VIDEO_CACHE_BYTES = 200L * 1024 * 1024;
    // ChatActivity counts a last_active under 130 s old as online.
    private static final long HEARTBEAT_MS = 60000;

    private DataSource.Factory cacheDataSourceFactory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Started minus stopped activities. Only the lifecycle callbacks change it, and they run on
     * the main thread.
     */
    private int startedActivities;

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            Map<String, Object> updates = new HashMap<>();
            updates.put("status", "Çevrimiçi");
            updates.put("last_active", FieldValue.serverTimestamp());
            updateMe(updates);
            // The beat reschedules itself. Because callers remove the pending beat before running
            // it, one chain exists at a time.
            handler.postDelayed(this, HEARTBEAT_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                // Each screen start writes at once, so a user who has just signed in shows online.
                startedActivities++;
                // Without this removal, each screen start would add another chain of beats on top
                // of the running one.
                handler.removeCallbacks(heartbeat);
                heartbeat.run();
            }
            @Override public void onActivityStopped(Activity activity) {
                // When switching screens, the new activity starts before the old one stops, so the
                // count stays above zero and no offline write happens.
                if (--startedActivities > 0) return;
                handler.removeCallbacks(heartbeat);
                Map<String, Object> updates = new HashMap<>();
                updates.put("status", "Çevrimdışı");
                updates.put("last_seen", FieldValue.serverTimestamp());
                updateMe(updates);
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    private void updateMe(Map<String, Object> updates) {
        String uid = FirebaseAuth.getInstance().getUid();
        // update fails when there is no users document, and its result is not observed here.
        if (uid != null) FirebaseFirestore.getInstance().collection("users").document(uid).update(updates);
    }

    /**
     * synchronized so two threads cannot create two SimpleCache instances over the same folder,
     * which SimpleCache refuses.
     */
    public synchronized DataSource.Factory getCacheDataSourceFactory() {
        if (cacheDataSourceFactory == null) {
            // The cache keeps its index in a file of its own, not in SQLite.
            SimpleCache cache = new SimpleCache(new File(getCacheDir(), "video_cache"),
                    new LeastRecentlyUsedCacheEvictor(VIDEO_CACHE_BYTES));
            cacheDataSourceFactory = new CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(this))
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }
        return cacheDataSourceFactory;
    }
}
