package expo.modules.pose

/** The 17 COCO keypoint names in COCO order, indexed by [Keypoint.index]. */
val COCO17: List<String> = listOf(
    "nose", "left_eye", "right_eye", "left_ear", "right_ear",
    "left_shoulder", "right_shoulder", "left_elbow", "right_elbow",
    "left_wrist", "right_wrist", "left_hip", "right_hip",
    "left_knee", "right_knee", "left_ankle", "right_ankle",
)
