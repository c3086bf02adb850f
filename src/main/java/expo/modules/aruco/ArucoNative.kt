package expo.modules.aruco

import android.util.Log

object ArucoNative {
  /**
   * Loaded once at first use. A load failure sets false instead of crashing, and only QR markers
   * remain.
   */
  val isLoaded: Boolean = try {
    System.loadLibrary("naaparuco")
    true.also { log(true, null) }
  } catch (e: Throwable) {
    false.also { log(false, e) }
  }

  private fun log(ok: Boolean, e: Throwable?) {
    // Logging errors are swallowed so they cannot turn a successful load into false.
    try {
      if (ok) Log.i("NaapAruco", "libnaaparuco loaded")
      else Log.w("NaapAruco", "libnaaparuco unavailable, QR markers only: $e")
    } catch (_: Throwable) {}
  }

  private val EMPTY = FloatArray(0)

  @JvmStatic
  private external fun nativeDetect(gray: ByteArray, width: Int, height: Int): FloatArray?

  // Returns detected ArUco markers as flat floats in the gray frame's coordinates. Never
  // throws: any native failure just means no ArUco markers.
  fun detect(gray: ByteArray, width: Int, height: Int): FloatArray {
    if (!isLoaded || width <= 0 || height <= 0) return EMPTY
    // The product is computed as Long to avoid Int overflow. Too small a buffer yields no markers.
    if (gray.size < width.toLong() * height) return EMPTY
    return try {
      nativeDetect(gray, width, height) ?: EMPTY
    } catch (e: Throwable) {
      EMPTY
    }
  }
}
