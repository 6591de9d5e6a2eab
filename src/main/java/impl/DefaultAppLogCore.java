/*
 * Implements AppLogCore around a JSON header and one private track pipeline. The header starts
 * with the app id, channel, stored device and install ids and the user id, and setters add to it.
 * Every track call passes the gate (tracking on, config flag event_enabled not false, source class
 * not ignored), merges extra, given and provided params, removes blocked keys, and runs the
 * filters, the data filter and the processor. The result is stored and then passed to the
 * listeners. Sessions open from the pipeline after the timeout, or from lifecycle callbacks.
 * Uploads post the header with the events through NetworkClient, and fetched remote config merges
 * into Config and is saved to Storage.
 */
package impl;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.ActionListener;
import app.log.AppConfig;
import app.log.AppLogCore;
import app.log.DataCallback;
import app.log.EventProcessor;
import app.log.HeaderProvider;
import app.log.JsonCallback;
import app.log.LogListener;
import app.log.PageInfo;
import app.log.ParamsProvider;
import app.log.RequestInfo;
import app.log.TimedListener;
import callback.SendCallback;
import datafilter.DataFilter;
import filter.EventFilter;
import network.NetworkClient;
import storage.Storage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics core behind AppLog. It keeps the header that every upload carries, runs each
 * tracked event through one pipeline (gate, build, filters, store, listeners), keeps sessions and
 * per-view properties, uploads to the report URL and reads the remote config.
 */
public class DefaultAppLogCore implements AppLogCore {
    /**
     * Also used by AppLogUtils for its warnings.
     */
    static final String TAG = "AppLog";
    private static final String SDK_VERSION = "1.0.0";
    /** Appended to setBaseUrl's URL when no report URL is set. */
    private static final String REPORT_PATH = "/report";
    /**
     * The request code that requestPermissions passes, so the answer arrives at the activity under
     * 2001.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 2001;

    private Context context;
    private AppConfig appConfig;
    private Storage storage;
    /**
     * Can be replaced by setSettings; track reads the session timeout from whatever object is
     * current.
     */
    private Settings settings = new Settings();
    private final Config config = new Config();
    /**
     * Events stay here until flush or trackEventWithRetry uploads them, or clearCache empties the
     * store.
     */
    private final EventStore eventStore = new EventStore();
    private final NetworkClient networkClient = new NetworkClient();
    /**
     * Every access here locks on this object, and readers get copies rather than the object
     * itself.
     */
    private final JSONObject header = new JSONObject();

    /**
     * volatile because track may read it from any thread, for example from a sendEventAsync
     * caller's thread.
     */
    private volatile boolean tracking;
    /**
     * Set by start and never cleared, unlike tracking.
     */
    private boolean started;
    private boolean debug;
    private boolean logEnabled = true;
    private int logLevel = Log.INFO;
    private String reportUrl;
    private String baseUrl;
    /**
     * The number of tries made by the latest trackEventWithRetry.
     */
    private int retryCount;

    /**
     * Prepended to every event name before the filters see it.
     */
    private String eventPrefix = "";
    /**
     * The base of every event's params; both the call's params and the provider's can override it.
     */
    private JSONObject extraParams = new JSONObject();
    /**
     * Only the keys matter: each one is removed from every event's params.
     */
    private JSONObject blockedParams = new JSONObject();
    private String remoteProject;
    private JSONObject remoteParams = new JSONObject();
    private ParamsProvider paramsProvider;
    /**
     * Matched by exact runtime class, so a subclass of an ignored class is still tracked.
     */
    private final Set<Class<?>> ignoredClasses = Collections.synchronizedSet(new HashSet<>());
    /**
     * Weak keys, so stored properties do not keep a view or object alive. All access locks on this
     * map.
     */
    private final Map<Object, JSONObject> objectProperties = new WeakHashMap<>();
    /**
     * A weak reference so the core does not keep a finished activity alive; requestPermissions
     * asks whichever activity is still here.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private String sessionId;
    private String sessionToken;
    private String sessionTag;
    private long sessionStart;
    /**
     * The time of the last tracked event or session start; track compares it with the session
     * timeout.
     */
    private long lastActive;
    private boolean autoTrack;
    private boolean sessionTracking;
    /**
     * Started minus stopped activities, never below 0; reaching 0 ends a tracked session.
     */
    private int startedActivities;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private final List<EventFilter> filters = new CopyOnWriteArrayList<>();
    private DataFilter dataFilter;
    private EventProcessor eventProcessor;
    private DataObserver dataObserver;
    private final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private final List<TimedListener> timedListeners = new CopyOnWriteArrayList<>();
    private final List<DataCallback> dataCallbacks = new CopyOnWriteArrayList<>();
    private final List<JsonCallback> jsonCallbacks = new CopyOnWriteArrayList<>();
    private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();

    // ---- init ----

