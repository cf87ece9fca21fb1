/*
 * Acts as the Picasso target for one sticker's thumbnail and turns the load result into an
 * osmdroid marker on the activity's map. A loaded bitmap becomes the marker icon; a failed load
 * still adds a marker at the same spot with osmdroid's default icon. In both cases, tapping the
 * marker opens StickerDetailsActivity with the sticker's paths, description and date as string
 * extras. MainActivity keeps every instance in stickerTargets until its callback runs, because
 * Picasso keeps targets only weakly.
 */
package com.example.stikmap

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

class StickerTarget(private val activity: MainActivity, private val sticker: Sticker) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        // A null bitmap adds no marker at all, unlike the failure path below.
        bitmap?.let {
            val marker = Marker(activity.mapView)
            marker.position = GeoPoint(sticker.latitude, sticker.longitude)
            marker.title = sticker.description
            // The bitmap is already 100x100 from the resize in loadStickers.
            marker.icon = BitmapDrawable(activity.resources, it)

            // The extra keys must match what StickerDetailsActivity reads. Returning true reports
            // the tap as handled.
            marker.setOnMarkerClickListener { _, _ ->
                val intent = Intent(activity, StickerDetailsActivity::class.java)
                intent.putExtra("imagePath", sticker.imagePath)
                intent.putExtra("thumbPath", sticker.thumbPath) // Passer thumbPath
                intent.putExtra("description", sticker.description)
                intent.putExtra("date", sticker.dateCreation)
                activity.startActivity(intent)
                true
            }

            activity.mapView.overlays.add(marker)
        }
    }

    /**
     * Picasso calls this after showing the error drawable. That drawable is not used here; the
     * marker keeps osmdroid's default icon.
     */
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        Log.e("Picasso", "Erreur de chargement de l'image : ${e?.message}")

        // Ajouter un marker par défaut en cas d'échec de chargement de l'image
        val marker = Marker(activity.mapView)
        marker.position = GeoPoint(sticker.latitude, sticker.longitude)
        marker.title = sticker.description

        marker.setOnMarkerClickListener { _, _ ->
            val intent = Intent(activity, StickerDetailsActivity::class.java)
            intent.putExtra("imagePath", sticker.imagePath)
            intent.putExtra("thumbPath", sticker.thumbPath) // Passer thumbPath
            intent.putExtra("description", sticker.description)
            intent.putExtra("date", sticker.dateCreation)
            activity.startActivity(intent)
            true
        }

        activity.mapView.overlays.add(marker)
    }

    /**
     * The placeholder is not shown, because no marker exists until the load ends.
     */
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }
}
