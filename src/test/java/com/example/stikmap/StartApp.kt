/*
 * A Robolectric run that launches MainActivity, lets it work for three seconds and prints the
 * title and position of each Marker on its map; its top-level helpers are shared with StikMapTest.
 */
package com.example.stikmap

import android.os.Looper
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts the app (see README) and prints its map's stickers. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = startMainActivity().get()
        idleUntil(3_000) { false }
        markers(activity).map { "${it.title}: ${it.position}" }.forEach(::println)
    }
}

/** The host's part, then the launcher activity. */
fun startMainActivity(): ActivityController<MainActivity> {
    // Picasso.get() takes its context from this provider, so the provider must exist before the
    // activity loads images.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun markers(activity: MainActivity) = activity.mapView.overlays.filterIsInstance<Marker>()

/** Runs the main looper until the condition holds or time is up. */
fun idleUntil(millis: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    do {
        // The real sleep lets network threads finish, then the paused main looper runs 100 ms of
        // queued work; with millis 0, one round still runs.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    } while (!condition() && System.currentTimeMillis() < end)
    return condition()
}
