package app.core

class VideoAdHandler(eventBase: Int) : VideoHandler(VideoAdPlatform(), "3", eventBase), EventHandlerProvider {

    /**
     * Read from the app config on every call, not cached in this handler.
     */
    override fun getDefaultUnionId(): String {
        return AppContext.config().videoUnionId()
    }

    /**
     * A getter, so each read builds a new list with new handler objects. Only preload and show
     * carry requireEvents(LoginType.Init.ordinal); the platform load, show, error and close
     * callbacks do not.
     */
    override val handlers: List<EventHandler<*, *>>
        get() = listOf(CallbackEventHandler(
            code = eventCode(EventType.VideoPreload),
            handler = this::callPreload
        ).requireEvents(LoginType.Init.ordinal),
            TypedEventHandler(
                code = eventCode(EventType.VideoPlatformLoadError),
                handler = this::onPlatformLoadError
            ),
            TypedEventHandler(
                code = eventCode(EventType.VideoPlatformLoad),
                handler = this::onPlatformLoad
            ),
            CallbackEventHandler(
                code = eventCode(EventType.VideoShow),
                handler = this::callShow
            ).requireEvents(LoginType.Init.ordinal),
            TypedEventHandler(
                code = eventCode(EventType.VideoPlatformShowError),
                handler = this::onPlatformShowError
            ),
            TypedEventHandler(
                code = eventCode(EventType.VideoPlatformShow),
                handler = this::onPlatformShow
            ),
            TypedEventHandler(
                code = eventCode(EventType.VideoPlatformClose),
                handler = this::onPlatformClose
            )
        )

    override fun getPlatformConfig(): PlatformConfig {
        return VideoAdPlatform.defaultConfig()
    }
}
