/* Stand-in for the video-player library's audio track record; the callbacks only name its type. */
package expo.modules.video.records

class AudioTrack
