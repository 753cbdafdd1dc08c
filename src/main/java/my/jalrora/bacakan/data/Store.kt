/*
 * Keeps a list of Snap records in history.json in app storage, publishes it as a StateFlow, and
 * stores a few preference values. add writes an optional JPEG thumbnail and then puts the new Snap
 * at the front. Every list change runs save under the mutex, which sets the flow value before
 * writing the file. remove does not delete a snap's photo; forget does that separately.
 */
package my.jalrora.bacakan.data

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class Store(private val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("bacakan", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val file = File(ctx.filesDir, "history.json")

    /**
     * Runs load on the constructing thread; a missing or unparseable file yields an empty list.
     */
    private val _snaps = MutableStateFlow(load())
    val snaps: StateFlow<List<Snap>> = _snaps
    // Each change builds its new list from the current one and stores it before the next begins.
    private val lock = Mutex()

    var introHidden: Boolean
        get() = prefs.getBoolean("intro_hidden", false)
        set(v) = prefs.edit().putBoolean("intro_hidden", v).apply()

    var speed: Float
        get() = prefs.getFloat("speed", 1f)
        set(v) = prefs.edit().putFloat("speed", v).apply()

    /**
     * The first read creates a random UUID and stores it, so later reads return that same value.
     */
    val device: String
        get() = prefs.getString("device", null)
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("device", it).apply()
            }

    private fun load(): List<Snap> = runCatching {
        json.decodeFromString(ListSerializer(Snap.serializer()), file.readText())
    }.getOrDefault(emptyList())

    private suspend fun save(list: List<Snap>) = withContext(Dispatchers.IO) {
        // The flow changes before the write, so a failed write leaves the new list visible but
        // unsaved.
        _snaps.value = list
        file.writeText(json.encodeToString(ListSerializer(Snap.serializer()), list))
    }

    suspend fun add(sel: List<KP>, thumb: Bitmap?): Snap {
        val id = UUID.randomUUID().toString()
        val photo = thumb?.let {
            withContext(Dispatchers.IO) {
                val out = File(ctx.filesDir, "snaps/$id.jpg")
                out.parentFile?.mkdirs()
                out.outputStream().use { s -> it.compress(Bitmap.CompressFormat.JPEG, 80, s) }
                out.path
            }
        }
        val snap = Snap(id, System.currentTimeMillis(), sel, photo)
        lock.withLock { save(listOf(snap) + _snaps.value) }
        return snap
    }

    suspend fun remove(id: String): Snap? {
        // Returns null when no snap has this id; the lookup happens before taking the lock.
        val snap = _snaps.value.find { it.id == id } ?: return null
        lock.withLock { save(_snaps.value - snap) }
        return snap
    }

    suspend fun restore(s: Snap) {
        // Sorts newest first, so restoring ts 200 into [300, 100] gives [300, 200, 100];
        // duplicates are not checked.
        lock.withLock { save((listOf(s) + _snaps.value).sortedByDescending { it.ts }) }
    }

    // Deletes the snap's photo file; null when the snap has no photo.
    suspend fun forget(s: Snap): Boolean? =
        withContext(Dispatchers.IO) { s.photo?.let { File(it).delete() } }
}
