/*
 * Shows a fullscreen, non-interactive screensaver clock with four image digits for the 24-hour
 * time, a text date and a one-line weather string. Attaching to the window sets up the layout,
 * draws the time once and starts a single weather fetch on a background thread. While dreaming, a
 * main-looper handler reruns the time update every second until the dream stops. The same handler
 * carries weather results back to the main thread.
 */
package com.example.daydreamclock

import android.os.Handler
import android.os.Looper
import android.service.dreams.DreamService
import android.widget.ImageView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClockDreamService : DreamService() {

    private lateinit var dateTextView: TextView
    private lateinit var weatherTextView: TextView
    /**
     * Bound to the main looper, so anything posted to it may touch views; both the tick and the
     * weather thread rely on this.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    // A runnable that updates the time every second
    private val timeRunnable = object : Runnable {
        override fun run() {
            updateTime()
            // Reposting itself keeps the tick alive until onDreamingStopped removes it; each delay
            // starts after the update finishes.
            handler.postDelayed(this, 1000)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        
        // Configure the dream properties
        isInteractive = false
        isFullscreen = true
        
        // Set the layout
        setContentView(R.layout.layout_dream)
        
        // Initialize views
        dateTextView = findViewById(R.id.dateTextView)
        // setContentView must run before these lookups, and both fields must be set before
        // updateTime below reads dateTextView.
        weatherTextView = findViewById(R.id.weatherTextView)
        
        // Initial setup
        updateTime()
        // Weather is fetched once per attach and is not refreshed while dreaming.
        fetchWeather()
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        // post rather than postDelayed runs the first tick at once.
        handler.post(timeRunnable)
    }

    override fun onDreamingStopped() {
        super.onDreamingStopped()
        handler.removeCallbacks(timeRunnable)
    }

    private fun updateTime() {
        val currentTime = Date()
        // With Locale.US and the pattern "HHmm", 09:05 formats as "0905", so the characters map in
        // order to digit1 through digit4.
        val timeFormat = SimpleDateFormat("HHmm", Locale.US)
        val timeString = timeFormat.format(currentTime)
        
        // Date formatting
        val dateFormat = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
        
        // Update Digits (assumes 4 digits: H1 H2 M1 M2)
        if (timeString.length == 4) {
             updateDigit(findViewById(R.id.digit1), timeString[0])
             updateDigit(findViewById(R.id.digit2), timeString[1])
             updateDigit(findViewById(R.id.digit3), timeString[2])
             updateDigit(findViewById(R.id.digit4), timeString[3])
        }
        
        dateTextView.text = dateFormat.format(currentTime)
    }
    
    private fun updateDigit(imageView: ImageView, digitChar: Char) {
        // Any character outside '0'..'9' falls back to the zero image.
        val resId = when (digitChar) {
            '0' -> R.drawable.num_0
            '1' -> R.drawable.num_1
            '2' -> R.drawable.num_2
            '3' -> R.drawable.num_3
            '4' -> R.drawable.num_4
            '5' -> R.drawable.num_5
            '6' -> R.drawable.num_6
            '7' -> R.drawable.num_7
            '8' -> R.drawable.num_8
            '9' -> R.drawable.num_9
            else -> R.drawable.num_0
        }
        imageView.setImageResource(resId)
    }

    private fun fetchWeather() {
        // Run network operation in a background thread
        Thread {
            try {
                val url = URL("https://wttr.in/?format=3") 
                val connection = url.openConnection() as HttpURLConnection
                // These five-second limits bound how long the thread can block.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                
                // Any non-200 status shows "Weather Error", while exceptions such as timeouts show
                // "Offline" instead.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val weatherResult = connection.inputStream.bufferedReader().use { it.readText() }
                    
                    // Update UI on main thread
                    handler.post {
                        weatherTextView.text = weatherResult.trim()
                    }
                } else {
                     handler.post {
                        weatherTextView.text = "Weather Error"
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    weatherTextView.text = "Offline"
                }
            }
        }.start()
    }
}
