/*
 * A () -> Unit callback that calls bumpOwners on its RefreshBus on each invocation.
 */
package com.dornetec.mobile.data

class UpdateOwnerBumpOwners(private val receiver: RefreshBus) : () -> Unit {
    override fun invoke() {
        receiver.bumpOwners()
    }
}
