package app.core

/**
 * Events that ad providers send to the waiting AdLoadable during load and show.
 */
enum class VideoAdEvent {
    VideoPreload,
    VideoPlatformLoadError,
    VideoPlatformLoad,
    VideoShow,
    VideoPlatformShowError,
    VideoPlatformShow,
    VideoPlatformClose,
    VideoPlatformReward,
}
