// Stand-in for media3's RtspMediaSource (androidx.media3:media3-exoplayer-rtsp), which no package
// registry here serves. It is not the real RTSP client: it opens the RTSP session over TCP
// (OPTIONS, then DESCRIBE of the path) within the timeout, fails the source with the server's
// status or the I/O error, and when the server describes the stream presents a live source
// without tracks (no decoder runs on this host), so the player becomes ready.
package androidx.media3.exoplayer.rtsp

import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

class RtspMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val timeoutMs: Long,
) : BaseMediaSource() {

    class Factory {
        private var timeoutMs = 8_000L

        /** Only RTP over TCP is spoken here, so this changes nothing. */
        fun setForceUseRtpTcp(forceUseRtpTcp: Boolean): Factory = this

        fun setTimeoutMs(timeoutMs: Long): Factory = apply { this.timeoutMs = timeoutMs }

        /**
         * This stub does not check localConfiguration here. Media3 checks it at this point; here a
         * missing one fails only at prepare.
         */
        fun createMediaSource(mediaItem: MediaItem): RtspMediaSource = RtspMediaSource(mediaItem, timeoutMs)
    }

    @Volatile private var error: IOException? = null
    @Volatile private var socket: Socket? = null

    override fun getMediaItem(): MediaItem = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        error = null
        // The connect runs on a thread of its own; the timeline goes back on the playback thread.
        val playback: Handler = Util.createHandlerForCurrentLooper()
        val uri = mediaItem.localConfiguration!!.uri
        Thread({
            try {
                val s = Socket().also { socket = it }
                s.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 554), timeoutMs.toInt())
                s.soTimeout = timeoutMs.toInt()
                val out = s.getOutputStream()
                val input = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.ISO_8859_1))
                for ((cseq, method) in listOf("OPTIONS", "DESCRIBE").withIndex()) {
                    val accept = if (method == "DESCRIBE") "Accept: application/sdp\r\n" else ""
                    out.write("$method $uri RTSP/1.0\r\nCSeq: ${cseq + 1}\r\n${accept}User-Agent: nvr-app\r\n\r\n".toByteArray())
                    out.flush()
                    val status = readResponse(input)
                    if (!status.startsWith("RTSP/1.0 200")) throw IOException("RTSP $method: $status")
                }
                playback.post {
                    refreshSourceInfo(SinglePeriodTimeline(C.TIME_UNSET, false, true, true, null, mediaItem))
                }
            } catch (e: IOException) {
                error = e
            }
        }, "rtsp-stand-in").start()
    }

    /** Reads one response (status line, headers, body by Content-Length) and returns its status line. */
    private fun readResponse(input: BufferedReader): String {
        val status = input.readLine() ?: throw IOException("RTSP: connection closed")
        var length = 0
        while (true) {
            val line = input.readLine() ?: throw IOException("RTSP: connection closed")
            if (line.isEmpty()) break
            if (line.startsWith("Content-Length:", ignoreCase = true)) length = line.substringAfter(':').trim().toInt()
        }
        repeat(length) { input.read() }
        return status
    }

    override fun maybeThrowSourceInfoRefreshError() {
        error?.let { throw it }
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        TracklessPeriod()

    /**
     * This does nothing here, while media3 releases its period at this point. This trackless
     * period holds nothing.
     */
    override fun releasePeriod(mediaPeriod: MediaPeriod) {}

    override fun releaseSourceInternal() {
        runCatching { socket?.close() }
        socket = null
    }

    /** A period with no tracks, prepared at once. */
    private class TracklessPeriod : MediaPeriod {
        override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) = callback.onPrepared(this)
        override fun maybeThrowPrepareError() {}
        override fun getTrackGroups(): TrackGroupArray = TrackGroupArray.EMPTY
        override fun selectTracks(
            selections: Array<out ExoTrackSelection?>,
            mayRetainStreamFlags: BooleanArray,
            streams: Array<SampleStream?>,
            streamResetFlags: BooleanArray,
            positionUs: Long,
        ): Long {
            streams.fill(null)
            return positionUs
        }
        override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {}
        override fun readDiscontinuity(): Long = C.TIME_UNSET
        override fun seekToUs(positionUs: Long): Long = positionUs
        override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long = positionUs
        override fun getBufferedPositionUs(): Long = C.TIME_END_OF_SOURCE
        override fun getNextLoadPositionUs(): Long = C.TIME_END_OF_SOURCE
        override fun continueLoading(loadingInfo: LoadingInfo): Boolean = false
        override fun isLoading(): Boolean = false
        override fun reevaluateBuffer(positionUs: Long) {}
    }
}
