/*
 * Declares four fixed video quality levels; their ordinals follow declaration order, UHD first.
 */
package expo.modules.pose

enum class VideoQuality { UHD, FHD, HD, SD }
