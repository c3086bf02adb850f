/* Stand-in for the video-player library's subtitle track record; the callbacks only name its type. */
package expo.modules.video.records

class SubtitleTrack
