/*
 * Turns an ISO 6709 string into a latitude and longitude pair, returning null for anything the
 * pattern or range check refuses.
 */
package expo.modules.pose

/**
 * Parses a location's ISO 6709 coordinate string: a signed two-digit latitude, a signed
 * three-digit longitude, each with optional decimals, then an optional altitude and slash.
 */
internal object VenuePoint {
  /** Latitude and longitude groups, optional altitude, optional trailing slash. */
  private val PATTERN = Regex("""^([+-]\d{2}(?:\.\d+)?)([+-]\d{3}(?:\.\d+)?)(?:[+-]\d+(?:\.\d+)?)?/?$""")

  /**
   * `Pair(latitude, longitude)` in decimal degrees, or null when the input is missing, malformed
   * or out of range.
   */
  fun parse(iso6709: String?): Pair<Double, Double>? {
    // Surrounding whitespace is trimmed first. Altitude is matched but dropped, so
    // "+40.7-074.0+10/" yields (40.7, -74.0).
    val point = PATTERN.find(iso6709?.trim() ?: return null) ?: return null
    val latitude = point.groupValues[1].toDoubleOrNull() ?: return null
    val longitude = point.groupValues[2].toDoubleOrNull() ?: return null
    // Magnitudes above 90 or 180, such as a latitude of +95, give null.
    if (!latitude.isFinite() || !longitude.isFinite() || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) return null
    return Pair(latitude, longitude)
  }
}
