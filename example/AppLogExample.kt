/*
 * Runs the AppLog facade from start to finish in Robolectric and prints each step along with what
 * the registered listeners hear. A LogListener and a DataCallback are added before anything is
 * tracked, so every later event, upload, session change and config fetch reaches them. After init
 * and startTracking, it tracks the events parsed from -Devents, a page for a resumed activity, a
 * click on a named view and one session. It then fetches the config, flushes the store and counts
 * what is left. A final init with other ids shows what a second call does, with Android logging
 * routed to stdout.
 */
package example

import android.app.Activity
import android.view.View
import app.log.AppConfig
import app.log.AppLog
import app.log.DataCallback
import app.log.LogListener
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Uses AppLog as an app does, against the report server at -Dserver (see stubs/ReportServer.java):
 * init with -DappId and -Dchannel, track the events of -Devents (name:key=value;key=value,...),
 * a page, a click, a session, fetch the config, flush, then a second init.
 */
@RunWith(RobolectricTestRunner::class)
class AppLogExample {
    @Test
    fun run() {
        // There is no default, so without -Dserver both URLs below begin with the text "null".
        val server = System.getProperty("server")
        val app = RuntimeEnvironment.getApplication()
        AppLog.addLogListener(object : LogListener {
            // Only the event name and the params text are printed; the other arguments are
            // ignored.
            override fun onTrackEvent(name: String, label: String, stringExtra: String?, value: Long, longExtra: Long, label1: String?) =
                println("  heard event $name $stringExtra")

            override fun onCustomEvent(category: String, properties: JSONObject?) = println("  heard custom event $category $properties")
        })
        AppLog.addDataCallback(object : DataCallback {
            // Recorded events and status changes are received but not printed; only the config,
            // upload and session calls print.
            override fun onEventRecorded(event: String?, category: String?, label: String?) {}
            override fun onStatusChanged(name: String?, status: String?) {}
            override fun onConfigUpdated(apiEnabled: Boolean, json: JSONObject?) = println("  heard config $json")
            override fun onUploadResult(success: Boolean, type: String?, json: String?, response: String?, url: String?, payload: String?, headers: String?) =
                println("  heard upload ($type to $url): success $success, answer $response")
            override fun onSessionChanged(foreground: Boolean, jsonObject: JSONObject?) =
                println("  heard session ${if (foreground) "start" else "end"} $jsonObject")
        })

        AppLog.initDefault(app, AppConfig(System.getProperty("appId", "demo-app"), System.getProperty("channel", "local")))
        println("init: configured ${AppLog.isConfigured()}, app id ${AppLog.getAppId()}, device id ${AppLog.getDeviceId()}")
        // This must be set before the flush near the end, which posts the stored events to this
        // URL.
        AppLog.setReportUrl("$server/report")
        AppLog.startTracking()
        println("tracking: ${AppLog.isTracking()}")
        AppLog.setUserId(System.getProperty("user", "user-1"))
        println("user id: ${AppLog.getUserId()}")

        // Specs are split on "," and params on ";", so no value can contain either. The default
        // gives two events: open with {screen: home} and buy with {item: book, count: "2"}. Every
        // value stays a string.
        for (spec in System.getProperty("events", "open:screen=home,buy:item=book;count=2").split(",")) {
            val params = JSONObject()
            // A spec without ":" gives "" here and so empty params. Pieces without "=" are
            // dropped, and only the first "=" splits, so "a=b=c" gives key a and value "b=c".
            spec.substringAfter(":", "").split(";").filter { "=" in it }.forEach { params.put(it.substringBefore("="), it.substringAfter("=")) }
            println("track ${spec.substringBefore(":")} $params")
            AppLog.trackEventParams(spec.substringBefore(":"), params)
        }
        // setup() takes the activity through create, start and resume, so it stands for a screen
        // being shown.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        println("track page ${activity.javaClass.name}")
        AppLog.trackActivity(activity)
        // The view only needs a name for tracking and is never attached to a layout.
        val button = View(activity)
        AppLog.setViewName(button, "buy-button")
        // Prints the properties stored for the view, which include the name set just above.
        println("track click on ${AppLog.getViewProperties(button)}")
        AppLog.trackViewClick(button)
        println("start session")
        AppLog.startSession()
        println("session id ${AppLog.getSessionId()}; stop session")
        AppLog.stopSession()

        // true asks for the common query parameters, and a null extra means a plain GET. The
        // printed result is the response body, or null when the fetch fails.
        println("fetch config: ${AppLog.fetchRemoteConfig(app, "$server/config", true, null)}")
        println("config value \"greeting\": ${AppLog.getConfigValue("greeting", "(none)")}")
        // The store is read directly through the core before and after flush; equal counts mean
        // the upload did not take the events.
        println("flush ${AppLog.getCore().eventStore.events.size} events")
        AppLog.flush()
        println("events left in the store: ${AppLog.getCore().eventStore.events.size}")

        println("second init, with another app id (the core's log on):")
        // From here on, android.util.Log output goes to stdout, so the lines the second init logs
        // appear in the output.
        ShadowLog.stream = System.out
        AppLog.initDefault(app, AppConfig("other-app", "other"))
        // Shows which app id AppLog reports after the second init.
        println("app id still ${AppLog.getAppId()}")
    }
}
