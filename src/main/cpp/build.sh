#!/usr/bin/env bash
# Builds the ArUco JNI libraries libnaaparuco.so and libnaapposearuco.so into $1 for this machine,
# from aruco_jni.cpp over Debian's OpenCV (libopencv-contrib-dev). JNI headers come from the JDK
# (JAVA_HOME, else the one javac belongs to).
set -euo pipefail
out="$1"
src="$(dirname "$0")/aruco_jni.cpp"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$out"
for lib in naaparuco:expo_modules_aruco_ArucoNative naapposearuco:expo_modules_pose_ArucoNative; do
  so="$out/lib${lib%%:*}.so"
  g++ -O2 -shared -fPIC -std=c++17 -DJNI_CLASS="${lib#*:}" \
    -I"$jdk/include" -I"$jdk/include/linux" -I/usr/include/opencv4 \
    "$src" -o "$so" -lopencv_aruco -lopencv_imgproc -lopencv_core
done
