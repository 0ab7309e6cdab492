/*
 * A () -> Unit callback that calls bumpNotes on its RefreshBus on each invocation.
 */
package com.dornetec.mobile.data

class AddNoteBumpNotes(private val receiver: RefreshBus) : () -> Unit {
    override fun invoke() {
        receiver.bumpNotes()
    }
}
