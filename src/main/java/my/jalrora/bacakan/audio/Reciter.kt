/*
 * Plays recitation audio with ExoPlayer, fetching files over OkHttp into a shared disk cache, and
 * publishes the current request id and the word under the playhead as StateFlows. play queues
 * clips, usually built by clipsFor, optionally repeated, then polls the playhead every 30 ms
 * against each clip's timing rows. playWord plays a single URL with no word tracking. Each start
 * calls stop first, and the listener calls stop on end or error, so both flows return to null.
 */
package my.jalrora.bacakan.audio

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.mp3.Mp3Extractor
import my.jalrora.bacakan.data.KP
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import java.io.File

class Reciter(ctx: Context, http: OkHttpClient) {
    /**
     * LRU cache capped at 400 MiB (400 shl 20 bytes). One per folder and process: a folder takes a
     * single SimpleCache, and a later start of the activity builds a new Reciter.
     */
    private val cache = caches.getOrPut(File(ctx.cacheDir, "audio")) {
        SimpleCache(File(ctx.cacheDir, "audio"), LeastRecentlyUsedCacheEvictor(400L shl 20),
            StandaloneDatabaseProvider(ctx))
    }
    /**
     * Reads are served from the disk cache and go through OkHttp only on a miss, so replayed clips
     * are not fetched again.
     */
    private val source = CacheDataSource.Factory().setCache(cache)
        .setUpstreamDataSourceFactory(OkHttpDataSource.Factory(http))
    /**
     * Index seeking makes MP3 seeks exact instead of bitrate estimates, so clip start positions
     * land where requested.
     */
    private val extractors = DefaultExtractorsFactory().setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_INDEX_SEEKING)
    private val player = ExoPlayer.Builder(ctx).setMediaSourceFactory(DefaultMediaSourceFactory(source, extractors)).build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var ticker: Job? = null
    /**
     * Read by the ticker to map the playlist index back to a clip. playWord leaves it empty.
     */
    private var clips: List<Clip> = emptyList()

    private val _playing = MutableStateFlow<String?>(null)
    val playing: StateFlow<String?> = _playing
    private val _now = MutableStateFlow<KP?>(null)
    /**
     * Null in gaps between words, during playWord, and after stop.
     */
    val now: StateFlow<KP?> = _now

    var speed = 1f
        set(v) { field = v; player.playbackParameters = PlaybackParameters(v) }

    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) stop() }
            override fun onPlayerError(error: PlaybackException) { stop() }
        })
    }

    fun play(id: String, list: List<Clip>, times: Int = 1) {
        stop(); if (list.isEmpty()) return
        clips = list
        // Repeats the whole list in order: clips A, B with times = 2 queue A, B, A, B.
        val all = List(times) { list }.flatten()
        player.setMediaItems(all.map { c ->
            MediaItem.Builder().setUri(c.url)
                .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(c.from).setEndPositionMs(c.to).build())
                .build()
        })
        player.setPlaybackParameters(PlaybackParameters(speed))
        player.prepare(); player.play()
        _playing.value = id
        ticker = scope.launch {
            while (isActive) {
                // The modulo maps repeats back onto clips: with 3 clips and times = 2, item index
                // 4 is clips[1]. currentPosition counts from the clip's start, so adding from
                // gives the position in the whole file, which is what the seg rows use.
                val c = clips[player.currentMediaItemIndex % clips.size]
                val t = c.from + player.currentPosition
                // Rows are read as [position, start, end] and the range is half-open: for row [2,
                // 900, 1800], t = 1800 does not match word 2.
                val w = c.seg.firstOrNull { t >= it[1] && t < it[2] }
                _now.value = if (w != null) KP(c.key, w[0]) else null
                delay(30)
            }
        }
    }

    fun playWord(id: String, url: String) {
        stop(); clips = emptyList()
        player.setMediaItem(MediaItem.fromUri(url))
        player.setPlaybackParameters(PlaybackParameters(speed))
        player.prepare(); player.play()
        _playing.value = id
    }

    fun stop() {
        ticker?.cancel(); ticker = null
        player.stop(); _playing.value = null; _now.value = null
    }

    companion object {
        private val caches = HashMap<File, SimpleCache>()

        /** Groups positions by key. Each clip starts 50 ms before the earliest selected word;
         *  if the last word in the key's audio is selected the clip runs to the end of the file,
         *  otherwise it ends where the latest selected word ends. */
        fun clipsFor(words: List<KP>, audio: (String) -> Pair<String, List<List<Int>>>): List<Clip> =
            words.groupBy { it.k }.map { (k, ws) ->
                val (url, seg) = audio(k)
                val sel = ws.map { it.p }.toSet()
                val picked = seg.filter { it[0] in sel }
                // Is 0 when seg is empty. That case still gives a whole-file clip, because nothing
                // can be picked.
                val lastP = seg.maxOfOrNull { it[0] } ?: 0
                // Long.MIN_VALUE is media3's C.TIME_END_OF_SOURCE. With rows [1,20,900],
                // [2,900,1800], [3,1800,2500], selecting 2 gives 850 to 1800. Selecting 1 gives
                // -30, raised to 0. Selecting 3 plays to the end of the file.
                if (picked.isEmpty()) Clip(k, url, 0, Long.MIN_VALUE, seg)
                else Clip(k, url, (picked.minOf { it[1] }.toLong() - 50).coerceAtLeast(0),
                    if (lastP in sel) Long.MIN_VALUE else picked.maxOf { it[2] }.toLong(), seg)
            }
    }
}
