package com.example.stikmap

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Retrofit requires the base URL to end with a slash. The property stikmap.baseUrl sets another.
     */
    val BASE_URL: String = System.getProperty("stikmap.baseUrl", "https://stickers-host.example/stikmap/")

    /**
     * The client is built once, on first use.
     */
    val instance: ApiService by lazy {
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        retrofit.create(ApiService::class.java)
    }
}
