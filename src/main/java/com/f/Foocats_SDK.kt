/*
 * Turns each public SDK call into a message for one of two hubs. Ad calls go to AdEventHub; init,
 * login, charge, social, review and A/B config calls go to EventHub, keyed by the ordinal of an
 * SdkEvent constant. Calls use three styles: send carries a payload and no reply, request carries
 * only a reply callback, and register carries a payload plus a callback. Most overloads fill in
 * defaults and chain into one full form. For example, bannerAdInit(pname) goes to the
 * four-argument form with an empty unionId and BottomCenter, which goes to the list form.
 * JvmStatic with the file-level JvmName exposes each member to Java as a static method.
 */
@file:JvmName("Foocats_SDKKt")
@file:JvmMultifileClass

package com.f

import com.f.a.Foocats_BannerOptions
import com.f.a.Foocats_ChargeOptions
import com.f.a.Foocats_DataCharge
import com.f.a.Foocats_DataChargeProduct
import com.f.a.Foocats_DataInit
import com.f.a.Foocats_DataLogin
import com.f.a.Foocats_DataSocialFrom
import com.f.a.Foocats_InitOptions
import com.f.a.Foocats_InterShowOptions

import app.core.AdEventHub
import app.core.AdLoader
import app.core.ApiEndpoints
import app.core.AppSetup
import app.core.EventHub
import app.core.SdkEvent
import app.core.SignInProviders
import app.core.SocialInviteInfo
import app.core.ThreadUtil
import app.core.VideoAdEvent

import io.github.aakira.napier.Napier

object Foocats_SDK {

    /**
     * Kotlin runs this block when the object is first initialized, so the first access to any
     * member requests mainSDKInit before that member's body runs; whether setup has finished by
     * then depends on runOnMain and the calling thread.
     */
    init {
        // Platform setup runs on the main thread once the SDK object is loaded.
        ThreadUtil.instance.runOnMain(::mainSDKInit)
    }

    @JvmStatic
    fun abtestConfig(fn: (ret: Int, msg: String, config: Map<String, String>?) -> Unit) {
        Napier.d(tag = this::class.simpleName) { "abtestConfig" }
        // EventHub routes by the Int ordinal of the SdkEvent constant, not by the enum value
        // itself; the same pattern holds for every EventHub call below.
        EventHub.request(SdkEvent.AbTestConfig.ordinal, fn)
    }

    //广告
    @JvmStatic
    fun appOpenAdLoad() {
        // Preloads with the empty default union id and false; the reply only logs unionId and ret,
        // so the caller learns nothing about the result.
        AdEventHub.dispatchEvent(VideoAdEvent.VideoPreload, AdLoader.PreloadRequest(DEFAULT_UNION_ID, false)) { ret, msg, unionId ->
            Napier.i(
                tag = "appOpenAdLoad",
                message = { "unionId=$unionId,ret=$ret" })
        }
    }

    @JvmStatic
    fun appOpenAdStart(fn: (ret: Int, msg: String, pname: String?) -> Unit) {
        // The caller's callback still gets the outcome, and the placement name defaults to
        // "start".
        appOpenAdStart("start", fn)
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, fn: (ret: Int, msg: String, pname: String?) -> Unit) {
        // The third ShowRequest argument is fixed to true here, the slot that fullVideoAdShow
        // fills from options.skipLoading.
        AdEventHub.dispatchEvent(VideoAdEvent.VideoShow, AdLoader.ShowRequest(
            DEFAULT_UNION_ID,
            pname,
            true
        ), fn)
    }

    @JvmStatic
    fun appOpenAdStop() {
        EventHub.send(SdkEvent.AdOpenAppStop.ordinal)
    }

    @JvmStatic
    fun bannerAdFitHeightPx(): Int {
        return AdEventHub.bannerFitHeightPx()
    }

    @JvmStatic
    fun bannerAdInit(pname: String) {
        // Passes an empty unionId as a literal rather than DEFAULT_UNION_ID, with BottomCenter and
        // no color, so null reaches setColor.
        bannerAdInit(pname, "", Foocats_BannerOptions.Position.BottomCenter)
    }

    @JvmStatic
    fun bannerAdInit(pname: String, unionId: String) {
        bannerAdInit(pname, unionId, Foocats_BannerOptions.Position.BottomCenter)
    }

    @JvmStatic
    fun bannerAdInit(pname: String, unionId: String, color: Int) {
        bannerAdInit(pname, unionId, Foocats_BannerOptions.Position.BottomCenter, color)
    }

    @JvmStatic
    fun bannerAdInit(pname: String, unionId: String, position: Foocats_BannerOptions.Position, color: Int? = null) {
        // Builds exactly one options entry, so this form always yields a one-element list.
        val bannerOption = Foocats_BannerOptions.Builder(pname, unionId).setPosition(position)
            .setColor(color).build()
        bannerAdInit(listOf(bannerOption))
    }

