/*
 * A () -> Unit callback that calls bumpTrips on its RefreshBus on each invocation.
 */
package com.dornetec.mobile.data

class CreateTripBumpTrips(private val receiver: RefreshBus) : () -> Unit {
    override fun invoke() {
        receiver.bumpTrips()
    }
}
