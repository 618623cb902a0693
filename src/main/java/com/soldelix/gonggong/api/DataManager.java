/*
 * Keeps one cache entry per data flag, each pairing a loader that calls GongGongApi with a
 * freshness interval read from integer resources and a list of listener handlers. Callers add
 * handlers with addCallback, then call fetch or fetchWithOptions. A fresh stored value, read from
 * app.settings under the flag, is parsed and delivered on a new thread; otherwise the loader runs
 * and a 60-second watchdog thread reports a timeout if no result arrives. Either way one fan-out
 * handler passes the result to the handlers registered for the flag at delivery time, newest
 * first, unless the user is logged out and guests are not allowed. Handlers leave through
 * popCallback or removeCallback.
 */
package com.soldelix.gonggong.api;

import android.content.Context;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.GongGong;
import com.soldelix.gonggong.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    /**
     * Context and app must be set before registerSources runs, because register reads
     * context.getResources() to turn each interval resource into milliseconds.
     */
    public DataManager(Context context){
        app = (GongGong)context.getApplicationContext();
        this.context = context;
        registerSources();
    }

    // 将加载数据方式与回调注册，并设置刷新时间间隔
    private void registerSources(){
        // One GongGongApi instance is captured by every loader below, so all sources share it for
        // the life of this manager.
        final GongGongApi api = new GongGongApi(context);
        register(R.string.DATA_COURSE, R.integer.expired_course, new ResultCallback(){
            @Override
            public void onResult(ResponseHandler handler){
                api.getCourseTable(handler);
            }
        });

        register(R.string.DATA_COURSE_FOLLOW, R.integer.expired_course, new ResultCallback(){
            @Override
            public void onResult(ResponseHandler handler){
                api.getCourseFollow(handler);
            }
        });

        register(R.string.DATA_GRADE, R.integer.expired_grade, new ResultCallback(){
            @Override
            public void onResult(ResponseHandler handler){
                api.getGrades(handler);
            }
        });

        // Before logging in, a pending sync mode stored in settings is sent with setSubscribe;
        // login runs with the caller's handler only after that succeeds, and a setSubscribe
        // failure goes straight to the handler without any login.
        register(R.string.DATA_USERINFO, R.integer.expired_login, new ResultCallback(){
            @Override
            public void onResult(final ResponseHandler handler){
                String mode;
                if(!(mode = app.settings.getSyncMode()).isEmpty()){
                    api.setSubscribe(mode, new ResponseHandler(){
                        @Override
                        public void onFailure(int type, int code, String message){
                            handler.onFailure(type, code, message);
                        }
                        @Override
                        public void onSuccess(JSONObject data){
                            // The pending mode is cleared only once the server has accepted it, so
                            // a failed attempt leaves it in place for the next user-info load.
                            app.settings.setSyncMode("");
                            api.login(handler);
                        }
                    });
                }
                else {
                    api.login(handler);
                }
            }
        });


        register(R.string.DATA_ECARD_INFO, R.integer.expired_ecard, new ResultCallback(){
            @Override
            public void onResult(ResponseHandler handler){
                api.getEcardBalance(handler);
            }
        });

        register(R.string.DATA_ECARD_BILLING, R.integer.expired_ecardbill, new ResultCallback(){
            @Override
            public void onResult(ResponseHandler handler){
                // The month range is computed each time the loader runs, so a cached entry
                // refreshed in a later month asks for that month's bills.
                api.getEcardBilling(AppUtils.getMonthStart(System.currentTimeMillis()), AppUtils.getMonthEnd(System.currentTimeMillis()), handler, true);
            }
        });

        register(R.string.DATA_LIBRARY, R.integer.expired_library, new ResultCallback(){
            @Override
            public void onResult(ResponseHandler handler){
                api.getLibraryInfo(handler);
            }
        });

        register(R.string.DATA_OFFICALTIMER, R.integer.expired_officaltimer, new ResultCallback(){
            @Override
            public void onResult(ResponseHandler handler){
                api.getOfficialTimer(handler);
            }
        });

        register(R.string.DATA_EXAMTIMER, R.integer.expired_examtimer, new ResultCallback(){
            @Override
            public void onResult(ResponseHandler handler){
                api.getExamArrange(handler);
            }
        });

        // RADIO
        register(R.string.DATA_RADIO, R.integer.expired_radio, new ResultCallback(){
            @Override
            public void onResult(ResponseHandler handler){
                api.getRadioAll(handler);
            }
        });

        register(R.string.DATA_LIBRARY_SMS, R.integer.expired_library, new ResultCallback(){
            @Override
            public void onResult(ResponseHandler handler){
                api.getLibrarySmsStatus(handler);
            }
        });
    }

    /**
     * Builds the cache entry for a flag; the flag and the interval are resource ids, and the
     * interval value is scaled by 1000, so a resource value of 300 becomes 300000 ms.
     */
    private void register(int flag, int expiredSecond, ResultCallback callback){
        // A second registration of the same flag is ignored, so the first loader and interval win.
        if(entries.containsKey(flag)) return;
        CacheEntry entry = new CacheEntry();
        entry.intervalMillis = context.getResources().getInteger(expiredSecond) * 1000;
        entry.loader = callback;
        entries.put(flag, entry);
    }

    /**
     * Drops the most recently added handler for the flag; an unknown flag or an empty list leaves
     * everything unchanged.
     */
    public void popCallback(int flag){
        if(entries.containsKey(flag)){
            ArrayList<ResponseHandler> callbacks =
                    ((CacheEntry) entries.get(flag)).callbacks;
            synchronized(callbacks){
                if(callbacks.size() > 0){
                    callbacks.remove(callbacks.size()-1);
                }
            }
        }
    }
    /**
     * Removes one handler chosen by hashCode, or the newest one when hash is 0.
     */
    public void removeCallback(int flag, int hash){
        if(entries.containsKey(flag)){
            ArrayList<ResponseHandler> callbacks =
                    ((CacheEntry) entries.get(flag)).callbacks;
            synchronized(callbacks){
                if(hash != 0){
                    for(int i=0; i<callbacks.size(); i++){
                        // Only the first match in insertion order is removed; when no handler
                        // matches, the list stays as it is.
                        if(callbacks.get(i).hashCode() == hash){
                            callbacks.remove(i);
                            break;
                        }
                    }
                }
                else {
                    // A hash of 0 behaves like popCallback.
                    if(callbacks.size() > 0){
                        callbacks.remove(callbacks.size()-1);
                    }
                }
            }
        }
    }
    /**
     * Unknown flags are ignored silently, and the same handler can be added more than once, in
     * which case it is called once per copy.
     */
    public void addCallback(int flag, ResponseHandler handler){
        if(entries.containsKey(flag)){
            ArrayList<ResponseHandler> callbacks = ((CacheEntry) entries.get(flag)).callbacks;
            synchronized(callbacks){
                callbacks.add(handler);
            }
        }
    }

    /**
     * Same as fetchWithOptions with guests not allowed, so nothing is delivered while logged out.
     */
    public void fetch(final int flag, boolean force){
        fetchWithOptions(flag, force, false);
    }
    // 通过 flag 加载数据
    public void fetchWithOptions(final int flag, boolean force, final boolean isGuestAllow){
        // Flags never registered are ignored, and no handler is told.
        if(!entries.containsKey(flag)) return;
        final CacheEntry entry = (CacheEntry) entries.get(flag);

        final ArrayList<ResponseHandler> callbacks = entry.callbacks;
        // Set when this fetch is served from stored data rather than by the loader.
        final boolean[] fromCache = {false};
        // 套用所有回调的回调
        // 当加载完成后，所有回调都将被调用
        final ResponseHandler handler = new ResponseHandler(){
            // Every outcome, whether loader error, cache parse error or watchdog timeout, reaches
            // the listeners through this method.
            @Override
            public void onFailure(int type, int code, String message){
                // The loading flag is cleared before the login check, so a result that arrives
                // after logout still frees the entry for the next fetch.
                entry.loading = false;
                if(!app.settings.isLoggedIn() && !isGuestAllow) return;
                synchronized(callbacks){
                    // Handlers are called from last added to first; the index guard skips
                    // positions that vanish when a handler removes itself or another handler
                    // during the loop, which the re-entrant lock on callbacks allows from the same
                    // thread.
                    for(int i=callbacks.size()-1; i>-1; i--){
                        if(i < callbacks.size() && callbacks.size() > 0){
                            callbacks.get(i).onFailure(type, code, message);
                        }
                    }
                }
            }
            @Override
            public void onSuccess(JSONObject data){
                // A result stops the watchdog so it cannot report a timeout for a load that has
                // already finished.
                if(entry.worker != null){
                    entry.worker.interrupt();
                    entry.worker = null;
                }
                // Cached delivery also passes through here, but only a loader result restarts the
                // freshness interval.
                if(!fromCache[0]) entry.lastLoadTime = System.currentTimeMillis();
                entry.loading = false;
                if(!app.settings.isLoggedIn() && !isGuestAllow) return;
                synchronized(callbacks){
                    for(int i=callbacks.size()-1; i>-1; i--){
                        if(i < callbacks.size() && callbacks.size() > 0){
                            callbacks.get(i).onSuccess(data);
                        }
                    }
                }
            }
        };

        // 如果不是强制更新并且在安全的更新间隔内，并且
        // 有本地数据存在，则载入数据并调用回调
        // 这里没有检测 callback 是否存在
        if(!force && System.currentTimeMillis()-entry.lastLoadTime <=
                     entry.intervalMillis &&
           !app.settings.getSettingValue(flag).isEmpty()){
            try{
                if(!app.settings.isLoggedIn() && !isGuestAllow) return;
                final JSONObject data =
                    new JSONObject(app.settings.getSettingValue(flag));
                fromCache[0] = true;
                // Cached data is delivered on a new thread, so handlers never run on the caller's
                // thread, even when the data is already at hand.
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        handler.onSuccess(data);
                    }
                }).start();
            }
            catch(JSONException e){
                e.printStackTrace();
                if(!app.settings.isLoggedIn() && !isGuestAllow) return;
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        // A stored value that is not valid JSON is reported with code -3102, using
                        // the flag as the failure type.
                        handler.onFailure(flag, -3102,
                                GongGongApi.errorMessage(-3102, context));
                    }
                }).start();
            }
            // The cache branch always returns here, so the loader is not run as a fallback after a
            // parse failure.
            return;
        }
        // 如果需要重新载入并且当前不处于载入状态，则进行加载操作
        if(!entry.loading){
            // When a load is already running, a new fetch does nothing; handlers added to the
            // shared list meanwhile still receive that load's result through its fan-out handler.
            if(!app.settings.isLoggedIn() && !isGuestAllow) return;
            entry.loader.onResult(handler);    // 这里假设不会出现错误
            // 设置加载状态，若 60 秒后没有完成加载，则触发错误回调
            entry.loading = true;
            // Any older watchdog is stopped before the new one starts, so each entry keeps at most
            // one watchdog.
            if(entry.worker != null){
                entry.worker.interrupt();
                entry.worker = null;
            }
            entry.worker = new Thread(new Runnable(){
                @Override
                public void run(){
                    try {
                        // 等待 1 分钟
                        Thread.sleep(1000*60);
                        // 如果此时仍在加载中
                        // 触发错误（手动设置状态）
                        if(entry.loading){
                            // Timeout is reported through the same fan-out handler with code
                            // -3103; a late loader result after this still reaches the listeners
                            // through onSuccess.
                            handler.onFailure(flag, -3103, GongGongApi.errorMessage(-3103, context));
                        }
                    } catch (InterruptedException e) {
                        // 线程被通知结束
                        if(app.debugMode){
                            System.out.println("data_line_interrupt");
                        }
                    }
                }
            });
            entry.worker.start();
        }
    }

    private Context context = null;
    private GongGong app = null;
    /**
     * Maps each flag resource id to its CacheEntry; values are stored as Object and cast back on
     * every read.
     */
    private Map<Integer, Object> entries = new HashMap<>();

    /**
     * Per-flag state shared between the caller, the loader's result thread and the watchdog
     * thread; the volatile fields are read and written across those threads.
     */
    class CacheEntry{
        /**
         * Starts at 0, so the first fetch after construction goes to the loader unless the
         * interval is longer than the whole current epoch time in milliseconds.
         */
        public volatile long lastLoadTime = 0;
        public long intervalMillis = 0;
        /**
         * True from the moment a loader starts until a success or failure reaches the fan-out
         * handler.
         */
        public volatile boolean loading = false;
        public volatile Thread worker;
        /**
         * Guarded by synchronizing on the list itself in every method that touches it.
         */
        public ArrayList<ResponseHandler> callbacks = new ArrayList<>();
        public ResultCallback loader = null;
    }
}
