/*
 * One marker sighting: id, time stamp ptsMs and corner points.
 */
package expo.modules.aruco

data class MarkerSample(val id: Int, val ptsMs: Double, val corners: List<Pt>)
