package expo.modules.pose

import kotlin.math.ceil
import kotlin.math.exp

// PP-OCR text recognition: CTC decoding and crop preprocessing.

object PpOcrRec {
    // PP-OCRv4 recognition input geometry: height fixed, width per crop aspect.
    const val INPUT_H = 48
    /**
     * Crops are padded to at least MIN_W and capped at MAX_W. A 100x48 crop is resized to 100 wide
     * and padded to 320; a 2000x48 crop is squeezed to 960.
     */
    const val MIN_W = 320
    const val MAX_W = 960
    // CTC blank occupies class 0.
    const val BLANK = "<blank>"

    /** Decoded character classes: blank first, then the dictionary lines, then a space. */
    fun charset(dictText: String): List<String> {
        // Lines are taken verbatim apart from a trailing CR: trimming would
        // eat characters such as ' ' and break alignment with the class index
        // space.
        var lines = dictText.split('\n').map { it.removeSuffix("\r") }
        // A final newline in the file is a line terminator, not an entry.
        if (lines.isNotEmpty() && lines.last().isEmpty()) lines = lines.dropLast(1)
        // A file holding only a newline also ends up here, because its one empty line is dropped
        // as the terminator.
        require(lines.isNotEmpty()) { "OCR dictionary is empty" }
        // Dictionary line i becomes class i + 1, so the model's class count must equal the line
        // count plus 2.
        return listOf(BLANK) + lines + " "
    }

    /**
     * Greedy CTC decode over a [steps, classes] score sheet (row-major):
     * argmax per step, drop blanks and repeats, confidence = mean max prob of
     * the kept characters (0 when no characters kept).
     */
    fun ctcGreedy(
        scores: FloatArray,
        steps: Int,
        classes: Int,
        charset: List<String>,
    ): RecognizedLine {
        // Scores past steps * classes are ignored.
        require(scores.size >= steps * classes) {
            "scores ${scores.size} < $steps x $classes"
        }
        // This makes charset[best] always in range for any argmax.
        require(classes == charset.size) {
            "model has $classes classes, dictionary gives ${charset.size}"
        }
        val text = StringBuilder()
        var confSum = 0.0
        var kept = 0
        // Starting at -1 lets a non-blank class at step 0 always be kept.
        var prev = -1
        val row = FloatArray(classes)
        for (t in 0 until steps) {
            scores.copyInto(row, 0, t * classes, (t + 1) * classes)
            // Rows may be logits or probabilities.
            if (!row.isDistribution()) row.softmaxInPlace()
            // On ties the lower index wins, so a tie with blank decodes as blank.
            var best = 0
            var bestP = row[0]
            for (c in 1 until classes) {
                if (row[c] > bestP) {
                    bestP = row[c]
                    best = c
                }
            }
            // "a a" over consecutive steps collapses to "a", while "a <blank> a" keeps both
            // characters.
            if (best != 0 && best != prev) {
                text.append(charset[best])
                confSum += bestP
                kept++
            }
            // This is also updated on blank steps, which is what lets a blank separate two equal
            // characters.
            prev = best
        }
        // Kept probabilities 0.9 and 0.7 give a confidence of 0.8.
        return RecognizedLine(
            text.toString(),
            if (kept > 0) (confSum / kept).coerceIn(0.0, 1.0) else 0.0,
        )
    }

    /** Network input width for a crop, keeping the fixed height. */
    fun inputWidths(w: Int, h: Int): IntArray {
        require(w > 0 && h > 0) { "empty crop ${w}x$h" }
        val ratio = w.toDouble() / h
        // The padded width truncates; the resize width rounds up but never
        // exceeds it.
        val dynamic = (INPUT_H * ratio).toInt()
        val inW = dynamic.coerceIn(MIN_W, MAX_W)
        // Returns [resize width, padded width]. A 50x100 crop gives dynamic 24, so the result is
        // [24, 320]. A 201x100 crop gives 96.48, so the result is [97, 320].
        return intArrayOf(inW.coerceAtMost(ceil(INPUT_H * ratio).toInt().coerceAtLeast(1)), inW)
    }

    /** Resize + (pixel/255 - 0.5)/0.5 normalize, CHW, zero-padded to the right. */
    fun preprocess(img: RgbImage): RecInput {
        val (targetW, fullW) = inputWidths(img.width, img.height)
        // Model input is at least MIN_W wide while the text occupies [0, targetW).
        val resized = ImageOps.resizeRgb(img, targetW, INPUT_H)
        val plane = INPUT_H * fullW
        // Padding columns stay 0.0, which after normalization is the value of pixel 127.5, not
        // black.
        val tensor = FloatArray(3 * plane)
        for (y in 0 until INPUT_H) {
            for (x in 0 until targetW) {
                // The resized pixels use row stride targetW, while the tensor uses fullW.
                val px = resized.pixels[y * targetW + x]
                val i = y * fullW + x
                // The low byte goes to channel 0, bits 8-15 to channel 1, and bits 16-23 to
                // channel 2.
                tensor[i] = norm(px and 0xFF)
                tensor[plane + i] = norm((px shr 8) and 0xFF)
                tensor[2 * plane + i] = norm((px shr 16) and 0xFF)
            }
        }
        return RecInput(tensor, fullW)
    }

    /** (pixel / 255 - 0.5) / 0.5. */
    private fun norm(v: Int) = (v / 255.0f - 0.5f) / 0.5f

    /** True when this score row is already a probability distribution. */
    private fun FloatArray.isDistribution(): Boolean {
        var sum = 0.0
        for (v in this) {
            if (v < 0f || v > 1f) return false
            sum += v
        }
        // A tolerance of 0.01 absorbs float rounding in model-side softmax. Rows of logits that
        // happen to meet this test are taken as-is.
        return kotlin.math.abs(sum - 1.0) < 0.01
    }

    private fun FloatArray.softmaxInPlace() {
        var max = Float.NEGATIVE_INFINITY
        for (v in this) if (v > max) max = v
        var sum = 0.0
        for (i in indices) {
            // Subtracting the max keeps every exponent at or below 1, so large logits cannot
            // overflow to infinity.
            val e = exp((this[i] - max).toDouble())
            this[i] = e.toFloat()
            sum += e
        }
        for (i in indices) this[i] = (this[i] / sum).toFloat()
    }

    class RecInput(val tensor: FloatArray, val width: Int)
}
