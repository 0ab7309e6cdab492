/*
 * A () -> Unit callback that calls bumpProspects on its RefreshBus on each invocation.
 */
package com.dornetec.mobile.data

class DeleteProspectBumpProspects(private val receiver: RefreshBus) : () -> Unit {
    override fun invoke() {
        receiver.bumpProspects()
    }
}
