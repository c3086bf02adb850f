package expo.modules.pose

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.Executors
import java.util.function.Consumer

class PoseCameraView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    companion object {
        /** Minimum spacing between two marker scans of the preview. */
        private const val MARKER_SCAN_INTERVAL_MS = 1000L

        /** Minimum spacing between two guide-line profile scans of the preview. */
        private const val GUIDE_SCAN_INTERVAL_MS = 500L

        /** Model used for the live skeleton. */
        private val LIVE_MODEL = PoseModel.RTMPOSE_T

        /** Live keypoints at or below this score are dropped. */
        private const val LIVE_MIN_SCORE = 0.25f

        /** Period of the preview scan tick. */
        private const val SCAN_TICK_MS = 500L

        /** A take that has not reported its start within this time is abandoned. */
        private const val START_TIMEOUT_MS = 3000L

        /** Subtracted from the scan intervals so a tick that lands slightly early still counts. */
        private const val SCAN_SLACK_MS = 50L

        /** A stopped take that has not finalized within this time is abandoned. */
        private const val FINALIZE_TIMEOUT_MS = 6000L

        /** The CameraX quality for a [VideoQuality] rung of `RecordingQuality`. */
        private fun VideoQuality.cameraX(): Quality = when (this) {
            VideoQuality.UHD -> Quality.UHD // 4K
            VideoQuality.FHD -> Quality.FHD // 1080p
            VideoQuality.HD -> Quality.HD // 720p
            VideoQuality.SD -> Quality.SD
        }
    }

    // ── Events ──
    private val onPose by EventDispatcher<Map<String, Any?>>()
    private val onRecordingFinished by EventDispatcher<Map<String, Any?>>()
    private val onMarkers by EventDispatcher<Map<String, Any?>>()
    private val onGuideProfile by EventDispatcher<Map<String, Any?>>()

    // ── View hierarchy: a FILL_CENTER CameraX preview under a SkeletonOverlay ──
    private val container = FrameLayout(context)
    private val previewView = PreviewView(context).apply {
        scaleType = PreviewView.ScaleType.FILL_CENTER
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    private val overlay = SkeletonOverlay(context)
    /**
     * Single thread: the YUV buffers, `tracker`, `throttle` and `stats` are only touched from
     * here, so they need no locking.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    // ── Camera ──
    private val owner = CameraLifecycle()
    private var provider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var boundUseCases: List<UseCase> = emptyList()
    private var bindState = BindState.IDLE
    private val rebindGate = RebindGate()

    /** The stabilisation setting of the current binding, reported with each take. */
    private var boundStabilization = Stabilization.UNKNOWN

    /** Target rotations for the preview/analysis use cases and for the video. */
    private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
    private val rotations = TargetRotations()

    /** Follows rotation changes of the display this view is shown on. */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {
            // `display` is null while detached, so no display id matches then.
            if (displayId == display?.displayId) followDisplay()
        }

        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }

    // ── Recording: the take the JS side asked for ──
    private var recording: Recording? = null
    private var screenCallback: Consumer<Int>? = null
    /**
     * Tri-state: true or false once observed, null when unknown.
     */
    private var screenCaptured: Boolean? = null
    private var venuePoint: Pair<Double, Double>? = null
    private var videoBitRateMbps: Double? = null
    private var videoHeight: Int? = null
    private var takeFile: File? = null
    private var takeNonce: String = ""
    private var takeStartedMs: Double = 0.0
    /**
     * UNKNOWN until the first take takes its snapshot.
     */
    private var takeStabilization: Stabilization = boundStabilization
    private var wantRecording = false
    private var released = false

    // ── Live skeleton ──
    /** Written from the props side, read by the analyzer thread on every frame. */
    @Volatile
    private var active = true

    // ── Preview scans: markers and guide-line profiles ──
    private val main = Handler(Looper.getMainLooper())

    private var markerScan = false

    /** Exactly one preview scan may be in flight. */
    private var previewScanBusy = false
    /**
     * Milliseconds on the uptime clock; 0 makes the first scan due at once.
     */
    private var lastMarkerScanMs = 0L
    private val scanExecutor = Executors.newSingleThreadExecutor()

    /** Pixel buffer reused across preview scans, reallocated only when the size changes. */
    private var previewPixels = IntArray(0)

    private val scanTick = object : Runnable {
        override fun run() {
            scanPreviewIfDue()
            if (previewScanWanted() && !released) main.postDelayed(this, SCAN_TICK_MS)
        }
    }

    private var guideLines: List<GuideLine> = emptyList()
    private var lastGuideScanMs = 0L

    /** Reused across frames, grown on demand. */
    private var yBuf = ByteArray(0)
    private var uBuf = ByteArray(0)
    private var vBuf = ByteArray(0)

    @Volatile
    private var wasActive = true

    private val throttle = LiveThrottle()
    private var tracker = BoxTracker()
    private val stats: LiveStats = LiveStats()

    /** Cached `PoseLog.enabled()`; while off it is re-read at most once a second. */
    private var logLive = false
    private var lastLogCheckMs = 0L

    /** Shown in the periodic live log line. */
    private var liveFrameSize = "-"
    private var liveModelId = "-"

    init {
        setBackgroundColor(Color.BLACK)
        container.addView(
            previewView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        container.addView(
            overlay,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        addView(
            container,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT),
        )
    }

    override val shouldUseAndroidLayout = true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A released view stays dark even if it is attached again.
        if (released) return // no camera after release
        followDisplay()
        try {
            displayManager?.registerDisplayListener(displayListener, main)
        } catch (_: Exception) {}
        owner.moveTo(Lifecycle.State.RESUMED)
        bindCamera()
        restartScanTick()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        try {
            displayManager?.unregisterDisplayListener(displayListener)
        } catch (_: Exception) {}
        // No preview scans while detached.
        main.removeCallbacks(scanTick)
        // CREATED stops the camera but keeps the bindings; reattaching moves to RESUMED, and
        // `bindCamera` is a no-op while still bound.
        owner.moveTo(Lifecycle.State.CREATED)
    }

    // ── Layout ──
    // Measure and lay out the full-bleed stack by hand.

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The container is measured to exactly this view's size and laid out at its origin.
        val w = right - left
        val h = bottom - top
        container.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
        )
        container.layout(0, 0, w, h)
    }

    // ── Camera binding ──

    private enum class BindState { IDLE, BINDING, BOUND, FAILED }

    private fun bindCamera() {
        // A no-op while binding or bound; only IDLE and FAILED start a new bind.
        if (bindState == BindState.BINDING || bindState == BindState.BOUND) return
        if (!hasPermission(Manifest.permission.CAMERA)) {
            bindState = BindState.FAILED
            return
        }
        bindState = BindState.BINDING
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(
            {
                // `release()` may have run while the provider was loading; nothing is bound then.
                if (released) return@addListener
                try {
                    val p = future.get()
                    provider = p
                    bindUseCases(p)
                    bindState = BindState.BOUND
                    // Recording may have been requested while we were binding.
                    if (wantRecording && recording == null) startRecording()
                } catch (e: Exception) {
                    bindState = BindState.FAILED
                    // A failed bind is reported only when a take was waiting on it.
                    if (wantRecording) finishWithError("camera could not start: ${e.message}")
                }
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    /**
     * Tries each combination of [CameraBinding.ATTEMPTS] in order, keeps the first that binds
     * and logs what was bound. Throws the last bind error when none binds.
     */
    private fun bindUseCases(p: ProcessCameraProvider) {
        val selector = CameraSelector.DEFAULT_BACK_CAMERA
        var lastError: RuntimeException? = null
        // Only IllegalArgumentException moves on to the next combination; any other bind error
        // escapes at once.
        for (attempt in CameraBinding.ATTEMPTS) {
            val (vc, cases) = buildUseCases(attempt.withAnalysis, attempt.stabilizationOff, attempt.allowSd)
            try {
                p.bindToLifecycle(owner, selector, *cases.toTypedArray())
            } catch (e: IllegalArgumentException) {
                lastError = e
                continue
            }
            boundUseCases = cases
            videoCapture = vc
            boundStabilization = Stabilization.bound(attempt.stabilizationOff)
            if (PoseLog.enabled()) PoseLog.d(
                "camera: bound ${cases.size} use cases, " +
                    "recording ${if (attempt.allowSd) "720p or lower" else "720p or higher"}, " +
                    "live skeleton ${if (attempt.withAnalysis) "on" else "off"}, " +
                    "electronic stabilisation " +
                    if (attempt.stabilizationOff) "explicitly off" else "device default",
            )
            return
        }
        // `lastError` is null only when there is nothing to try.
        throw lastError ?: IllegalStateException("no use-case combination could be bound")
    }

    private fun buildUseCases(
        withAnalysis: Boolean,
        stabilizationOff: Boolean,
        allowSd: Boolean,
    ): Pair<VideoCapture<Recorder>, List<UseCase>> {
        val aspect = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .build()
        val previewBuilder = Preview.Builder()
            .setResolutionSelector(aspect)
            .setTargetRotation(rotations.display)
        // Stabilisation is only ever switched off explicitly; otherwise the device default stands.
        if (stabilizationOff) previewBuilder.setPreviewStabilizationEnabled(false)
        val preview = previewBuilder.build()
        preview.setSurfaceProvider(previewView.surfaceProvider)

        val recorderBuilder = Recorder.Builder()
            // Qualities in the order `RecordingQuality` prefers them.
            .setQualitySelector(
                QualitySelector.fromOrderedList(RecordingQuality.order(videoHeight, allowSd).map { it.cameraX() }),
            )
        // Mbit/s to bit/s, e.g. 8.5 becomes 8,500,000; Kotlin's `toInt` clamps very large values
        // to Int.MAX_VALUE.
        videoBitRateMbps?.let { recorderBuilder.setTargetVideoEncodingBitRate((it * 1_000_000).toInt()) }
        val capture = VideoCapture.Builder(recorderBuilder.build()).setTargetRotation(rotations.video)
        if (stabilizationOff) capture.setVideoStabilizationEnabled(false)

        val vc = capture.build()

        if (!withAnalysis) return vc to listOf(preview, vc)

        // The live skeleton runs on a small 16:9 analysis stream.
        val analysisAspect = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(
                ResolutionStrategy(Size(640, 360), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER),
            )
            .build()
        val analysis = ImageAnalysis.Builder()
            .setResolutionSelector(analysisAspect)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setImageQueueDepth(1)
            .setTargetRotation(rotations.display)
            .build()
        // The analyzer always runs on `analysisExecutor`, never on the main thread.
        analysis.setAnalyzer(analysisExecutor) { analyze(it) }

        return vc to listOf(preview, vc, analysis)
    }

    // ── Live skeleton ──

    private fun analyze(proxy: ImageProxy) {
        val nowMs = SystemClock.elapsedRealtime()
        try {
            if (logLive) stats.frame(nowMs)
            // Inactive frames still return through `finally`, so they are closed and counted.
            if (!active) {
                wasActive = false
                return
            }
            if (!wasActive) {
                // Re-activation: nothing tracked before the pause carries over.
                wasActive = true
                // A new tracker is made on the analyzer thread, its only user.
                tracker = BoxTracker()
            }
            // Live inference yields while any file analysis runs.
            if (PoseEngine.fileAnalyses.get() > 0) {
                if (logLive) stats.pausedForFileAnalysis()
                return
            }
            if (!throttle.ready(nowMs)) return
            val planes = proxy.planes
            // Frames with fewer than three planes are skipped rather than read.
            if (planes.size < 3) return
            val ran = PoseEngine.tryUse(context, LIVE_MODEL) { engine, model ->
                liveModelId = model.id
                estimateLive(proxy, planes, engine, nowMs)
                true
            }
            // null = the engine was not available; counted as paused.
            if (ran == null && logLive) stats.pausedForFileAnalysis()
        } catch (_: Exception) {
            // Must never kill the preview; the next analysed frame retries.
        } finally {
            // The frame must always be closed, including on the inactive and early-return paths;
            // CameraX delivers no further frames until it is.
            proxy.close()
            if (logLive) {
                stats.lineIfDue(
                    nowMs,
                    "gap ${throttle.gapMs} ms, $liveModelId, analysis $liveFrameSize, " +
                        "recording=${recording != null}",
                )?.also {
                    PoseLog.d(it)
                    logLive = PoseLog.enabled()
                }
            } else if (nowMs - lastLogCheckMs >= 1000) {
                lastLogCheckMs = nowMs
                logLive = PoseLog.enabled()
            }
        }
    }

    /**
     * `duplicate()` leaves the source buffer's position alone, and `rewind()` reads the whole
     * plane from index 0. The returned array is reused when it is large enough, so it may be
     * longer than the plane and hold stale bytes past `n`; callers store it back as the next
     * frame's buffer.
     */
    private fun copyPlane(src: ByteBuffer, dst: ByteArray): ByteArray {
        val b = src.duplicate()
        b.rewind()
        val n = b.remaining()
        val out = if (dst.size >= n) dst else ByteArray(n)
        b.get(out, 0, n)
        return out
    }

    private fun estimateLive(
        proxy: ImageProxy,
        planes: Array<ImageProxy.PlaneProxy>,
        engine: RtmPoseEstimator,
        nowMs: Long,
    ) {
        throttle.started(nowMs)
        val t0 = System.nanoTime()
        // Copy the planes into reused buffers before estimating.
        val crop = proxy.cropRect
        val frame = YuvPlanes(
            y = copyPlane(planes[0].buffer, yBuf).also { yBuf = it },
            yRowStride = planes[0].rowStride,
            yPixelStride = planes[0].pixelStride,
            u = copyPlane(planes[1].buffer, uBuf).also { uBuf = it },
            v = copyPlane(planes[2].buffer, vBuf).also { vBuf = it },
            uvRowStride = planes[1].rowStride,
            uvPixelStride = planes[1].pixelStride,
            cropLeft = crop.left,
            cropTop = crop.top,
            width = crop.width(),
            height = crop.height(),
            fullRange = true,
        )
        val rotation = proxy.imageInfo.rotationDegrees
        val upright = UprightYuv(frame, rotation)
        liveFrameSize = "${upright.width}x${upright.height}"
        // The tracker decides whether this frame runs the detector or reuses the tracked boxes.
        val detect = tracker.shouldDetect()
        val boxes = if (detect) tracker.choose(engine.detect(upright, RtmPoseEstimator.DEFAULT_MIN_BOX_SCORE, RtmPoseEstimator.DEFAULT_MAX_PEOPLE), nowMs) else tracker.tracked
        val poses = boxes.map { PersonPose(it, engine.keypoints(upright, it)) }
        tracker.update(poses, detect, upright.width, upright.height, nowMs)
        val elapsedMs = (System.nanoTime() - t0) / 1_000_000.0
        throttle.finished(elapsedMs)
        if (logLive) stats.update(elapsedMs, detect)
        // Only the first pose is reported; an empty list reports no person.
        emitPose(poses.firstOrNull(), upright.width, upright.height)
    }

    /** Keeps keypoints above [LIVE_MIN_SCORE], normalises them to 0–1 of the upright
        [frameW]×[frameH] frame, adds coverage, bounding box and a JSON joint list, and
        posts the result to the overlay and `onPose`. */
    private fun emitPose(person: PersonPose?, frameW: Int, frameH: Int) {
        // x = 319.5 in a 640-wide frame gives (319.5 + 0.5) / 640 = 0.5; values outside the frame
        // are clamped to 0 or 1.
        val valid = (person?.keypoints ?: emptyList())
            .filter { it.score > LIVE_MIN_SCORE }
            // +0.5: pixel-centre offset.
            .map {
                Keypoint(
                    it.index,
                    ((it.x + 0.5f) / frameW).coerceIn(0f, 1f),
                    ((it.y + 0.5f) / frameH).coerceIn(0f, 1f),
                    it.score,
                )
            }
        // The share of COCO17 joints kept, so 0 when none pass the score cut.
        val coverage = valid.size.toDouble() / COCO17.size

        // The box is in 0–1 units and has zero width and height when a single joint is kept.
        val boxParams: Map<String, Any?> = if (valid.isNotEmpty()) {
            val minX = valid.minOf { it.x }; val maxX = valid.maxOf { it.x }
            val minY = valid.minOf { it.y }; val maxY = valid.maxOf { it.y }
            mapOf(
                "hasBox" to true,
                "boxX" to minX.toDouble(),
                "boxY" to minY.toDouble(),
                "boxW" to (maxX - minX).toDouble(),
                "boxH" to (maxY - minY).toDouble(),
            )
        } else {
            mapOf("hasBox" to false, "boxX" to 0.0, "boxY" to 0.0, "boxW" to 0.0, "boxH" to 0.0)
        }
        // A person counts as detected from four kept joints on.
        val detected = valid.size >= 4

        // Joints as a JSON array of name/x/y/score, 0–1 normalised.
        val joints = StringBuilder("[")
        valid.forEachIndexed { i, keypoint ->
            if (i > 0) joints.append(',')
            joints.append("{\"name\":\"")
            joints.append(keypoint.name)
            joints.append("\",\"x\":")
            JsonOut.appendNumber(joints, keypoint.x, 4)
            joints.append(",\"y\":")
            JsonOut.appendNumber(joints, keypoint.y, 4)
            joints.append(",\"score\":")
            JsonOut.appendNumber(joints, keypoint.score, 3)
            joints.append('}')
        }

        val values = HashMap<String, Any?>()
        values["detected"] = detected
        values["coverage"] = coverage
        values.putAll(boxParams)
        values["joints"] = joints.append(']').toString()
        values["frameW"] = frameW.toDouble()
        values["frameH"] = frameH.toDouble()
        values["model"] = liveModelId
        // The map is built on the analyzer thread and delivered on the main thread, and it is
        // dropped if a release or pause came in between.
        main.post {
            if (released || !active) return@post
            overlay.update(valid, frameW, frameH)
            onPose(values)
        }
    }

    // ── Preview scans: markers and guide-line profiles, no inference ──

    private fun previewScanWanted(): Boolean = markerScan || guideLines.isNotEmpty()

    /** Restarts the single scan tick when either scan is wanted. */
    private fun restartScanTick() {
        main.removeCallbacks(scanTick)
        if (!previewScanWanted() || !isAttachedToWindow || released) return
        main.postDelayed(scanTick, SCAN_TICK_MS)
    }

    /**
     * Runs on the main `Handler`, where `previewView.bitmap` is read; the pixel work runs
     * on [scanExecutor]. Marker scan and guide-line profiles have their own intervals and
     * share one bitmap copy when both are due.
     */
    private fun scanPreviewIfDue() {
        // No scans run during a take or while one is wanted, and at most one runs at a time.
        if (released || !active || previewScanBusy || recording != null || wantRecording) return
        if (bindState != BindState.BOUND) return
        val now = SystemClock.uptimeMillis()
        // The slack lets a tick land a little early. With a 500 ms tick and a 1000 ms interval, a
        // tick 990 ms after the last scan still passes, because 990 >= 950.
        val wantMarkers = markerScan && now - lastMarkerScanMs >= MARKER_SCAN_INTERVAL_MS - SCAN_SLACK_MS
        val lines = guideLines
        val wantProfiles = lines.isNotEmpty() && now - lastGuideScanMs >= GUIDE_SCAN_INTERVAL_MS - SCAN_SLACK_MS
        if (!wantMarkers && !wantProfiles) return
        // `previewView.bitmap` is read on the main thread and is null before the preview shows a
        // frame; the timestamps are not advanced then, so the next tick retries.
        val bitmap = try { previewView.bitmap } catch (_: Exception) { null } ?: return
        if (wantMarkers) lastMarkerScanMs = now
        if (wantProfiles) lastGuideScanMs = now
        previewScanBusy = true
        try {
            scanExecutor.execute {
                val w = bitmap.width
                val h = bitmap.height
                // One pixel copy, read by both scans.
                val pixelsReady = try {
                    // The buffer is reallocated only when the pixel count changes, e.g. 1080×1920
                    // needs 2,073,600 ints.
                    if (previewPixels.size != w * h) previewPixels = IntArray(w * h)
                    bitmap.getPixels(previewPixels, 0, w, 0, 0, w, h)
                    true
                } catch (_: Exception) { false } finally {
                    // The bitmap is recycled whether or not the copy worked; from here on only
                    // `previewPixels` is read.
                    bitmap.recycle()
                }
                val ids = if (pixelsReady && wantMarkers) try {
                    LiveMarkerScan.scanArgbMarkers(previewPixels, w, h)
                } catch (_: Exception) { null } else null
                val stepPx = GuideProfile.stepPx(w, h)
                val profilesJson = if (pixelsReady && wantProfiles) try {
                    GuideProfile.profilesJson(lines.map { GuideProfile.sample(previewPixels, w, h, it, stepPx) })
                } catch (_: Exception) { null } else null
                main.post {
                    // Busy is cleared even when the result is then dropped, so scanning resumes
                    // after a pause.
                    previewScanBusy = false
                    if (released || !active) return@post
                    if (ids != null && markerScan) {
                        onMarkers(mapOf(
                            "ids" to LiveMarkerScan.idsJson(ids.map { it.id }),
                            "quads" to LiveMarkerScan.quadsJson(ids, w, h),
                            "frameW" to w.toDouble(), "frameH" to h.toDouble(),
                        ))
                    }
                    // Profiles sampled against lines that have since been replaced are dropped.
                    if (profilesJson != null && guideLines === lines && recording == null && !wantRecording) onGuideProfile(mapOf(
                        "profiles" to profilesJson,
                        "k" to GuideProfile.K.toDouble(),
                        "m" to GuideProfile.M.toDouble(),
                        "stepPx" to stepPx.toDouble(),
                        "frameW" to w.toDouble(), "frameH" to h.toDouble(),
                    ))
                }
            }
        } catch (_: Exception) {
            previewScanBusy = false
            // `execute` throws after `release()` has shut the executor down.
            bitmap.recycle() // execute() did not take the Bitmap
        }
    }

    // ── Recording ──

    private fun startRecording() {
        val capture = videoCapture ?: return finishWithError("video capture is not ready")
        val file = try {
            // The name carries the wall-clock milliseconds; a stale file of the same name is
            // deleted first, and `createNewFile` returns false if it still exists.
            File(context.cacheDir, "naap-capture-${System.currentTimeMillis()}.mp4").also {
                it.delete()
                if (!it.createNewFile()) {
                    return finishWithError("could not create the recording file")
                }
            }
        } catch (e: Exception) {
            return finishWithError("could not create the recording file: ${e.message}")
        }
        takeFile = file
        // A fresh nonce per take, reported back with its finalize.
        takeNonce = UUID.randomUUID().toString()
        // The request time, taken before the recorder reports Start.
        takeStartedMs = System.currentTimeMillis().toDouble()
        // Snapshot at start; it is reported with this take even if the binding changes later.
        takeStabilization = boundStabilization
        // Stays null when the screen-recording state cannot be observed.
        screenCaptured = null
        registerScreenCallback()

        val output = FileOutputOptions.Builder(file)
        // Tag the take with the venue position when one is set.
        venuePoint?.let { (lat, lon) ->
            try {
                val location = Location("naap-venue")
                location.setLatitude(lat)
                location.setLongitude(lon)
                output.setLocation(location)
            } catch (_: IllegalArgumentException) {
                // An invalid position: record without it.
            }
        }
        val pending = capture.output.prepareRecording(context, output.build())
        // Without the microphone permission the take is recorded without sound.
        val armed = if (hasPermission(Manifest.permission.RECORD_AUDIO)) pending.withAudioEnabled() else pending
        var started = false
        // This local `active` shadows the view's `active` property; it is the take handle that
        // both watchdogs compare by identity, so a later take never trips an earlier take's timer.
        val active = armed.start(ContextCompat.getMainExecutor(context)) { event ->
            if (event is VideoRecordEvent.Start) started = true
            if (event is VideoRecordEvent.Finalize) onFinalized(event)
        }
        recording = active

        // Watchdog: a take that never reports its start is abandoned.
        main.postDelayed(
            {
                // The record events and this watchdog both run on the main thread, so `started` is
                // read without a race; a newer take or a cleared `recording` also cancels the
                // abandon.
                if (recording !== active || started) return@postDelayed
                abandonTake("recording did not start")
            },
            START_TIMEOUT_MS,
        )
    }

    /** Drops a take that did not finalize: closes it, deletes its file and reports [reason]. */
    private fun abandonTake(reason: String) {
        val dead = recording
        recording = null
        // Closing makes the recorder finalize later; that event arrives with no take waiting and
        // its file is deleted in `onFinalized`.
        dead?.let { try { it.close() } catch (_: Exception) {} }
        unregisterScreenCallback()
        takeFile?.delete()
        takeFile = null
        // Rotation changes held back during the take are applied now, and so is a deferred rebind.
        if (rotations.takeFinished()) applyTargetRotations()
        if (rebindGate.takeFinished()) rebind()
        // After release no error event is sent.
        if (!released) finishWithError(reason)
    }

    private fun onFinalized(event: VideoRecordEvent.Finalize) {
        // No take is waiting on this one (e.g. it was abandoned): just delete its output.
        if (recording == null && takeFile == null) {
            event.outputResults.outputUri.path?.let { File(it).delete() }
            return
        }
        val stopMs = System.currentTimeMillis().toDouble()
        recording = null
        unregisterScreenCallback()

        val file = takeFile
        takeFile = null

        var error = ""
        if (event.hasError()) {
            val code = event.error
            val cause = event.cause?.message ?: "no detail"
            error = "recording error $code: $cause"
        }
        // null: the take is not reported.
        val nonce = TakeFinalizer.settle(released, file, error, takeNonce) ?: return

        onRecordingFinished(
            mapOf(
                "path" to (file?.absolutePath ?: ""),
                "error" to error,
                "nonce" to nonce,
                "startedAtMs" to takeStartedMs,
                "stoppedAtMs" to stopMs,
                "medianLensPosition" to -1.0,
                "stabilization" to takeStabilization.wire,
                // Omitted when unknown.
                "screenCaptured" to screenCaptured,
            ).mapNotNull { (k, v) -> v?.let { k to it } }.toMap(),
        )
        if (error.isEmpty() && file != null && PoseLog.enabled()) logTakeTiming(file)
        // Rotation changes held back during the take are pushed only now, after the finished event
        // is sent.
        if (rotations.takeFinished()) applyTargetRotations()
        // A rebind deferred during the take runs now.
        if (rebindGate.takeFinished()) rebind()
        // A take asked for again while this one was stopping starts now.
        if (wantRecording && bindState == BindState.BOUND) startRecording()
    }

    /** Logs the frame timing of a finished take, read on a background thread. */
    private fun logTakeTiming(file: File) {
        Thread {
            try {
                val source = VideoDecoder.openVideoTrack(file.absolutePath)
                val frames = ArrayList<Double>(2048)
                try {
                    val ex = source.extractor
                    do {
                        val t = ex.sampleTime
                        // A negative sample time marks the end of the track; times are
                        // microseconds and are stored as milliseconds.
                        if (t < 0) break
                        frames += t / 1000.0
                    } while (ex.advance())
                } finally {
                    source.extractor.release()
                }
                PoseLog.d("take: ${FrameGaps.summary(frames)}")
            } catch (_: Exception) {
                // Diagnostics only.
            }
        }.start()
    }

    /** Re-reads the display rotation and applies it when [TargetRotations] reports a change. */
    private fun followDisplay() {
        val rotation = display?.rotation ?: return
        // The recording flag lets `TargetRotations` hold the video rotation for the running take.
        if (rotations.displayChanged(rotation, recording != null)) applyTargetRotations()
    }

    /** Pushes the current target rotations to the bound use cases. */
    private fun applyTargetRotations() {
        for (useCase in boundUseCases) {
            try {
                when (useCase) {
                    is Preview -> useCase.setTargetRotation(rotations.display)
                    is ImageAnalysis -> useCase.setTargetRotation(rotations.display)
                    is VideoCapture<*> -> useCase.setTargetRotation(rotations.video)
                }
            } catch (_: Exception) {}
        }
    }

    /** Unbinds the current use cases and binds them anew. */
    private fun rebind() {
        val p = provider ?: return
        if (bindState != BindState.BOUND || released) return
        try {
            p.unbind(*boundUseCases.toTypedArray())
            bindUseCases(p)
        } catch (_: Exception) {
            bindState = BindState.FAILED
        }
    }

    /** Rebinds when bound and [RebindGate] allows it now. */
    private fun rebindIfIdle() {
        if (bindState != BindState.BOUND || released) return
        if (rebindGate.request(recording != null)) rebind()
    }

    private fun registerScreenCallback() {
        // Screen-recording callbacks exist from API level 35 on; below that `screenCaptured` stays
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        val window = appContext.currentActivity?.windowManager ?: return
        val callback = Consumer<Int> { state ->
            if (state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE) {
                // Only ever set to true, so one visible moment marks the whole take.
                screenCaptured = true
            }
        }
        // Adding the callback returns the current state, which seeds the flag.
        screenCaptured = try {
            val initial = window.addScreenRecordingCallback(
                ContextCompat.getMainExecutor(context),
                callback,
            )
            screenCallback = callback
            initial == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
        } catch (_: Exception) {
            null
        }
    }

    private fun unregisterScreenCallback() {
        val callback = screenCallback ?: return
        // Cleared before the version check, so a second call does nothing.
        screenCallback = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        try {
            appContext.currentActivity?.windowManager?.removeScreenRecordingCallback(callback)
        } catch (_: Exception) {}
    }

    /**
     * An error result has an empty nonce and equal start and stop times.
     */
    private fun finishWithError(message: String) {
        val now = System.currentTimeMillis().toDouble()
        wantRecording = false
        onRecordingFinished(
            mapOf(
                "path" to "",
                "error" to message,
                "nonce" to "",
                "startedAtMs" to now,
                "stoppedAtMs" to now,
                "medianLensPosition" to -1.0,
                "stabilization" to Stabilization.UNKNOWN.wire,
            ),
        )
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Stops the take, unbinds the camera and shuts the executors down; the view is unusable afterwards. */
    fun release() {
        // Idempotent: a second call returns at once.
        if (released) return
        released = true
        try {
            displayManager?.unregisterDisplayListener(displayListener)
        } catch (_: Exception) {}
        try {
            // Its Finalize still arrives; `TakeFinalizer.settle` is told `released` is set.
            recording?.stop()
        } catch (_: Exception) {}
        unregisterScreenCallback()
        try {
            provider?.unbind(*boundUseCases.toTypedArray())
        } catch (_: Exception) {}
        // DESTROYED is final in `CameraLifecycle`, so later attach or detach calls cannot revive
        // the camera.
        owner.moveTo(Lifecycle.State.DESTROYED)
        // Running tasks may still post to the main thread; those posts check `released`.
        analysisExecutor.shutdown()
        main.removeCallbacks(scanTick)
        scanExecutor.shutdown()
    }

    // ── Props ──

    fun setActive(value: Boolean) {
        if (value == active) return
        active = value
        // Frames already posted are dropped by the `active` check on delivery.
        if (!value) overlay.clear() // paused = no skeleton either
    }

    fun setMarkerScan(value: Boolean) {
        if (value == markerScan) return
        markerScan = value
        restartScanTick()
    }

    /** Lines to sample guide profiles along; an empty list stops the profile scan. */
    fun setGuideLines(value: String?) {
        val parsed = GuideProfile.parse(value)
        // Unchanged lines leave the running tick and its timing alone.
        if (parsed == guideLines) return
        guideLines = parsed
        restartScanTick()
    }

    /** Whether a take is wanted. Starting waits for the binding when it is still in progress;
        stopping arms a watchdog that abandons a take that does not finalize. */
    fun setRecording(shouldRecord: Boolean) {
        wantRecording = shouldRecord
        if (shouldRecord) {
            // Repeating `true` during a take starts no second take; one still stopping is followed
            // by a new take once it finalizes.
            if (recording != null) return
            when (bindState) {
                BindState.BOUND -> startRecording()
                // The binding callback starts the take when it completes.
                BindState.BINDING -> {}
                BindState.IDLE, BindState.FAILED -> {
                    bindCamera()
                    // `bindCamera` sets FAILED at once only when the camera permission is missing;
                    // otherwise it moves to BINDING and the bind callback reports the outcome.
                    if (bindState == BindState.FAILED) finishWithError("camera unavailable (permission or hardware)")
                }
            }
        } else {
            val r = recording ?: return
            try { r.stop() } catch (_: Exception) {}
            // Abandoned only if the same take is still current once the timeout has passed.
            main.postDelayed({ if (recording === r) abandonTake("recording did not finish after stop") }, FINALIZE_TIMEOUT_MS)
        }
    }

    /** Position written into each take, parsed from an ISO 6709 string. */
    fun setLocationIso6709(value: String?) {
        venuePoint = VenuePoint.parse(value)
    }

    /** Target bit rate in Mbit/s; anything not finite and positive means the recorder's default. */
    fun setVideoBitRate(mbps: Double?) {
        // NaN, infinities, zero, negatives and null all mean the default.
        val value = mbps?.takeIf { it.isFinite() && it > 0.0 }
        if (value == videoBitRateMbps) return
        videoBitRateMbps = value
        // During a take `RebindGate` may defer this; `onFinalized` runs the deferred rebind.
        rebindIfIdle()
    }

    fun setVideoHeight(height: Int?) {
        if (height == videoHeight) return
        videoHeight = height
        rebindIfIdle()
    }

    /** Lifecycle the camera is bound to, driven by attach, detach and release. */
    private class CameraLifecycle : LifecycleOwner {
        private val registry = LifecycleRegistry(this)

        override val lifecycle: Lifecycle
            get() = registry

        fun moveTo(state: Lifecycle.State) {
            if (registry.currentState == Lifecycle.State.DESTROYED) return
            // DESTROYED cannot be reached straight from INITIALIZED.
            if (state == Lifecycle.State.DESTROYED && registry.currentState == Lifecycle.State.INITIALIZED) {
                registry.currentState = Lifecycle.State.CREATED
            }
            registry.currentState = state
        }
    }
}
