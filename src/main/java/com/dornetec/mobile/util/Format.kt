/*
 * Formats euro amounts in the French style. For example, 1234.56 becomes "1 235 €" without cents
 * and "1 234,56 €" with cents.
 */
package com.dornetec.mobile.util

import java.text.NumberFormat
import java.util.Locale

private val euro = NumberFormat.getCurrencyInstance(Locale.FRANCE).apply { maximumFractionDigits = 0 }
private val euroCents = NumberFormat.getCurrencyInstance(Locale.FRANCE)

fun formatEuro(value: Double): String = euro.format(value)

fun formatEuroCents(value: Double): String = euroCents.format(value)
