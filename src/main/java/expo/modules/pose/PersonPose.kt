package expo.modules.pose

/** A detected person and its pose [keypoints]. */
data class PersonPose(val box: PersonBox, val keypoints: List<Keypoint>)
