/*
 * Verifies charge transactions against a server endpoint and retries those whose verification
 * could not be completed. handleTrans and the retry cycle both feed batches into dispatch, which
 * sends one signed request per transaction and collects the answers through one EventHub
 * registration sized to the batch. pendingTrans is the shared state: an entry with requesting=true
 * is in flight and is skipped, one with requesting=false waits for the next 30-second retry, and
 * an entry is removed once a server answer is parsed. processResult then records, executes or
 * reports each answered transaction.
 */
package app.core

import kotlin.time.Duration.Companion.seconds

class ChargeVerifyHandler(private val manager: ChargeManager) {
    /**
     * Each run calls retry. The batch completion in dispatch resumes the cycle after a retry batch
     * or restarts it after a fresh batch, both with the same interval.
     */
    private val retryCycle = RetryCycle(30.seconds, TaskScheduler.instance, ::retry)

    /**
     * Keyed by transaction id, this holds the newest Transaction seen for that id and whether a
     * request for it is outstanding.
     */
    private val pendingTrans: MutableMap<String, PendingTransaction> = mutableMapOf()

    /**
     * Parsed server answer. productType, status, expires and isEffect come from the positional
     * data list, and the other fields come from named fields of content.
     */
    class VerifyResult(
        val hasNotifyUrl: Boolean,
        val status: Int,
        val ext: String?,
        val orderSn: String,
        val productType: Int,
        val expires: Long?,
        val isEffect: Boolean,
    )

    /**
     * Takes every idle pending entry, marks it requesting so handleTrans won't resend it, and
     * dispatches the batch with no caller event. Returns STOP when nothing is idle, otherwise
     * SUSPEND, and the batch completion in dispatch then resumes the cycle.
     */
    private fun retry(): PauseMode {
        val trans: MutableList<Transaction> = mutableListOf()
        pendingTrans.forEach { p ->
            if (!p.value.requesting) {
                p.value.requesting = true
                trans.add(p.value.tran)
            }
        }

        if (trans.isEmpty()) return PauseMode.STOP

        logger.logDebugLazy { "retry,trans=${trans.size}" }
        dispatch(trans, null, true)
        return PauseMode.SUSPEND
    }

    class PendingTransaction(var tran: Transaction, var requesting: Boolean)

    /**
     * Queues each incoming transaction for verification unless one with the same id is already in
     * flight. For a known idle id, the stored transaction is replaced by the new one, and the old
     * one is executed first if the two are not compatible. For a known in-flight id, only the
     * stored transaction is replaced, so the answer handler can compare against it later. An
     * unknown id gets a new in-flight entry.
     */
    fun handleTrans(trans: List<Transaction>, callEvent: Int?) {
        val availableTrans = mutableListOf<Transaction>()
        trans.forEach { tran ->
            pendingTrans[tran.id]?.let { pendingTran ->
                val oldTran = pendingTran.tran
                pendingTran.tran = tran

                if(!pendingTran.requesting) {
                    if (!oldTran.isCompatibleWith(tran)) {
                        oldTran.execute()
                    }
                    pendingTran.requesting = true
                    availableTrans.add(tran)
                }
            } ?: availableTrans.add(tran).also {
                pendingTrans[tran.id] = PendingTransaction(tran, true)
            }
        }

        /**
         * Every id was already in flight, so the caller gets a delay result instead of waiting.
         * For example, a second call with the same single transaction returns ChargeNotifyDelay.
         */
        if (availableTrans.isEmpty()) {
            callEvent?.let {
                EventHub.sendResult(callEvent, 0, ResultCode.ChargeNotifyDelay.ordinal)
            }
            return
        }

        dispatch(availableTrans, callEvent, false)
    }

