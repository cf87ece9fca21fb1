/*
 * Lets the user pick a photo and, on Send, uploads its bytes with the typed description; when the
 * server answers with the stored image and thumbnail paths, it posts a Sticker at the last GPS fix
 * with those paths and the current local time. imageUri is the only state shared between the
 * picker callback and sendSticker, and sending stops early with a toast when there is no photo or
 * no fix. The second request is issued from the first one's callback, and the activity closes only
 * when that second request succeeds.
 */
package com.example.stikmap

import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Picasso

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.Date

/** Uploads a photo and its description, then adds the sticker at the last GPS fix. */
class AddStickerActivity : AppCompatActivity() {

    private var imageUri: Uri? = null

    /**
     * Registered in a property initializer, so before the activity starts, as the result API
     * requires; a cancelled pick gives null and keeps the earlier photo.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            imageUri = uri
            Picasso.get().load(uri).fit().centerInside().into(findViewById<ImageView>(R.id.imagePreview))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sticker)

        findViewById<Button>(R.id.btnChoosePhoto).setOnClickListener { pickImage.launch("image/*") }
        findViewById<Button>(R.id.btnSend).setOnClickListener { sendSticker() }
    }

    private fun sendSticker() {
        val uri = imageUri ?: return toast("Veuillez choisir une photo")
        // No permission, no fix.
        val location = try {
            (getSystemService(LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (e: SecurityException) {
            null
        } ?: return toast("Position GPS inconnue")
        val description = findViewById<EditText>(R.id.etDescription).text.toString()
        // The whole file is read into memory and always sent as part "image" named sticker.jpg,
        // whatever its real type.
        val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val image = MultipartBody.Part.createFormData("image", "sticker.jpg", RequestBody.create(MediaType.parse("image/*"), bytes))
        val api = RetrofitClient.instance

        api.uploadImage(image, RequestBody.create(MediaType.parse("text/plain"), description)).enqueue(object : Callback<ImageUploadResponse> {
            override fun onResponse(call: Call<ImageUploadResponse>, response: Response<ImageUploadResponse>) {
                val upload = response.body()
                // A null body, as for a non-2xx reply, or a set error field ends here; the
                // server's own error text is shown when there is one, as for the README.md upload
                // in the test.
                if (upload == null || upload.error != null) return toast(upload?.error ?: "Erreur lors de l'envoi de la photo")
                val date = DateFormat.format("yyyy-MM-dd HH:mm:ss", Date()).toString()
                // location is the fix read before the upload, so the sticker stays where the user
                // was on pressing Send.
                val sticker = Sticker(location.latitude, location.longitude, description, upload.imagePath, upload.thumbPath, date)
                api.addSticker(sticker).enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        toast(if (response.isSuccessful) "Sticker ajouté" else "Erreur lors de l'ajout du sticker")
                        // On failure the activity stays open, so the user can send again.
                        if (response.isSuccessful) finish()
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) = toast("Erreur réseau: ${t.message}")
                })
            }

            override fun onFailure(call: Call<ImageUploadResponse>, t: Throwable) = toast("Erreur réseau: ${t.message}")
        })
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
