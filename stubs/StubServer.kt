// Stand-in for the two servers the app talks to and that can't be had here: the asset server
// (surah JSON, tajwid examples, page fonts, recitation audio, served from stubs/cdn/) and the find
// API (reads a marked photo). HTTPS on 127.0.0.1:443; stubs/hosts points both host names here.
package stubs

import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MultipartReader
import okio.Buffer

/** What the find endpoint last received: the app key header, the meta part and the photo's size. */
data class FindCall(val key: String?, val meta: String, val photoBytes: Int)

object StubServer {
    private val root = File("stubs")
    private var server: MockWebServer? = null
    @Volatile var lastFind: FindCall? = null

    /** TLS with the certificate of stub.jks, for both host names. */
    val https: SSLSocketFactory by lazy {
        val ks = KeyStore.getInstance("JKS").apply { File(root, "stub.jks").inputStream().use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.socketFactory
    }

    @Synchronized fun start() {
        if (server != null) return
        server = MockWebServer().apply {
            useHttps(https)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.url.encodedPath == "/v1/find") find(request) else asset(request.url.encodedPath)
            }
            start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 443)
        }
    }

    @Synchronized fun stop() { server?.close(); server = null }

    private fun asset(path: String): MockResponse {
        val f = File(root, "cdn/" + path.removePrefix("/v1/"))
        if (!path.startsWith("/v1/") || path.contains("..") || !f.isFile) return MockResponse.Builder().code(404).build()
        return MockResponse.Builder().body(Buffer().write(f.readBytes())).build()
    }

    private fun json(o: JsonObject) = MockResponse.Builder().addHeader("Content-Type", "application/json").body(o.toString()).build()

    /** Reads the photo as page 604: the ink's line band, then the words whose slots it covers. */
    private fun find(request: RecordedRequest): MockResponse {
        val boundary = request.headers["Content-Type"]!!.substringAfter("boundary=")
        var photo = ByteArray(0); var meta = ""
        MultipartReader(Buffer().write(request.body!!), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"')
                if (name == "photo") photo = part.body.readByteArray() else if (name == "meta") meta = part.body.readUtf8()
            }
        }
        lastFind = FindCall(request.headers["x-app-key"], meta, photo.size)
        val img = ImageIO.read(ByteArrayInputStream(photo))
        val xs = ArrayList<Int>(); val ys = ArrayList<Int>()
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val c = img.getRGB(x, y); val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
            // The marker's yellow, over paper or ink: red and green well above blue.
            if (r > 150 && r - b > 70 && g - b > 50) { xs += x; ys += y }
        }
        if (xs.size < 20) return json(buildJsonObject { put("ok", false); put("reason", "no_mark") })
        val line = (ys.average() / img.height * LINES).toInt() + 1
        val words = PAGE.filter { it.second == line }
        if (words.isEmpty()) return json(buildJsonObject { put("ok", false); put("reason", "not_found") })
        val slot = img.width.toDouble() / words.size
        val hits = IntArray(words.size)
        // Slots are counted from the right, as the line is read.
        for (x in xs) hits[((img.width - 1 - x) / slot).toInt().coerceIn(0, words.size - 1)]++
        val focus = words.filterIndexed { i, _ -> hits[i] >= xs.size / 10 }.map { it.first }
        return json(buildJsonObject {
            put("ok", true); put("page", 604); put("score", 1.0)
            putJsonArray("ayahs") { focus.map { it.first }.distinct().forEach { add(it) } }
            putJsonArray("focus") { focus.forEach { (k, p) -> addJsonObject { put("k", k); put("p", p) } } }
        })
    }

    private const val LINES = 15
    private val PASS = "changeit".toCharArray()

    /** Every word of page 604 in reading order: (key, position) and its line. */
    private val PAGE: List<Pair<Pair<String, Int>, Int>> by lazy {
        File(root, "cdn/quran/surah").listFiles()!!.flatMap { f ->
            Json.parseToJsonElement(f.readText()).jsonObject["verses"]!!.jsonArray.flatMap { v ->
                val k = v.jsonObject["k"]!!.jsonPrimitive.content
                v.jsonObject["words"]!!.jsonArray.map { it.jsonObject }
                    .filter { it["t"]!!.jsonPrimitive.content == "word" && it["pg"]!!.jsonPrimitive.int == 604 }
                    .map { (k to it["p"]!!.jsonPrimitive.int) to it["ln"]!!.jsonPrimitive.int }
            }
        }.sortedWith(compareBy({ it.first.first.substringBefore(':').toInt() }, { it.first.first.substringAfter(':').toInt() }, { it.first.second }))
    }
}
