package expo.modules.pose

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer

// The PP-OCRv4 mobile text-recognition engine (ONNX Runtime).
//
// Thread safety: no lock is taken around OrtSession.run; the engine is
// immutable after construction.
class PpOcrRecognizer(
    model: ByteArray,
    dictText: String,
    threads: Int,
) : AutoCloseable {
    companion object {
        const val ENGINE = "ppocr_onnx"
        const val MODEL_ASSET = "naap-ocr/en_PP-OCRv4_rec_mobile.onnx"
        const val DICT_ASSET = "naap-ocr/en_dict.txt"
    }

    /**
     * close() closes only the session; this environment is not closed here.
     */
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    val charset: List<String> = PpOcrRec.charset(dictText)
    private val session: OrtSession

    init {
        val options = OrtSession.SessionOptions()
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        // Thread counts outside 1..8 are clamped, so 0 or negative values still give one thread.
        options.setIntraOpNumThreads(threads.coerceIn(1, 8))
        session = try {
            env.createSession(model, options)
        } finally {
            // Options are released whether or not session creation throws.
            options.close()
        }
        try {
            // Guard: a dictionary that does not match the model's embedded
            // charset would silently produce wrong transcriptions.
            val embedded = session.metadata.customMetadata["character"]
            if (embedded != null) {
                val embeddedCharset = PpOcrRec.charset(embedded)
                require(embeddedCharset == charset) {
                    "OCR dictionary does not match the model's embedded charset " +
                        "(${embeddedCharset.size} vs ${charset.size})"
                }
            }
        } catch (e: Exception) {
            // This object is not owned by the caller (AutoCloseable only exists
            // after the constructor returns), so close the session on failure.
            session.close()
            throw e
        }
    }

    override fun close() = session.close()

    fun recognize(img: RgbImage): RecognizedLine {
        val s = scores(img)
        return PpOcrRec.ctcGreedy(s.values, s.steps, s.classes, charset)
    }

    class Scores(val values: FloatArray, val steps: Int, val classes: Int)

    fun scores(img: RgbImage): Scores {
        val input = PpOcrRec.preprocess(img)
        /**
         * NCHW with the padded width. The step count T in the output follows this width.
         */
        val shape = longArrayOf(1, 3, PpOcrRec.INPUT_H.toLong(), input.width.toLong())
        /**
         * Scores are copied into a fresh array before the output and input tensors are closed by
         * use.
         */
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(input.tensor), shape).use { tensor ->
            session.run(mapOf(session.inputNames.first() to tensor)).use { outputs ->
                // First output: [1, T, C] scores for the greedy decode.
                val out = outputs.get(0) as OnnxTensor
                val dims = out.info.shape
                // dims[0] is taken as the batch of 1; only dims[1] and dims[2] are read.
                require(dims.size == 3) { "unexpected OCR output rank ${dims.size}" }
                val buffer = out.floatBuffer
                val values = FloatArray(buffer.remaining())
                buffer.get(values)
                Scores(values, dims[1].toInt(), dims[2].toInt())
            }
        }
    }
}
