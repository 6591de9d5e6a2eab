/*
 * Contract for the engine behind the AppLog facade: AppLog holds one implementation and forwards
 * most of its static calls to a method here, so this interface sets the signatures, nullability
 * marks and checked exceptions those calls carry. It also declares members AppLog never calls,
 * among them setSettings, getConfig, getEventStore, getRetryCount and setLogLevel, which callers
 * reach through AppLog.getCore().
 */
package app.log;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.SendCallback;
import impl.Config;
import impl.DataObserver;
import impl.EventStore;
import impl.Settings;
import filter.EventFilter;
import datafilter.DataFilter;
import network.NetworkClient;
import storage.Storage;

import org.json.JSONException;
import org.json.JSONObject;

public interface AppLogCore {

    void trackEventParams(@NonNull final String eventName, @Nullable final JSONObject params);

    void setExtraParams(final JSONObject extraParams);

    void setEventPrefix(final JSONObject eventPrefix);

    void setCustomParams(final HashMap<String, Object> customParams);

    void setCustomProperty(String key, Object value);

    void setAbTestParams(JSONObject abTestParams);

    void setAppName(final String appName);

    void setAppVersion(final String appVersion);

    void setAccount(final Account account);

    void setChannel(final String channel);

    void setUserId(final String userId);


    /**
     * Separate from start, which AppLog.startTracking calls with no context.
     */
    void startWithContext(Context context);

    void stopTracking();

    /**
     * AppLog passes its checkImei flag into checkDeviceId.
     */
    void requestPermissions(List<String> permission, boolean checkDeviceId);

    /**
     * Implementations may return null.
     */
    @Nullable
    <T> T getConfigValue(String key, T defValue);

    <T> T getConfigValueAs(String key, T defValue, Class<T> clazz);

    boolean isEventEnabled();

    void setUserAlias(String userAlias);

    void trackCustomEvent(@NonNull String event, @Nullable JSONObject params);

    void bindViewParams(View view, JSONObject param);

    void setObjectParams(Object object, JSONObject customParams);

    /**
     * AppLog.trackActivityResult passes the value it calls resultCode into this requestCode
     * parameter.
     */
    void trackActivityResult(final Activity activity, int requestCode);

    void trackActivityWithParams(Activity activity, JSONObject params);

    void trackEventWithBundle(@NonNull String event, @Nullable Bundle params);

    void trackEventWithPriority(@NonNull String label, @Nullable Bundle params, int priority);

    void setViewParams(View view, JSONObject params);

    void setUserProperty(String key, String value);

    void sendEventAsync(JSONObject params, SendCallback sendCallback);

    void trackActivity(Activity activity);

    void setEncryptEnabled(boolean encryptEnabled);

    void setStatsParams(JSONObject statsParams);

    void setBlockedParams(JSONObject blockedParams);

    void setSignature(String signature);

    void trackEvent(@NonNull final String event);

    void setUserTag(Object object);

    void setViewTag(View view, String tag);

    /**
     * AppLog.fetchRemoteConfig returns this string unchanged.
     */
    String fetchRemoteConfig(Context context, String url, boolean hasCoreParam, RequestInfo extra);

    void setBaseUrl(String baseUrl);

    boolean isStarted();

    void sendRequest(Context context, Map<String, String> headers, boolean hasCoreParam, RequestInfo requestInfo);

    JSONObject getHeaderInfo();

    @Nullable
    JSONObject getCustomInfo();

    void setNetworkHeader(String key, String value);

    NetworkClient getNetworkClient();

    /**
     * Every caller must catch or declare these five checked exceptions; AppLog.handleDeepLink
     * declares all of them.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;

    void bindUserTag(Object object, String tag);

    void trackDialog(Dialog dialog, String tag);

    void setSessionTracking(boolean enabled, String tag);

    void setProcessName(String processName);

    @Deprecated
    String getLegacyDeviceId();

    String getUserId();

    String getDeviceId();

    void setAutoTrack(boolean autoTrack);

    void setParamsProvider(final ParamsProvider provider);

    ParamsProvider getParamsProvider();

    void setHeaderProvider(final HeaderProvider provider);

    boolean isDebugEnabled();

    void setDebugMode(boolean isDebug);

    void setLogEnabled(boolean logEnabled);

    String getDeviceName();

    void setDataFilter(DataFilter dataFilter);

    void setSchema(String schema);

    void sendEvent(JSONObject event, SendCallback sendCallback);

    void setHeaders(Map<String, String> headers);

    Map<String, String> getHeaderMap();

    void addJsonCallback(JsonCallback jsonCallback);

    void trackEventWithRetry(@NonNull String label, @Nullable JSONObject params, int maxAttempts);

    void clearCache();

    Storage getStorage();

    boolean isEnabled();

    void addFilter(EventFilter filter);

    /**
     * Reader matching addFilter; AppLog has no wrapper for it.
     */
    EventFilter getFilter();

