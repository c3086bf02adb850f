package expo.modules.pose

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * PoseModule — Expo module exposing pose tracking over video files, video
 * inspection, grayscale crops of photos, text recognition, and the pose
 * camera view.
 *
 * `AsyncFunction` bodies return [JsonOut] strings: failures are reported
 * inside the returned string instead of rejecting the promise.
 */
class PoseModule : Module() {

    /**
     * A null message still gives a readable line, e.g. "IOException: no message".
     */
    private fun Throwable.describe(): String =
        "${javaClass.simpleName}: ${message ?: "no message"}"

    override fun definition() = ModuleDefinition {
        Name("PoseModule")

        // False when there is no React context to load the models with.
        Function("isAvailable") {
            appContext.reactContext?.let(PoseEngine::isAvailable) ?: false
        }

        // --- the camera surface -----------------------------------

        View(PoseCameraView::class) {
            Events("onPose", "onRecordingFinished", "onMarkers", "onGuideProfile")

            Prop("recording") { view: PoseCameraView, recording: Boolean ->
                view.setRecording(recording)
            }
            Prop("videoBitRateMbps") { view: PoseCameraView, mbps: Double? ->
                view.setVideoBitRate(mbps)
            }
            Prop("videoHeight") { view: PoseCameraView, height: Int? ->
                view.setVideoHeight(height)
            }
            Prop("locationIso6709") { view: PoseCameraView, iso: String? ->
                view.setLocationIso6709(iso)
            }
            // A null prop is treated as active.
            Prop("active") { view: PoseCameraView, active: Boolean? ->
                view.setActive(active ?: true)
            }
            // Marker scanning stays off unless explicitly set.
            Prop("markerScan") { view: PoseCameraView, enabled: Boolean? ->
                view.setMarkerScan(enabled ?: false)
            }
            Prop("guideLines") { view: PoseCameraView, json: String? ->
                view.setGuideLines(json)
            }

            // The view's release runs when the view is destroyed.
            OnViewDestroys { view: PoseCameraView ->
                view.release()
            }
        }

        // --- pose tracking ----------------------------------------

        // Args: (uri, {maxFps?, minScore?, startMs?, endMs?, model?}).
        // Every failure lands inside the returned string as a JsonOut error.
        AsyncFunction("poseTrack") { uri: String, options: Map<String, Any?> ->
            val maxFps = (options["maxFps"] as? Number)?.toDouble()
            // Values that are not numbers are ignored rather than rejected. minScore falls back to
            // 0.0; maxFps, startMs and endMs stay null.
            val minScore = (options["minScore"] as? Number)?.toDouble() ?: 0.0
            val startMs = (options["startMs"] as? Number)?.toDouble()
            val endMs = (options["endMs"] as? Number)?.toDouble()
            // An absent model means DEFAULT. An unknown id or a non-string value returns an error
            // before the counter is touched.
            val model: PoseModel = when (val requested = options["model"]) {
                null -> PoseModel.DEFAULT
                is String ->
                    PoseModel.fromId(requested)
                        ?: return@AsyncFunction JsonOut.error(
                            "unknown pose model \"$requested\"; expected one of " +
                                PoseModel.values().joinToString { it.id }
                        )
                else -> return@AsyncFunction JsonOut.error("options.model must be a string")
            }
            // Catching Throwable keeps any failure, including Errors, inside the returned string
            // instead of rejecting the promise.
            try {
                val ctx = appContext.reactContext
                    ?: return@AsyncFunction JsonOut.error("no React context")
                val path = VideoDecoder.normalizePath(uri)
                // The call counts as a file analysis for its whole duration.
                PoseEngine.fileAnalyses.incrementAndGet()
                // Paired with the increment above: the finally block decrements the counter
                // whether tracking returns, yields null or throws, so the count cannot drift.
                try {
                    // A null result from use is reported as a model load failure carrying
                    // PoseEngine.lastError.
                    PoseEngine.use(ctx, model) { engine, model ->
                        PoseTracker.track(engine, model, path, maxFps, minScore, startMs, endMs)
                    }
                        ?: JsonOut.error(
                            "pose models could not be loaded: ${PoseEngine.lastError}"
                        )
                } finally {
                    PoseEngine.fileAnalyses.decrementAndGet()
                }
            } catch (t: Throwable) {
                JsonOut.error(t.describe())
            }
        }

        // --- video inspection -------------------------------------

        // Never rejects on a bad clip — errors come back as the returned
        // JsonOut error string.
        AsyncFunction("inspectVideo") { uri: String ->
            try {
                VideoInspector.inspect(VideoDecoder.normalizePath(uri))
            } catch (t: Throwable) {
                JsonOut.error(t.describe())
            }
        }

        // Grayscale crop of the given normalized region, at most maxWidth wide.
        AsyncFunction("readGrayCrop") { uri: String, region: Map<String, Any?>, maxWidth: Int ->
            try {
                // The width is checked before any file is read, so 0 or 5000 fail immediately with
                // a range message.
                if (maxWidth !in 1..MAX_GRAY_WIDTH) {
                    return@AsyncFunction JsonOut.error(
                        "maxWidth must be 1-$MAX_GRAY_WIDTH, got $maxWidth"
                    )
                }
                // A malformed region throws here and is returned through the catch as an error
                // string.
                val rect = NormRect.fromMap(region)
                val image = PhotoReader.readUpright(
                    VideoDecoder.normalizePath(uri),
                    rect,
                    maxWidth,
                    1
                )
                PhotoJson.grayCrop(ImageOps.grayCrop(image, maxWidth))
            } catch (t: Throwable) {
                JsonOut.error(t.describe())
            }
        }

        // --- text recognition -------------------------------------

        AsyncFunction("recognizeText") { uri: String, region: Map<String, Any?> ->
            try {
                val ctx = appContext.reactContext
                    ?: return@AsyncFunction JsonOut.error("no React context")
                val rect = NormRect.fromMap(region)
                val recognizer = OcrEngine.get(ctx)
                    ?: return@AsyncFunction JsonOut.error(
                        "OCR model could not be loaded: ${OcrEngine.lastError}"
                    )
                val image = PhotoReader.readUpright(
                    VideoDecoder.normalizePath(uri),
                    rect,
                    1,
                    96
                )
                PhotoJson.text(recognizer.recognize(image), PpOcrRecognizer.ENGINE)
            } catch (t: Throwable) {
                JsonOut.error(t.describe())
            }
        }
    }

    private companion object {
        /** Upper bound accepted for readGrayCrop's `maxWidth`. */
        const val MAX_GRAY_WIDTH = 4096
    }
}
