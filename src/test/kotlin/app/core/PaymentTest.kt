package app.core

import com.android.billingclient.api.BillingClient
import com.f.Foocats_SDK
import com.f.a.Foocats_ChargeOptions
import com.f.a.Foocats_DataCharge
import com.f.a.Foocats_DataChargeProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.backend.PayBackend
import standin.backend.SdkBackend
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The payment jobs as a game runs them (logged in as a guest, through Foocats_SDK), against the
 * Play Billing and backend stand-ins, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Successful deliveries in order; texts holds each delivery's message at the same index.
     */
    private val delivered = CopyOnWriteArrayList<Foocats_DataCharge>()
    private val texts = CopyOnWriteArrayList<String>()
    /**
     * Path of the verify request, which several tests count or check by region.
     */
    private val verify = "/sdk/api/response/100"

    @Before
    fun setUp() {
        BillingClient.testReset()
        PayBackend.reset()
        SdkBackend.calls.clear()
        SdkHarness.init()
        // Logs in only when no session is left from an earlier test.
        if (!ApiEndpoints.tracker.isLoggedIn) SdkHarness.guestLogin()
    }

    /** chargeSetCallback; billing connected, then the silent recovery has run. */
    private fun setCallback() {
        // Only answers with ret 1 and data are recorded; failures leave both lists untouched.
        Foocats_SDK.chargeSetCallback { ret, msg, data -> if (ret == 1 && data != null) delivered.add(data.also { texts.add(msg) }) }
        SdkHarness.await { AppContext.retryCount == 1 }
        SdkHarness.idle()
    }

    private fun pay(options: Foocats_ChargeOptions): Foocats_DataCharge {
        val before = delivered.size
        BillingClient.testPayNext(options.productId)
        Foocats_SDK.charge(options)
        // Returns the last delivery made after this call; drop(before) ignores earlier ones.
        return SdkHarness.await { delivered.drop(before).lastOrNull() }.also { dismissed() }
    }

    private fun finish(orderSn: String) {
        Foocats_SDK.chargeFinish(orderSn)
        // Waits until the backend has been notified of the order.
        SdkHarness.await { orderSn in PayBackend.notified }
    }

    private fun dismissed() = SdkHarness.await { !LoadingDialog.instance.isShowing }

    private fun toastOf(call: () -> Unit): String {
        // Resets first, so the toast that is read is the one this call made.
        ShadowToast.reset()
        call()
        return SdkHarness.await { ShadowToast.getTextOfLatestToast() }.also { dismissed() }
    }

    private fun text(key: ResTextKey) = AppSetup.localize(key)

    @Test
    fun setCallbackConnectsAndRecoversOwnedPurchasesSilently() {
        // paid in an earlier session, without an order: verified in the user's country (us), redirected to sg
        BillingClient.testOwn("coins_100", "^0.99^USD^us")
        setCallback()
        val charge = SdkHarness.await { delivered.firstOrNull() }
        // A consumable product reports type 1 and the Success text.
        assertEquals(listOf("coins_100", 1, text(ResTextKey.Success)), listOf(charge.productId, charge.productType, texts[0]))
        // The order is created in sg after the redirect, so its number starts with sg.
        assertTrue(charge.orderSn.startsWith("sg"))
        // Verify ran twice: first in the purchase's region, us, then in sg.
        assertEquals(listOf("us", "sg"), SdkBackend.callsTo(verify).map { it.region })
        // Products were fetched from the backend once.
        assertEquals(1, SdkBackend.callsTo("/sdk/api/product").size)
    }

    @Test
    fun chargeUnpaidShowsTheCancelText() {
        setCallback()
        assertEquals(text(ResTextKey.ChargeTransactionCancel), toastOf { Foocats_SDK.charge("coins_100") })
        assertTrue(delivered.isEmpty())
    }

    @Test
    fun chargePaidIsVerifiedAndDelivered() {
        setCallback()
        val plain = pay(Foocats_ChargeOptions("coins_100"))
        // Without ext, the delivered consume_ext is empty, not null.
        assertEquals("", plain.consume_ext)
        finish(plain.orderSn)
        val withExt = pay(Foocats_ChargeOptions("coins_100", "role=7"))
        assertEquals("role=7", withExt.consume_ext)
        assertEquals(withExt.orderSn, PayBackend.orders.values.single { it.ext == "role=7" }.orderSn)
        // Exactly one /sdk/api/request call was made in this test, and it carried role=7.
        assertEquals("role=7", SdkBackend.callsTo("/sdk/api/request").single().params["ext"])
    }

    @Test
    fun chargeFinishConsumesAndNotifiesUntilItSucceeds() {
        setCallback()
        val charge = pay(Foocats_ChargeOptions("coins_100", "x"))
        // Before finishing, the paid purchase is still owned.
        assertEquals(1, BillingClient.testOwnedPurchases().size)
        // The next notify is refused once.
        SdkBackend.failNext("/sdk/api/modNotify", 1)
        Foocats_SDK.chargeFinish(charge.orderSn)
        // Consumption happens even though the notify was refused.
        SdkHarness.await { BillingClient.testOwnedPurchases().isEmpty() }
        // the refused notify is retried from its notify_record row every 10 s
        SdkHarness.await { SdkHarness.passSeconds(1); charge.orderSn in PayBackend.notified }
        // Two notify calls, both in sg: the refused one and its retry.
        assertEquals(listOf("sg", "sg"), SdkBackend.callsTo("/sdk/api/modNotify").map { it.region })
    }

    @Test
    fun chargeRecoveryDeliversOwnedPurchases() {
        setCallback()
        // Owned without an order number; chargeRecovery verifies and delivers it.
        BillingClient.testOwn("coins_100", "^0.99^USD^sg")
        Foocats_SDK.chargeRecovery()
        assertEquals("coins_100", SdkHarness.await { delivered.firstOrNull() }.productId)
        dismissed()
    }

    @Test
    fun chargeProductsAnswersInTheOrderAskedAndAnEmptyListAtOnce() {
        // The price is in micros: 4_990_000 is 4.99, formatted as EUR 4.99.
        BillingClient.setTestProduct("vip_month", BillingClient.ProductType.SUBS, 4_990_000L, "EUR")
        setCallback()
        val products = SdkHarness.answer<List<Foocats_DataChargeProduct>?> { Foocats_SDK.chargeProducts(listOf("vip_month", "coins_100"), it) }
        assertEquals(1, products.first)
        // Products come back in the order asked.
        assertEquals(
            """[{"productId":"vip_month","money":"EUR 4.99","num":"4.99","currency":"EUR"},{"productId":"coins_100","money":"$0.99","num":"0.99","currency":"USD"}]""",
            Foocats_DataChargeProduct.encode(products.third!!)
        )
        // An empty list answers success with an empty list.
        assertEquals(Triple(1, text(ResTextKey.Success), emptyList<Foocats_DataChargeProduct>()),
            SdkHarness.answer<List<Foocats_DataChargeProduct>?> { Foocats_SDK.chargeProducts(emptyList(), it) })
        assertEquals(1, SdkHarness.answer<List<Foocats_DataChargeProduct>?> { Foocats_SDK.chargeProducts(listOf("coins_100"), it) }.third!!.size)
    }

    @Test
    fun verifyStatusesWithAndWithoutNotifyUrl() {
        setCallback()
        // has_notify_url: the server delivers too, so the purchase is consumed at once
        PayBackend.hasNotifyUrl = true
        pay(Foocats_ChargeOptions("coins_100", "a"))
        SdkHarness.await { BillingClient.testOwnedPurchases().isEmpty() }
        PayBackend.hasNotifyUrl = false
        // no notify url, order already notified (status 1): consumed, not delivered again
        val order = PayBackend.newOrder("sg", "coins_100", "b").also { PayBackend.notified.add(it.orderSn) }
        // The purchase string starts with the order number of an order that was already notified.
        BillingClient.testOwn("coins_100", "${order.orderSn}^0.99^USD^sg")
        Foocats_SDK.chargeRecovery()
        SdkHarness.await { BillingClient.testOwnedPurchases().isEmpty() }
        dismissed()
        // a product the server does not sell (status 0): invalid, consumed
        BillingClient.testOwn("gems_1", "^0.99^USD^sg")
        // An unknown product gets the invalid text toasted, and the purchase is consumed.
        assertEquals(text(ResTextKey.ChargeTransactionInvalid), toastOf { Foocats_SDK.chargeRecovery() })
        assertTrue(BillingClient.testOwnedPurchases().isEmpty())
        // Only the first purchase, the one with the notify url, was delivered.
        assertEquals(1, delivered.size)
    }

    @Test
    fun failedVerifyIsRetried() {
        setCallback()
        // The next verify is refused once, so the purchase waits for a retry.
        SdkBackend.failNext(verify, 1)
        BillingClient.testOwn("coins_100", "^0.99^USD^sg")
        // The delay text is shown while the verify waits.
        assertEquals(text(ResTextKey.ChargeNotifyDelay), toastOf { Foocats_SDK.chargeRecovery() })
        // retried every 30 s
        SdkHarness.await { SdkHarness.passSeconds(5); delivered.firstOrNull() }
        // Two verify calls: the refused one and the retry that delivered.
        assertEquals(2, SdkBackend.callsTo(verify).size)
    }

    @Test
    fun consumableNonConsumableAndSubscription() {
        BillingClient.setTestProduct("vip_month", BillingClient.ProductType.SUBS, 4_990_000L)
        setCallback()
        val once = pay(Foocats_ChargeOptions("remove_ads", "c"))
        val sub = pay(Foocats_ChargeOptions("vip_month", "d"))
        // Types are 2 for the one-off product and 3 for the subscription.
        assertEquals(listOf(2, 3), listOf(once.productType, sub.productType))
        // A delivered subscription is in effect, with a positive expiry.
        assertTrue(sub.is_effect && sub.expires > 0)
        finish(once.orderSn)
        finish(sub.orderSn)
        // acknowledged, not consumed: still owned
        SdkHarness.await { BillingClient.testOwnedPurchases().takeIf { it.size == 2 }?.all { it.isAcknowledged } }
        // finished ones are not verified or delivered again
        Foocats_SDK.chargeRecovery()
        dismissed()
        // Recovery neither delivered nor verified the two finished purchases again.
        assertEquals(2, delivered.size)
        assertEquals(2, SdkBackend.callsTo(verify).size)
    }
}