    void setEventProcessor(EventProcessor processor);

    void trackViewClick(View view);

    void trackViewImpression(View view);

    boolean isConfigured();

    /**
     * setSettings and getConfig have no AppLog wrappers.
     */
    void setSettings(Settings settings);

    Config getConfig();

    DataFilter getDataFilter();

    void setDataObserver(DataObserver dataObserver);

    void setViewName(View view, String name);

    void setViewLabel(View view, String name);

    JSONObject getViewProperties(View view);

    /**
     * Separate from initContext, which AppLog.initContext forwards to; AppLog never calls
     * attachContext.
     */
    void attachContext(Context context);

    void initContext(Context context);

    String getSdkVersion();

    boolean isViewTracked(View view);

    /**
     * Marked for the main thread, like AppLog.addActionListener.
     */
    @MainThread
    void addActionListener(@Nullable final ActionListener actionListener);

    void removeActionListener(@Nullable final ActionListener actionListener);

    /**
     * AppLog calls only one of this and initDefault, once, under its class lock, unless its public
     * initialized flag is reset elsewhere.
     */
    void initWithActivity(@NonNull final Context context, @NonNull final AppConfig appConfig, Activity activity);

    /**
     * Called by AppLog.startTracking.
     */
    void start();

    void addIgnoredClasses(Class<?>... classes);

    void setIgnoredClasses(Class<?>... classes);

    boolean isIgnoredClass(Class<?> cls);

    void addLogListener(final LogListener logListener);

    void removeLogListener(final LogListener logListener);

    void addTimedListener(final TimedListener timedListener);

    void removeTimedListener(final TimedListener timedListener);

    boolean isRunning();

    boolean isTracking();

    /**
     * No AppLog wrapper, unlike isStarted, isRunning and isTracking.
     */
    boolean isReady();

    JsonCallback getJsonCallback();

    boolean isSamplingEnabled();

    String getSessionId();

    String getSessionToken();

    /**
     * Removal counterpart of addDataCallback, reached through AppLog.removeEventCallback.
     */
    void removeEventCallback(DataCallback dataCallback);

    void setSessionTimeout(long timeout);

    /**
     * Reached through AppLog.getStatsClient.
     */
    AppConfig getLogConfig();

    void stopSession();

    void startSession();

    void addDataCallback(DataCallback callback);

    void setReportUrl(String url);

    /**
     * No AppLog wrapper.
     */
    int getRetryCount();

    /**
     * Takes a boxed Long, so null is accepted at the type level.
     */
    void setSessionTimestamp(Long timestamp);

    /**
     * No AppLog wrapper; AppLog.setLogEnabled maps to setLogEnabled instead.
     */
    void setLogLevel(int logLevel);

    /**
     * Before calling this, AppLog sets an empty stats name on the config to its default.
     */
    void initDefault(@NonNull final Context context, @NonNull final AppConfig appConfig);

    String getInstallId();

    void flush();

    /**
     * Reached through AppLog.getAppContext.
     */
    Context getContext();

    /**
     * No AppLog wrapper.
     */
    void setPackageNames(String[] packages);

    void trackLocation(float latitude, float longitude, String coordinate);

    /**
     * No AppLog wrapper.
     */
    EventStore getEventStore();

    String getUserAgent();

    String getAbVersion();

    void setHeaderInfo(JSONObject headerInfo);

    String getAppKey();

    String getAppId();

    String getChannelId();

    void setChannelName(String channelName);

    /**
     * No AppLog wrapper; only setAppVersion is forwarded.
     */
    String getAppVersionName();

    /**
     * Returns a DataObserver through a getter separate from setDataObserver.
     */
    DataObserver getEventConfig();

    void setRemoteParams(String project, JSONObject jsonObject);

}
