package com.obnomex.app.managers

class Avo {

    /**
     * The string in underlying is kept apart from the constant name, so renaming a constant leaves
     * its string unchanged.
     */
    enum class Zone(val underlying: String) {
        HEADER("header"),
        FOOTER("footer"),
        MAIN_CONTENT("main_content"),
        SIDEBAR("sidebar")
    }

    enum class Type(val underlying: String) {
        ADD_TO_CART("add_to_cart"),
        CHECKOUT_STEP("checkout_step"),
        LIST_CLICK("list_click"),
        LIST_VIEW("list_view"),
        PRODUCT_VIEW("product_view"),
        PROMO_CLICK("promo_click"),
        PROMO_VIEW("promo_view"),
        REFUND("refund"),
        REMOVE_FROM_CART("remove_from_cart"),
        TRANSACTION("transaction"),
        TRNS_ERROR("trns_error"),
        PRODUCT_CLICK("product_click")
    }

    enum class UserType(val underlying: String) {
        ANONYMOUS("anonymous"),
        REGISTERED("registered"),
        PREMIUM("premium"),
        INTERNAL("internal")
    }

    enum class UserIdentificationAction(val underlying: String) {
        LOGIN("login"),
        LOGOUT("logout")
    }

    enum class TypeNavigation(val underlying: String) {
        MAIN_NAVIGATION("main_navigation"),
        FOOTER_NAVIGATION("footer_navigation"),
        QUICK_NAVIGATION("quick_navigation"),
        RETRESCO_ENTITY("retresco_entity")
    }

    enum class ViewMode(val underlying: String) {
        CLASSIC("classic"),
        MODERN("modern")
    }

    /**
     * Every field is optional and defaults to null, except anonymousAppstorePurchase, which
     * defaults to an empty list and can be reassigned.
     */
    data class UserEntity(
        val userId: String? = null,
        val userType: UserType? = null,
        val isLoggedIn: Boolean? = null,
        val hasPlusAccess: Boolean? = null,
        val registeredAt: String? = null,
        val productString: String? = null,
        val accessRights: List<AccessRights>? = null,
        var anonymousAppstorePurchase: List<AnonymousAppstorePurchase>? = emptyList(),
        val schema: String? = null,
        val products: List<Products>? = null
    )

    /**
     * All fields default to null, so callers set only the ones they have.
     */
    data class TransactionError(
        val schema: String? = null,
        val errorCode: String? = null,
        val errorShortcode: String? = null,
        val errorDescription: String? = null,
        val errorType: ErrorType? = null,
        val resolution: String? = null
    )
}
