/*
 * The reply to uploadImage, filled by Gson; error may be null.
 */
package com.example.stikmap

data class ImageUploadResponse(
    val imagePath: String,
    val thumbPath: String,
    val error: String?
)
