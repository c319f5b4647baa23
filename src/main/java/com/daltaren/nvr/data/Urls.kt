package com.daltaren.nvr.data

/**
 * URL helpers for snapshots, recordings and the RTSP live streams.
 */
class Urls(
    private val cfg: () -> ServerConfig,
) {
    /**
     * Trailing slashes are trimmed so paths joined below never get a double slash. cfg() is read
     * on each access, so config changes apply at once.
     */
    private val http get() = cfg().apiBase.trimEnd('/')

    fun snapshot(camId: Int, q: String, t: Long): String =
        "$http/api/cameras/$camId/snapshot?q=$q&t=$t"

    fun recording(cam: String, date: String, file: String): String =
        "$http/api/recordings/file/$cam/$date/$file"

    /**
     * relative is expected to start with "/", because nothing is inserted between the base and the
     * path.
     */
    fun abs(relative: String): String = "$http$relative"

    /**
     * RTSP url for a camera's live stream:
     *   - `cam_<camName>_h264`     → main stream (high quality)
     *   - `cam_<camName>_sub_h264` → sub stream (low quality)
     */
    fun rtspLive(camName: String, hi: Boolean): String {
        // Example: camName "door" with hi=false gives the stream name "cam_door_sub_h264".
        val suffix = if (hi) "_h264" else "_sub_h264"
        return cfg().rtspUrl("cam_$camName$suffix")
    }
}
