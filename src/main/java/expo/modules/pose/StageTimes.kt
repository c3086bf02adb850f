package expo.modules.pose

/** Nanoseconds spent in each stage of pose estimation, summed over calls. */
class StageTimes {
    var detPrepNs = 0L
    var detRunNs = 0L
    var detCalls = 0
    var posePrepNs = 0L
    var poseRunNs = 0L
    var poseCalls = 0

    fun addDetect(prepNs: Long, runNs: Long) {
        detPrepNs += prepNs
        detRunNs += runNs
        detCalls++
    }

    fun addPose(prepNs: Long, runNs: Long) {
        posePrepNs += prepNs
        poseRunNs += runNs
        poseCalls++
    }
}
