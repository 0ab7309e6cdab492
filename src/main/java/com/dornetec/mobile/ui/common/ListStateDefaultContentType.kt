/*
 * Gives every item a null content type, whatever the item is.
 */
package com.dornetec.mobile.ui.common

internal val ListStateDefaultContentType: (Any?) -> Any? = { null }
