/*
 * Decodes one video track over an optional time window and turns the frames it accepts into a
 * single JSON string of per-person keypoints. Each accepted frame is turned upright by the stream
 * rotation. It then either runs through the person detector or reuses the boxes the tracker kept,
 * and each box gets keypoints. The tracker is updated with those poses before the next frame.
 * Keypoints under the score floor are dropped, and frames left with no person are omitted.
 * Per-stage timing is collected in a StageTimes and logged only when diagnostics are on.
 */
package expo.modules.pose

import java.util.Locale

/**
 * Pose tracking over a video file that returns one JSON object:
 * ```
 * {"ok":true,"model":"rtmpose-s","frames":[
 *   {"ptsMs":0,"width":1280,"height":720,"people":[
 *     {"keypoints":[{"name":"nose","x":612.4,"y":301.8,"score":0.93}, ...]}
 *   ]}
 * ]}
 * ```
 * Analyses [path] from startMs to endMs; analysed frames are decimated to at most maxFps via
 * [FrameDecimator].
 */
object PoseTracker {
  fun track(
    engine: RtmPoseEstimator,
    model: PoseModel,
    path: String,
    maxFps: Double?,
    minScore: Double,
    startMs: Double? = null,
    endMs: Double? = null,
  ): String {
    // Stream-rotation metadata → upright (display-like) extraction so boxes
    // and keypoints are in display coordinates.
    val probe = VideoDecoder.openVideoTrack(path)
    val inputFormat = probe.format
    // Only the format is needed from this probe, so its extractor is released right away.
    probe.extractor.release()
    val rot = VideoDecoder.rotationDegrees(path, inputFormat)
    val decimator = FrameDecimator(maxFps)
    val tracker = BoxTracker()
    val sb = StringBuilder(64 * 1024)
    sb.append("{\"ok\":true,\"model\":")
    JsonOut.appendString(sb, model.id)
    sb.append(",\"frames\":[")
    var sourceFrames = 0
    var analysed = 0
    var frameCount = 0
    var estimateNs = 0L
    val stages = StageTimes()
    val wallClock = System.nanoTime()
    // Bounds become microseconds for the decoder, and absent ones are open-ended; for example,
    // startMs 1500.0 gives 1500000.
    val startUs = startMs?.let { (it * 1000).toLong() } ?: 0L
    val endUs = endMs?.let { (it * 1000).toLong() } ?: Long.MAX_VALUE
    // The predicate counts each timestamp it is offered and accepts only those inside the window
    // that the decimator wants.
    VideoDecoder.decode(
        path,
        { ptsUs ->
          sourceFrames++
          val ms = ptsUs / 1000.0
          (startMs == null || ms >= startMs) && (endMs == null || ms <= endMs) && decimator.wants(ms)
        },
        startUs,
        endUs) { ptsUs, planes ->
      val ptsMs = ptsUs / 1000.0
      decimator.analysed(ptsMs)
      val estStart = System.nanoTime()
      val frame = UprightYuv(planes, rot)
      // The detector runs when the tracker asks for it; otherwise the tracked boxes are reused.
      val fullFrame = tracker.shouldDetect()
      val boxes = if (fullFrame) engine.detect(frame, minBoxScore = RtmPoseEstimator.DEFAULT_MIN_BOX_SCORE, maxPeople = RtmPoseEstimator.DEFAULT_MAX_PEOPLE, times = stages) else tracker.tracked
      val poses = boxes.map { PersonPose(it, engine.keypoints(frame, it, stages)) }
      tracker.update(poses, fullFrame, frame.width, frame.height)
      // This covers upright conversion, detection and keypoints, but not JSON building.
      estimateNs += System.nanoTime() - estStart
      analysed++
      // Only frames with at least one person with a keypoint above minScore are emitted.
      val people = ArrayList<String>(poses.size)
      for (pose in poses) {
        val perSb = StringBuilder()
        var perCount = 0
        for (k in pose.keypoints) {
          // Scores at or below zero are always dropped, even when minScore is 0.
          if (k.score <= 0f || k.score < minScore) continue
          if (perCount > 0) perSb.append(',')
          perSb.append("{\"name\":\"")
           .append(k.name)
           .append("\",\"x\":")
          JsonOut.appendNumber(perSb, k.x, 2)
          perSb.append(",\"y\":")
          JsonOut.appendNumber(perSb, k.y, 2)
          perSb.append(",\"score\":")
          JsonOut.appendNumber(perSb, k.score, 4)
          perSb.append('}')
          perCount++
        }
        if (perCount > 0) people.add("{\"keypoints\":[$perSb]}")
      }
      // frameCount guards the comma, and frames without people leave gaps in ptsMs.
      if (people.isNotEmpty()) {
        if (frameCount > 0) sb.append(',')
        sb.append("{\"ptsMs\":")
        JsonOut.appendNumber(sb, ptsMs, 3)
        sb.append(',')
         .append("\"width\":").append(frame.width).append(',')
         .append("\"height\":").append(frame.height).append(',')
         .append("\"people\":[").append(people.joinToString(",")).append("]}")
        frameCount++
      }
    }
    sb.append("]}")
    val wallMs = (System.nanoTime() - wallClock) / 1e6
    if (PoseLog.enabled()) PoseLog.d(timingLine(sourceFrames, analysed, frameCount, wallMs, estimateNs, stages) + " [${engine.executionProvider}, ${model.id}]")
    return sb.toString()
  }

  /**
   * Where a window's time goes, per analysed frame. decode/other is what remains of the wall clock
   * after the pose stages.
   */
  private fun timingLine(
    sourceFrames: Int,
    analysed: Int,
    frameCount: Int,
    wallMs: Double,
    estimateNs: Long,
    stages: StageTimes,
  ): String {
    // This is nanoseconds per millisecond times analysed frames, kept at least 1 so an empty
    // window divides safely; 10 frames give 1e7, so 250000000 ns reads 25.0 ms.
    val perFrame = 1e6 * analysed.coerceAtLeast(1)
    val poseMsPerCall = if (stages.poseCalls > 0) "%.1f".format(Locale.ROOT, stages.poseRunNs / (1e6 * stages.poseCalls)) else "-"
    // decode/other is wall time per frame minus detect+pose; wallMs 400 over 10 frames with 25.0
    // ms of pose gives 15.0.
    return "poseTrack: $analysed of $sourceFrames decoded frames analysed, $frameCount with people, " +
      "total ${wallMs.toLong()} ms; per analysed frame: detect+pose ${estimateNs.perFrame(perFrame)} ms " +
      "[det prep ${stages.detPrepNs.perFrame(perFrame)} + run ${stages.detRunNs.perFrame(perFrame)} ms, " +
      "${stages.detCalls} det calls; pose prep ${stages.posePrepNs.perFrame(perFrame)} + " +
      "run ${stages.poseRunNs.perFrame(perFrame)} ms, ${stages.poseCalls} pose calls, " +
      "${poseMsPerCall} ms/call], decode/other ${ "%.1f".format(Locale.ROOT, wallMs / analysed.coerceAtLeast(1) - estimateNs / perFrame) } ms"
  }

  /**
   * Locale.ROOT keeps a dot as the decimal separator on any device locale.
   */
  private fun Long.perFrame(perFrame: Double): String = "%.1f".format(Locale.ROOT, this / perFrame)
}
