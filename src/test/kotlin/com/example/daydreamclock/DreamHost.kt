/*
 * Drives ClockDreamService under Robolectric the way the system would. start registers a dream
 * manager, creates and binds the service, and attaches through its IDreamService binder; stop
 * detaches. Each step idles the main looper, so posted work runs before any view is read. run
 * prints what shown and weather read, taking an optional served line from the weather system
 * property.
 */
package com.example.daydreamclock

import android.content.Intent
import android.os.*
import android.service.dreams.*
import android.widget.*
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The system's part of a dream: binds, attaches and detaches ClockDreamService. Run alone, it prints what the dream shows. */
@RunWith(RobolectricTestRunner::class)
class DreamHost {
    lateinit var dream: ClockDreamService
    private lateinit var service: IDreamService

    fun start() {
        // The manager's startDreamActivity answers by building DreamActivity with the given
        // intent.
        ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager::class.java, object : IDreamManager.Default() {
            override fun startDreamActivity(intent: Intent) {
                Robolectric.buildActivity(DreamActivity::class.java, intent).setup()
            }
        })
        dream = Robolectric.buildService(ClockDreamService::class.java).create().get()
        service = IDreamService.Stub.asInterface(dream.onBind(Intent()))
        service.attach(Binder(), false, false, IRemoteCallback.Default())
        // idle(0) runs only what is already due, without moving the clock.
        idle(0)
    }

    fun stop() {
        service.detach()
        idle(0)
    }

    fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun text(id: Int) = dream.findViewById<TextView>(id).text.toString()

    /** The four digits' images and the date: "num_0 num_9 num_0 num_5, Fri, Dec 18". */
    fun shown() = listOf(R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4).joinToString(" ") {
        // createdFromResId gives the drawable's resource id, and its entry name is, for example,
        // num_5.
        dream.resources.getResourceEntryName(shadowOf(dream.findViewById<ImageView>(it).drawable).createdFromResId)
    } + ", " + text(R.id.dateTextView)

    /** Waits, bounded, for the weather fetch's result. */
    fun weather(): String {
        // Up to 300 rounds of idling, sleeping 50 ms only while the text is empty, bound the wait
        // to about 15 s.
        repeat(300) {
            idle(0)
            if (text(R.id.weatherTextView).isEmpty()) Thread.sleep(50)
        }
        return text(R.id.weatherTextView)
    }

    @Test
    fun run() {
        System.getProperty("weather")?.let { WeatherServer.serve(200, it) }
        start()
        println(shown() + "\n" + weather())
        stop()
    }
}