    @JvmStatic
    fun bannerAdInit(list: List<Foocats_BannerOptions>) {
        // Every bannerAdInit overload ends here, and the whole list travels as a single payload.
        EventHub.send(SdkEvent.AdBannerInit.ordinal, list)
    }

    @JvmStatic
    fun bannerAdShow(pname: String) {
        // Wraps the single name into a one-element list so both show forms share one event.
        bannerAdShow(listOf(pname))
    }

    @JvmStatic
    fun bannerAdShow(pnames: List<String>) {
        EventHub.send(SdkEvent.AdBannerShow.ordinal, pnames)
    }

    @JvmStatic
    fun chargeFinish(orderSn: String) {
        Napier.d(tag = this::class.simpleName) { "chargeFinish" }
        EventHub.send(SdkEvent.ChargeFinished.ordinal, orderSn)
    }

    @JvmStatic
    fun chargeRecovery() {
        Napier.d(tag = this::class.simpleName) { "chargeRecovery" }
        // Any ret other than 1 shows msg as a toast, so 1 is the only code treated as success; the
        // dialog is dismissed for every ret.
        EventHub.request(SdkEvent.ChargeRecovery.ordinal) { ret, msg, _: Any? ->
            if (ret != 1) {
                AppSetup.showToast(msg)
            }
            AppSetup.dismissDialog()
        }
    }

    @JvmStatic
    fun charge(productId: String) {
        charge(Foocats_ChargeOptions(productId))
    }

    @JvmStatic
    fun charge(
        options: Foocats_ChargeOptions
    ) {
        Napier.d(tag = this::class.simpleName) { "charge" }
        // Handles the result the same way as chargeRecovery, but with register so the options go
        // along as payload; the caller receives no callback from this method.
        EventHub.register(SdkEvent.Charge.ordinal, options) { ret, msg, _: Any? ->
            if (ret != 1) {
                AppSetup.showToast(msg)
            }
            AppSetup.dismissDialog()
        }
    }

    @JvmStatic
    fun chargeSetCallback(fn: (ret: Int, msg: String, dataCharge: Foocats_DataCharge?) -> Unit) {
        Napier.d(tag = this::class.simpleName) { "chargeSetCallback" }
        // The callback is the payload of a send here, not a reply handler for this call.
        EventHub.send(SdkEvent.ChargeSetCallback.ordinal, fn)
    }

    @JvmStatic
    fun chargeProducts(list: List<String>, fn: (ret: Int, msg: String, list: List<Foocats_DataChargeProduct>?) -> Unit) {
        Napier.d(tag = this::class.simpleName) { "chargeProducts" }
        EventHub.register(SdkEvent.ChargeProducts.ordinal, list, fn)
    }

    @JvmStatic
    fun customLogin(
        type: String,
        fn: (ret: Int, msg: String, dataLogin: Foocats_DataLogin?) -> Unit
    ) {
        // The null chargeFn means no charge callback is sent.
        customLogin(type, fn, null)
    }

    @JvmStatic
    fun customLogin(
        type: String,
        fn: (ret: Int, msg: String, dataLogin: Foocats_DataLogin?) -> Unit,
        chargeFn: ((ret: Int, msg: String, dataCharge: Foocats_DataCharge?) -> Unit)?
    ) {
        Napier.d(tag = this::class.simpleName) { "customLogin" }
        // The login type string is the payload; login passes null and customLoginToken passes
        // "token" for the same event.
        EventHub.register(SdkEvent.Login.ordinal, type, fn)
        // A null chargeFn sends nothing, rather than sending a null callback.
        if (null != chargeFn) {
            chargeSetCallback(chargeFn)
        }
    }

    @JvmStatic
    fun customLoginToken(fn: (ret: Int, msg: String, dataLogin: Foocats_DataLogin?) -> Unit) {
        customLoginToken(fn, null)
    }

    @JvmStatic
    fun customLoginToken(
        fn: (ret: Int, msg: String, dataLogin: Foocats_DataLogin?) -> Unit,
        chargeFn: ((ret: Int, msg: String, dataCharge: Foocats_DataCharge?) -> Unit)?
    ) {
        Napier.d(tag = this::class.simpleName) { "customLoginToken" }
        EventHub.register(SdkEvent.Login.ordinal, "token", fn)
        if (null != chargeFn) {
            chargeSetCallback(chargeFn)
        }
    }


    @JvmStatic
    fun fullVideoAdPreload() {
        fullVideoAdPreload(DEFAULT_UNION_ID)
    }

