package expo.modules.pose

import java.io.File

/** Settles a finished take: what `onRecordingFinished` reports for it, if anything. */
internal object TakeFinalizer {
    /**
     * The nonce to report for a take written to [file], or null when the take is not reported.
     * A take finished after `release()` is not reported and its file is removed; a take with an
     * [error] is reported with an empty nonce; a good take gets [nonce] stamped into its file.
     */
    fun settle(released: Boolean, file: File?, error: String, nonce: String): String? {
        if (released) {
            file?.delete()
            return null
        }
        if (error.isNotEmpty() || file == null) return ""
        TakeStamp.write(file, nonce)
        return nonce
    }
}
