/*
 * Maps an index to contentType applied to the item at that index.
 */
package com.dornetec.mobile.ui.common

internal class ListStateItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
