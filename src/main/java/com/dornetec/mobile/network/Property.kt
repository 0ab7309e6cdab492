/*
 * Holds one property record and its owner's contact details for kotlinx.serialization, with
 * SerialName mapping snake_case keys such as "owner_id" onto the camelCase fields.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the input decode without error; for example,
 * input holding only "id": 5 yields id 5, an empty name and null for every other field.
 */
@Serializable
data class Property(
    val id: Int = 0,
    @SerialName("owner_id") val ownerId: Int? = null,
    val name: String = "",
    val city: String? = null,
    val address: String? = null,
    @SerialName("postal_code") val postalCode: String? = null,
    val status: String? = null,
    @SerialName("platform_name") val platformName: String? = null,
    @SerialName("property_type") val propertyType: String? = null,
    val capacity: Int? = null,
    @SerialName("commission_rate") val commissionRate: Double? = null,
    @SerialName("contract_start") val contractStart: String? = null,
    @SerialName("contract_end") val contractEnd: String? = null,
    val notes: String? = null,
    val proprietaire: String? = null,
    @SerialName("owner_email") val ownerEmail: String? = null,
    @SerialName("owner_phone") val ownerPhone: String? = null,
)
