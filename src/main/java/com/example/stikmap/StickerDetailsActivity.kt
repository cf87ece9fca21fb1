/*
 * Shows one sticker from the Intent extras description, date, thumbPath and imagePath, the two
 * paths taken relative to RetrofitClient.BASE_URL; the thumbnail loads first, and its callback
 * then starts the full image.
 */
package com.example.stikmap

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/** One sticker's photo, description and date, from StickerTarget's extras. */
class StickerDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sticker_details)

        val imageView: ImageView = findViewById(R.id.imageSticker)
        findViewById<TextView>(R.id.tvDescription).text = intent.getStringExtra("description")
        findViewById<TextView>(R.id.tvDate).text = intent.getStringExtra("date")

        // The thumbnail shows until the full image arrives.
        Picasso.get().load(RetrofitClient.BASE_URL + intent.getStringExtra("thumbPath"))
            .placeholder(R.drawable.ic_image_placeholder)
            .into(imageView, object : Callback {
                // Success and failure both lead to the full image, so a missing thumbnail does not
                // block it.
                override fun onSuccess() = onError(null)

                override fun onError(e: Exception?) {
                    // The view's current drawable becomes the placeholder, and ic_image_error
                    // replaces it if the full image fails.
                    Picasso.get().load(RetrofitClient.BASE_URL + intent.getStringExtra("imagePath"))
                        .placeholder(imageView.drawable).error(R.drawable.ic_image_error).into(imageView)
                }
            })
    }
}
