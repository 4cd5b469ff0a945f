/*
 * Names result and UI text keys, and each constant carries the resource label used to look up its
 * text. ResultCode is another name for the same enum.
 */
package app.core

typealias ResultCode = ResTextKey

/**
 * Labels are not unique. LoginNoSupport, LinkSystemNotSupport, AdNotSupport and ChargeNotSupport
 * share res_text_not_support, and AppParamsError and ChargeParamsError share
 * res_text_params_error, so a label cannot be mapped back to a single constant.
 */
enum class ResTextKey(val label: String) {
    UIUpdateTitle("res_text_ui_update_title"),
    UIButtonOK("res_text_ui_button_ok"),
    UIButtonCancel("res_text_ui_button_cancel"),
    UINoticeTitle("res_text_ui_notice_title"),
    Unknown("res_text_unknown"),
    Success("res_text_success"),
    Fail("res_text_fail"),
    AppParamsError("res_text_params_error"),
    LoginFail("res_text_login_fail"),
    LoginCancel("res_text_login_cancel"),
    LoginNoSupport("res_text_not_support"),
    LinkAlready("res_text_link_already"),
    LinkSystemNotSupport("res_text_not_support"),
    LinkTypeInValid("res_text_link_type_invalid"),
    AdNotSupport("res_text_not_support"),
    AdFail("res_text_ad_fail"),
    AdRewardFail("res_text_ad_reward_fail"),
    AdAppOpenStop("res_text_ad_app_open_stop"),
    ChargeNotSupport("res_text_not_support"),
    ChargeParamsError("res_text_params_error"),
    ChargeProductFail("res_text_charge_product_fail"),
    ChargeProductError("res_text_charge_product_error"),
    ChargeOrderFail("res_text_charge_order_fail"),
    ChargeTransactionInvalid("res_text_charge_transaction_invalid"),
    ChargeTransactionCancel("res_text_charge_transaction_cancel"),
    ChargeTranscationOwned("res_text_charge_transaction_owned"),
    ChargeTransactionPending("res_text_charge_transaction_pending"),
    ChargeTransactionFail("res_text_charge_transaction_fail"),
    /**
     * Uses the general time-out label rather than one specific to charges.
     */
    ChargeTransactionTimeout("res_text_time_out"),
    ChargeNotifyDelay("res_text_charge_notify_delay"),
}
