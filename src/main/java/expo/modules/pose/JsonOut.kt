package expo.modules.pose

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Hand-built JSON for the module's answers: escaped strings, numbers rounded to a fixed number of
 * decimals with a dot whatever the locale, and the `{"ok":false,"error":…}` failure form.
 */
object JsonOut {
    fun error(message: String): String {
        val sb = StringBuilder(message.length + 32).append("{\"ok\":false,\"error\":")
        appendString(sb, message)
        return sb.append('}').toString()
    }

    /** A JSON string literal, or `null`. */
    fun string(s: String?): String =
        if (s == null) "null" else StringBuilder(s.length + 2).also { appendString(it, s) }.toString()

    fun appendString(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c.code < 0x20 -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    fun appendNumber(sb: StringBuilder, value: Float, decimals: Int) = appendNumber(sb, value.toDouble(), decimals)

    /** JSON has no NaN or Infinity: a non-finite value is written as `null`. */
    fun appendNumber(sb: StringBuilder, value: Double, decimals: Int) {
        if (!value.isFinite()) {
            sb.append("null")
            return
        }
        val rounded = BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros()
        sb.append(if (rounded.signum() == 0) "0" else rounded.toPlainString())
    }
}
