package expo.modules.pose

/** The electronic stabilisation a camera binding asked for, as reported with each take. */
enum class Stabilization(val wire: String) {
    /** Stabilisation was switched off explicitly. */
    OFF("off"),

    /** The device default was left in place. */
    DEVICE_DEFAULT("device-default"),

    /** Nothing bound yet, or the take failed before it was known. */
    UNKNOWN("unknown");

    companion object {
        /** The setting of a binding made with [stabilizationOff]. */
        fun bound(stabilizationOff: Boolean): Stabilization = if (stabilizationOff) OFF else DEVICE_DEFAULT
    }
}
