/*
 * Declares the Retrofit endpoints of the sticker server. Each relative path is resolved against
 * RetrofitClient.BASE_URL, and each method returns a Call that the caller must enqueue or execute.
 */
package com.example.stikmap

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiService {
    /**
     * Sends the image file part together with a text part named "description", and maps the JSON
     * reply onto ImageUploadResponse.
     */
    @POST("upload_image.php")
    @Multipart
    fun uploadImage(
        @Part image: MultipartBody.Part,
        @Part("description") description: RequestBody
    ): Call<ImageUploadResponse>

    /**
     * The Sticker is serialised as the JSON request body, and a Call<Void> discards any reply
     * body.
     */
    @POST("add_sticker.php")
    fun addSticker(
        @Body sticker: Sticker
    ): Call<Void>

    @GET("get_stickers.php")
    fun getStickers(): Call<List<Sticker>> // Déclare une requête GET qui renvoie une liste de stickers
}
