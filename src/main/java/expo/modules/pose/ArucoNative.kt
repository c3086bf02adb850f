package expo.modules.pose

import android.util.Log

/** JNI bridge to the native marker detector (libnaapposearuco); when it is unavailable, detection returns no results. */
internal object ArucoNative {
  /** Whether the native library loaded. */
  private val loaded = runCatching {
    // Runs once, on first access to this object; a failure is cached as false.
    System.loadLibrary("naapposearuco")
    log(true, null)
    true
  }.getOrElse {
    log(false, it)
    false
  }

  private val EMPTY = FloatArray(0)

  private fun log(ok: Boolean, e: Throwable?) {
    // Logging failures are swallowed so they cannot break the library-loaded check.
    runCatching {
      if (ok) Log.i("NaapAruco", "libnaapposearuco loaded")
      else Log.w("NaapAruco", "libnaapposearuco unavailable, QR markers only: $e")
    }
  }

  /**
   * Runs native marker detection on a grayscale buffer of [width] x [height] bytes.
   * An empty array means no markers, invalid input, or JNI unavailable.
   */
  fun detect(gray: ByteArray, width: Int, height: Int): FloatArray {
    // The size product is taken in Long so huge dimensions cannot overflow Int and pass the check.
    if (!loaded || width <= 0 || height <= 0 || gray.size < width.toLong() * height) return EMPTY
    return runCatching { nativeDetect(gray, width, height) ?: EMPTY }.getOrDefault(EMPTY)
  }

  val isLoaded: Boolean get() = loaded

  @JvmStatic
  private external fun nativeDetect(gray: ByteArray, width: Int, height: Int): FloatArray?
}
