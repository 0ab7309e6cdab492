package com.dornetec.mobile.ui.frais

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dornetec.mobile.network.Receipt
import com.dornetec.mobile.network.Trip
import com.dornetec.mobile.ui.forms.WriteViewModel
import com.dornetec.mobile.ui.lists.ListState

// Small state readers and writers used by the frais screens,
// and the callbacks that submit or delete a receipt.

private fun receiptDetailText(state: MutableState<String>): String = state.value

/**
 * Assigning value is a Compose state write, so composables reading this state recompose.
 */
private fun setReceiptDetailText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun receiptDetailConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setReceiptDetailConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun receiptDetailDeleteOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setReceiptDetailDeleteOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Takes a read-only State, so nothing in this file can set the working flag.
 */
private fun receiptDetailWorking(state: State<Boolean>): Boolean = state.value

// Keeps the confirmed text, closes the dialog and queues the receipt update.
private fun onReceiptDetailConfirm(
    text: String,
    model: WriteViewModel,
    textState: MutableState<String>,
    confirmState: MutableState<Boolean>,
    receiptId: Int,
) {
    // The text is stored before the write is submitted, so the field keeps the confirmed value
    // whatever the request does.
    setReceiptDetailText(textState, text)
    // The dialog is dismissed before the update is handed to the model.
    setReceiptDetailConfirmOpen(confirmState, false)
    // Only receiptId and text are captured; the model supplies the api when it runs the block.
    model.submit { api -> api.updateReceipt(receiptId, text) }
}

// Closes the dialog and queues the receipt deletion.
private fun onReceiptDeleteConfirm(
    model: WriteViewModel,
    deleteState: MutableState<Boolean>,
    receiptId: Int,
) {
    // Dismissed first, as in the update path; each confirm hands one delete to the model.
    setReceiptDetailDeleteOpen(deleteState, false)
    model.submit { api -> api.deleteReceipt(receiptId) }
}

/**
 * A null id is returned unchanged; callers handle it.
 */
private fun fraisScreenSelectedId(state: State<Int?>): Int? = state.value

private fun tripsListState(state: State<ListState<Trip>>): ListState<Trip> = state.value

private fun tripsListRefreshing(state: State<Boolean>): Boolean = state.value

private fun tripsListQuery(state: State<String>): String = state.value

private fun tripsListMessage(state: State<String>): String = state.value

private fun tripsListOffline(state: State<Boolean>): Boolean = state.value

private fun tripsListSyncedAt(state: State<Long?>): Long? = state.value

private fun tripsListCount(state: State<Int>): Int = state.value

private fun receiptsListState(state: State<ListState<Receipt>>): ListState<Receipt> = state.value

private fun receiptsListRefreshing(state: State<Boolean>): Boolean = state.value

private fun receiptsListQuery(state: State<String>): String = state.value

private fun receiptsListMessage(state: State<String>): String = state.value

private fun receiptsListOffline(state: State<Boolean>): Boolean = state.value

private fun receiptsListSyncedAt(state: State<Long?>): Long? = state.value

private fun receiptsListCount(state: State<Int>): Int = state.value

private fun tripDetailWorking(state: State<Boolean>): Boolean = state.value
