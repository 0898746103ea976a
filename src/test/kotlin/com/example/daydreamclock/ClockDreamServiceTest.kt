/*
 * Tests ClockDreamService through DreamHost, which plays the system's side. Each test starts the
 * dream, runs the main looper, and reads the views back. The weather tests set WeatherServer's
 * reply before they start the dream.
 */
package com.example.daydreamclock

import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ClockDreamServiceTest {
    private val host = DreamHost()

    /** Starts the dream: the digits and date show the clock, either side of a minute boundary. */
    private fun startShowingTheTime() {
        val before = Date()
        host.start()
        // The time is sampled before and after start, so a minute rolling over during start still
        // matches one of the two; on failure, the message is what was shown.
        assertTrue(host.shown(), listOf(before, Date()).any {
            // At 09:05 the digits part reads "num_0 num_9 num_0 num_5".
            host.shown() == SimpleDateFormat("HHmm", Locale.US).format(it).map { "num_$it" }.joinToString(" ") +
                ", " + SimpleDateFormat("EEE, MMM d").format(it)
        })
    }

    @Test
    fun showsTimeAndDateAndTicksEachSecondUntilStopped() {
        startShowingTheTime()
        val date = host.dream.findViewById<TextView>(R.id.dateTextView)
        // The date is cleared so that one idle second shows whether a tick rewrites it.
        date.text = ""
        host.idle(1)
        assertTrue(date.text.isNotEmpty())
        host.stop()
        date.text = ""
        // After stop, the cleared date must stay empty through two seconds, so no tick outlives
        // detach.
        host.idle(2)
        assertEquals("", date.text.toString())
    }

    @Test
    @Config(qualifiers = "ar")
    fun digitsShowTheTimeUnderALocaleWithOtherDigits() = startShowingTheTime()

    @Test
    fun showsTheServedWeatherLineTrimmed() {
        // The trailing newline is served so the test checks that the shown line is trimmed.
        WeatherServer.serve(200, "Oslo: +3°C\n")
        host.start()
        assertEquals("Oslo: +3°C", host.weather())
    }

    @Test
    fun showsWeatherErrorOnNon200AndOfflineWhenTheRequestFails() {
        WeatherServer.serve(500, "busy")
        host.start()
        assertEquals("Weather Error", host.weather())
        host.stop()
        // With the server down, the request fails instead of getting a status.
        WeatherServer.stop()
        host.start()
        assertEquals("Offline", host.weather())
    }
}
