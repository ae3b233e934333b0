package com.obnomex.app.managers

class Avo {

    data class Cart(
        val schema: String,
        val cartId: String?,
        val totalValue: Double,
        val currency: String
    )

    /**
     * productId is the only var here, so it can change after construction.
     */
    data class AnonymousAppstorePurchase(
        val permissions: List<String>? = null,
        var productId: String?
    )

    data class AccessRights(
        val lifeTimeStart: String?,
        val lifeTimeEnd: String?,
        val accessRightUniqueId: String?,
        val itemType: ItemType?,
        val itemId: String?
    )

    /**
     * Names differ from the lower-case strings; read underlying, not name.
     */
    enum class ItemType(val underlying: String) {
        Edition("edition"),
        Issue("issue")
    }

    enum class Action(val underlying: String) {
        CLICKED("clicked"),
        VIEWED("viewed")
    }

    enum class PaymentMethod(val underlying: String) {
        EXISTING_CREDIT_CARD("existing_credit_card"),
        PAY_FAST("pay_fast"),
        /**
         * PAY_FAST and PAYFAST are separate constants with different strings, "pay_fast" and
         * "payfast"; merging them changes the string callers get.
         */
        PAYFAST("payfast"),
        GOOGLE_PAY("google_pay"),
        SNAPSCAN("snapscan"),
        /**
         * The string keeps "EFT" upper-case, so lowercasing name does not give this value.
         */
        MANUAL_EFT("manual_EFT"),
        MONTHLY_ACCOUNT("monthly_account"),
        STORE_ECONET("store_econet"),
        ONPLAY("onplay")
    }

    data class CheckoutEntity(
        val status: Status,
        val schema: String? = null
    )

    enum class Status(val underlying: String) {
        COMPLETE("complete"),
        FAILED("failed")
    }

    enum class AppMode(val underlying: String) {
        EPAPER("epaper"),
        ONLINE("online")
    }

    /**
     * Every field defaults to null, so any subset can be set.
     */
    data class CheckoutStep(
        val schema: String? = null,
        val step: Int? = null,
        val shippingPostcode: String? = null,
        val billingPostcode: String? = null,
        val shippingFullAddress: String? = null,
        val billingFullAddress: String? = null,
        val deliveryProvider: String? = null,
        val deliveryMethod: String? = null,
        val couponCode: String? = null,
        val accountType: String? = null,
        val paymentMethod: PaymentMethod? = null,
        val proofOfPayment: String? = null,
    )
}
