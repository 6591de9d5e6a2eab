/*
 * Robolectric tests of the AppLog facade against a local HTTP server. Each test instance resets
 * the shared core in its constructor, starts a Server on a free port and stops it after the test.
 * startTracking initializes the core, points reporting at that server and turns tracking on.
 * Assertions read the stored events straight from the core's event store, along with the paths,
 * bodies and headers the server recorded. Together they check how each call shapes events,
 * headers, uploads and stored state.
 */
package app.log

import android.Manifest
import android.accounts.Account
import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.View
import callback.SendCallback
import com.sun.net.httpserver.HttpServer
import impl.DefaultAppLogCore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Modifier
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class AppLogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = Server()

    /**
     * A page that reports its own path, title and extras, which the page events below are expected
     * to carry.
     */
    class PageActivity : Activity(), PageInfo {
        override fun path() = "/shop"
        override fun title() = "Shop"
        override fun getExtras() = JSONObject().put("shelf", 3)
    }

    /** The report server on this machine: answers the next of its codes (then 200) and keeps each request. */
    class Server {
        /**
         * Status codes to answer with, consumed one per request; once the queue is empty, each
         * request gets 200.
         */
        val codes = ArrayDeque<Int>()
        val requests = mutableListOf<Pair<String, String>>()
        val headers = mutableListOf<Map<String, List<String>>>()
        var answer = "{}"
        /**
         * Port 0 lets the system pick a free port, which url reads back.
         */
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val input = exchange.requestBody.let { if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }
                // The handler runs on the server's threads, so additions are made under one lock.
                // Gzipped bodies are unpacked first, so tests compare plain JSON.
                synchronized(requests) {
                    requests += exchange.requestURI.toString() to input.readBytes().decodeToString()
                    headers += exchange.requestHeaders
                }
                val bytes = answer.toByteArray()
                exchange.sendResponseHeaders(codes.removeFirstOrNull() ?: 200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val url = "http://127.0.0.1:${http.address.port}"
        fun stop() = http.stop(0)
    }

    init {
        // Each test as in a new app process: the facade's core as new, not initialized yet.
        val fresh = AppLog.createCore()
        // Only instance fields are copied, into the very object AppLog.getCore() returns. The
        // facade keeps its core instance while that instance's state matches a new one; static
        // fields keep their values across tests.
        for (field in DefaultAppLogCore::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }) {
            field.isAccessible = true
            field.set(AppLog.getCore(), field.get(fresh))
        }
        AppLog.initialized = false
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Each call takes a fresh copy of the stored events, oldest first, so it reflects the latest
     * state.
     */
    private fun events() = AppLog.getCore().eventStore.events

    private fun names() = events().map { it.getString("name") }

    private fun params(index: Int = 0) = events()[index].getJSONObject("params")

    private fun startTracking() {
        AppLog.initDefault(app, AppConfig("app-1", "store"))
        AppLog.setReportUrl("${server.url}/report")
        AppLog.startTracking()
    }

    @Test
    fun initOnceKeepsTheConfigAndTheIds() {
        AppLog.initContext(app)
        assertTrue(AppLog.getCore().isReady && !AppLog.isConfigured())
        val config = AppConfig("app-1", "store")
        AppLog.initDefault(app, config)
        assertEquals("applog_stats", config.statsName)
        assertTrue(AppLog.getStatsClient() === config && AppLog.getAppContext() === app)
        // A second init with another config is expected to leave the first app id in place and
        // record no event.
        AppLog.initWithActivity(app, AppConfig("app-2", "web"), Activity())
        assertEquals("app-1", AppLog.getAppId())
        assertEquals(listOf<String>(), names())
        val ids = listOf(AppLog.getDeviceId(), AppLog.getInstallId())
        // Initializing the core again must keep the device and install ids rather than make new
        // ones.
        AppLog.getCore().initDefault(app, config)
        assertEquals(ids, listOf(AppLog.getDeviceId(), AppLog.getInstallId()))
    }

    @Test
    fun initWithActivityStartsTrackingAtItsPage() {
        AppLog.initWithActivity(app, AppConfig("app-1", "store"), Robolectric.buildActivity(PageActivity::class.java).get())
        assertTrue(AppLog.isTracking())
        assertEquals("/shop", params().getString("path"))
    }

    @Test
    fun eventsAreKeptOnlyWhileTracking() {
        AppLog.initDefault(app, AppConfig("app-1", "store"))
        AppLog.trackEvent("before")
        AppLog.startTracking()
        AppLog.trackEvent("during")
        AppLog.stopTracking()
        AppLog.trackEvent("after")
        assertEquals(listOf("during"), names())
        // Stopping tracking only stops events being kept: the core still counts as started and
        // running.
        assertTrue(AppLog.isStarted() && !AppLog.isTracking() && !AppLog.isEnabled() && AppLog.isRunning())
    }

    @Test
    fun eachTrackCallBuildsItsEvent() {
        startTracking()
        AppLog.setUserId("u1")
        AppLog.trackCustomEvent("promo", JSONObject().put("id", 7))
        AppLog.trackEventWithPriority("alarm", Bundle().apply { putInt("level", 3) }, 9)
        AppLog.trackLocation(52.5f, 13.25f, "wgs84")
        val (custom, alarm, location) = events()
        assertEquals(listOf("promo", 7, "u1", AppLog.getSessionId()), custom.run { listOf(getString("category"), getJSONObject("params").get("id"), getString("user_id"), getString("session_id")) })
        assertEquals(listOf(9, 3), listOf(alarm.getInt("priority"), alarm.getJSONObject("params").getInt("level")))
        // 52.5 and 13.25 are exact in binary floating point, so they serialize without rounding
        // digits.
        assertEquals("{\"latitude\":52.5,\"longitude\":13.25,\"coordinate\":\"wgs84\"}", location.getJSONObject("params").toString())
    }

    @Test
    fun paramsGetThePrefixExtrasAndProviderLessTheBlockedOnes() {
        startTracking()
        AppLog.setEventPrefix(JSONObject().put("prefix", "shop_"))
        AppLog.setExtraParams(JSONObject().put("build", "beta").put("secret", 1))
        AppLog.setParamsProvider { mapOf("screen" to "cart") }
        AppLog.setBlockedParams(JSONObject().put("secret", true))
        AppLog.trackEventParams("view", JSONObject().put("item", "book"))
        assertEquals("shop_view", names()[0])
        // The expected params trace the pipeline. The prefix turns view into shop_view, the extra
        // params add build and secret, and the event adds item. The provider adds screen, and the
        // blocked list removes secret.
        assertEquals("{\"build\":\"beta\",\"item\":\"book\",\"screen\":\"cart\"}", params().toString())
    }

    @Test
    fun filtersAndTheProcessorCanRewriteOrDrop() {
        startTracking()
        AppLog.addFilter { name, _ -> name != "spam" }
        AppLog.setDataFilter { _, params -> params.put("filtered", true) }
        // A null from the processor drops the event. Spam is already stopped by the filter, so
        // only kept reaches the store, marked both filtered and processed.
        AppLog.setEventProcessor { event -> if (event.getString("name") == "noise") null else event.put("processed", true) }
        listOf("spam", "noise", "kept").forEach(AppLog::trackEvent)
        assertEquals(listOf("kept"), names())
        assertTrue(params().getBoolean("filtered") && events()[0].getBoolean("processed"))
    }

    @Test
    fun pagesDialogsAndViewsCarryTheirProperties() {
        startTracking()
        val activity = Robolectric.buildActivity(PageActivity::class.java).get()
        AppLog.trackActivityWithParams(activity, JSONObject().put("from", "home"))
        AppLog.trackDialog(Dialog(activity), "confirm")
        val view = View(activity)
        assertFalse(AppLog.isViewTracked(view))
        AppLog.setViewTag(view, "buy")
        AppLog.bindViewParams(view, JSONObject().put("price", 5))
        val actions = mutableListOf<String?>()
        AppLog.addActionListener { actions += it.payload }
        AppLog.trackViewClick(view)
        assertTrue(AppLog.isViewTracked(view))
        assertEquals(listOf("page", "dialog", "click"), names())
        // JSONObject escapes a forward slash, so the path appears as \/shop. Page name, title,
        // path and extras come from the PageActivity, followed by the passed params.
        assertEquals("{\"page\":\"${PageActivity::class.java.name}\",\"title\":\"Shop\",\"path\":\"\\/shop\",\"shelf\":3,\"from\":\"home\"}", params(0).toString())
        assertEquals("confirm", params(1).getString("tag"))
        // The action listener gets the click event's params as its payload string.
        assertEquals(listOf(params(2).toString()), actions)
        assertEquals("{\"tag\":\"buy\",\"price\":5,\"view\":\"android.view.View\"}", params(2).toString())

        AppLog.addIgnoredClasses(View::class.java)
        AppLog.trackViewImpression(view)
        // Once View is an ignored class the impression is not stored, so the count stays at 3.
        assertEquals(3, events().size)
    }

    @Test
    fun autoTrackAndSessionTrackingFollowTheActivitiesUntilTurnedOff() {
        startTracking()
        AppLog.setAutoTrack(true)
        AppLog.setSessionTracking(true, "ui")
        val shown = Robolectric.buildActivity(PageActivity::class.java).setup()
        assertTrue(AppLog.isRunning())
        // Pausing and stopping the only shown activity ends the run that session tracking started.
        shown.pause().stop()
        assertFalse(AppLog.isRunning())
        AppLog.setAutoTrack(false)
        AppLog.setSessionTracking(false, null)
        Robolectric.buildActivity(PageActivity::class.java).setup().pause().stop()
        // The second activity, shown after auto track is turned off, adds no page event.
        assertEquals(listOf("page"), names())
        assertFalse(AppLog.isRunning())
    }

    @Test
    fun identityGoesIntoTheHeaderAndSurvivesARestart() {
        startTracking()
        AppLog.setUserId("u1")
        AppLog.setUserAlias("ann")
        AppLog.setAccount(Account("ann@example.org", "mail"))
        AppLog.setUserTag(42)
        AppLog.setUserProperty("tier", "gold")
        val header = AppLog.getHeaderInfo()
        assertEquals(listOf("u1", "ann", "ann@example.org", "42", "gold"), listOf("user_id", "alias", "account", "user_tag").map(header::getString) + header.getJSONObject("user_properties").getString("tier"))
        val deviceId = AppLog.getDeviceId()
        assertNotEquals(deviceId, AppLog.getInstallId())
        // A new core with the same stats name reads the same stored preferences, so the user id
        // and device id come back as they would after a restart.
        AppLog.createCore().run {
            initDefault(app, AppConfig("app-1", "store").apply { statsName = "applog_stats" })
            assertEquals(listOf("u1", deviceId), listOf(userId, this.deviceId))
        }
    }

    @Test
    fun sessionsTellTheirListenersAndTimeOut() {
        startTracking()
        val heard = mutableListOf<String>()
        AppLog.addDataCallback(object : DataCallback {
            override fun onEventRecorded(event: String?, category: String?, label: String?) {}
            override fun onStatusChanged(name: String?, status: String?) {}
            override fun onConfigUpdated(apiEnabled: Boolean, json: JSONObject?) {}
            override fun onUploadResult(success: Boolean, type: String?, json: String?, response: String?, url: String?, payload: String?, headers: String?) {}
            override fun onSessionChanged(foreground: Boolean, jsonObject: JSONObject) {
                heard += "$foreground ${jsonObject.has("duration")}"
            }
        })
        AppLog.addTimedListener(object : TimedListener {
            override fun onTimedEvent(start: Long, event: String, json: JSONObject) { heard += "timed $event" }
            override fun onTimedEnd(end: Long, event: String) { heard += "end $event" }
            override fun onTimedUpdate(head: Long, event: String, json: JSONObject) { heard += "update $head" }
        })
        AppLog.startSession()
        val first = AppLog.getSessionId()
        AppLog.setSessionTimeout(1000)
        // With a 1000 ms timeout, a session timestamp of 5 is far older than now, so the next
        // event starts a new session.
        AppLog.getCore().setSessionTimestamp(5L)
        AppLog.trackEvent("late")
        assertNotEquals(first, AppLog.getSessionId())
        assertEquals(AppLog.getSessionId(), events()[0].getString("session_id"))
        AppLog.stopSession()
        assertFalse(AppLog.isRunning())
        // Expected order: startSession reports a foreground start without duration and a timed
        // session. The late event reports update 5, ends the old session with its duration and
        // starts a new one. stopSession ends that second session.
        assertEquals(listOf("true false", "timed session", "update 5", "false true", "end session", "true false", "timed session", "false true", "end session"), heard)
    }

    @Test
    fun flushUploadsTheBatchAndKeepsItWhenRefused() {
        startTracking()
        AppLog.setAppName("Shop")
        AppLog.setSignature("sig")
        AppLog.setEncryptEnabled(true)
        AppLog.trackEvent("a")
        server.codes += 500
        // The first request gets 500, so the event stays stored; the second gets 200 and the batch
        // is removed.
        AppLog.flush()
        assertEquals(1, events().size)
        AppLog.flush()
        assertEquals(0, events().size)
        val batch = JSONObject(server.requests.last().second)
        assertEquals(listOf("Shop", "sig", "a"), listOf(batch.getJSONObject("header").getString("app_name"), batch.getJSONObject("header").getString("signature"), batch.getJSONArray("events").getJSONObject(0).getString("name")))
        assertEquals("/report", server.requests.last().first)
        // The test expects the encryption switch to send the batch gzipped.
        assertEquals("gzip", server.headers.last()["Content-Encoding"]!!.single())
    }

    @Test
    fun sendEventAndRetryTellTheirOutcome() {
        startTracking()
        val outcomes = mutableListOf<String>()
        val done = CountDownLatch(2)
        val callback = object : SendCallback {
            override fun onSuccess(response: String) { outcomes += "ok $response"; done.countDown() }
            override fun onFailure(reason: String) { outcomes += "failed"; done.countDown() }
        }
        // Only the first request to arrive gets 503, and the expected outcomes assume that request
        // is sendEvent's. The latch waits for both callbacks before checking.
        server.codes += 503
        AppLog.sendEvent(JSONObject().put("name", "now"), callback)
        AppLog.sendEventAsync(JSONObject().put("name", "later"), callback)
        done.await()
        assertEquals(listOf("failed", "ok {}"), outcomes)

        server.codes += listOf(500, 500)
        // Two refusals, then the default 200: three attempts in all, and the event is not left in
        // the store.
        AppLog.trackEventWithRetry("pay", null, 3)
        assertEquals(3, AppLog.getCore().retryCount)
        assertEquals(0, events().size)
    }

    @Test
    fun sendRequestCarriesAllHeadersAndTheCommonParams() {
        startTracking()
        AppLog.setHeaders(mapOf("X-Map" to "1"))
        AppLog.setNetworkHeader("X-Net", "2")
        AppLog.setHeaderProvider { request -> hashMapOf("X-Url" to request.url.substringAfter("?")) }
        AppLog.sendRequest(app, mapOf("X-Call" to "3"), true, RequestInfo("${server.url}/api", "POST", "{\"q\":1}"))
        // The common params are added to the url's query before the header provider sees the
        // request, which is why X-Url holds the same query.
        val query = "app_id=app-1&device_id=${AppLog.getDeviceId()}&channel=store"
        assertEquals("/api?$query" to "{\"q\":1}", server.requests.single())
        // Each of the four header sources reaches the server under its own name.
        assertEquals(listOf("1", "2", query, "3"), listOf("X-Map", "X-Net", "X-Url", "X-Call").map { server.headers.single()[it]!!.single() })
    }

    @Test
    fun remoteConfigIsFetchedKeptAndRead() {
        startTracking()
        server.answer = "{\"greeting\":\"hi\",\"ab_version\":\"b\",\"event_enabled\":false}"
        AppLog.setRemoteParams("shop", JSONObject().put("v", 2))
        assertEquals(server.answer, AppLog.fetchRemoteConfig(app, "${server.url}/config", false, null))
        assertEquals("/config?project=shop&v=2", server.requests.single().first)
        // Asking for greeting with an Int default returns that default, since the stored value is
        // a string. The project name keys the remote params, so shop holds v=2.
        assertEquals(listOf<Any>("hi", 0, 2, "b"), listOf(AppLog.getConfigValue("greeting", ""), AppLog.getConfigValue("greeting", 0),
            AppLog.getConfigValueAs("shop", JSONObject(), JSONObject::class.java).getInt("v"), AppLog.getAbVersion()))
        assertFalse(AppLog.isEventEnabled())
        AppLog.trackEvent("off")
        // event_enabled false in the fetched config turns off recording.
        assertEquals(0, events().size)
        assertTrue(AppLog.getStorage().get("config").contains("greeting"))

        // Clearing the cache drops both the values in memory and the stored copy, and events are
        // enabled again.
        AppLog.clearCache()
        assertEquals("default", AppLog.getConfigValue("greeting", "default"))
        assertNull(AppLog.getStorage().get("config"))
        assertTrue(AppLog.isEventEnabled())
    }

    @Test
    fun listenersHearEachStoredEventUntilRemoved() {
        startTracking()
        val heard = mutableListOf<String>()
        val listener = object : LogListener {
            override fun onTrackEvent(name: String, label: String, stringExtra: String?, value: Long, longExtra: Long, label1: String?) { heard += "$name $stringExtra" }
            override fun onCustomEvent(category: String, properties: JSONObject?) { heard += "custom $category $properties" }
        }
        AppLog.addLogListener(listener)
        AppLog.addJsonCallback { heard += "json ${it.getString("name")}" }
        AppLog.setDataObserver { heard += "observed ${it.getString("name")}" }
        AppLog.trackEventParams("a", JSONObject().put("k", 1))
        AppLog.trackCustomEvent("b", null)
        AppLog.removeLogListener(listener)
        AppLog.trackEvent("c")
        // A removed log listener no longer hears c, while json callbacks and the data observer
        // hear every stored event. A custom event with null properties is reported as {}.
        assertEquals(listOf("a {\"k\":1}", "json a", "observed a", "custom b {}", "json b", "observed b", "json c", "observed c"), heard)
    }

    @Test
    fun appInformationGoesIntoTheHeader() {
        startTracking()
        AppLog.setAppVersion("2.1")
        AppLog.setChannelName("beta")
        AppLog.setCustomProperty("theme", "dark")
        AppLog.setStatsParams(JSONObject().put("s", 1))
        AppLog.getCore().setPackageNames(arrayOf("a.b"))
        val header = AppLog.getHeaderInfo()
        assertEquals("beta", AppLog.getChannelId())
        // The custom property and stats params are stored as JSON text in the header, and package
        // names as a JSON array.
        assertEquals(listOf("2.1", "beta", "{\"theme\":\"dark\"}", "{\"s\":1}", "[\"a.b\"]"), listOf("app_version", "channel", "custom", "stats_params", "package_names").map(header::getString))
        // The app key is expected to default to the package name.
        assertEquals(app.packageName, AppLog.getAppKey())
    }

    @Test
    fun deepLinkQueryBecomesAnEvent() {
        startTracking()
        // Each query parameter of the link becomes a param of one deep_link event.
        AppLog.handleDeepLink(Uri.parse("shop://open?item=book&ref=mail"))
        assertEquals(listOf("deep_link"), names())
        assertEquals("{\"item\":\"book\",\"ref\":\"mail\"}", params().toString())
    }

    @Test
    fun permissionsNotGrantedAreAskedOfTheLastTrackedActivity() {
        startTracking()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        AppLog.trackActivity(activity)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppLog.requestPermissions(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), true)
        // CAMERA is already granted, so only RECORD_AUDIO is asked for; the expected list shows
        // READ_PHONE_STATE added when the flag is true.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
