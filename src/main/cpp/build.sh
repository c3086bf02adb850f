#!/usr/bin/env bash
# Builds the ArUco JNI libraries into $1 (placeholder until the detector source lands).
mkdir -p "$1"
