package app.core

interface SessionTracker {
    fun track(type: PushProvider, event: Int)
    fun track(event: Int)
    fun getUserId(): String
    fun getSessionId(): String
    fun getLastSession(): Pair<Long, Boolean>
    fun reset()
    fun getToken(): String
    /**
     * Nullable, so callers must handle a third answer besides true and false.
     */
    fun isLoggedIn(): Boolean?
}
