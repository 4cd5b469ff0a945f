/*
 * Lists the named SDK events: activity lifecycle callbacks, setup and config, account login and
 * linking, charge flows, social invites, banner and open-app ads, and remote data.
 */
package app.core

// 事件
enum class SdkEvent {
    OnCreate, OnResume, OnPause, OnStop, OnActivityResult, OnBecomeActive,
    Init, AFConversion, RemoteConfig, AbTestConfig, RequestView,
    Login, PlatformLogin, Logout, Link, Unlink,
    ChargeSetCallback,
    Charge, ChargeCan, ChargeRecoverySilent, ChargeRecovery, ChargeProducts,
    ChargeTransactions, ChargeFinished, ChargePlatformTransactions,
    SocialInvite, SocialInviteCount, SocialFrom, SocialInviteReward,
    AdBannerInit, AdBannerShow, AdOpenAppStop,
    RemoteDataSave1, RemoteDataSave2, RemoteDataGet
}
