/*
 * One map sticker as sent by addSticker and returned by getStickers.
 */
package com.example.stikmap

data class Sticker(
    val latitude: Double,
    val longitude: Double,
    val description: String,
    val imagePath: String,
    val thumbPath: String,
    val dateCreation: String
)
