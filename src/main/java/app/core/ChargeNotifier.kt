/*
 * Records verified charges, passes them to the app callback on the main thread, and keeps telling
 * the server about each order until a send succeeds. notifyCharge checks notify_record on the
 * charge store's queue and reaches recordCharge only for orders with no row yet. recordCharge
 * holds the transaction in pendingOrders until removeOrder executes it. removeOrder then hands the
 * order to the retry queue, which saves it at status 0 and sends it. start() must run for the
 * ten-second cycle that resends rows still at status 0.
 */
package app.core

import com.f.a.Foocats_DataCharge
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.atomicfu.atomic

class ChargeNotifier(private val manager: ChargeManager) {
    companion object {
        private val logger = Logger(ChargeNotifier::class)
    }

    /**
     * Filled only when recordCharge gets shouldRecord true and emptied by removeOrder. A second
     * record for the same orderSn replaces the earlier transaction.
     */
    private val pendingOrders = mutableMapOf<String, Transaction>() // key=orderSn, value=Transaction
    private val retryQueue = NotifyRetryQueue(manager.chargeStore, manager.chargeData)

    fun start() {
        logger.logDebugLazy { "startNotifyServer" }
        retryQueue.start()
    }

    fun notifyCharge(tran: Transaction, result: ChargeVerifyHandler.VerifyResult) {
        val workQueue = this.manager.chargeStore
        val db = this.manager.chargeData

        // The handler is registered before the query, so the send from the queue always has a
        // listener. Null data means the order was already notified and nothing is recorded; any
        // value records it.
        val eventId = EventHub.bus.register { _, o: Int?, _ ->
            if (o == null) return@register
            this.recordCharge(tran, result, shouldRecord = true)
        }
        workQueue.runNow {
            val record = db.queryRow("select order_sn from notify_record where order_sn = ?", result.orderSn)

            if (record != null && record.isNotEmpty()) {
                logger.logInfoLazy { "ChargeNotifyManager, already notified in client,order=${result.orderSn}" }
                if (tran.isFinished)
                    MmkvStore.getInstance().putBoolean(CacheKeys.instance.getTranKey(tran), true)
                EventHub.send(eventId, data = null)
            } else {
                EventHub.send(eventId, data = 1)
            }
        }
    }

    fun recordCharge(tran: Transaction, result: ChargeVerifyHandler.VerifyResult, shouldRecord: Boolean) {
        if (shouldRecord) pendingOrders[result.orderSn] = tran
        val charge = Foocats_DataCharge(
            result.orderSn,
            result.ext ?: "",
            tran.orderId,
            result.productType,
            result.expires ?: 0L,
            result.isEffect
        )
        // The callback is read on the main thread at send time. If none is set, the charge is
        // built but goes nowhere.
        ThreadUtil.instance.postToMain {
            val cached = ApiEndpoints.instance.reportCallback.value
            @Suppress("UNCHECKED_CAST")
            (cached as Function3<Int, String, Foocats_DataCharge, Unit>?)?.invoke(1, AppSetup.localize(
                ResTextKey.Success), charge)
        }
    }

    /**
     * The order goes to the retry queue even when no pending transaction matches. In that case the
     * server is still notified and null is returned.
     */
    fun removeOrder(orderSn: String): Transaction? {
        val removed = pendingOrders[orderSn]
        if (removed != null) {
            removed.execute()
            pendingOrders.remove(orderSn)
        }
        retryQueue.addOrder(orderSn)
        return removed
    }

    private class NotifyRetryQueue(private val workQueue: Scheduler, private val db: SqlDatabase) {
        private val retryCycle = RetryCycle(
            10.0.toDuration(DurationUnit.SECONDS),
            workQueue,
            ::retry
        )

        fun start() {
            retryCycle.start()
        }

        fun addOrder(orderSn: String) {
            workQueue.runNow {
                db.insert("insert into notify_record(order_sn, status) values(?, 0)", orderSn)
                queueOrders(listOf(orderSn), false)
            }
        }


        /**
         * Null rows mean the query failed, so the cycle waits and tries later. No rows means
         * nothing is left to resend. SUSPEND holds the cycle until queueOrders resumes it after
         * the last reply. The final STOP is reached only when every row lacks an order_sn.
         */
        private fun retry(): RetryCycleState {
            val records = this.db.queryRows("select order_sn from notify_record where status = 0")
                ?: return RetryCycleState.DELAY
            if (records.isEmpty()) return RetryCycleState.STOP
            val orderSns = records.mapNotNull { it["order_sn"]?.toString() }
            logger.logDebugLazy { "retry,orderSns=${orderSns.size}" }
            if (orderSns.isNotEmpty()) {
                queueOrders(orderSns, true)
                return RetryCycleState.SUSPEND
            }
            return RetryCycleState.STOP
        }

        /**
         * 每次执行会重新创建新的 baseDone，但共享同一个 retryCycle
         */
        private fun queueOrders(orderSns: List<String>, fromRetry: Boolean) {
            // Counts outstanding replies. For example, three orders start it at 3, and only the
            // reply that brings it to 0 restarts the cycle, whichever reply arrives last.
            val baseDone = atomic(orderSns.size)
            val v = this.retryCycle
            for (orderSn in orderSns) {
                RequestSigner.send(
                    req = HttpRequest(
                        "POST",
                        ApiEndpoints.instance.buildOrderUrl(orderSn, "/sdk/api/modNotify")
                    ),
                    mapOf("order_sn" to orderSn),
                    4
                ) { error: AppError?, _: BaseResponse?, map ->
                    val last = baseDone.decrementAndGet() == 0

                    // A failed send leaves the row at status 0, so the next retry sends it again.
                    if (error == null) {
                        db.insert("replace into notify_record(order_sn, status) values(?, 1)", orderSn)
                    }

                    if (last) {
                        if (fromRetry) {
                            v.resume(v.interval)
                        } else {
                            v.start(v.interval)
                        }
                    }
                }
            }
        }
    }
}
