/*
 * Turns an item-rendering lambda into index-based lazy-list content by rendering items at the
 * given index, without using the scope.
 */
package com.dornetec.mobile.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ListStateItemContent(val items: List<Any?>, val item: @Composable (Any?) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) = item(items[index])
}
