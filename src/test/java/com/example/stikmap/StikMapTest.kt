/*
 * Runs the app under Robolectric against a local HTTP server that StandIn launches as a separate
 * Java process from stubs/StikmapServer.java, its base URL passed on through the stikmap.baseUrl
 * system property. The long test walks one path: the map's first view, location refused and then
 * allowed, the map following fixes, sending without a photo, with an unreadable file and then with
 * a PNG, and finally the new marker and its details screen. The other test makes the server fail,
 * then stops it, and expects each error as a toast.
 */
package com.example.stikmap

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.graphics.*
import android.location.*
import android.net.Uri
import android.view.*
import android.widget.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.io.File
import java.net.URI

object StandIn {
    /**
     * Emptied once, when the object is first used, so a test JVM starts with no stickers.
     */
    val dir = File("target/stikmap-data").apply { deleteRecursively() }
    var process: Process? = null

    fun start() {
        // A live server is reused across tests; one killed by a test is restarted.
        if (process?.isAlive == true) return
        // Reusing the recorded port keeps an already set base URL valid after a restart; 0 lets
        // the system pick a port.
        val port = System.getProperty("stikmap.baseUrl")?.let { "${URI(it).port}" } ?: "0"
        process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StikmapServer.java", port, "$dir").start()
        Runtime.getRuntime().addShutdownHook(Thread(process!!::destroy))
        // The server's first printed line is its base URL, written after it starts listening, so
        // this read also waits for it.
        System.setProperty("stikmap.baseUrl", process!!.inputStream.bufferedReader().readLine())
    }
}

@RunWith(RobolectricTestRunner::class)
class StikMapTest {
    @Before
    fun startStandIn() = StandIn.start()

    @Test
    fun theMapFollowsTheFixesOnceAllowedAndShowsTheStickerAddedThereWithItsDetails() {
        // No thumbnail: osmdroid's icon, 27 wide.
        RetrofitClient.instance.addSticker(Sticker(44.0, 6.0, "Sans miniature", "", "absent.png", "")).execute()
        val controller = startMainActivity()
        val main = controller.get()
        val mapView = main.mapView
        assertTrue(GeoPoint(46.85, 2.35).distanceToAsDouble(mapView.mapCenter) < 3000) // a pixel
        assertEquals(6.0, mapView.zoomLevelDouble, 0.0)
        assertEquals(1, shadowOf(main).lastRequestedPermission.requestCode)
        // -1 is PERMISSION_DENIED and 0, below, is PERMISSION_GRANTED; the grant is made in the
        // shadow first, so location calls then find the permission held.
        main.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(-1))
        assertEquals("Permission de localisation refusée", getTextOfLatestToast())
        shadowOf(main.application).grantPermissions(ACCESS_FINE_LOCATION)
        main.onRequestPermissionsResult(1, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(0))
        val location = Location("gps").apply { latitude = 44.5; longitude = 6.1 }
        val gps = shadowOf(main.getSystemService(LocationManager::class.java))
        gps.simulateLocation(location)
        // Zero time still runs one round, which delivers the fix to the map.
        idleUntil(0) { false }
        assertTrue(GeoPoint(location).distanceToAsDouble(mapView.mapCenter) < 10)
        assertEquals(15.0, mapView.zoomLevelDouble, 0.0)

        main.findViewById<View>(R.id.btnAddSticker).performClick()
        // Robolectric records the started Intent without launching it, so the activity is built
        // from it here.
        val activity = Robolectric.buildActivity(AddStickerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        activity.findViewById<EditText>(R.id.etDescription).setText("Nouveau")
        activity.findViewById<View>(R.id.btnSend).performClick()
        assertEquals("Veuillez choisir une photo", getTextOfLatestToast())
        send(activity, File("README.md"))
        assertTrue(idleUntil { getTextOfLatestToast() == "Aucune image lisible dans l'envoi" })
        send(activity, File("src/test/resources/photo.png"))
        assertTrue(idleUntil { activity.isFinishing })
        // Read back from the server to learn the date the app stamped.
        val sticker = RetrofitClient.instance.getStickers().execute().body()!!.single { it.description == "Nouveau" }

        controller.pause().resume()
        gps.simulateLocation(Location(location).apply { latitude = 44.501 })
        val titles = listOf("Nouveau", "Sans miniature")
        assertTrue(idleUntil { markers(main).map { it.title }.sorted() == titles })
        assertEquals(44.501, mapView.mapCenter.latitude, 1e-4)
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
        val marker = markers(main).associateBy { it.title }
        // The marker keeps the first fix: the later one at 44.501 only moves the map.
        assertEquals(GeoPoint(location), marker["Nouveau"]!!.position)
        // 100 is the width of the server's thumbnail.
        assertEquals(listOf(100, 27), titles.map { marker[it]!!.icon.intrinsicWidth })

        // Drawing places the icon; the tap lands above its anchor.
        mapView.draw(Canvas(Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)))
        val point = mapView.projection.toPixels(GeoPoint(location), null)
        assertTrue(marker["Nouveau"]!!.onSingleTapConfirmed(MotionEvent.obtain(0, 0, 1, point.x.toFloat(), point.y - 9f, 0), mapView))
        val details = Robolectric.buildActivity(StickerDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val texts = listOf(R.id.tvDescription, R.id.tvDate).map { details.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Nouveau", sticker.dateCreation), texts)
        assertTrue(idleUntil { details.findViewById<ImageView>(R.id.imageSticker).drawable?.intrinsicWidth == 300 })
    }

    @Test
    fun serverErrorsAreShown() {
        // An unreadable list gives HTTP 500.
        val stickers = File(StandIn.dir, "stickers.jsonl")
        stickers.delete()
        // A directory in the file's place makes reading the list throw.
        stickers.mkdir()
        startMainActivity()
        assertTrue(idleUntil { getTextOfLatestToast() == "Erreur lors de la récupération des stickers" })
        stickers.delete()
        // With the server gone, the call fails outright and onFailure's message is shown; the next
        // @Before restarts the server.
        StandIn.process!!.destroyForcibly().waitFor()
        startMainActivity()
        assertTrue(idleUntil { getTextOfLatestToast().startsWith("Erreur réseau: ") })
    }

    /**
     * Plays the picker round trip: checks the GetContent request, answers it with result -1,
     * RESULT_OK, and the file's URI, then presses Send.
     */
    private fun send(activity: AddStickerActivity, file: File) {
        activity.findViewById<View>(R.id.btnChoosePhoto).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("image/*", request.type)
        shadowOf(activity).receiveResult(request, -1, Intent().setData(Uri.fromFile(file)))
        activity.findViewById<View>(R.id.btnSend).performClick()
    }
}
