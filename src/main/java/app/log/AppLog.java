/*
 * Static facade over a single AppLogCore: the core field is filled once through createCore when
 * the class is initialised. Apart from createCore, getCore and the two init methods, each method
 * is one call on getCore() whose result, if any, is returned unchanged. initDefault and
 * initWithActivity share the volatile initialized flag under a lock on AppLog.class, so whichever
 * runs first is the only one that reaches the core, and both give the config a default stats name
 * first. No other method checks that flag, so the forwarding methods can be called at any time and
 * act as the core allows.
 */
package app.log;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.NetworkClient;
import storage.Storage;
import callback.SendCallback;
import impl.AppLogUtils;
import impl.DataObserver;
import impl.DefaultAppLogCore;
import filter.EventFilter;
import datafilter.DataFilter;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppLog {
    /**
     * Guards both init methods: it is checked and set while holding the AppLog class lock, and
     * volatile lets other threads read the current value without that lock. No code in this class
     * ever sets it back to false.
     */
    public static volatile boolean initialized = false;
    /**
     * Built once during class initialisation, so every static method works on the same core
     * instance; being final, the field cannot be swapped later even though createCore is public.
     */
    public static final AppLogCore core = createCore();

    /**
     * Each call builds a fresh DefaultAppLogCore; only the one made for the core field sits behind
     * the static methods, so instances from direct calls are not used by this class.
     */
    public static AppLogCore createCore() {
        return new DefaultAppLogCore();
    }

    /**
     * Returns the single static core; the forwarding methods all go through this getter rather
     * than reading the field.
     */
    public static AppLogCore getCore() {
        return core;
    }

    /**
     * The URL reaches the core as given; no format or null check happens here.
     */
    public static void setReportUrl(final String url) {
        getCore().setReportUrl(url);
    }

    /**
     * 默认 AppLog 实例初始化
     *
     * @param context   Context
     * @param appConfig 应用配置
     */
    public static void initDefault(@NonNull final Context context, @NonNull final AppConfig appConfig) {
        // Locking on the class makes the check and the set of initialized one step, so two threads
        // calling initDefault and initWithActivity at once cannot both reach the core.
        synchronized (AppLog.class) {
            // If the helper returns true for the current flag value, the method returns before
            // changing the flag, the config or the core.
            if (AppLogUtils.warnIfInitialized(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                return;
            }
            // Set before the core is called, so any later call of either init method sees true,
            // whatever the core call does.
            initialized = true;

            // TextUtils.isEmpty treats null and the empty string alike, so either gets the default
            // name while a non-empty name is kept; the config object is changed in place, so the
            // caller sees the default afterwards.
            if (TextUtils.isEmpty(appConfig.getStatsName())) {
                appConfig.setStatsName("applog_stats");
            }
            // Runs inside the lock, so a second init call waits until the core setup returns
            // before it checks the flag.
            getCore().initDefault(context, appConfig);
        }
    }

    /**
     * Not guarded by the lock or the initialized flag, so it may run before or after either init
     * method.
     */
    public static void initContext(final Context context) {
        getCore().initContext(context);
    }

    /**
     * 初始化 AppLog 实例
     *
     * @param context   Context
     * @param appConfig 应用配置
     */
    public static void initWithActivity(final @NonNull Context context, final @NonNull AppConfig appConfig, Activity activity) {
        // Takes the same lock and flag as initDefault, so of the two entry points only the first
        // to run reaches the core.
        synchronized (AppLog.class) {
            if (AppLogUtils.warnIfInitialized(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                return;
            }
            initialized = true;

            // Same stats-name default as initDefault, applied before the core sees the config.
            if (TextUtils.isEmpty(appConfig.getStatsName())) {
                appConfig.setStatsName("applog_stats");
            }
            // The activity goes to the core as given; unlike the context and config it carries no
            // @NonNull mark.
            getCore().initWithActivity(context, appConfig, activity);
        }
    }

    /**
     * Calls the core's start, which takes no context; startWithContext further down is the variant
     * that does.
     */
    public static void startTracking() {
        getCore().start();
    }

    /**
     * Counterpart of startTracking, mapped to the core's stopTracking.
     */
    public static void stopTracking() {
        getCore().stopTracking();
    }

    public static void setExtraParams(final JSONObject extraParams) {
        getCore().setExtraParams(extraParams);
    }

    public static void setEventPrefix(final JSONObject eventPrefix) {
        getCore().setEventPrefix(eventPrefix);
    }

    /**
     * The map reference is handed to the core as is; this class makes no copy.
     */
    public static void setCustomParams(final HashMap<String, Object> customParams) {
        getCore().setCustomParams(customParams);
    }

    public static void setAppName(final String appName) {
        getCore().setAppName(appName);
    }

    public static void setAbTestParams(JSONObject abTestParams) {
        getCore().setAbTestParams(abTestParams);
    }

    public static void setAppVersion(final String appVersion) {
        getCore().setAppVersion(appVersion);
    }

    public static void setAccount(Account account) {
        getCore().setAccount(account);
    }

    /**
     * Three channel members exist: setChannel here, setChannelName and getChannelId further down,
     * each mapped to its own core method.
     */
    public static void setChannel(final String channel) {
        getCore().setChannel(channel);
    }

    /**
     * Writes what getUserId below reads back through the same core.
     */
    public static void setUserId(final String userId) {
        getCore().setUserId(userId);
    }


    /**
     * Paired with stopSession; both forward without checking whether a session is already running.
     */
    public static void startSession() {
        getCore().startSession();
    }

    public static void stopSession() {
        getCore().stopSession();
    }

    /**
     * One of several state queries, with isStarted, isEnabled, isRunning and isTracking; each maps
     * to a separate core method and this class does not relate them.
     */
    public static boolean isConfigured() {
        return getCore().isConfigured();
    }

    /**
     * The context-taking start entry; startTracking above calls the core's start with no context.
     */
    public static void startWithContext(Context context) {
        getCore().startWithContext(context);
    }

    /**
     * Takes a DataCallback and is the removal counterpart of addDataCallback below, despite its
     * event-callback name.
     */
    public static void removeEventCallback(DataCallback dataCallback) {
        getCore().removeEventCallback(dataCallback);
    }

    /**
     * Despite its name, returns the AppConfig the core reports through getLogConfig.
     */
    public static AppConfig getStatsClient() {
        return getCore().getLogConfig();
    }

    public static void addDataCallback(DataCallback dataCallback) {
        getCore().addDataCallback(dataCallback);
    }

    /**
     * Latitude and longitude are floats and reach the core without range checks; the third
     * argument fills the core's coordinate parameter.
     */
    public static void trackLocation(float latitude, float longitude, String useCoordinate) {
        getCore().trackLocation(latitude, longitude, useCoordinate);
    }

    /**
     * The checkImei flag fills the core's checkDeviceId parameter.
     */
    public static void requestPermissions(List<String> permissions, boolean checkImei) {
        getCore().requestPermissions(permissions, checkImei);
    }

    /**
     * May return null, as marked; the default value is handed to the core along with the key.
     */
    @Nullable
    public static <T> T getConfigValue(String key, T defaultValue) {
        return getCore().getConfigValue(key, defaultValue);
    }

    /**
     * Adds a Class token for the core to type the returned value; the result comes back as the
     * core gives it.
     */
    public static <T> T getConfigValueAs(String key, T defaultValue, Class<T> clazz) {
        return getCore().getConfigValueAs(key, defaultValue, clazz);
    }

    public static boolean isEventEnabled() {
        return getCore().isEventEnabled();
    }

    public static void setUserAlias(String userAlias) {
        getCore().setUserAlias(userAlias);
    }

    /**
     * eventParams may be null and is passed on as null.
     */
    public static void trackCustomEvent(@NonNull String event, @Nullable JSONObject eventParams) {
        getCore().trackCustomEvent(event, eventParams);
    }

    public static void bindViewParams(View view, JSONObject viewParams) {
        getCore().bindViewParams(view, viewParams);
    }

    /**
     * The int given here fills the core parameter named requestCode.
     */
    public static void trackActivityResult(final Activity activity, int resultCode) {
        getCore().trackActivityResult(activity, resultCode);
    }

    public static void trackActivityWithParams(Activity activity, JSONObject params) {
        getCore().trackActivityWithParams(activity, params);
    }

    /**
     * A Bundle-based counterpart of trackCustomEvent; a null Bundle is passed on as null.
     */
    public static void trackEventWithBundle(@NonNull String event, @Nullable Bundle params) {
        getCore().trackEventWithBundle(event, params);
    }

    /**
     * priority reaches the core as any int; no range check happens here.
     */
    public static void trackEventWithPriority(@NonNull String event, @Nullable Bundle params, int priority) {
        getCore().trackEventWithPriority(event, params, priority);
    }

    public static void setViewParams(View view, JSONObject params) {
        getCore().setViewParams(view, params);
    }

    public static void setUserProperty(String key, String value) {
        getCore().setUserProperty(key, value);
    }

    /**
     * Same JSONObject and SendCallback arguments as sendEvent below, but mapped to the core's
     * sendEventAsync.
     */
    public static void sendEventAsync(JSONObject params, SendCallback callback) {
        getCore().sendEventAsync(params, callback);
    }

    public static void trackActivity(Activity activity) {
        getCore().trackActivity(activity);
    }

    public static void setEncryptEnabled(boolean enabled) {
        getCore().setEncryptEnabled(enabled);
    }

    /**
     * setStatsParams and setBlockedParams below both take a JSONObject and map to separate core
     * methods.
     */
    public static void setStatsParams(JSONObject params) {
        getCore().setStatsParams(params);
    }

    public static void setBlockedParams(JSONObject params) {
        getCore().setBlockedParams(params);
    }

    public static void setSignature(final String signature) {
        getCore().setSignature(signature);
    }

    public static void trackEvent(@NonNull final String label) {
        getCore().trackEvent(label);
    }

    public static void setUserTag(Object userTag) {
        getCore().setUserTag(userTag);
    }

    public static void setViewTag(View view, String tag) {
        getCore().setViewTag(view, tag);
    }

    /**
     * Returns the core's string result unchanged; addComParam fills the core's hasCoreParam
     * argument.
     */
    public static String fetchRemoteConfig(Context context, String url, boolean addComParam, RequestInfo requestInfo) {
        return getCore().fetchRemoteConfig(context, url, addComParam, requestInfo);
    }

    public static void setBaseUrl(String baseUrl) {
        getCore().setBaseUrl(baseUrl);
    }

    public static void trackEventParams(@NonNull final String eventName, @Nullable final JSONObject params) {
        getCore().trackEventParams(eventName, params);
    }

    public static boolean isStarted() {
        return getCore().isStarted();
    }

    /**
     * Unlike fetchRemoteConfig, returns nothing to the caller; addComParam again fills
     * hasCoreParam.
     */
    public static void sendRequest(Context context, Map<String, String> headers, boolean addComParam, RequestInfo requestInfo) {
        getCore().sendRequest(context, headers, addComParam, requestInfo);
    }

    public static void setObjectParams(Object object, JSONObject customParams) {
        getCore().setObjectParams(object, customParams);
    }

    /**
     * Reads what setHeaderInfo at the end of the class writes to the core.
     */
    public static JSONObject getHeaderInfo() {
        return getCore().getHeaderInfo();
    }

    /**
     * May return null, as marked.
     */
    @Nullable
    public static JSONObject getCustomInfo() {
        return getCore().getCustomInfo();
    }

    /**
     * Sets one header by name; setHeaders takes a whole map and setHeaderProvider a provider, each
     * through its own core method.
     */
    public static void setNetworkHeader(String name, String value) {
        getCore().setNetworkHeader(name, value);
    }

    public static NetworkClient getNetworkClient() {
        return getCore().getNetworkClient();
    }

    /**
     * The reflection and JSON exceptions declared by the core method propagate to the caller;
     * nothing is caught here.
     */
    public static void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        getCore().handleDeepLink(uri);
    }

    public static void bindUserTag(Object object, String tag) {
        getCore().bindUserTag(object, tag);
    }

    public static void trackDialog(Dialog dialog, String stringId) {
        getCore().trackDialog(dialog, stringId);
    }

    public static void setSessionTracking(boolean enabled, String sessionLabel) {
        getCore().setSessionTracking(enabled, sessionLabel);
    }

    public static void setProcessName(String processName) {
        getCore().setProcessName(processName);
    }

    public static void setSessionTimeout(long timeout) {
        getCore().setSessionTimeout(timeout);
    }

    /**
     * Deprecated here as on the core; getDeviceId below is the device id getter without that mark.
     */
    @Deprecated
    public static String getLegacyDeviceId() {
        return getCore().getLegacyDeviceId();
    }

    public static String getUserId() {
        return getCore().getUserId();
    }

    public static String getDeviceId() {
        return getCore().getDeviceId();
    }

    public static void setAutoTrack(boolean autoTrack) {
        getCore().setAutoTrack(autoTrack);
    }

    /**
     * Stored in the core and read back by getParamsProvider below.
     */
    public static void setParamsProvider(final ParamsProvider provider) {
        getCore().setParamsProvider(provider);
    }

    public static ParamsProvider getParamsProvider() {
        return getCore().getParamsProvider();
    }

    public static void setHeaderProvider(final HeaderProvider provider) {
        getCore().setHeaderProvider(provider);
    }

    public static boolean isDebugEnabled() {
        return getCore().isDebugEnabled();
    }

    /**
     * setDebugMode and setLogEnabled below map to separate core methods; the core's setLogLevel
     * has no wrapper here.
     */
    public static void setDebugMode(boolean isDebug) {
        getCore().setDebugMode(isDebug);
    }

    public static void setLogEnabled(boolean allowLog) {
        getCore().setLogEnabled(allowLog);
    }

    public static String getDeviceName() {
        return getCore().getDeviceName();
    }

    /**
     * Forwards to the core's setDataFilter. Its matching getDataFilter has no wrapper in this class.
     */
    public static void setDataFilter(DataFilter dataFilter) {
        getCore().setDataFilter(dataFilter);
    }

    public static void setSchema(String schema) {
        getCore().setSchema(schema);
    }

    /**
     * Non-async counterpart of sendEventAsync; same argument types.
     */
    public static void sendEvent(JSONObject event, SendCallback callback) {
        getCore().sendEvent(event, callback);
    }

    public static void setHeaders(Map<String, String> headers) {
        getCore().setHeaders(headers);
    }

    public static Map<String, String> getHeaderMap() {
        return getCore().getHeaderMap();
    }

    /**
     * Registers a JsonCallback; getJsonCallback below reads one back from the core.
     */
    public static void addJsonCallback(JsonCallback jsonCallback) {
        getCore().addJsonCallback(jsonCallback);
    }

    /**
     * maxAttempts reaches the core without a bounds check, so zero or negative values are not
     * rejected here.
     */
    public static void trackEventWithRetry(@NonNull String label, @Nullable JSONObject params, int maxAttempts) {
        getCore().trackEventWithRetry(label, params, maxAttempts);
    }

    public static JsonCallback getJsonCallback() {
        return getCore().getJsonCallback();
    }

    public static void clearCache() {
        getCore().clearCache();
    }

    /**
     * clearCache above and flush here each map to their own core method.
     */
    public static void flush() {
        getCore().flush();
    }

    public static Storage getStorage() {
        return getCore().getStorage();
    }

    public static boolean isEnabled() {
        return getCore().isEnabled();
    }

    /**
     * The core's matching getFilter has no wrapper here.
     */
    public static void addFilter(EventFilter filter) {
        getCore().addFilter(filter);
    }

    public static void setEventProcessor(EventProcessor processor) {
        getCore().setEventProcessor(processor);
    }

    public static void trackViewClick(View view) {
        getCore().trackViewClick(view);
    }

    public static void trackViewImpression(View view) {
        getCore().trackViewImpression(view);
    }

    public static void setCustomProperty(String key, Object value) {
        getCore().setCustomProperty(key, value);
    }

    public static void setRemoteParams(String project, JSONObject params) {
        getCore().setRemoteParams(project, params);
    }

    /**
     * getEventConfig further down also returns a DataObserver, through a separate core getter.
     */
    public static void setDataObserver(DataObserver dataObserver) {
        getCore().setDataObserver(dataObserver);
    }

    /**
     * setViewName and setViewLabel take the same View and name arguments but call different core
     * methods.
     */
    public static void setViewName(View view, String name) {
        getCore().setViewName(view, name);
    }

    public static void setViewLabel(View view, String name) {
        getCore().setViewLabel(view, name);
    }

    public static JSONObject getViewProperties(View view) {
        return getCore().getViewProperties(view);
    }

    public static String getSdkVersion() {
        return getCore().getSdkVersion();
    }

    public static boolean isViewTracked(View view) {
        return getCore().isViewTracked(view);
    }

    @MainThread
    public static void addActionListener(@Nullable final ActionListener actionListener) {
        getCore().addActionListener(actionListener);
    }

    /**
     * Carries no thread annotation, unlike addActionListener.
     */
    public static void removeActionListener(@Nullable final ActionListener actionListener) {
        getCore().removeActionListener(actionListener);
    }

    /**
     * With no arguments the varargs array is empty and is passed on as an empty array;
     * setIgnoredClasses takes the same form but calls a different core method.
     */
    public static void addIgnoredClasses(Class<?>... classes) {
        getCore().addIgnoredClasses(classes);
    }

    public static void setIgnoredClasses(Class<?>... classes) {
        getCore().setIgnoredClasses(classes);
    }

    public static boolean isIgnoredClass(Class<?> cls) {
        return getCore().isIgnoredClass(cls);
    }

    /**
     * Registration counterpart of removeLogListener; the timed-listener pair below works the same
     * way.
     */
    public static void addLogListener(final LogListener logListener) {
        getCore().addLogListener(logListener);
    }

    public static void removeLogListener(final LogListener logListener) {
        getCore().removeLogListener(logListener);
    }

    public static void addTimedListener(final TimedListener timedListener) {
        getCore().addTimedListener(timedListener);
    }

    public static void removeTimedListener(final TimedListener timedListener) {
        getCore().removeTimedListener(timedListener);
    }

    public static boolean isRunning() {
        return getCore().isRunning();
    }

    public static boolean isTracking() {
        return getCore().isTracking();
    }

    public static boolean isSamplingEnabled() {
        return getCore().isSamplingEnabled();
    }
    /**
     * getSessionId and getSessionToken below call separate core getters.
     */
    public static String getSessionId() {
        return getCore().getSessionId();
    }

    public static String getSessionToken() {
        return getCore().getSessionToken();
    }

    public static String getInstallId() {
        return getCore().getInstallId();
    }

    public static String getUserAgent() {
        return getCore().getUserAgent();
    }

    public static String getAbVersion() {
        return getCore().getAbVersion();
    }

    public static String getAppKey() {
        return getCore().getAppKey();
    }

    public static String getAppId() {
        return getCore().getAppId();
    }

    public static String getChannelId() {
        return getCore().getChannelId();
    }

    public static void setChannelName(String channelName) {
        getCore().setChannelName(channelName);
    }

    public static DataObserver getEventConfig() {
        return getCore().getEventConfig();
    }

    /**
     * Returns the core's getContext result.
     */
    public static Context getAppContext() {
        return getCore().getContext();
    }

    /**
     * Writes what getHeaderInfo above reads from the core.
     */
    public static void setHeaderInfo(final JSONObject headerInfo) {
        getCore().setHeaderInfo(headerInfo);
    }
}
