/*
 * Each method returns one complete JSON object that opens with "ok":true; the gray crop ships its
 * pixel bytes as standard Base64 next to its width and height, and a recognized line ships its
 * text, confidence and the engine name.
 */
package expo.modules.pose

import java.util.Base64

/**
 * The wire shapes for the still-image commands, built as text; strings and numbers go through
 * [JsonOut].
 */
object PhotoJson {

    fun grayCrop(gray: ImageOps.Gray): String {
        val encoded = Base64.getEncoder().encodeToString(gray.data)
        // Presized to the Base64 length plus room for the fixed keys and the two dimensions, so
        // the buffer rarely grows.
        val out = StringBuilder(encoded.length + 64)
        out.append("{\"ok\":true,\"width\":").append(gray.width)
        out.append(",\"height\":").append(gray.height)
        out.append(",\"dataBase64\":\"").append(encoded).append("\"}")
        return out.toString()
    }

    fun text(line: RecognizedLine, engine: String): String {
        val out = StringBuilder(line.text.length + 64)
        out.append("{\"ok\":true,\"text\":")
        JsonOut.appendString(out, line.text)
        out.append(",\"confidence\":")
        JsonOut.appendNumber(out, line.confidence, 4)
        out.append(",\"engine\":")
        JsonOut.appendString(out, engine)
        out.append('}')
        return out.toString()
    }
}