    @Override
    public void initDefault(@NonNull Context context, @NonNull AppConfig appConfig) {
        // The context goes first, so Storage gets the application context.
        initContext(context);
        this.appConfig = appConfig;
        storage = new Storage(this.context, appConfig.getStatsName());
        putHeader("app_id", appConfig.getAppId());
        putHeader("channel", appConfig.getChannel());
        // storedId creates a random UUID once and saves it, so the same device and install ids
        // come back after a restart.
        putHeader("device_id", storedId(Storage.DEVICE_ID));
        putHeader("install_id", storedId(Storage.INSTALL_ID));
        // On a first run the stored user id is null, and put removes the key, so getUserId returns
        // null.
        putHeader("user_id", storage.get(Storage.USER_ID));
        // A previously fetched config is merged back in. If it is unreadable, a warning is logged
        // and the config is left as it was.
        String savedConfig = storage.get(Storage.CONFIG);
        try {
            if (savedConfig != null) {
                config.update(new JSONObject(savedConfig));
            }
        } catch (JSONException e) {
            log(Log.WARN, "stored config unreadable: " + e);
        }
    }

    /** Also starts tracking and tracks the activity as the first page. */
    @Override
    public void initWithActivity(@NonNull Context context, @NonNull AppConfig appConfig, Activity activity) {
        // Tracking is started before the activity is tracked, so the first page passes the gate.
        initDefault(context, appConfig);
        start();
        trackActivity(activity);
    }

    @Override
    public void initContext(Context context) {
        // Keeps the application context, so no activity is held; updateLifecycleCallbacks relies
        // on this when it casts to Application.
        this.context = context.getApplicationContext();
    }

