/*
 * Base type for purchase transactions. Subclasses supply the ids, request params and execute,
 * while setState tracks progress and derives the key. States 2 and 3 mark the transaction finished
 * and switch the key from the plain id to account-prefixed forms.
 */
package app.core

import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

abstract class Transaction {
    abstract val id: String
    abstract val orderId: String
    abstract val purchaseToken: String?
    abstract val timestamp: Long
    abstract val productId: String?
    abstract fun buildParams(products: ProductList): Map<String, Any?>

    abstract fun execute()

    // default true
    open fun isCompatibleWith(tran: Transaction) = true

    // states 2 and 3 count as finished
    private val state: AtomicInt = atomic(0)
    private val transactionKey: AtomicRef<String?> = atomic<String?>(null)

    fun setState(type: Int) {
        state.value = type
        when (type) {
            // For example, account "u1" and id "t9" give "u1^t9", and state 3 appends the
            // timestamp, as in "u1^t9^1700".
            2 -> transactionKey.value = "${AppContext.instance.account().accountId()}^${id}"
            3 -> transactionKey.value = "${AppContext.instance.account().accountId()}^${id}^${timestamp}"
        }
    }

    fun key() = transactionKey.value ?: id
    val key get() = key()

    protected fun keyRef() = transactionKey

    protected fun stateRef() = state

    val isFinished get() = state.value.run { this == 2 || this == 3 }
}
