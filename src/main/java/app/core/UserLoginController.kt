/*
 * Finishes a platform login. It normalizes the user's id, stores the session fields on
 * AppContext.tracker, fills in a missing registration type in the parsed display-name record, and
 * reports the login. It then asks for an ID token and fetches user info once the token arrives.
 * The success notice is sent either here or later by UserInfoRequest, depending on
 * notifyAfterUserInfo. Subclasses can override onInteractive.
 */
package app.core

open class UserLoginController(
    protected val manager: SessionManager,
    private val callEvent: Int = SdkEvent.Login.ordinal
) {

    companion object {
        private val logger = Logger(UserLoginController::class)
    }

    fun login(user: AuthUser, type: String) {
        EventBus.send(SdkEvent.PlatformLogin.ordinal, 1)
        // Example: a platform id "123" becomes "f:123", which is then used for both uid and the
        // built token.
        val uid = AuthStateStore.normalizeUid(user.getUid())
        logger.logDebugLazy { "handleLoginSuccess,uid=$uid" }
        with(AppContext.tracker) {
            this.uid = uid
            token = manager.buildUserKey(uid)
        }
        logger.logDebugLazy { "handleLoginSuccess,token=" + AppContext.tracker.token }
        val displayName = manager.parseDisplayName(user.getDisplayName()).also {
            // A missing regType is set to the current login type and saved back, so reportLogin
            // below gets type in both positions.
            if (it.regType == null) {
                it.regType = type
                manager.updateDisplayName(it)
            }
        }
        logger.logDebugLazy { "handleLoginSuccess,displayName=$displayName" }
        val useRegion = AppContext.useRegion().value
        val hasRegion = !displayName.region.isNullOrEmpty()
        with(AppContext.tracker) {
            // Region and country are only overwritten when the parsed region is non-empty;
            // otherwise the earlier values stay.
            if (hasRegion) {
                region = displayName.region
                country = displayName.country
            }
            nickname = displayName.originalName
            headUrl = user.getPhotoUrl()
            expiry = user.getRegTime()
        }
        manager.reportLogin(type, displayName.regType ?: type, user.getIsNewUser())
        var notifyAfterUserInfo = true

        // the success notification is skipped only when no region is known and the region must be known first
        if (hasRegion || !useRegion) {
            notifyAfterUserInfo = false
            manager.notifyLoginSuccess(callEvent)
        }

        // The new listener's id is passed to refreshIdToken, and the token string, which may be
        // null, reaches requestUserInfo as data.
        user.refreshIdToken(EventBus.bus.addListener { _, data: String?, _ ->
            UserInfoRequest(manager, callEvent).requestUserInfo(uid,
                data, notifyAfterUserInfo)
        })
    }

    open fun onInteractive(interactive: Boolean) {
        // open to do any thing
    }
}
