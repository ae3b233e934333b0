/*
 * Gson model of a purchase lookup reply that carries a customer id, a token and its orders.
 */
package com.obnomex.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class PurchaseInfo(
	val success: Boolean,
	val message: String,
	@SerializedName("customerid")
	val customerId: String?,
	val token: String?,
	val hasOrders: Boolean,
	val orders: List<Order>
) {
	/**
	 * One order, with its validity, purchase date text and product id mapped from lowercase JSON
	 * keys.
	 */
	data class Order(
		val valid: Boolean,
		@SerializedName("purchasedate")
		val purchaseDate: String?,
		@SerializedName("appstoreproductId")
		val productId: String?
	)
}
