// JNI side of ArucoNative.nativeDetect over OpenCV's ArUco module (predefined 4x4 dictionary of 50
// ids). The same source builds libnaaparuco and libnaapposearuco; JNI_CLASS names the Kotlin class
// each one serves.
#include <jni.h>
#include <opencv2/aruco.hpp>
#include <vector>

#define JNI_NAME2(cls, fn) Java_##cls##_##fn
#define JNI_NAME(cls, fn) JNI_NAME2(cls, fn)

// Markers in the width x height grey frame, flat as [id, x0,y0, x1,y1, x2,y2, x3,y3] per marker,
// corners in OpenCV's order (clockwise from the marker's top-left).
extern "C" JNIEXPORT jfloatArray JNICALL
JNI_NAME(JNI_CLASS, nativeDetect)(JNIEnv* env, jclass, jbyteArray gray, jint width, jint height) {
  jbyte* pixels = env->GetByteArrayElements(gray, nullptr);
  if (pixels == nullptr) return nullptr;
  std::vector<int> ids;
  std::vector<std::vector<cv::Point2f>> corners;
  try {
    cv::Mat frame(height, width, CV_8UC1, pixels);
    static const cv::Ptr<cv::aruco::Dictionary> dictionary =
        cv::aruco::getPredefinedDictionary(cv::aruco::DICT_4X4_50);
    cv::aruco::detectMarkers(frame, dictionary, corners, ids, cv::aruco::DetectorParameters::create());
  } catch (const cv::Exception&) {
    ids.clear();
  }
  // The frame was only read, so nothing is copied back.
  env->ReleaseByteArrayElements(gray, pixels, JNI_ABORT);

  std::vector<jfloat> flat;
  flat.reserve(ids.size() * 9);
  for (size_t i = 0; i < ids.size(); i++) {
    flat.push_back(static_cast<jfloat>(ids[i]));
    for (const cv::Point2f& p : corners[i]) {
      flat.push_back(p.x);
      flat.push_back(p.y);
    }
  }
  jfloatArray out = env->NewFloatArray(static_cast<jsize>(flat.size()));
  if (out != nullptr) env->SetFloatArrayRegion(out, 0, static_cast<jsize>(flat.size()), flat.data());
  return out;
}
