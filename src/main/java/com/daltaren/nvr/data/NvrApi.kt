/*
 * Retrofit HTTP endpoints of the NVR server, written as suspend functions and grouped into auth,
 * status, cameras, archive and settings. Calls that return Response<...> give the caller the
 * status code without throwing on non-2xx replies, while the rest return the decoded body directly
 * and throw on HTTP errors. Archive calls chain: the dates listed for a camera are the days whose
 * segments, motion marks and events can then be fetched.
 */
package com.daltaren.nvr.data

import kotlinx.serialization.json.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface NvrApi {
    // ── auth ─────────────────────────────────────────────────────────
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginBody): Response<User>

    @POST("api/auth/logout")
    suspend fun logout(): Response<Unit>

    @GET("api/auth/me")
    suspend fun me(): Response<User>

    // ── status ───────────────────────────────────────────────────────
    @GET("api/health")
    suspend fun health(): Response<JsonElement>

    @GET("api/system/diagnostics")
    suspend fun diagnostics(): Diagnostics

    /**
     * The defaults of 50 and 3 are Kotlin defaults, so both query parameters are always sent.
     */
    @GET("api/events/recent")
    suspend fun recentEvents(
        @Query("limit") limit: Int = 50,
        @Query("days") days: Int = 3,
    ): List<EventItem>

    // ── cameras ──────────────────────────────────────────────────────
    @GET("api/cameras")
    suspend fun cameras(): List<Camera>

    @GET("api/cameras/{id}")
    suspend fun camera(@Path("id") id: Int): Camera

    @POST("api/cameras")
    suspend fun createCamera(@Body body: CameraIn): Camera

    /**
     * The raw JsonElement body lets a caller send only the fields being changed.
     */
    @PATCH("api/cameras/{id}")
    suspend fun patchCamera(
        @Path("id") id: Int,
        @Body body: JsonElement,
    ): Camera

    @DELETE("api/cameras/{id}")
    suspend fun deleteCamera(@Path("id") id: Int): Response<Unit>

    @GET("api/cameras/scan")
    suspend fun scan(@Query("subnet") subnet: String): ScanResult

    // ── archive ──────────────────────────────────────────────────────
    @GET("api/recordings/{cam}/dates")
    suspend fun dates(@Path("cam") cam: String): List<String>

    @GET("api/recordings/{cam}/dates/{date}")
    suspend fun segments(
        @Path("cam") cam: String,
        @Path("date") date: String,
    ): List<Segment>

    @GET("api/recordings/{cam}/dates/{date}/motion")
    suspend fun motion(
        @Path("cam") cam: String,
        @Path("date") date: String,
    ): List<MotionMark>

    @GET("api/recordings/{cam}/dates/{date}/events")
    suspend fun dayEvents(
        @Path("cam") cam: String,
        @Path("date") date: String,
    ): List<EventItem>

    // ── settings ─────────────────────────────────────────────────────
    @GET("api/settings")
    suspend fun settings(): SettingsResponse

    /**
     * Sends raw JSON and replies with SettingsValues, not the SettingsResponse that settings()
     * returns.
     */
    @PUT("api/settings")
    suspend fun putSettings(@Body body: JsonElement): SettingsValues
}
