package expo.modules.pose

import kotlin.math.max
import kotlin.math.min

/**
 * Tracks up to maxTracks person boxes across frames, running a full detection every detEvery
 * frames and following keypoint boxes in between.
 */
class BoxTracker(
  private val detEvery: Int = DEFAULT_DET_EVERY,
  private val expansion: Float = 1.25f,
  private val minKeypointScore: Float = 0.3f,
  private val minKeypoints: Int = 5,
  private val iouThreshold: Float = 0.3f,
  private val duplicateIou: Float = 0.6f,
  private val maxTracks: Int = 4,
  private val subjectLostAfterMs: Long = SUBJECT_LOST_AFTER_MS,
) {
  private class Track(val box: PersonBox, val misses: Int)

  init {
    require(detEvery >= 1) { "detEvery must be >= 1, got $detEvery" }
  }

  private var tracks: List<Track> = emptyList()
  private var sinceDetection = 0

  /** Tracks to analyze this frame: persons detected this frame plus unmissed carry-overs. */
  var tracked: List<PersonBox> = emptyList()
    private set

  /** True when any in-scope subject has no current tracked box. */
  private var lost: Boolean = true

  // Single-subject mode keeps the locked person by best IoU across frames; the
  // first person is only a fallback when no lock exists yet.
  private var subject: PersonBox? = null
  private var subjectSeenMs: Long = 0L

  /** Limits detections to [maxTracks]; in single-subject mode prefers the best overlap with the locked subject, else the first detection. */
  fun choose(detections: List<PersonBox>, nowMs: Long): List<PersonBox> {
    if (maxTracks != 1) return if (detections.size > maxTracks) detections.take(maxTracks) else detections
    val locked = subject
    // The lock expires subjectLostAfterMs after it was last refreshed; then it is cleared and the
    // first detection is taken.
    if (locked != null && nowMs - subjectSeenMs <= subjectLostAfterMs) {
      var best: PersonBox? = null
      // A match must exceed iouThreshold. With no match an empty list is returned, so another
      // person isn't substituted while the lock is fresh.
      var bestIou = iouThreshold
      for (d in detections) {
        val v = iou(d, locked)
        if (v > bestIou) {
          bestIou = v
          best = d
        }
      }
      return if (best != null) listOf(best) else emptyList()
    } else {
      subject = null
    }
    return detections.take(1)
  }

  /** Run detection this frame? Once per [detEvery] frames; immediately on loss or empty. */
  fun shouldDetect(): Boolean = lost || tracked.isEmpty() || sinceDetection >= detEvery

  /**
   * Folds in this frame's poses. On a detection frame every pose with enough confident
   * keypoints becomes a fresh track, and earlier tracks the detections don't overlap are
   * carried forward. On a tracking frame a pose keeps its track only while its keypoint box
   * still overlaps the box it was tracked from; otherwise the frame counts as lost.
   */
  fun update(
    poses: List<PersonPose>,
    detected: Boolean,
    width: Int,
    height: Int,
    /** Monotonic stamp for single-subject age bookkeeping. */
    nowMs: Long = 0L,
  ) {
    // With detEvery 5, a detection frame sets 1 and four tracking frames raise it to 5, so the
    // next frame detects again.
    sinceDetection = if (detected) 1 else sinceDetection + 1
    val fresh = ArrayList<Track>(poses.size)
    var freshLost = false
    for (pose in poses) {
      val box = boxFromKeypoints(pose.keypoints, width, height)
      if (detected) {
        if (box != null) fresh.add(Track(box, 0))
        continue
      }
      // On tracking frames pose.box is the box the pose was tracked from, and misses carry over
      // from the track with an equal box.
      val tracked = if (box != null && iou(box, pose.box) > iouThreshold) {
        Track(
          box,
          tracks.firstOrNull { it.box == pose.box }?.misses ?: 0,
        )
      } else {
        null
      }
      if (tracked == null) {
        freshLost = true
        continue
      }
      fresh.add(tracked)
    }
    val deduped = dedupe(fresh)
    // Dropping a duplicate also counts as lost, which forces detection next frame.
    freshLost = freshLost || deduped.size < fresh.size
    // Earlier tracks are carried only on detection frames; on tracking frames an unmatched pose is
    // just lost.
    val carried = if (detected) carriedOver(deduped) else emptyList()
    val next = if (carried.isEmpty()) deduped else deduped + carried
    tracks = next
    tracked = next.map { it.box }
    lost = freshLost
    // Persist the freshly acquired subject so a later loss can still rebind.
    if (maxTracks == 1 && deduped.isNotEmpty()) {
      // dedupe sorts by score, so the subject is the highest-scoring fresh box, refreshed on every
      // frame that has one.
      subject = deduped[0].box
      subjectSeenMs = nowMs
    }
  }

  /**
   * Previous tracks that no fresh track overlaps, carried forward with one more miss.
   * Only tracks missed fewer than [MAX_MISSES] times qualify, and only as many as fit
   * under [maxTracks].
   */
  private fun carriedOver(fresh: List<Track>): List<Track> {
    val quota = maxTracks - fresh.size
    if (quota <= 0) return emptyList()
    return tracks
      .filter { it.misses < MAX_MISSES && fresh.none { f -> iou(f.box, it.box) >= iouThreshold } }
      .take(quota)
      .map { Track(it.box, it.misses + 1) }
  }

  /** Drops candidates overlapping a higher-scoring one by more than [duplicateIou]. */
  private fun dedupe(candidates: List<Track>): List<Track> {
    if (candidates.size < 2) return candidates
    val kept = ArrayList<Track>(candidates.size)
    // A higher score wins, and the output is in score order rather than input order.
    for (c in candidates.sortedByDescending { it.box.score }) {
      if (kept.none { iou(it.box, c.box) > duplicateIou }) kept.add(c)
    }
    return kept
  }

  /**
   * Box spanning the confident, finite keypoints, scaled about its center by [expansion]
   * and clamped to the frame. Null with fewer than [minKeypoints] such keypoints or when
   * a side ends up under [MIN_BOX_PX].
   */
  fun boxFromKeypoints(keypoints: List<Keypoint>, width: Int, height: Int): PersonBox? {
    var minX = Float.POSITIVE_INFINITY
    var minY = Float.POSITIVE_INFINITY
    var maxX = Float.NEGATIVE_INFINITY
    var maxY = Float.NEGATIVE_INFINITY
    var confidence = 0f
    var used = 0
    for (kp in keypoints) {
      if (kp.score < minKeypointScore || !kp.x.isFinite() || !kp.y.isFinite()) continue
      used++
      confidence += kp.score
      if (kp.x < minX) minX = kp.x
      if (kp.x > maxX) maxX = kp.x
      if (kp.y < minY) minY = kp.y
      if (kp.y > maxY) maxY = kp.y
    }
    if (used < minKeypoints) return null
    val cx = (minX + maxX) / 2f
    val cy = (minY + maxY) / 2f
    // Pad symmetrically about the midpoint of the extreme keypoints.
    val halfW = (maxX - minX) / 2f * expansion
    val halfH = (maxY - minY) / 2f * expansion
    val x1 = (cx - halfW).coerceIn(0f, width.toFloat())
    val y1 = (cy - halfH).coerceIn(0f, height.toFloat())
    val x2 = (cx + halfW).coerceIn(0f, width.toFloat())
    val y2 = (cy + halfH).coerceIn(0f, height.toFloat())
    // Clamping can shrink a box that lies mostly outside the frame below this size.
    if (x2 - x1 < MIN_BOX_PX || y2 - y1 < MIN_BOX_PX) return null
    // The score is the mean confidence of the keypoints used.
    return PersonBox(x1, y1, x2, y2, confidence / used)
  }

  companion object {
    const val DEFAULT_DET_EVERY = 5

    const val SUBJECT_LOST_AFTER_MS = 1_000L

    /** Detection frames a track may be carried without a matching detection. */
    const val MAX_MISSES = 1

    /** Smallest box side, in pixels, that [boxFromKeypoints] accepts. */
    const val MIN_BOX_PX = 2f

    fun iou(a: PersonBox, b: PersonBox): Float {
      val w = min(a.x2, b.x2) - max(a.x1, b.x1)
      val h = min(a.y2, b.y2) - max(a.y1, b.y1)
      // Boxes that only touch or don't overlap score 0.
      if (w <= 0f || h <= 0f) return 0f
      val inter = w * h
      val union =
        (a.x2 - a.x1) * (a.y2 - a.y1) +
          (b.x2 - b.x1) * (b.y2 - b.y1) - inter
      return if (union <= 0f) 0f else inter / union
    }
  }
}
