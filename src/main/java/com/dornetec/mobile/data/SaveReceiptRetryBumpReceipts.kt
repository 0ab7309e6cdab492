/*
 * A () -> Unit callback that calls bumpReceipts on its RefreshBus on each invocation.
 */
package com.dornetec.mobile.data

class SaveReceiptRetryBumpReceipts(private val receiver: RefreshBus) : () -> Unit {
    override fun invoke() {
        receiver.bumpReceipts()
    }
}
