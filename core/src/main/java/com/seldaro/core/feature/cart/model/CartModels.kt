/*
 * Cart line item, keyed by id in CartDatabaseTable and filtered there by user, business and store.
 */
package com.seldaro.core.feature.cart.model

import kotlinx.serialization.Serializable

@Serializable
data class CartItem(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val quantity: Int = 0,
)
