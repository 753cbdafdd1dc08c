/*
 * Each method makes one direct call into an Android or JDK API, such as a cast, a constructor or a
 * read, and returns its result unchanged. No method holds state, so they can be called in any
 * order.
 */
package okhttp3.internal.platform

import android.media.MediaCodecInfo
import android.media.MediaParser.InputReader
import android.os.Binder
import android.util.CloseGuard
import android.window.OnBackInvokedCallback

object Jdk9PlatformApiModelOutline0 {
    @JvmStatic
    fun asInputReader(value: Any): InputReader {
        // The cast throws ClassCastException when value is not an InputReader, so callers must
        // pass one.
        return value as InputReader
    }

    @JvmStatic
    fun asOnBackInvokedCallback(value: Any): OnBackInvokedCallback {
        return value as OnBackInvokedCallback
    }

    @JvmStatic
    fun createBinder(descriptor: String): Binder {
        return Binder(descriptor)
    }

    @JvmStatic
    fun createCloseGuard(): CloseGuard {
        return CloseGuard()
    }

    @JvmStatic
    fun createPerformancePoint(
        width: Int,
        height: Int,
        frameRate: Int
    ): MediaCodecInfo.VideoCapabilities.PerformancePoint {
        return MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate)
    }

    @JvmStatic
    fun getCached(
        classValue: ClassValue<*>,
        cls: Class<*>
    ): Any? {
        // ClassValue.get computes the value for cls on the first request and caches it, so later
        // calls with the same class return that cached value.
        return classValue.get(cls)
    }

    @JvmStatic
    fun getInputLength(inputReader: InputReader): Long {
        return inputReader.length
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun readInto(
        inputReader: InputReader,
        buffer: ByteArray,
        offset: Int,
        readLength: Int
    ): Int {
        // Returns the reader's count of bytes written into buffer from offset, at most readLength.
        return inputReader.read(buffer, offset, readLength)
    }
}
