/*
 * Checks Repo and Store against the stub server and app files. It covers what Repo fetches and
 * keeps, what find sends, and how Store orders, removes, restores, forgets and persists snapshots.
 */
package my.jalrora.bacakan

import android.graphics.BitmapFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import my.jalrora.bacakan.data.KP
import my.jalrora.bacakan.data.Repo
import my.jalrora.bacakan.data.Store
import my.jalrora.bacakan.ui.compose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.compose.ui.geometry.Offset
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class DataTest {
    @Before fun server() = StubServer.start()

    @Test fun repoReadsTheAssetServerAndKeepsWhatItRead() = runBlocking {
        val repo = Repo(ctx)
        val s = repo.surah(112)
        assertEquals("Al-Ikhlas", s.name)
        // assertSame requires the second call to return the very same object, not a fresh parse.
        assertSame(s, repo.surah(112))
        assertEquals("Katakanlah: Dialah Allah, Yang Maha Esa.", repo.verse("112:1").tr)
        val w = repo.word(KP("112:4", 3))
        assertEquals(604 to 4, w.pg to w.ln)
        assertTrue(w.tj.startsWith("<rule class=idgham_wo_ghunnah>"))
        assertEquals("${BuildConfig.ASSET_BASE}/audio/ayah/112001.mp3", repo.audioUrl(repo.verse("112:1").au))
        repo.pageFont(604)
        repo.surah(113)
        // With the server stopped, a new Repo must still read surah 113, so the earlier read was
        // kept beyond the first Repo instance.
        StubServer.stop()
        try {
            assertEquals("Al-Falaq", Repo(ctx).surah(113).name)
            assertEquals(5, Repo(ctx).surah(113).verses.size)
        } finally { StubServer.start() }
        // A missing surah throws IOException, and its message names the status and the relative
        // path.
        try { repo.surah(999); fail() } catch (e: IOException) { assertEquals("HTTP 404 for quran/surah/999.json", e.message) }
        val ex = repo.examples()
        assertEquals(listOf(KP("113:2", 1), KP("113:2", 2)), ex.rules.getValue("ikhafa")[0].items)
        assertNull(ex.rules.getValue("ghunnah")[0].label)
        assertEquals("مِن", ex.verses.getValue("113:2").words.getValue(1).u)
        assertEquals("Al-Falaq", ex.verses.getValue("113:2").name)
    }

    @Test fun findPostsTheMarkedPhotoWithKeyAndMeta() = runBlocking {
        // Ink over the rightmost word of line 3 of 15: 112:1's first word.
        val (marked, thumb) = compose(page(), listOf(listOf(Offset(590f, 150f), Offset(560f, 150f))), 20f)
        assertTrue(thumb.width <= 320 && thumb.height <= 320)
        val r = Repo(ctx).find(marked, "device-1")
        assertTrue(r.toString(), r.ok)
        assertEquals(listOf(KP("112:1", 1)), r.focus)
        assertEquals(listOf("112:1"), r.ayahs)
        assertEquals(604, r.page)
        val call = StubServer.lastFind!!
        // The stub records the last find call, so the key, the device and app in the meta, and a
        // non-empty photo can be checked.
        assertEquals(BuildConfig.APP_KEY, call.key)
        assertTrue(call.meta.contains("\"device\":\"device-1\"") && call.meta.contains("\"app\":\"${BuildConfig.VERSION_NAME}\""))
        assertTrue(call.photoBytes > 0)
        // The unmarked page is not found, with reason no_mark.
        val none = Repo(ctx).find(page(), "device-1")
        assertFalse(none.ok)
        assertEquals("no_mark", none.reason)
    }

    @Test fun storeRules() = runBlocking {
        val store = Store(ctx)
        val a = store.add(listOf(KP("112:1", 1)), page(64, 48))
        // Spaces the adds apart in time, since the list is expected newest first: c, b, a.
        Thread.sleep(5)
        val b = store.add(listOf(KP("113:2", 1)), null)
        Thread.sleep(5)
        val c = store.add(listOf(KP("110:1", 2)), null)
        assertEquals(listOf(c, b, a), store.snaps.value)
        assertNull(store.remove("no-such-id"))
        assertEquals(b, store.remove(b.id))
        // Restore puts b back in its time order between c and a, and a fresh Store reads the same
        // list.
        store.restore(b)
        assertEquals(listOf(c, b, a), store.snaps.value)
        assertEquals(listOf(c, b, a), Store(ctx).snaps.value)
        assertTrue(BitmapFactory.decodeFile(a.photo) != null)
        // Forgetting a deletes its photo file and returns true; b has no photo, so the result is
        // null.
        assertEquals(true, store.forget(a))
        assertFalse(File(a.photo!!).exists())
        assertNull(store.forget(b))
        // Two removes run as concurrent coroutines; both must take effect in memory and on disk.
        listOf(a, c).map { launch { store.remove(it.id) } }.joinAll()
        assertEquals(listOf(b), store.snaps.value)
        assertEquals(listOf(b), Store(ctx).snaps.value)
        assertEquals(store.device, Store(ctx).device)
        // A damaged history file gives an empty list instead of an exception.
        File(ctx.filesDir, "history.json").writeText("{damaged")
        assertEquals(emptyList<Any>(), Store(ctx).snaps.value)
    }
}
