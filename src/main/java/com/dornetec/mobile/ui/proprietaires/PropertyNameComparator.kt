/*
 * Orders properties alphabetically by name, ignoring letter case.
 */
package com.dornetec.mobile.ui.proprietaires

import com.dornetec.mobile.network.Property

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class PropertyNameComparator : Comparator<Property> {
    /**
     * Lowercasing both names makes "abc" and "ABC" compare as equal (0).
     */
    override fun compare(a: Property, b: Property): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
