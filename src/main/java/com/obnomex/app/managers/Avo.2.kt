package com.obnomex.app.managers

class Avo {

    /**
     * Each constant carries a lowercase string in underlying, which differs from its name, so code
     * needing that text must read underlying rather than name.
     */
    enum class Status(val underlying: String) {
        STARTED("started"),
        COMPLETED("completed")
    }

    /**
     * Here underlying is PascalCase, e.g. "PayPalPayment" for PAY_PAL_PAYMENT.
     */
    enum class PaymentMethod(val underlying: String) {
        STRIPE_PAYMENT("StripePayment"),
        SEPA_PAYMENT("SepaPayment"),
        PAY_PAL_PAYMENT("PayPalPayment"),
        AMAZON_PAYMENT("AmazonPayment")
    }

    data class Product(
        val schema: String? = null,
        val id: String? = null,
        val name: String? = null,
        val category: String? = null,
        val price: Double? = null,
        val listPrice: Double? = null,
        val quantity: Int? = null,
        val variant: String? = null,
        val brand: String? = null,
        val inventoryStatus: String? = null,
        val position: Int? = null,
        val currency: String? = null,
        val creativeId: String? = null,
    )

    /**
     * Unlike Product, only schema and id are non-null, and no field has a default, so every
     * argument must be passed, even when null.
     */
    data class Promotion(
        val schema: String,
        val id: String,
        val name: String?,
        val productIds: List<String>?,
        val creativeId: String?,
        val type: Type?,
        val slot: String?,
        val position: Int?
    )

    data class Transaction(
        val schema: String? = null,
        val transactionId: String? = null,
        val revenue: Double? = null,
        val currency: String? = null,
        val totalQuantity: Int? = null,
        val tax: Double? = null,
        val shipping: Double? = null,
        val discountCode: String? = null,
        val discountAmount: Double? = null,
        val creditOrder: Boolean? = null,
        val paymentMethod: PaymentMethod? = null,
    )

    /**
     * Only internalTitle has a default. accessRightUniqueId and productId must always be passed,
     * even as null.
     */
    data class Products(
        val accessRightUniqueId: String?,
        val internalTitle: String? = null,
        val productId: String?
    )
}
