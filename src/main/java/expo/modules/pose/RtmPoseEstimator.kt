package expo.modules.pose

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer

/**
 * Two-stage (top-down) RTMPose estimator: RTMDet-nano person detector →
 * RTMPose keypoint head, each on its own ONNX Runtime [OrtSession]
 * (XNNPACK or CPU execution provider).
 */
class RtmPoseEstimator private constructor(
  private val detector: OrtSession,
  private val pose: OrtSession,
  val executionProvider: String,
  private val config: OrtConfig,
  private val ownsDetector: Boolean,
) : AutoCloseable {

  private val env: OrtEnvironment = OrtEnvironment.getEnvironment()

  private constructor(s: Sessions, config: OrtConfig) : this(
    s.detector,
    s.pose,
    s.provider,
    config,
    true,
  )

  /**
   * Build both sessions from raw ONNX bytes, preferring the XNNPACK execution
   * provider when [config] enables it. If XNNPACK session creation throws we
   * fall back to the CPU provider.
   */
  constructor(detectorModel: ByteArray, poseModel: ByteArray, config: OrtConfig) : this(
    createSessions(detectorModel, poseModel, config),
    config,
  )

  constructor(detectorModel: ByteArray, poseModel: ByteArray, threads: Int) : this(
    detectorModel,
    poseModel,
    OrtConfig(threads = threads),
  )

  /** Reuse an already-loaded [PersonDetector] (its detector session) + a pose model. */
  constructor(detector: PersonDetector, poseModel: ByteArray) : this(
    detector.session,
    // Match the provider the detector actually got: XNNPACK when it's active, else CPU.
    createSession(poseModel, detector.config, detector.executionProvider == "xnnpack"),
    detector.executionProvider,
    detector.config,
    false,
  )

  override fun close() {
    pose.close()
    // The detector is closed only when this instance created it. A session borrowed from a
    // PersonDetector stays open for its owner.
    if (ownsDetector) detector.close()
  }

  /**
   * Run the RTMDet person detector on [img] and return person boxes (image
   * coordinates) above [minBoxScore]. If [times] is given, the
   * preprocess and detector-infer phases are accumulated into it.
   */
  fun detect(
    img: PixelSource,
    minBoxScore: Float,
    maxPeople: Int,
    times: StageTimes? = null,
  ): List<PersonBox> {
    val t0 = System.nanoTime()
    val det = RtmPreprocess.detectorInput(img)
    val t1 = System.nanoTime()
    // The shape requires det.tensor to hold exactly 1*3*320*320 = 307200 floats.
    val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(det.tensor), longArrayOf(1, 3, 320, 320))
    try {
      // Session outputs are closed by use, and the input tensor is closed in finally even when run
      // throws, so no native buffers leak on either path.
      detector.run(mapOf(detector.inputNames.first() to tensor)).use { out ->
        times?.addDetect(t1 - t0, System.nanoTime() - t1)
        val dets = out[0] as OnnxTensor
        val sh = dets.info.shape
        val num = if (sh.size >= 2) sh[sh.size - 2].toInt() else 0
        val stride = sh.last().toInt()
        // Each row is read as x0, y0, x1, y1, score, so a stride under 5 cannot be indexed and
        // yields no people.
        if (num <= 0 || stride < 5) return emptyList()
        val buf = dets.floatBuffer
        val all = FloatArray(buf.remaining())
        buf.get(all)

        val boxes = ArrayList<PersonBox>()
        for (i in 0 until num) {
          val r = i * stride
          val score = all[r + 4]
          if (score < minBoxScore) continue
          // Detector boxes are in resized space; clamp there, then map back
          // via scale. Degenerate boxes are dropped.
          val x0 = all[r].coerceIn(0f, det.resizedW) / det.scaleX
          val y0 = all[r + 1].coerceIn(0f, det.resizedH) / det.scaleY
          val x1 = all[r + 2].coerceIn(0f, det.resizedW) / det.scaleX
          val y1 = all[r + 3].coerceIn(0f, det.resizedH) / det.scaleY
          // The 2-pixel minimum is measured in original-image space, after the scale mapping.
          if (x1 - x0 < 2f || y1 - y0 < 2f) continue
          boxes.add(PersonBox(x0, y0, x1, y1, score))
        }
        // Sort by score DESC, cap to maxPeople.
        if (boxes.size > 1) boxes.sortByDescending { it.score }
        // toList copies the sublist so the caller does not hold a view of the working list. A
        // maxPeople of zero returns an empty list.
        return if (boxes.size > maxPeople) boxes.subList(0, maxPeople).toList() else boxes
      }
    } finally {
      tensor.close()
    }
  }

  /**
   * Estimate poses for all persons detected in [img] by running the detector
   * then per-person keypoint inference.
   */
  fun estimate(
    img: PixelSource,
    minBoxScore: Float = DEFAULT_MIN_BOX_SCORE,
    maxPeople: Int = DEFAULT_MAX_PEOPLE,
    times: StageTimes? = null,
  ): List<PersonPose> {
    val boxes = detect(img, minBoxScore, maxPeople, times)
    // One pose inference runs per box, so the cost grows with the number of boxes, at most
    // maxPeople.
    return boxes.map { box -> PersonPose(box, keypoints(img, box, times)) }
  }

  /**
   * Run the ONNX RTMPose body session for [box] using image [img]. Returns up to
   * 17 COCO keypoints with coordinates in original-image space. If [times] is
   * given, the pose preprocess + pose-infer phases are accumulated into it.
   */
  fun keypoints(
    img: PixelSource,
    box: PersonBox,
    times: StageTimes? = null,
  ): List<Keypoint> {
    val t0 = System.nanoTime()
    val cs = RtmPreprocess.centerScale(box)
    val nchw = RtmPreprocess.poseInput(img, cs)
    val t1 = System.nanoTime()
    // The shape requires 1*3*256*192 = 147456 floats from poseInput.
    val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(nchw), longArrayOf(1, 3, 256, 192))
    try {
      pose.run(mapOf(pose.inputNames.first() to tensor)).use { out ->
        times?.addPose(t1 - t0, System.nanoTime() - t1)
        // Resolve the two SimCC outputs by name when present, else fall back to position.
        val sx = out.get("simcc_x").orElse(null) as? OnnxTensor ?: (out[0] as OnnxTensor)
        val sy = out.get("simcc_y").orElse(null) as? OnnxTensor ?: (out[1] as OnnxTensor)
        // The keypoint count comes from simcc_x dimension 1 and is capped to COCO17.size before
        // decoding.
        val k = sx.info.shape[1].toInt()
        val sxb = sx.floatBuffer
        val syb = sy.floatBuffer
        val simccX = FloatArray(sxb.remaining())
        sxb.get(simccX)
        val simccY = FloatArray(syb.remaining())
        syb.get(simccY)
        return RtmPreprocess.decodeSimcc(simccX, simccY, minOf(k, COCO17.size), cs)
      }
    } finally {
      tensor.close()
    }
  }

  private class Sessions(val detector: OrtSession, val pose: OrtSession, val provider: String)

  companion object {
    const val DETECTOR_ASSET = "naap-pose/rtmdet-nano-person-320.onnx"
    val POSE_ASSET: String get() = PoseModel.DEFAULT.asset

    /** CPU session tuning switch; off. */
    const val ORT_CPU_SESSION_TUNING: Boolean = false

    // Defaults for per-frame multi-person processing: cap at DEFAULT_MAX_PEOPLE
    // persons; minBoxScore gates weak detections.
    const val DEFAULT_MIN_BOX_SCORE = 0.3f
    const val DEFAULT_MAX_PEOPLE = 4

    /**
     * Try XNNPACK first for both sessions; fall back to plain CPU (both sessions)
     * if it fails. The detector and pose sessions always share a provider.
     */
    private fun createSessions(det: ByteArray, poseModel: ByteArray, c: OrtConfig): Sessions {
      if (c.xnnpack) {
        try {
          // An exception from either session on XNNPACK sends both sessions to CPU, so they never
          // end up on mixed providers.
          return pair(det, poseModel, c, xnnpack = true, label = "xnnpack")
        } catch (_: Exception) {
          // XNNPACK session creation failed — fall through to CPU.
        }
      }
      return pair(det, poseModel, c, xnnpack = false, label = "cpu")
    }

    private fun pair(
      det: ByteArray, poseModel: ByteArray, c: OrtConfig, xnnpack: Boolean, label: String,
    ): Sessions {
      // Close the detector session if the pose session can't be created.
      val d = createSession(det, c, xnnpack)
      val p = try {
        createSession(poseModel, c, xnnpack)
      } catch (e: Exception) {
        // If the pose session fails, the detector is released first. The rethrow reaches
        // createSessions, which retries both sessions on CPU when XNNPACK was tried.
        d.close()
        throw e
      }
      return Sessions(d, p, label)
    }

    /** Creates the ONNX session for one model, on XNNPACK or the CPU provider. */
    internal fun createSession(
      model: ByteArray, c: OrtConfig, xnnpack: Boolean,
    ): OrtSession = OrtSession.SessionOptions().use { opts ->
      opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
      opts.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL)
      // With XNNPACK, ORT's own intra-op pool is one thread without spinning and
      // the thread count (capped to 1..8) goes to XNNPACK instead.
      if (xnnpack) {
        // Threads are capped to 1..8, so a config of 12 gives 8 and a config of 0 gives 1.
        opts.setIntraOpNumThreads(1)
        opts.addConfigEntry("session.intra_op.allow_spinning", "0")
        opts.addXnnpack(mapOf("intra_op_num_threads" to c.threads.coerceIn(1, 8).toString()))
      } else {
        opts.setIntraOpNumThreads(c.threads.coerceIn(1, 8))
      }
      // The options are closed by use once the session has been created from them.
      OrtEnvironment.getEnvironment().createSession(model, opts)
    }
  }
}
