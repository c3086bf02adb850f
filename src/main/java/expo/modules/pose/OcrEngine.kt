package expo.modules.pose

import android.content.Context
import java.io.FileNotFoundException

/**
 * The OCR engine held across calls, so the recognition model is inflated only once.
 *
 * Loaded lazily on the first [get]. The dictionary is read from the assets alongside the model.
 */
object OcrEngine {

    @Volatile
    private var loaded: PpOcrRecognizer? = null

    @Volatile
    private var unavailable = false

    @Volatile
    var lastError: String? = null
        private set

    /** Null when loading failed; only a missing asset stops later calls from retrying. */
    fun get(context: Context): PpOcrRecognizer? {
        // Fast path without the lock. @Volatile makes an instance published by another thread
        // visible here.
        loaded?.let { return it }
        if (unavailable) return null

        synchronized(this) {
            // Checked again inside the lock: a thread that queued behind the one that loaded it
            // must not load it a second time.
            loaded?.let { return it }
            if (unavailable) return null

            try {
                val assets = context.applicationContext.assets
                // A missing asset throws FileNotFoundException here or on the next line, which is
                // the only failure that stops retries.
                val model = assets.open(REC_MODEL).use { it.readBytes() }
                val dict = assets.open(DICT).use { String(it.readBytes(), Charsets.UTF_8) }
                // Half the cores, kept between 1 and 4. For example, 8 cores give 4, 2 give 1, and
                // 1 core gives 0, raised to 1.
                val threads = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4)
                return PpOcrRecognizer(model, dict, threads).also { loaded = it }
            } catch (error: Throwable) {
                // Only a missing asset is terminal; any other failure is retried on the next call.
                unavailable = error is FileNotFoundException
                lastError = "${error::class.java.simpleName}: ${error.message}"
                return null
            }
        }
    }

    private const val REC_MODEL = "naap-ocr/en_PP-OCRv4_rec_mobile.onnx"
    private const val DICT = "naap-ocr/en_dict.txt"
}