    @JvmStatic
    fun fullVideoAdPreload(unionId: String) {
        Napier.d(tag = this::class.simpleName) { "fullVideoAdPreload-$unionId" }
        // The unionId is given both as the hub key and inside the request, so each union id is
        // addressed separately.
        AdEventHub.dispatchFullVideoEvent(unionId, VideoAdEvent.VideoPreload, AdLoader.PreloadRequest(
            unionId,
            false
        )) { ret, msg, _ ->
            Napier.i(
                tag = "fullVideoAdPreload",
                message = { "unionId=$unionId,ret=$ret" })
        }
    }

    @JvmStatic
    fun fullVideoAdShow(pname: String, fn: (ret: Int, msg: String, pname: String?) -> Unit) {
        fullVideoAdShow(DEFAULT_UNION_ID, pname, fn)
    }

    @JvmStatic
    fun fullVideoAdShow(
        unionId: String,
        pname: String,
        fn: (ret: Int, msg: String, pname: String?) -> Unit
    ) {
        // Uses a default-constructed Foocats_InterShowOptions, so skipLoading takes that class's
        // default.
        fullVideoAdShow(unionId, pname, Foocats_InterShowOptions(), fn)
    }

    @JvmStatic
    fun fullVideoAdShow(
        unionId: String,
        pname: String,
        options: Foocats_InterShowOptions,
        fn: (ret: Int, msg: String, pname: String?) -> Unit
    ) {
        Napier.d(tag = this::class.simpleName) { "fullVideoAdShow-$unionId" }
        AdEventHub.dispatchFullVideoEvent(unionId, VideoAdEvent.VideoShow, AdLoader.ShowRequest(
            unionId,
            pname,
            options.skipLoading
        ), fn)
    }

    @JvmStatic
    fun fullVideoAdShow(
        unionId: String,
        pname: String,
        skipLoading: Boolean,
        fn: (ret: Int, msg: String, pname: String?) -> Unit
    ) {
        // Wraps the flag in options so this form funnels into the options overload.
        fullVideoAdShow(unionId, pname, Foocats_InterShowOptions(skipLoading), fn)
    }

    @JvmStatic
    fun getLinkedList(): List<String> {
        // Returns the SignInProviders list directly, with no event round trip.
        return SignInProviders.linkedList()
    }

    @JvmStatic
    fun init(appv: String, fn: (ret: Int, msg: String, dataInit: Foocats_DataInit?) -> Unit) {
        // Only the app version is set; other init options keep their defaults.
        val options = Foocats_InitOptions(appv)
        init(options, fn)
    }

    @JvmStatic
    fun init(
        options: Foocats_InitOptions,
        fn: (ret: Int, msg: String, dataInit: Foocats_DataInit?) -> Unit
    ) {
        Napier.d(tag = this::class.simpleName) { "init" }
        EventHub.register(SdkEvent.Init.ordinal, options, fn)
    }

    @JvmStatic
    fun link(type: String, fn: (ret: Int, msg: String, dataLogin: Foocats_DataLogin?) -> Unit) {
        link(type, false, fn)
    }

    @JvmStatic
    fun link(type: String, shouldSwitch: Boolean, fn: (ret: Int, msg: String, dataLogin: Foocats_DataLogin?) -> Unit) {
        Napier.d(tag = this::class.simpleName) { "link" }
        // Type and shouldSwitch travel as one Pair; the two-argument link passes false.
        EventHub.register(SdkEvent.Link.ordinal, Pair(type, shouldSwitch), fn)
    }

    @JvmStatic
    fun login(fn: (ret: Int, msg: String, dataLogin: Foocats_DataLogin?) -> Unit) {
        login(fn, null)
    }

    @JvmStatic
    fun login(
        fn: (ret: Int, msg: String, dataLogin: Foocats_DataLogin?) -> Unit,
        chargeFn: ((ret: Int, msg: String, dataCharge: Foocats_DataCharge?) -> Unit)?
    ) {
        Napier.d(tag = this::class.simpleName) { "login" }
        // A null payload is what separates a plain login from customLogin's typed ones.
        EventHub.register(SdkEvent.Login.ordinal, null, fn)
        if (null != chargeFn) {
            chargeSetCallback(chargeFn)
        }
    }

    @JvmStatic
    fun logout(fn: (ret: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = this::class.simpleName) { "logout" }
        EventHub.register(SdkEvent.Logout.ordinal, null, fn)
    }

    @JvmStatic
    fun pushEvent(event: String, data: Map<String, Any>) {
        Napier.d(tag = this::class.simpleName) { "pushEvent-$event" }
        // Bypasses both hubs and writes straight to the ApiEndpoints cache; there is no callback,
        // so failures are not reported here.
        ApiEndpoints.instance.cache.pushEvent(event, data)
    }

