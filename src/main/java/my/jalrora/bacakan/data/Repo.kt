/*
 * Fetches Quran text, per-page fonts, tajwid examples and a photo identification result, backing
 * every asset read with a cache under the app's files directory that downloads from the CDN on
 * first use. word resolves a verse, verse resolves a surah, and surah parses that surah's cached
 * JSON. Parsed surahs are memoized under a mutex, while page fonts go into their own map without
 * taking it. find posts a multipart form to the API and turns rate limiting or an unreadable reply
 * into a result object.
 */
package my.jalrora.bacakan.data

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import my.jalrora.bacakan.BuildConfig

/** Data layer: runtime fetch from the CDN with a disk cache; surahs and fonts are
 *  memoized in memory. */
class Repo(private val ctx: Context) {
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Mutex()
    private val surahs = HashMap<Int, Surah>()
    private val fonts = HashMap<Int, FontFamily>()

    /**
     * The cache path mirrors the CDN path under aset/. File.length() is 0 for a missing file, so a
     * missing or empty file triggers a download, and any non-empty file is reused.
     */
    private suspend fun assetFile(path: String): File = withContext(Dispatchers.IO) {
        val f = File(ctx.filesDir, "aset/$path")
        if (f.length() > 0) return@withContext f
        f.parentFile?.mkdirs()
        val req = Request.Builder().url("${BuildConfig.ASSET_BASE}/$path").build()
        // A non-success status throws IOException before the temporary file is created, so surah,
        // pageFont and examples fail rather than parse a partial file.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $path")
            // download to a temporary file first, then move it into place
            val tmp = File(f.path + ".part")
            tmp.outputStream().use { resp.body.byteStream().copyTo(it) }
            tmp.renameTo(f)
        }
        f
    }

    /**
     * The mutex is held across the download and parse, so concurrent calls for the same surah
     * parse it once, and calls for other surahs wait meanwhile.
     */
    suspend fun surah(n: Int): Surah = lock.withLock {
        surahs[n] ?: withContext(Dispatchers.Default) {
            json.decodeFromString(Surah.serializer(), assetFile("quran/surah/$n.json").readText())
        }.also { surahs[n] = it }
    }

    suspend fun verse(k: String): Verse {
        // The key is "surah:verse". For example, "2:255" gives s=2 and a=255, which reads index
        // 254 because verse numbers start at 1. A non-numeric part throws NumberFormatException.
        val (s, a) = k.split(':').map(String::toInt)
        return surah(s).verses[a - 1]
    }

    /**
     * first throws NoSuchElementException when no word in the verse has position p.
     */
    suspend fun word(kp: KP): Word = verse(kp.k).words.first { it.p == kp.p }

    suspend fun pageFont(page: Int): FontFamily {
        fonts[page]?.let { return it }
        // Fonts are stored per page, so page 3 reads fonts/qcf2/p3.ttf.
        val f = assetFile("fonts/qcf2/p$page.ttf")
        return FontFamily(Font(f)).also { fonts[page] = it }
    }

    /** URL of an audio file on the CDN. */
    fun audioUrl(path: String) = "${BuildConfig.ASSET_BASE}/audio/$path"

    suspend fun examples(): Examples = withContext(Dispatchers.Default) {
        val root = json.parseToJsonElement(
            assetFile("quran/tajwid-examples.json").readText()).jsonObject
        // Each !! throws if a required key is missing; only label may be absent.
        val rules = root["rules"]!!.jsonObject.mapValues { (_, arr) ->
            arr.jsonArray.map { ex ->
                val o = ex.jsonObject
                Example(o["ref"]!!.jsonPrimitive.content,
                    o["label"]?.jsonPrimitive?.content,
                    o["items"]!!.jsonArray.map {
                        // Each item is a two-element array of a verse key and a word position,
                        // matching the KP that word looks up.
                        val p = it.jsonArray
                        KP(p[0].jsonPrimitive.content, p[1].jsonPrimitive.int)
                    })
            }
        }
        val verses = root["verses"]!!.jsonObject.mapValues { (_, v) ->
            val o = v.jsonObject
            ExVerse(o["name"]!!.jsonPrimitive.content,
                o["au"]!!.jsonPrimitive.content,
                o["seg"]!!.jsonArray.map { s -> s.jsonArray.map { it.jsonPrimitive.int } },
                o["end"]!!.jsonPrimitive.content,
                o["words"]!!.jsonObject.entries.associate { (i, w) ->
                    i.toInt() to ExWord(w.jsonObject["u"]!!.jsonPrimitive.content,
                        w.jsonObject["tj"]!!.jsonPrimitive.content)
                })
        }
        Examples(rules, verses)
    }

    /** Server-side identification: posts the photo as JPEG together with device metadata. */
    suspend fun find(photo: Bitmap, device: String): FindResult = withContext(Dispatchers.IO) {
        val jpeg = ByteArrayOutputStream().also {
            // JPEG quality is 85 on the 0–100 scale, and the encoded size is also logged.
            photo.compress(Bitmap.CompressFormat.JPEG, 85, it)
        }.toByteArray()
        val meta = buildJsonObject {
            put("device", device)
            put("app", BuildConfig.VERSION_NAME)
        }.toString()
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("photo", "snap.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .addFormDataPart("meta", meta)
            .build()
        val req = Request.Builder()
            .url("${BuildConfig.API_BASE}/v1/find")
            .header("x-app-key", BuildConfig.APP_KEY)
            .post(body)
            .build()
        http.newCall(req).execute().use { resp ->
            val txt = resp.body.string()
            Log.i("bacakan", "find ${resp.code} ${jpeg.size}B: ${txt.take(300)}")
            // Status 429 maps to rate_limited, and any body that fails to decode maps to error.
            // Network failures in execute still throw.
            if (resp.code == 429) return@use FindResult(false, "rate_limited")
            runCatching { json.decodeFromString(FindResult.serializer(), txt) }
                .getOrElse { FindResult(false, "error") }
        }
    }
}
