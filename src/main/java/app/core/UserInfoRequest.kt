/*
 * Fetches the signed-in user's profile from the server after login and applies it. requestUserInfo
 * registers a handler on the EventBus, then posts the request through RequestSigner. On success
 * the handler receives the response's content object paired with the request map; on any failure
 * it receives null. handleContent then fills in region data, reports login success, stores the
 * token and checks the echoed data field. shouldCallback decides whether login success or failure
 * is notified.
 */
package app.core

import kotlinx.serialization.json.JsonObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class UserInfoRequest(private val manager: SessionManager,
                      private val callEvent: Int = SdkEvent.Login.ordinal) {

    companion object {
        private val logger = Logger(UserInfoRequest::class)
    }

    fun requestUserInfo(userId: String, platformIdToken: String?, shouldCallback: Boolean) {
        logger.debug { "request start,uid=$userId" }
        // 用户信息message
        val msg = EventBus.getBus().register<Pair<JsonObject, Map<String, Any>>>(
                Int.MAX_VALUE) { _, data, _ ->
            if (data == null) {
                //请求失败
                if (shouldCallback) {
                    manager.notifyLoginFail(callEvent = callEvent)
                }
            } else {
                handleContent(userId, shouldCallback, data.first, data.second)
            }
        }
        val context = AppContext
        // 请求用户信息
        val request = ApiRequest("POST", context.buildUrl("/sdk/user/info"), Int.MAX_VALUE)
        val map = mapOf<String, Any?>(
                "id_token" to platformIdToken,
                "type" to "login",
                "project_id" to context.project.value,
                "channel" to Config.provider)
        // The request map handed back as reqMap is the one whose time entry handleContent later
        // compares against the response.
        RequestSigner.dispatch(request, map, 7, shouldCallback) { error, response, reqMap ->
            if (error != null) {
                EventBus.send(msg, data = null)
            } else {
                val jsonObj = response!!.getJsonBody()!!
                // 提取代表用户数据的json对象
                val content = JsonUtils.getObject(jsonObj, "content")
                if (content == null) {
                    val sdkException = SdkException("requestUserInfo_fail", "content empty")
                    ErrorReporter.reportException(sdkException)
                    // 回调请求失败
                    EventBus.send(msg, data = null)
                } else {
                    EventBus.send(msg, data = content to reqMap)
                }
            }
        }
    }

    /**
     * 解析服务器返回的用户信息
     */
    private fun handleContent(userId: String, shouldCallback: Boolean, content: JsonObject, reqMap: Map<String, Any?>) {
        val context = AppContext
        // 判断用户ID是否重置
        if (userId != context.user.userId) {
            return
        }

        logger.debug { "handleContent,content=$content" }
        // 设置上下区域属性
        val apiRegion = JsonUtils.getString(content, "api_region") ?: ""
        val country = JsonUtils.getString(content, "country") ?: ""
        // Region and country are filled only when the region is empty, so an existing region is
        // never overwritten. The stored display name is patched the same way and then persisted.
        if (context.user.region.isNullOrEmpty()) {
            context.user.region = apiRegion
            context.user.country=country
            // 修补displayName region
            manager.loginManager.currentUser?.let {
                val displayName = manager.parseDisplayName(it.getDisplayName())
                if (displayName.region.isNullOrEmpty()) {
                    displayName.region = apiRegion
                    displayName.country=country
                    // 持久化
                    manager.updateDisplayName(displayName)
                }
            }
        }
        // 登录完成了可以回调了,即使后面token设置不成功也可以完成回调
        if (shouldCallback) {
            // Success is reported before the token and data checks, so a later exit can still
            // follow a success callback.
            manager.notifyLoginSuccess(callEvent)
        }

        // 保存token(可能有可能无)
        val token = JsonUtils.getString(content, "token")
        if (token?.isNotEmpty() == true) {
            context.user.token = token
        }
        val data = JsonUtils.getString(content, "data")
        if (data != null) {
            val time = reqMap["time"].toString()
            // The data string must echo the request's time as its first item and "1" as its
            // second; a missing second item counts as "1". For example, time 1700 with items
            // [1700, 0] fails, so the error is reported and the app exits after three seconds. If
            // there is no data field, the check is skipped.
            val pairs = RequestSigner.parseList(data)
            // 第一个字段返回的时间戳;第二个字段返回的status
            val status = pairs.getOrElse(1) { "1" }
            if (time != pairs.getOrNull(0) || status != "1") {
                // data[1]异常, 上报错误, 3秒后程序退出
                val sdkException = SdkException("userInfoHandleContent_fail", "data[status]!=1")
                ErrorReporter.reportException(sdkException)
                logger.info { "exit" }
                Timer.scheduleDelayed(3.0.toDuration(DurationUnit.SECONDS)) { CryptoUtils.exitApp() }
                return
            }
        }
        val notice: String? = JsonUtils.getString(content, "notice")
        // An is_force_notice of 1 makes the notice forced. A missing value defaults to 0, which
        // means not forced.
        val forceNotice = JsonUtils.getLongOr(content, "is_force_notice", 0)
        if (!notice.isNullOrEmpty()) {
            AppSetup.showMessage(notice, forceNotice == 1L)
        }

    }
}