    /**
     * Each request outcome sends a Pair for its transaction to the registration, and that includes
     * transport errors and parse failures. The registration counts these down from trans.size.
     */
    private fun dispatch(trans: List<Transaction>, callEvent: Int?, isRetry: Boolean) {
        logger.logDebugLazy { "doHandle,response,trans=${trans.size}" }

        // Bits collected over the batch: 0x1 means some request got no usable answer, 0x2 means
        // some answer was rejected, and 0x4 means some answer was accepted.
        var flag = 0
        // remaining is -1 once every transaction of this batch has answered
        val eventId = EventHub.bus.register<Pair<Transaction, VerifyResult?>>(trans.size) { remaining, p, _ ->
            val tran = p!!.first
            logger.logDebugLazy { "doHandle,response,tran=${tran.id}" }
            val result = p.second
            val existTran = pendingTrans.get(tran.id)

            // No usable answer, so the entry goes back to idle and the retry cycle picks it up. If
            // a newer, incompatible transaction arrived in the meantime, the one just sent is
            // executed and the newer one stays pending.
            if (result == null) {
                flag = flag or 0x1

                if (existTran != null) {
                    existTran.requesting = false
                    if (!tran.isCompatibleWith(existTran.tran)) {
                        tran.execute()
                    }
                } else pendingTrans[tran.id] = PendingTransaction(tran, false)
            }
            else {
                // An answer was received. A newer, incompatible transaction stored under the same
                // id is executed, and then the id leaves pendingTrans whatever processResult
                // decides.
                if(existTran != null && !tran.isCompatibleWith(existTran.tran)) {
                    existTran.tran.execute()
                }
                pendingTrans.remove(tran.id)
                if (processResult(tran, result)) {
                    flag = flag or 0x4
                } else {
                    flag = flag or 0x2
                }
            }

            // The caller's result follows a priority: any acceptance wins, otherwise any missing
            // answer reports a delay, otherwise the batch was invalid. For example, flags 0x1 or
            // 0x2 give ChargeNotifyDelay.
            if (remaining == -1) {
                logger.logDebugLazy { "doHandle,done,callEvent=${callEvent}" }
                callEvent?.let {
                    if ((flag and 0x4) > 0) {
                        EventHub.sendResult(it, 1, ResultCode.Success.ordinal)
                    } else if ((flag and 0x1) > 0) {
                        EventHub.sendResult(it, 0, ResultCode.ChargeNotifyDelay.ordinal)
                    } else {
                        EventHub.sendResult(it, 0, ResultCode.ChargeTransactionInvalid.ordinal)
                    }
                }

                if (isRetry) retryCycle.resume(retryCycle.interval) else retryCycle.restart(retryCycle.interval)
            }
        }


        val regex = Regex("^[a-z]{2}")

        trans.forEach { tran ->
            val path = "/sdk/api/response/" + manager.dbHelper.pathKey()
            val reqParam = HttpRequest("POST", "")
            val regionPath = RegionalDomainFixed(ApiEndpoints.host, tran.productId)
            logger.logDebugLazy { "doHandle,request,tran=${tran.id}" }

            // A transport error produces a null result, which leaves the transaction for retry.
            RequestSigner.sendWithRedirect(path, regionPath, reqParam, tran.buildParams(manager.productCache), 5) { err, response, params ->
                if (err != null) {
                    EventHub.send(eventId, data = Pair(tran, null))
                    return@sendWithRedirect
                }
                try {
                    val jsonBody = response!!.jsonBody!!
                    val content = JsonUtils.getObject(jsonBody, "content")
                    if (content == null) throw Exception("content empty")

                    val data = JsonUtils.getString(content, "data")
                    if (data == null) throw Exception("content[data] empty")
                    // The data string splits into positional fields: productType, status, the
                    // echoed request time, then the optional expires and isEffect. For example,
                    // [3, 1, t] with t equal to the sent time gives productType 3, status 1,
                    // expires null and isEffect false.
                    val payload = RequestSigner.parseList(data)
                    if (payload.size < 3) throw Exception("content[data] invalid,$data")
                    val productType = payload[0].toIntOrNull()
                    if (productType == null) throw Exception("content[data]productType invalid,$data")
                    val status = payload[1].toIntOrNull()
                    if (status == null) throw Exception("content[data]status invalid,$data")
                    // The third field must equal the time parameter sent with this request, which
                    // ties the answer to that request. A mismatch is handled like any other parse
                    // failure.
                    if (payload[2] != params["time"]) throw Exception("content[data]time invalid,$data")

                    // A non-numeric expires field becomes null instead of failing the parse.
                    val expires = if (payload.size > 3) payload[3].toLongOrNull() else null

                    val isEffect = if (payload.size > 4) payload[4] == "1" else false

                    val result = VerifyResult(
                        hasNotifyUrl = JsonUtils.getBoolean(content, "has_notify_url") ?: false,
                        status = status,
                        ext = JsonUtils.getString(content, "ext"),
                        orderSn = JsonUtils.getString(content, "order_sn")
                            ?: "",
                        productType = productType,
                        expires = expires,
                        isEffect = isEffect,
                    )
                    EventHub.send(eventId, data = Pair(tran, result))
                } catch (ex: Throwable) {
                    // Any parse failure is reported, wrapped in an SdkException named after the
                    // path unless it already is one. It is then counted as no answer, so the
                    // transaction is retried.
                    if (ex is SdkException) ErrorReporter.reportException(
                        ex
                    ) else ErrorReporter.reportException(
                        SdkException(path + "_error", ex.message ?: "")
                    )
                    EventHub.send(eventId, data = Pair(tran, null))
                }
            }
        }
    }

    /**
     * Returns true when the answer counts as success for the caller. With a notify URL, only
     * status 1 succeeds, and it is recorded. Without one, status 1 succeeds after execution and a
     * report, status 2 is stored as pending without executing, and any other status fails. Every
     * branch except status 2 without a notify URL executes the transaction.
     */
    private fun processResult(tran: Transaction, result: VerifyResult): Boolean {
        // The product type is applied to the cache and the transaction before any status check, so
        // it is kept even for rejected answers.
        manager.productCache.updateProductType(tran.orderId, result.productType)
        tran.setState(result.productType)

        if (result.hasNotifyUrl) {
            tran.execute()
            if (result.status == 1) {
                manager.transactionCache.record(tran, result, false)
                return true
            } else {
                ErrorReporter.reportException(
                    SdkException(
                        "ChargeVerify_invalid_tran",
                        "tran=${tran.id},product=${tran.orderId}"
                    )
                )
                return false
            }
        } else {
            if (result.status == 1) {
                tran.execute()
                ErrorReporter.reportException(
                    SdkException(
                        "ChargeVerify_notified",
                        "tran=${tran.id},product=${tran.orderId},order=${result.orderSn}"
                    ))
                return true
            } else if (result.status == 2) {
                manager.transactionCache.recordPending(tran, result)
                return true
            } else {
                tran.execute()
                ErrorReporter.reportException(
                    SdkException(
                        "ChargeVerify_invalid_tran",
                        "tran=${tran.id},product=${tran.orderId}"
                    )
                )
                return false
            }
        }
    }

    companion object {
        private val logger = Logger(ChargeVerifyHandler::class)
    }
}
