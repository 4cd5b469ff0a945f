/*
 * Runs two persisted, retrying server steps driven by attribution data: first binding the social
 * conversion, then claiming an invite reward. Each step owns a RetryCycle with a 5-second
 * interval. Its retry callback checks attribution and the stored state, sends an encrypted POST
 * and returns SUSPEND. The dispatch callback then saves success in MmkvStore or reschedules. A
 * successful bind starts the invite step.
 */
package app.core

import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

class SocialRewards {
    private val bindTask = SocialBinder()
    private val inviteTask = InviteRewarder()

    fun bindSocial() {
        bindTask.start()
    }

    fun inviteReward() {
        inviteTask.start()
    }

    // 绑定社交归因
    inner class SocialBinder {
        /** 是否已经绑定成功 */
        val boundFlag: AtomicBoolean by lazy { atomic(MmkvStore.getInstance().getBoolean("social_bound")) }
        private val retryCycle =
            RetryCycle(5.seconds, TimerScheduler.getInstance(), ::retry)

        private fun retry(): RetryCycleState {
            // The !! throws if attribution has no value yet.
            val conv = AppContext.instance.attribution().value!!
            // Binding needs a successful conversion with a non-zero channel type; otherwise the
            // cycle stops.
            if (!(conv.successValue && conv.channelType != 0)) {
                return RetryCycleState.STOP
            }
            if (boundFlag.value) return RetryCycleState.STOP
            bindConversion(conv)
            // What follows is decided in the request callback, which reschedules after one
            // interval on error.
            return RetryCycleState.SUSPEND
        }

        fun start() {
            retryCycle.start()
        }

        private fun bindConversion(conv: AttributionData) {
            val campaign = conv.campaignValue
            val subId = conv.afSub1Value
            val source = conv.mediaSourceValue
            val app = AppContext.instance
            // Campaign, sub id, media source and user id are joined with commas and encrypted as
            // one string.
            val secData = app.run { CryptoUtils.encryptAes("$campaign,$subId,$source,${identity().id()}") }
            val request = ApiRequest("POST", app.apiUrl("/sdk/user/bind"))
            RequestSigner.dispatch(
                request,
                mapOf("data" to secData, "type" to 2),
                4,
                true
            ) { error, _, _ ->
                if (error == null) {
                    // The flag is written to storage before the in-memory copy is set, and then
                    // the invite step is started.
                    MmkvStore.getInstance().putBoolean("social_bound", true)
                    boundFlag.value = true
                    inviteTask.start()
                } else {
                    retryCycle.schedule(retryCycle.interval)
                }
            }
        }
    }

    // 发放邀请奖励
    inner class InviteRewarder {
        /** 状态：0(初始)，1(已计数)，2(成功发放奖励) */
        private val inviteCounter: AtomicInt by lazy { atomic(MmkvStore.getInstance().getInt("social_invite_rewarded")) }
        private val retryCycle =
            RetryCycle(5.seconds, TimerScheduler.getInstance(), ::retry)
        private fun retry(): RetryCycleState {
            val app = AppContext.instance
            val conv = app.attribution().value!!
            // Only channel type 1 qualifies for the invite reward.
            if (!(conv.successValue && conv.channelType == 1)) {
                return RetryCycleState.STOP
            }
            val count = inviteCounter.value
            if (count == 2) {
                return RetryCycleState.STOP
            }
            // State 0 moves to 1 and is saved even before the bind is done, so this step runs at
            // most once.
            if (count == 0) {
                MmkvStore.getInstance().putInt("social_invite_rewarded", 1)
                inviteCounter.value = 1
            }
            // Without a bind the cycle stops, and a later successful bind starts it again.
            if (!bindTask.boundFlag.value) {
                return RetryCycleState.STOP
            }
            sendValidInvite(conv)
            return RetryCycleState.SUSPEND
        }

        fun start() {
            retryCycle.start()
        }

        private fun sendValidInvite(conv: AttributionData) {
            val app = AppContext.instance
            val secData = app.run { CryptoUtils.encryptAes(identity().id()) }
            val request = ApiRequest("POST", app.apiUrl("/sdk/user/validInvite"))
            RequestSigner.dispatch(
                request,
                mapOf("data" to secData),
                4,
                true
            ) { error, _, _ ->
                if (error == null) {
                    // State 2 makes every later retry stop at once.
                    MmkvStore.getInstance().putInt("social_invite_rewarded", 2)
                    inviteCounter.value = 2
                } else {
                    retryCycle.schedule(retryCycle.interval)
                }
            }
        }
    }
}
