/*
 * Maps an index to the key of the item at that index.
 */
package com.dornetec.mobile.ui.common

internal class ListStateItemKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
