/*
 * A () -> Unit callback that calls bumpReceipts on its RefreshBus on each invocation.
 */
package com.dornetec.mobile.data

class DeleteReceiptBumpReceipts(private val receiver: RefreshBus) : () -> Unit {
    override fun invoke() {
        receiver.bumpReceipts()
    }
}
