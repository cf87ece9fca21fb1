/*
 * Shows an osmdroid map of France, and moves it to the user's GPS position once location
 * permission is granted and fixes arrive. On creation and on every resume, it fetches all stickers
 * through RetrofitClient and hands each one to a StickerTarget that Picasso fills with its
 * thumbnail, and that target adds the map marker. Location updates are registered in initLocation
 * and removed in onPause. The initialised state of locationManager records whether that
 * registration ever happened, so resume and pause only touch it after permission was given.
 */
package com.example.stikmap

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity(), LocationListener {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Not private, because StickerTarget reads it to build markers and add them to the overlays.
     */
    lateinit var mapView: MapView
    /**
     * Only initLocation assigns this, so isInitialized shows that permission was granted at least
     * once.
     */
    private lateinit var locationManager: LocationManager

    private lateinit var btnAddSticker: FloatingActionButton

    // Picasso holds targets only weakly: these keep them until their markers are added.
    private val stickerTargets = mutableListOf<StickerTarget>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mapView = findViewById(R.id.mapView)
        // osmdroid sends this value as the User-Agent when it fetches map tiles, so it is set
        // before any tiles load.
        Configuration.getInstance().userAgentValue = packageName
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setMultiTouchControls(true)
        mapView.setBuiltInZoomControls(false)

        // The map stays on this view until the first GPS fix arrives in onLocationChanged.
        val startPoint = GeoPoint(46.85, 2.35) // France par défaut
        mapView.controller.setCenter(startPoint)
        mapView.controller.setZoom(6.0)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initLocation()
        } else {
            // The answer comes back asynchronously in onRequestPermissionsResult with this same
            // request code 1.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }

        // This overlay draws the user's position independently of the LocationListener. It is not
        // a Marker, so the removeAll in loadStickers leaves it in place.
        val myLocationOverlay = MyLocationNewOverlay(GpsMyLocationProvider(this), mapView)
        myLocationOverlay.enableMyLocation()
        myLocationOverlay.setDrawAccuracyEnabled(false)
        mapView.overlays.add(myLocationOverlay)

        btnAddSticker = findViewById(R.id.btnAddSticker)
        btnAddSticker.setOnClickListener {
            val intent = Intent(this, AddStickerActivity::class.java)
            startActivity(intent)
        }

        // onResume also runs right after onCreate, so the first display triggers two fetches.
        loadStickers()
    }

    private fun initLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        try {
            // Updates come at most every 1000 ms and only after a move of at least 1 m. If
            // permission is missing, the SecurityException is turned into a toast.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1f, this)
        } catch (e: SecurityException) {
            Toast.makeText(this, "Permission de localisation refusée", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onLocationChanged(location: Location) {
        val userGeoPoint = GeoPoint(location.latitude, location.longitude)
        // Every fix resets the zoom to 15 and recenters the map, so any pan the user made is
        // undone on the next update.
        mapView.controller.setZoom(15.0)
        mapView.controller.setCenter(userGeoPoint)
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // Registers again the updates that onPause removed, but only when permission was granted
        // earlier.
        if (::locationManager.isInitialized) initLocation()
        // Reloading here makes a sticker added in AddStickerActivity appear once the user returns
        // to the map.
        loadStickers()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        // Le gestionnaire n'existe que si la permission a été accordée
        if (::locationManager.isInitialized) {
            locationManager.removeUpdates(this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, because exactly one permission was requested. A denial
        // or an empty result (a cancelled dialog) shows the toast.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initLocation()
        } else {
            Toast.makeText(this, "Permission de localisation refusée", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Replaces every sticker marker with the server's current list; the markers themselves are
     * added later, one by one, as each thumbnail load ends.
     */
    private fun loadStickers() {
        // Afficher la barre de progression
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = ProgressBar.VISIBLE

        // Retrofit's Callback runs on the main thread on Android, so the callbacks below can touch
        // views directly.
        RetrofitClient.instance.getStickers().enqueue(object : Callback<List<Sticker>> {
            override fun onResponse(call: Call<List<Sticker>>, response: Response<List<Sticker>>) {
                if (response.isSuccessful) {
                    // Cancelling the old targets stops a load from an earlier call from adding a
                    // stale marker after the map is cleared.
                    stickerTargets.forEach { Picasso.get().cancelRequest(it) }
                    stickerTargets.clear()
                    mapView.overlays.removeAll { it is Marker }
                    val stickers = response.body()
                    // A null body leaves the map with no stickers, since the old markers were
                    // already removed above.
                    stickers?.forEach { sticker ->
                        // Chargement de la miniature en 100x100 pour l'icône du marker
                        // The thumbnail URL is RetrofitClient's base URL followed by the
                        // relative thumbPath.
                        Picasso.get()
                            .load(RetrofitClient.BASE_URL + sticker.thumbPath)
                            .resize(100, 100)
                            .placeholder(R.drawable.ic_image_placeholder)
                            .error(R.drawable.ic_image_error)
                            .into(StickerTarget(this@MainActivity, sticker).also { stickerTargets.add(it) })
                    }
                } else {
                    // On an HTTP error status, the existing markers and targets are kept
                    // unchanged.
                    Toast.makeText(
                        this@MainActivity,
                        "Erreur lors de la récupération des stickers",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Cacher la barre de progression
                progressBar.visibility = ProgressBar.GONE
            }

            // Called for transport failures such as no connectivity, or a body that Gson cannot
            // parse.
            override fun onFailure(call: Call<List<Sticker>>, t: Throwable) {
                Toast.makeText(this@MainActivity, "Erreur réseau: ${t.message}", Toast.LENGTH_SHORT).show()
                // Cacher la barre de progression
                progressBar.visibility = ProgressBar.GONE
            }


        })

}

    /**
     * These provider callbacks are required by LocationListener but have nothing to do here.
     */
    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}


    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}


}
