package app.core

internal class LoginAction(manager: SessionManager, private val type: ProviderType) :
    UserLoginController(manager) {
    override fun onInteractive(interactive: Boolean) {
        logger2.logDebugLazy { "login start" }
        // The handler is registered before startLogin so its id can be passed along; data is
        // either a Throwable (failure) or an AuthUser, and anything else is ignored.
        val id = EventHub.bus.addFunction { id, data: Any?, payload ->
            if (data is Throwable) {
                // Error name is class plus provider, e.g. "LoginAction_fb_fail".
                ErrorReporter.reportException(SdkException(this::class.simpleName + "_" + type.name + "_fail",data.message.toString(),data))
                manager.notifyLoginFail()
            } else if (data is AuthUser) {
                login(
                    user = data,
                    type = type.name
                )
            }
        }
        manager.loginManager.startLogin(id, type)
    }

    companion object {
        private val logger2 = Logger(LoginAction::class)
    }
}