    @JvmStatic
    fun requestReview(fn: (ret: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = this::class.simpleName) { "requestReview" }
        EventHub.request(SdkEvent.RequestView.ordinal, fn)
    }

    @JvmStatic
    fun rewardAdPreload() {
        rewardAdPreload(DEFAULT_UNION_ID, null)
    }

    @JvmStatic
    fun rewardAdPreload(unionId: String) {
        rewardAdPreload(unionId, null)
    }

    @JvmStatic
    fun rewardAdPreload(fn: (ret: Int, msg: String, pname: String?) -> Unit) {
        rewardAdPreload(DEFAULT_UNION_ID, fn)
    }

    @JvmStatic
    fun rewardAdPreload(unionId: String, fn: ((ret: Int, msg: String, pname: String?) -> Unit)? = null) {
        Napier.d(tag = this::class.simpleName) { "rewardAdPreload-$unionId" }
        // The wrapper calls fn only when it is non-null, so the overloads without a callback still
        // hand the hub a lambda.
        AdEventHub.dispatchRewardVideoEvent(unionId, VideoAdEvent.VideoPreload, AdLoader.PreloadRequest(
            unionId,
            false
        )) { ret, msg, s ->
            fn?.invoke(ret, msg, s)
        }
    }

    @JvmStatic
    fun rewardAdShow(pname: String, fn: (ret: Int, msg: String, pname: String?) -> Unit) {
        rewardAdShow(DEFAULT_UNION_ID, pname, fn)
    }

    @JvmStatic
    fun rewardAdShow(
        unionId: String,
        pname: String,
        fn: (ret: Int, msg: String, pname: String?) -> Unit
    ) {
        Napier.d(tag = this::class.simpleName) { "rewardAdShow-$unionId" }
        // ShowRequest gets only two arguments here, unlike the app-open and full video show calls
        // that pass a third.
        AdEventHub.dispatchRewardVideoEvent(unionId, VideoAdEvent.VideoShow, AdLoader.ShowRequest(
            unionId,
            pname
        ), fn)
    }

    @JvmStatic
    fun socialFrom(fn: (ret: Int, msg: String, dataFrom: Foocats_DataSocialFrom?) -> Unit) {
        Napier.d(tag = this::class.simpleName) { "socialFrom" }
        EventHub.request(SdkEvent.SocialFrom.ordinal, fn)
    }

    @JvmStatic
    fun socialInvite(type: String, fn: (ret: Int, msg: String, data: Any?) -> Unit) {
        socialInvite(type, null, null, fn)
    }

    @JvmStatic
    fun socialInvite(type: String, name: String, fn: (ret: Int, msg: String, data: Any?) -> Unit) {
        socialInvite(type, name, null, fn)
    }

    @JvmStatic
    fun socialInvite(type: String, name: String?, ext: String?, fn: (ret: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = this::class.simpleName) { "socialInvite" }
        // The name and ext arguments may be null; the shorter overloads pass null for whichever
        // they lack, and all three values go as one SocialInviteInfo.
        EventHub.register(SdkEvent.SocialInvite.ordinal, SocialInviteInfo(type, name, ext), fn)
    }

    @JvmStatic
    fun socialInviteCount(fn: (ret: Int, msg: String, cnt: Int?) -> Unit) {
        socialInviteCount(null, fn)
    }

    @JvmStatic
    fun socialInviteCount(name: String?, fn: (ret: Int, msg: String, cnt: Int?) -> Unit) {
        Napier.d(tag = this::class.simpleName) { "socialInviteCount" }
        // The name may be null, as the one-argument overload passes.
        EventHub.register(SdkEvent.SocialInviteCount.ordinal, name, fn)
    }

    @JvmStatic
    fun socialInviteReward() {
        Napier.d(tag = this::class.simpleName) { "socialInviteReward" }
        // This is a fire-and-forget send with no payload or callback, so the caller cannot tell
        // whether a reward was granted.
        EventHub.send(SdkEvent.SocialInviteReward.ordinal)
    }

    @JvmStatic
    fun unlink(type: String, fn: (ret: Int, msg: String, data: Any?) -> Unit) {
        Napier.d(tag = this::class.simpleName) { "unlink" }
        EventHub.register(SdkEvent.Unlink.ordinal, type, fn)
    }

    /**
     * Visible only within the module, and it only logs; it does not trigger the platform setup
     * queued in init.
     */
    internal fun initialize() {
        Napier.i { "${Foocats_SDK::class.simpleName}::initialize" }
    }

}

/**
 * The empty union id is the default for the app-open, full video and reward ad overloads;
 * bannerAdInit passes its own empty literal instead.
 */
private const val DEFAULT_UNION_ID = ""