    @Override
    public void attachContext(Context context) {
        initContext(context);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean isConfigured() {
        return appConfig != null;
    }

    @Override
    public boolean isReady() {
        return context != null;
    }

    @Override
    public AppConfig getLogConfig() {
        return appConfig;
    }

    private String storedId(String key) {
        String id = storage.get(key);
        if (id == null) {
            id = UUID.randomUUID().toString();
            storage.put(key, id);
        }
        return id;
    }

    // ---- tracking on and off ----

    @Override
    public void start() {
        tracking = true;
        started = true;
    }

    @Override
    public void startWithContext(Context context) {
        initContext(context);
        start();
    }

    @Override
    public void stopTracking() {
        tracking = false;
    }

    /** Whether tracking was ever started; stopTracking leaves it true. */
    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isTracking() {
        return tracking;
    }

    @Override
    public boolean isEnabled() {
        // Unlike isEventEnabled, this needs an AppConfig but ignores the remote event_enabled
        // flag.
        return isConfigured() && tracking;
    }

    @Override
    public boolean isEventEnabled() {
        // The flag counts only as a Boolean, so a missing key or a "false" string leaves events
        // enabled.
        return tracking && configFlag("event_enabled", true);
    }

    @Override
    public boolean isRunning() {
        // true while a session is open, from startSession until stopSession.
        return sessionId != null;
    }

    // ---- the event pipeline ----

    /**
     * Every track call ends here: the gate, the event built, filters and processor, the store and
     * the listeners. A custom event is one with a category. Returns the stored event, or null.
     */
    private JSONObject track(String name, JSONObject params, String category, Integer priority, Object source) {
        // source is the tracked activity, dialog or view; its exact class is checked against the
        // ignored set.
        if (!isEventEnabled() || (source != null && isIgnoredClass(source.getClass()))) {
            log(Log.DEBUG, "not tracked: " + name);
            return null;
        }
        // Later sources win. For example, extra {a:1}, params {a:2, b:3} and provider {b:"x"}
        // merge to {a:2, b:"x"}. Blocked keys are then removed whichever source set them.
        JSONObject all = merge(copy(extraParams), params);
        Map<String, String> provided = paramsProvider == null ? null : paramsProvider.getParams();
        if (provided != null) {
            for (Map.Entry<String, String> param : provided.entrySet()) {
                put(all, param.getKey(), param.getValue());
            }
        }
        for (Iterator<String> keys = blockedParams.keys(); keys.hasNext(); ) {
            all.remove(keys.next());
        }
        // The prefix comes first, so filters, the processor and the store all see the full name;
        // prefix "app_" and name "open" give "app_open".
        String fullName = eventPrefix + name;
        // Filters run in the order they were added, and the first refusal drops the event. The
        // list iterates over a snapshot, so adding a filter meanwhile does not disturb this loop.
        for (EventFilter filter : filters) {
            if (!filter.accept(fullName, all)) {
                log(Log.DEBUG, "filtered out: " + fullName);
                return null;
            }
        }
        if (dataFilter != null) {
            // If the data filter returns null, the put below removes "params", and listeners then
            // receive null params.
            all = dataFilter.filter(fullName, all);
        }
        long now = System.currentTimeMillis();
        // For example, with a timeout of 30000 ms and the last activity 40 s ago, a new session
        // opens; startSession first closes the old one, so its end is reported before the new
        // start.
        if (sessionId == null || now - lastActive > settings.getSessionTimeout()) {
            startSession();
        }
        // Updated only after the timeout check, so the check compares against the previous event.
        lastActive = now;
        // put removes a key whose value is null, so events with no category, priority or user id
        // simply lack those keys.
        JSONObject event = put(new JSONObject(), "name", fullName);
        put(event, "params", all);
        put(event, "category", category);
        put(event, "priority", priority);
        put(event, "local_time", now);
        put(event, "session_id", sessionId);
        put(event, "user_id", getUserId());
        // The processor sees the whole event and may return a different object; that object is
        // what gets stored and passed on.
        if (eventProcessor != null && (event = eventProcessor.process(event)) == null) {
            log(Log.DEBUG, "dropped by the processor: " + fullName);
            return null;
        }
        eventStore.add(event);
        // Listeners receive the params as the processor left them, not as they were built above.
        JSONObject stored = event.optJSONObject("params");
        for (LogListener listener : logListeners) {
            if (category != null) {
                listener.onCustomEvent(category, stored);
            } else {
                // The label is empty; the params text becomes "null" when there are none; priority
                // defaults to 0; the time and session id follow.
                listener.onTrackEvent(event.optString("name"), "", String.valueOf(stored), priority == null ? 0 : priority, now, sessionId);
            }
        }
        for (DataCallback callback : dataCallbacks) {
            callback.onEventRecorded(event.optString("name"), category, String.valueOf(stored));
        }
        for (JsonCallback callback : jsonCallbacks) {
            callback.onResult(event);
        }
        if (dataObserver != null) {
            dataObserver.onEvent(event);
        }
        // The stored event is returned so trackEventWithRetry can upload exactly this object.
        return event;
    }

    // ---- events ----

    @Override
    public void trackEvent(@NonNull String event) {
        track(event, null, null, null, null);
    }

    @Override
    public void trackEventParams(@NonNull String eventName, @Nullable JSONObject params) {
        track(eventName, params, null, null, null);
    }

    /** The event's name is its category too. */
    @Override
    public void trackCustomEvent(@NonNull String event, @Nullable JSONObject params) {
        track(event, params, event, null, null);
    }

    @Override
    public void trackEventWithBundle(@NonNull String event, @Nullable Bundle params) {
        track(event, toJson(params), null, null, null);
    }

    @Override
    public void trackEventWithPriority(@NonNull String label, @Nullable Bundle params, int priority) {
        track(label, toJson(params), null, priority, null);
    }

    @Override
    public void trackLocation(float latitude, float longitude, String coordinate) {
        // The cast makes JSON hold a double: 1.1f widens to 1.100000023841858.
        JSONObject params = put(new JSONObject(), "latitude", (double) latitude);
        put(params, "longitude", (double) longitude);
        put(params, "coordinate", coordinate);
        track("location", params, null, null, null);
    }

    /** Records the event and sends it at once, up to maxAttempts tries; a sent event leaves the store. */
    @Override
    public void trackEventWithRetry(@NonNull String label, @Nullable JSONObject params, int maxAttempts) {
        JSONObject event = track(label, params, null, null, null);
        // Reset on each call. For example, with maxAttempts 3, two failures and then a success
        // leave it at 3; if nothing is stored, it stays 0.
        retryCount = 0;
        // A gated or filtered event is null, so nothing is sent. With maxAttempts of 0 or less,
        // the event stays in the store for flush.
        while (event != null && retryCount < maxAttempts) {
            retryCount++;
            try {
                upload(Collections.singletonList(event), "retry");
                // Removed only after success, so flush does not send it again. After the last
                // failed try, it stays in the store.
                eventStore.removeAll(Collections.singletonList(event));
                return;
            } catch (IOException e) {
                log(Log.WARN, "try " + retryCount + " of " + label + " failed: " + e.getMessage());
            }
        }
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    private static JSONObject toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Each bundle value is converted by JSONObject.wrap; a null bundle gives empty
                // params.
                put(json, key, JSONObject.wrap(bundle.get(key)));
            }
        }
        return json;
    }

    // ---- pages, dialogs and views ----

    @Override
    public void trackActivity(Activity activity) {
        trackPage("page", activity, null);
    }

    @Override
    public void trackActivityWithParams(Activity activity, JSONObject params) {
        trackPage("page", activity, params);
    }

    @Override
    public void trackActivityResult(Activity activity, int requestCode) {
        // request_code is merged after the page fields, so it sits beside page and title.
        trackPage("activity_result", activity, put(new JSONObject(), "request_code", requestCode));
    }

    private void trackPage(String name, Activity activity, JSONObject params) {
        // Remembered before tracking, so requestPermissions can use the activity even when the
        // page event is gated out.
        lastActivity = new WeakReference<>(activity);
        JSONObject page = put(new JSONObject(), "page", activity.getClass().getName());
        // PageInfo replaces the title and adds a path and extras. The caller's params are merged
        // last and win: activity title "Home" with params {title: "X"} stores "X".
        put(page, "title", activity.getTitle() == null ? null : activity.getTitle().toString());
        if (activity instanceof PageInfo) {
            PageInfo info = (PageInfo) activity;
            put(page, "path", info.path());
            put(page, "title", info.title());
            merge(page, info.getExtras());
        }
        // The activity is passed as the source, so an ignored activity class produces no page
        // event.
        track(name, merge(page, params), null, null, activity);
    }

    @Override
    public void trackDialog(Dialog dialog, String tag) {
        JSONObject params = put(new JSONObject(), "dialog", dialog.getClass().getName());
        track("dialog", put(params, "tag", tag), null, null, dialog);
    }

    /** Registers activity lifecycle callbacks that track each resumed activity as a page. */
    @Override
    public void setAutoTrack(boolean autoTrack) {
        this.autoTrack = autoTrack;
        updateLifecycleCallbacks();
    }

    private void updateLifecycleCallbacks() {
        // Needs the application context set by initContext; before that, context is null.
        Application application = (Application) context;
        // One Lifecycle serves both auto-tracking and session tracking. It is registered when
        // either turns on and unregistered only when both are off.
        if (lifecycleCallbacks == null && (autoTrack || sessionTracking)) {
            lifecycleCallbacks = new Lifecycle();
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } else if (lifecycleCallbacks != null && !autoTrack && !sessionTracking) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    private final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(@NonNull Activity activity, Bundle state) {}

        @Override public void onActivityStarted(@NonNull Activity activity) {
            startedActivities++;
        }

        @Override public void onActivityResumed(@NonNull Activity activity) {
            // Opens a session only when none is running, so moving between activities keeps the
            // same session.
            if (sessionTracking && !isRunning()) {
                startSession();
            }
            if (autoTrack) {
                trackActivity(activity);
            }
        }

        @Override public void onActivityPaused(@NonNull Activity activity) {}

        @Override public void onActivityStopped(@NonNull Activity activity) {
            // Floored at 0, so a stop with no matching start cannot drive the count negative.
            startedActivities = Math.max(0, startedActivities - 1);
            // The session ends when the last started activity stops, for example when the app goes
            // to the background.
            if (sessionTracking && startedActivities == 0) {
                stopSession();
            }
        }

        @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle state) {}

        @Override public void onActivityDestroyed(@NonNull Activity activity) {}
    }

    private JSONObject properties(Object object) {
        synchronized (objectProperties) {
            // Creates the properties object on first use, so every setter below makes
            // isViewTracked true.
            JSONObject properties = objectProperties.get(object);
            if (properties == null) {
                objectProperties.put(object, properties = new JSONObject());
            }
            return properties;
        }
    }

    @Override
    public void setViewTag(View view, String tag) {
        put(properties(view), "tag", tag);
    }

    @Override
    public void setViewName(View view, String name) {
        put(properties(view), "name", name);
    }

    @Override
    public void setViewLabel(View view, String name) {
        put(properties(view), "label", name);
    }

    @Override
    public void setViewParams(View view, JSONObject params) {
        // Adds or overwrites keys; a null params object still creates an empty entry for the view.
        merge(properties(view), params);
    }

    @Override
    public void bindViewParams(View view, JSONObject param) {
        setViewParams(view, param);
    }

    @Override
    public void setObjectParams(Object object, JSONObject customParams) {
        merge(properties(object), customParams);
    }

    @Override
    public void bindUserTag(Object object, String tag) {
        put(properties(object), "user_tag", tag);
    }

    @Override
    public JSONObject getViewProperties(View view) {
        synchronized (objectProperties) {
            // copy of null gives an empty object, so an untracked view yields {} rather than null.
            return copy(objectProperties.get(view));
        }
    }

    @Override
    public boolean isViewTracked(View view) {
        synchronized (objectProperties) {
            return objectProperties.containsKey(view);
        }
    }

    @Override
    public void trackViewClick(View view) {
        // Action listeners receive these params even when track gated or filtered the click out.
        JSONObject params = trackView("click", view);
        for (ActionListener listener : actionListeners) {
            listener.onAction(new ActionListener.ActionEvent(params.toString()));
        }
    }

    @Override
    public void trackViewImpression(View view) {
        trackView("impression", view);
    }

    private JSONObject trackView(String name, View view) {
        // The properties are copied so the "view" key is not added to them; "view" overwrites any
        // property of that name.
        JSONObject params = put(copy(properties(view)), "view", view.getClass().getName());
        track(name, params, null, null, view);
        return params;
    }

    @Override
    public void addIgnoredClasses(Class<?>... classes) {
        ignoredClasses.addAll(Arrays.asList(classes));
    }

    @Override
    public void setIgnoredClasses(Class<?>... classes) {
        ignoredClasses.clear();
        addIgnoredClasses(classes);
    }

    @Override
    public boolean isIgnoredClass(Class<?> cls) {
        return ignoredClasses.contains(cls);
    }

    // ---- identity ----

    @Override
    public void setUserId(String userId) {
        putHeader("user_id", userId);
        // Before initDefault there is no storage, so the id lives only in the header until the
        // next init.
        if (storage != null) {
            storage.put(Storage.USER_ID, userId);
        }
    }

    @Override
    public String getUserId() {
        // headerString returns null for an absent key instead of an empty string.
        return headerString("user_id");
    }

    @Override
    public String getDeviceId() {
        return headerString("device_id");
    }

    @Override
    public String getInstallId() {
        return headerString("install_id");
    }

    @Deprecated
    @Override
    public String getLegacyDeviceId() {
        // Read from the system settings on each call; nothing is cached in the header.
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    @Override
    public void setUserAlias(String userAlias) {
        putHeader("alias", userAlias);
    }

    @Override
    public void setAccount(Account account) {
        // A null account removes the "account" key from the header.
        putHeader("account", account == null ? null : account.name);
    }

    @Override
    public void setUserTag(Object object) {
        putHeader("user_tag", object == null ? null : String.valueOf(object));
    }

    @Override
    public void setUserProperty(String key, String value) {
        // Stored as a nested object, "user_properties", inside the header.
        putIn("user_properties", key, value);
    }

    @Override
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public String getUserAgent() {
        String app = headerString("app_name");
        String version = headerString("app_version");
        // Falls back to the package name and the installed versionName, giving text like "pkg/1.2
        // (Linux; Android 13; Model)".
        app = app == null ? context.getPackageName() : app;
        version = version == null ? getAppVersionName() : version;
        return app + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    // ---- sessions ----

    /** Ends the open session, if any, and opens a new one. */
    @Override
    public void startSession() {
        // The old session is stopped first, so listeners hear its end before the new start.
        stopSession();
        sessionId = UUID.randomUUID().toString();
        sessionToken = UUID.randomUUID().toString();
        // The start time and the last-activity time are set together, so the timeout counts from
        // the session's start.
        sessionStart = lastActive = System.currentTimeMillis();
        JSONObject info = sessionInfo();
        for (DataCallback callback : dataCallbacks) {
            callback.onSessionChanged(true, info);
        }
        for (TimedListener listener : timedListeners) {
            listener.onTimedEvent(sessionStart, "session", info);
        }
    }

    @Override
    public void stopSession() {
        if (sessionId == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The duration is computed before the id is cleared, so the end info still carries the
        // ending session's id.
        JSONObject info = put(sessionInfo(), "duration", now - sessionStart);
        sessionId = null;
        sessionToken = null;
        for (DataCallback callback : dataCallbacks) {
            callback.onSessionChanged(false, info);
        }
        for (TimedListener listener : timedListeners) {
            listener.onTimedEnd(now, "session");
        }
    }

    /** Sets when the session was last active; null means now. */
    @Override
    public void setSessionTimestamp(Long timestamp) {
        // Moving lastActive changes when track opens the next session; a time older than the
        // timeout makes the next event start a new one.
        lastActive = timestamp == null ? System.currentTimeMillis() : timestamp;
        for (TimedListener listener : timedListeners) {
            // With no open session, the info has no session_id, because put removes a null value.
            listener.onTimedUpdate(lastActive, "session", sessionInfo());
        }
    }

    /** Sessions follow the app's activities: the first resumed opens one, the last stopped ends it. */
    @Override
    public void setSessionTracking(boolean enabled, String tag) {
        sessionTracking = enabled;
        // The tag goes into the info of every later session start, end and update.
        sessionTag = tag;
        updateLifecycleCallbacks();
    }

    private JSONObject sessionInfo() {
        // sessionStart is never cleared, so after a stop the info still holds the last start time.
        JSONObject info = put(new JSONObject(), "session_id", sessionId);
        put(info, "start", sessionStart);
        return put(info, "tag", sessionTag);
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public void setSessionTimeout(long timeout) {
        // Changes the current Settings object; after setSettings, the new object's timeout applies
        // instead.
        settings.setSessionTimeout(timeout);
    }

    @Override
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    // ---- uploads ----

    @Override
    public void setReportUrl(String url) {
        // A report URL takes precedence over the base URL in upload.
        reportUrl = url;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Posts the stored events; on success they leave the store, on failure they stay. */
    @Override
    public void flush() {
        List<JSONObject> events = eventStore.getEvents();
        // An empty store sends no request, so DataCallback hears nothing.
        if (events.isEmpty()) {
            return;
        }
        try {
            // On success, exactly the uploaded list is removed. On IOException, all of the events
            // stay for the next flush.
            upload(events, "flush");
            eventStore.removeAll(events);
        } catch (IOException e) {
            log(Log.WARN, "flush failed, " + events.size() + " events kept: " + e.getMessage());
        }
    }

    @Override
    public void sendEvent(JSONObject event, SendCallback sendCallback) {
        try {
            // The event is posted as given, without the pipeline or the store, and the callback
            // runs on the calling thread.
            String response = upload(Collections.singletonList(event), "event");
            if (sendCallback != null) {
                sendCallback.onSuccess(response);
            }
        } catch (IOException e) {
            if (sendCallback != null) {
                sendCallback.onFailure(String.valueOf(e.getMessage()));
            }
        }
    }

    @Override
    public void sendEventAsync(JSONObject params, SendCallback sendCallback) {
        // Each call starts a new thread, and the callback runs on that thread.
        new Thread(() -> sendEvent(params, sendCallback), "AppLog send").start();
    }

    /** POSTs {header, events} to the report URL and returns the answer; DataCallback hears each try. */
    private String upload(List<JSONObject> events, String type) throws IOException {
        // reportUrl wins; otherwise baseUrl plus "/report"; with neither set, a null URL is passed
        // on to the client.
        String url = reportUrl != null ? reportUrl : baseUrl == null ? null : baseUrl + REPORT_PATH;
        // The header is copied once, so the payload and the callback report the same snapshot.
        JSONObject headerInfo = getHeaderInfo();
        // The body has the form {"header": {...}, "events": [...]}.
        String payload = put(put(new JSONObject(), "header", headerInfo), "events", new JSONArray(events)).toString();
        try {
            String response = networkClient.execute(new RequestInfo(url, "POST", payload), null);
            notifyUpload(true, type, headerInfo.toString(), response, url, payload);
            return response;
        } catch (IOException e) {
            notifyUpload(false, type, headerInfo.toString(), e.getMessage(), url, payload);
            // Rethrown after notifying, so flush and trackEventWithRetry keep the events.
            throw e;
        }
    }

    /** Sends what the RequestInfo describes, with these headers; DataCallback hears the answer. */
    @Override
    public void sendRequest(Context context, Map<String, String> headers, boolean hasCoreParam, RequestInfo requestInfo) {
        // Failures are not thrown; only DataCallback hears them, with the request body as both
        // json and payload.
        String url = hasCoreParam ? withCommonParams(requestInfo.getUrl()) : requestInfo.getUrl();
        try {
            String response = networkClient.execute(new RequestInfo(url, requestInfo.getMethod(), requestInfo.getBody()), headers);
            notifyUpload(true, "request", requestInfo.getBody(), response, url, requestInfo.getBody());
        } catch (IOException e) {
            notifyUpload(false, "request", requestInfo.getBody(), e.getMessage(), url, requestInfo.getBody());
        }
    }

    private void notifyUpload(boolean success, String type, String json, String response, String url, String payload) {
        for (DataCallback callback : dataCallbacks) {
            try {
                // A JSONException from one callback is logged, and the remaining callbacks are
                // still told.
                callback.onUploadResult(success, type, json, response, url, payload, String.valueOf(networkClient.getHeaders()));
            } catch (JSONException e) {
                log(Log.WARN, "upload callback failed: " + e);
            }
        }
    }

    /** The url with app id, device id and channel added as query parameters. */
    private String withCommonParams(String url) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("app_id", getAppId())
                .appendQueryParameter("device_id", getDeviceId())
                .appendQueryParameter("channel", getChannelId())
                .build().toString();
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        networkClient.setHeaders(headers);
    }

    @Override
    public Map<String, String> getHeaderMap() {
        return networkClient.getHeaders();
    }

    @Override
    public void setNetworkHeader(String key, String value) {
        networkClient.setNetworkHeader(key, value);
    }

    @Override
    public void setHeaderProvider(HeaderProvider provider) {
        networkClient.setHeaderProvider(provider);
    }

    @Override
    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    @Override
    public void setEncryptEnabled(boolean encryptEnabled) {
        // The encryption switch only turns gzip on or off in the client.
        networkClient.setGzip(encryptEnabled);
    }

    @Override
    public void setSignature(String signature) {
        putHeader("signature", signature);
    }

    // ---- the header ----

    @Override
    public JSONObject getHeaderInfo() {
        synchronized (header) {
            // The copy is taken under the lock, so callers cannot change the header through it.
            return copy(header);
        }
    }

    @Override
    public void setHeaderInfo(JSONObject headerInfo) {
        synchronized (header) {
            merge(header, headerInfo);
        }
    }

    private void putHeader(String key, Object value) {
        synchronized (header) {
            put(header, key, value);
        }
    }

    private String headerString(String key) {
        synchronized (header) {
            // has() is checked first, so an absent key gives null rather than optString's empty
            // string.
            return header.has(key) ? header.optString(key) : null;
        }
    }

    /** Puts key and value into the header's section object, made when missing. */
    private void putIn(String section, String key, Object value) {
        synchronized (header) {
            // A section holding something other than an object is replaced by a new empty object.
            JSONObject json = header.optJSONObject(section);
            if (json == null) {
                put(header, section, json = new JSONObject());
            }
            put(json, key, value);
        }
    }

    @Override
    public void setCustomParams(HashMap<String, Object> customParams) {
        for (Map.Entry<String, Object> param : customParams.entrySet()) {
            putIn("custom", param.getKey(), param.getValue());
        }
    }

    @Override
    public void setCustomProperty(String key, Object value) {
        putIn("custom", key, value);
    }

    @Override
    @Nullable
    public JSONObject getCustomInfo() {
        synchronized (header) {
            JSONObject custom = header.optJSONObject("custom");
            // Returns a copy, or null when no custom value has been set.
            return custom == null ? null : copy(custom);
        }
    }

    // ---- remote config ----

    /**
     * GETs the config (or sends extra's method and body) from the URL, with the common query
     * parameters when asked and setRemoteParams' project and params; keeps and returns its body.
     */
    @Override
    public String fetchRemoteConfig(Context context, String url, boolean hasCoreParam, RequestInfo extra) {
        // Query order: common parameters, then project, then remote params; for example,
        // remoteParams {v: "2"} appends &project=P&v=2.
        Uri.Builder builder = Uri.parse(hasCoreParam ? withCommonParams(url) : url).buildUpon();
        if (remoteProject != null) {
            builder.appendQueryParameter("project", remoteProject);
        }
        for (Iterator<String> keys = remoteParams.keys(); keys.hasNext(); ) {
            String key = keys.next();
            builder.appendQueryParameter(key, remoteParams.optString(key));
        }
        try {
            // Without extra, this is a GET with no body. With extra, only its method and body are
            // used, never its URL.
            String body = networkClient.execute(new RequestInfo(builder.build().toString(),
                    extra == null ? "GET" : extra.getMethod(), extra == null ? null : extra.getBody()), null);
            // A body that is not a JSON object throws JSONException here, before update, so the
            // config stays unchanged and null is returned.
            JSONObject json = new JSONObject(body);
            config.update(json);
            if (storage != null) {
                // The whole merged config is saved, and the next initDefault reloads it.
                storage.put(Storage.CONFIG, config.toJson().toString());
            }
            for (DataCallback callback : dataCallbacks) {
                // Callbacks receive the flag read from the merged config, but only the freshly
                // fetched JSON.
                callback.onConfigUpdated(configFlag("event_enabled", true), json);
            }
            return body;
        } catch (IOException | JSONException e) {
            log(Log.WARN, "remote config not fetched: " + e.getMessage());
            return null;
        }
    }

    /** Kept in the config under the project's name, and sent with each fetch. */
    @Override
    public void setRemoteParams(String project, JSONObject jsonObject) {
        remoteProject = project;
        // A copy, so later changes to the caller's object are not sent; a null object gives no
        // extra parameters.
        remoteParams = copy(jsonObject);
        try {
            config.put(project, remoteParams);
        } catch (JSONException e) {
            log(Log.WARN, "remote params not kept: " + e);
        }
    }

    @Override
    @Nullable
    public <T> T getConfigValue(String key, T defValue) {
        @SuppressWarnings("unchecked")
        Class<T> type = defValue == null ? null : (Class<T>) defValue.getClass();
        return getConfigValueAs(key, defValue, type);
    }

    /** The value when it is there and of the class asked for (any, when clazz is null); else defValue. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getConfigValueAs(String key, T defValue, Class<T> clazz) {
        Object value = config.get(key);
        // There is no conversion: a stored "true" string asked for as a Boolean returns the
        // default.
        return value == null || (clazz != null && !clazz.isInstance(value)) ? defValue : (T) value;
    }

    private boolean configFlag(String key, boolean defValue) {
        // A missing or non-Boolean value gives defValue.
        return getConfigValueAs(key, defValue, Boolean.class);
    }

    @Override
    public boolean isSamplingEnabled() {
        return configFlag("sampling_enabled", false);
    }

    @Override
    public String getAbVersion() {
        return getConfigValueAs("ab_version", null, String.class);
    }

    @Override
    public Config getConfig() {
        return config;
    }

    // ---- filters and processors ----

    @Override
    public void addFilter(EventFilter filter) {
        filters.add(filter);
    }

    /** The filter added last. */
    @Override
    public EventFilter getFilter() {
        return filters.isEmpty() ? null : filters.get(filters.size() - 1);
    }

    @Override
    public void setDataFilter(DataFilter dataFilter) {
        this.dataFilter = dataFilter;
    }

    @Override
    public DataFilter getDataFilter() {
        return dataFilter;
    }

    @Override
    public void setEventProcessor(EventProcessor processor) {
        eventProcessor = processor;
    }

    /** Each key of blockedParams is taken out of every event's params. */
    @Override
    public void setBlockedParams(JSONObject blockedParams) {
        // A null argument copies to an empty object, so nothing is blocked.
        this.blockedParams = copy(blockedParams);
    }

    @Override
    public void setExtraParams(JSONObject extraParams) {
        this.extraParams = copy(extraParams);
    }

    /** The prefix is the value of eventPrefix's "prefix" key. */
    @Override
    public void setEventPrefix(JSONObject eventPrefix) {
        // An object without "prefix" gives optString's empty string, which means no prefix.
        this.eventPrefix = eventPrefix == null ? "" : eventPrefix.optString("prefix");
    }

    @Override
    public void setParamsProvider(ParamsProvider provider) {
        paramsProvider = provider;
    }

    @Override
    public ParamsProvider getParamsProvider() {
        return paramsProvider;
    }

    // ---- listeners and callbacks ----

    @Override
    public void addLogListener(LogListener logListener) {
        logListeners.add(logListener);
    }

    @Override
    public void removeLogListener(LogListener logListener) {
        logListeners.remove(logListener);
    }

    @Override
    public void addTimedListener(TimedListener timedListener) {
        timedListeners.add(timedListener);
    }

    @Override
    public void removeTimedListener(TimedListener timedListener) {
        timedListeners.remove(timedListener);
    }

    @Override
    public void addDataCallback(DataCallback callback) {
        dataCallbacks.add(callback);
    }

    @Override
    public void removeEventCallback(DataCallback dataCallback) {
        dataCallbacks.remove(dataCallback);
    }

    @Override
    public void addJsonCallback(JsonCallback jsonCallback) {
        jsonCallbacks.add(jsonCallback);
    }

    /** The JSON callback added last. */
    @Override
    public JsonCallback getJsonCallback() {
        return jsonCallbacks.isEmpty() ? null : jsonCallbacks.get(jsonCallbacks.size() - 1);
    }

    @Override
    public void addActionListener(@Nullable ActionListener actionListener) {
        actionListeners.add(actionListener);
    }

    @Override
    public void removeActionListener(@Nullable ActionListener actionListener) {
        actionListeners.remove(actionListener);
    }

    @Override
    public void setDataObserver(DataObserver dataObserver) {
        this.dataObserver = dataObserver;
    }

    @Override
    public DataObserver getEventConfig() {
        return dataObserver;
    }

    // ---- app information ----

    @Override
    public void setAppName(String appName) {
        putHeader("app_name", appName);
    }

    @Override
    public void setAppVersion(String appVersion) {
        putHeader("app_version", appVersion);
    }

    @Override
    public void setChannel(String channel) {
        putHeader("channel", channel);
    }

    @Override
    public void setChannelName(String channelName) {
        setChannel(channelName);
    }

    @Override
    public String getChannelId() {
        return headerString("channel");
    }

    @Override
    public String getAppId() {
        return headerString("app_id");
    }

    /** The app's package name. */
    @Override
    public String getAppKey() {
        return context.getPackageName();
    }

    @Override
    public String getAppVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public void setProcessName(String processName) {
        putHeader("process_name", processName);
    }

    @Override
    public void setSchema(String schema) {
        putHeader("schema", schema);
    }

    @Override
    public void setPackageNames(String[] packages) {
        // Stored as a JSON array; null removes the key.
        putHeader("package_names", packages == null ? null : new JSONArray(Arrays.asList(packages)));
    }

    @Override
    public void setStatsParams(JSONObject statsParams) {
        // Copied, so later changes to the caller's object do not reach the header.
        putHeader("stats_params", copy(statsParams));
    }

    @Override
    public void setAbTestParams(JSONObject abTestParams) {
        putHeader("ab_test", copy(abTestParams));
    }

    /** Debug mode logs at every level; otherwise only from the log level up, and only when enabled. */
    @Override
    public void setDebugMode(boolean isDebug) {
        debug = isDebug;
    }

    @Override
    public boolean isDebugEnabled() {
        return debug;
    }

    @Override
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    private void log(int level, String message) {
        // Debug overrides everything. Otherwise, with the default level INFO (4), DEBUG (3)
        // messages are dropped and WARN (5) messages pass while logging is enabled.
        if (debug || (logEnabled && level >= logLevel)) {
            Log.println(level, TAG, message);
        }
    }

    // ---- storage and cache ----

    @Override
    public Storage getStorage() {
        return storage;
    }

    @Override
    public EventStore getEventStore() {
        return eventStore;
    }

    /** Empties the event store and the cached config; the ids stay. */
    @Override
    public void clearCache() {
        // Only the store and the config are cleared; the ids in storage and the header stay.
        eventStore.clear();
        config.clear();
        if (storage != null) {
            storage.remove(Storage.CONFIG);
        }
    }

    // ---- deep links and permissions ----

    @Override
    public void handleDeepLink(Uri uri) throws JSONException {
        JSONObject params = new JSONObject();
        for (String name : uri.getQueryParameterNames()) {
            // Android's getQueryParameter returns the first value, so a repeated parameter keeps
            // only its first occurrence.
            params.put(name, uri.getQueryParameter(name));
        }
        // There is no source, so ignored classes do not apply to deep links.
        track("deep_link", params, null, null, null);
    }

    /** Asks the last tracked activity for those permissions not granted yet. */
    @Override
    public void requestPermissions(List<String> permission, boolean checkDeviceId) {
        // Null when no activity was ever tracked or the tracked one has been collected.
        Activity activity = lastActivity.get();
        if (activity == null) {
            log(Log.WARN, "no tracked activity to ask for permissions");
            return;
        }
        // The LinkedHashSet removes duplicates and keeps the order; READ_PHONE_STATE is added last
        // when asked for.
        Set<String> wanted = new LinkedHashSet<>(permission);
        if (checkDeviceId) {
            wanted.add(Manifest.permission.READ_PHONE_STATE);
        }
        List<String> missing = new ArrayList<>();
        for (String name : wanted) {
            if (ContextCompat.checkSelfPermission(activity, name) != PackageManager.PERMISSION_GRANTED) {
                missing.add(name);
            }
        }
        // The request goes out only when at least one permission is missing, so nothing is asked
        // when all are granted.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }

    // ---- JSON helpers ----

    /** json.put that cannot fail for the keys and values used here; a null value removes the key. */
    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            // Unchecked, so callers need no try; for example, a NaN latitude in trackLocation ends
            // here as an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject merge(JSONObject into, JSONObject from) {
        if (from != null) {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Later keys overwrite earlier ones. Nested objects and arrays are shared, not
                // copied.
                put(into, key, from.opt(key));
            }
        }
        return into;
    }

    private static JSONObject copy(JSONObject json) {
        // A shallow copy: a null argument gives an empty object, and nested values stay shared
        // with the source.
        return merge(new JSONObject(), json);
    }
}
