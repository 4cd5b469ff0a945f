/*
 * Connects a video ad platform to AdLoader under the type code "3" and the given event base. It
 * also supplies the handlers that send video preload, show, load, error and close events to this
 * object's matching methods. The union ID and retry scheduler are getters, so their sources are
 * read again on each access.
 */
package app.core

/**
 * Each handler builds its own VideoAdPlatform at construction and hands it to AdLoader.
 */
class VideoAdHandler(eventBase: Int) : AdLoader(VideoAdPlatform(), "3", eventBase), HandlerProvider {

    /**
     * Reads ApiEndpoints.service.adInterUnionId on every access, so a changed service value shows
     * up on the next read instead of being fixed at construction.
     */
    override val defaultUnionId: String get() {
        return ApiEndpoints.service.adInterUnionId
    }

    /**
     * A getter, so each read builds a new list with new handler objects. Only preload and show
     * carry requireEvents(SdkEvent.Init.ordinal); the platform load, show, error and close
     * callbacks do not.
     */
    override val interceptors: List<EventHandler<*, *>>
        get() = listOf(CallbackEventHandler(
            code = eventCode(VideoAdEvent.VideoPreload),
            handler = this::callPreload
        ).requireEvents(SdkEvent.Init.ordinal),
            TypedEventHandler(
                code = eventCode(VideoAdEvent.VideoPlatformLoadError),
                handler = this::onPlatformLoadError
            ),
            TypedEventHandler(
                code = eventCode(VideoAdEvent.VideoPlatformLoad),
                handler = this::onPlatformLoad
            ),
            CallbackEventHandler(
                code = eventCode(VideoAdEvent.VideoShow),
                handler = this::callShow
            ).requireEvents(SdkEvent.Init.ordinal),
            TypedEventHandler(
                code = eventCode(VideoAdEvent.VideoPlatformShowError),
                handler = this::onPlatformShowError
            ),
            TypedEventHandler(
                code = eventCode(VideoAdEvent.VideoPlatformShow),
                handler = this::onPlatformShow
            ),
            TypedEventHandler(
                code = eventCode(VideoAdEvent.VideoPlatformClose),
                handler = this::onPlatformClose
            )
        )

    /**
     * Calls VideoAdPlatform.defaultConfig() on every read instead of storing the result once per
     * handler.
     */
    override val scheduler: RetryScheduler get() {
        return VideoAdPlatform.defaultConfig()
    }
}
