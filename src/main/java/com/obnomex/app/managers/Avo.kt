/*
 * Sends analytics events to an AnalyticsTracker and describes the entity and property types those
 * events carry. track collects EpaperEntity assertions and, outside PROD, logs them and hands them
 * to EventSender and, when enabled, MobileDebugger. It then passes each non-null entity through
 * entityMap and value, which read its fields by reflection into a schema/data map. The nested
 * enums each hold an underlying string, and value reads that string through the generated
 * getUnderlying getter.
 */
package com.obnomex.app.managers

/**
 * Sends the app's events to the destination, each with the current entities as its contexts.
 * Outside PROD each event is checked against the tracking plan's bounds; failed checks are logged
 * and reported to the inspector, and the event is sent all the same.
 */
class Avo(private val env: Environment2, private val destination: AnalyticsTracker) {

    /**
     * Null entities are skipped both when checking and when sending, so a list of only nulls sends
     * the event with an empty context list.
     */
    fun track(event: String, properties: Map<String, Any?>, entities: List<Any?>) {
        // filterIsInstance drops nulls and every entity that is not an EpaperEntity. The
        // assertions are built in PROD too, but only the non-PROD branch uses them.
        val assertions = entities.filterIsInstance<EpaperEntity>().flatMap { assertEpaperEntity(it) }
        if (env != Environment2.PROD) {
            // The hash covers only the sorted key names joined with ", ", never the values. Keys
            // {"b", "a"} and {"a", "b"} both hash "a, b", so the same key set gives the same hex
            // string whatever the map order. A negative hashCode prints with a leading minus sign.
            val hash = properties.keys.sorted().joinToString().hashCode().toString(16)
            LogFunction("[avo] Event Sent: $event Event Props: $properties")
            assertions.forEach { LogFunction("[avo] $it") }
            EventSender.sendEvent(event, hash, assertions)
            if (MobileDebugger.isEnabled) {
                MobileDebugger.publish(event, hash, properties.entries.toList(), emptyList<Any>(), assertions)
            }
        }
        // The event name is placed in the schema URI, so "page_view" becomes
        // "iglu:de.npg/page_view/jsonschema/1-0-0".
        destination.track("iglu:de.npg/$event/jsonschema/1-0-0", properties, entities.filterNotNull().map { entityMap(it) })
    }

    /**
     * Returns an empty list when pageNumber is null or at least 1. Returns one
     * ExpectedMinAssertion when it is below 1, so 0 gives "...but you provided the value 0".
     */
    internal fun assertEpaperEntity(entity: EpaperEntity): List<ExpectedAssertion> {
        // Page numbers count from 1.
        val pageNumber = entity.pageNumber ?: return emptyList()
        if (pageNumber < 1) {
            return listOf(ExpectedMinAssertion("pageNumber", "pageNumber has a minimum value of 1 but you provided the value $pageNumber"))
        }
        return emptyList()
    }

    /**
     * An entity as its schema and its data: each field but schema under its own name, enums as
     * their underlying strings, lists and nested entities converted the same way.
     */
    private fun entityMap(entity: Any): Map<String, Any?> {
        // declaredFields holds only the class's own fields, which for these data classes are the
        // property backing fields. Static fields are left out.
        val fields = entity.javaClass.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
        val data = LinkedHashMap<String, Any?>()
        for (field in fields) {
            // Kotlin backing fields are private, so get would throw without this call. The schema
            // read below relies on the loop having already made that field accessible.
            field.isAccessible = true
            if (field.name != "schema") data[field.name] = value(field.get(entity))
        }
        // A class with no schema field, such as AccessRights, gets a null schema here.
        return mapOf("schema" to fields.firstOrNull { it.name == "schema" }?.get(entity), "data" to data)
    }

    /**
     * Strings, numbers and booleans pass through unchanged, and lists are converted element by
     * element. An enum becomes its underlying string, so ItemType.Edition becomes "edition"; an
     * enum without an underlying property throws NoSuchMethodException. Any other object is
     * converted through entityMap and keeps only its data part, so nested entities lose their
     * schema.
     */
    private fun value(v: Any?): Any? = when (v) {
        null, is String, is Number, is Boolean -> v
        is Enum<*> -> v.javaClass.getMethod("getUnderlying").invoke(v)
        is List<*> -> v.map { value(it) }
        else -> entityMap(v)["data"]
    }

    /**
     * Unlike most entities here, schema is required and non-null, so every Cart sends one.
     */
    data class Cart(
        val schema: String,
        val cartId: String?,
        val totalValue: Double,
        val currency: String
    )

    /**
     * This class has no schema field, so it is meant to be nested as data. productId is a var and
     * can change after construction.
     */
    data class AnonymousAppstorePurchase(
        val permissions: List<String>? = null,
        var productId: String?
    )

    /**
     * Nested inside UserEntity.accessItems, where value keeps only its fields and itemType is sent
     * as its underlying string.
     */
    data class AccessRights(
        val lifeTimeStart: String?,
        val lifeTimeEnd: String?,
        val accessRightUniqueId: String?,
        val itemType: ItemType?,
        val itemId: String?
    )

    /**
     * These strings are sent exactly as written, so case differs between constants: "edition"
     * against "EXTERNAL".
     */
    enum class ItemType(val underlying: String) {
        Edition("edition"),
        Issue("issue"),
        EXTERNAL("EXTERNAL"),
        SUBSCRIPTION_ITEM("SUBSCRIPTION_ITEM"),
        SINGLE_PRODUCT("SINGLE_PRODUCT"),
        APP_STORE_SUBSCRIPTION("APP_STORE_SUBSCRIPTION"),
    }

    enum class Action(val underlying: String) {
        CLICKED("clicked"),
        VIEWED("viewed")
    }

    /**
     * PAY_FAST and PAYFAST are separate constants and send different strings, "pay_fast" and
     * "payfast".
     */
    enum class PaymentMethod(val underlying: String) {
        EXISTING_CREDIT_CARD("existing_credit_card"),
        PAY_FAST("pay_fast"),
        PAYFAST("payfast"),
        GOOGLE_PAY("google_pay"),
        SNAPSCAN("snapscan"),
        MANUAL_EFT("manual_EFT"),
        MONTHLY_ACCOUNT("monthly_account"),
        STORE_ECONET("store_econet"),
        ONPLAY("onplay"),
        STRIPE_PAYMENT("StripePayment"),
        SEPA_PAYMENT("SepaPayment"),
        PAY_PAL_PAYMENT("PayPalPayment"),
        AMAZON_PAYMENT("AmazonPayment")
    }

    data class CheckoutEntity(
        val status: Status,
        val schema: String? = null
    )

    /**
     * COMPLETE and COMPLETED are separate constants, sent as "complete" and "completed".
     */
    enum class Status(val underlying: String) {
        COMPLETE("complete"),
        FAILED("failed"),
        STARTED("started"),
        COMPLETED("completed")
    }

    enum class AppMode(val underlying: String) {
        EPAPER("epaper"),
        ONLINE("online")
    }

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

    /**
     * entityMap uses field names as data keys, so snake-case names such as product_id and
     * product_currency are sent in that spelling.
     */
    data class Product(
        val schema: String? = null,
        val product_id: String? = null,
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
        val product_currency: String? = null,
        val creativeId: String? = null,
    )

    /**
     * type takes the same Type enum that lists e-commerce actions.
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

    /**
     * As with Product, the snake-case keys transaction_id and transaction_currency are sent as
     * spelled.
     */
    data class Transaction(
        val schema: String? = null,
        val transaction_id: String? = null,
        val revenue: Double? = null,
        val transaction_currency: String? = null,
        val totalQuantity: Int? = null,
        val tax: Double? = null,
        val shipping: Double? = null,
        val discountCode: String? = null,
        val discountAmount: Double? = null,
        val creditOrder: Boolean? = null,
        val paymentMethod: PaymentMethod? = null,
    )

    /**
     * Has no schema field and is sent as data inside UserEntity.allSubscriptionItems.
     */
    data class Products(
        val accessRightUniqueId: String?,
        val internalTitle: String? = null,
        val productId: String?
    )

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
     * Every field is optional and defaults to null, except anonymousAppstorePurchases, which
     * defaults to an empty list and can be reassigned.
     */
    data class UserEntity(
        val plenigoId: String? = null,
        val userType: UserType? = null,
        val isLoggedIn: Boolean? = null,
        val onlineAccess: Boolean? = null,
        val registeredAt: String? = null,
        val productString: String? = null,
        val accessItems: List<AccessRights>? = null,
        var anonymousAppstorePurchases: List<AnonymousAppstorePurchase>? = emptyList(),
        val schema: String? = null,
        val allSubscriptionItems: List<Products>? = null
    )

    data class TransactionError(
        val schema: String? = null,
        val errorCode: String? = null,
        val errorShortcode: String? = null,
        val errorDescription: String? = null,
        val errorType: ErrorType? = null,
        val resolution: String? = null
    )

    /**
     * schema defaults to a fixed URI, so entityMap sends a schema even when the caller gives none.
     */
    public data class ContentEntity(
      val containerId: Int? = null,
      val articleId: Int? = null,
      val pageType: PageType? = null,
      val freemiumState: FreemiumState? = null,
      val hasPaywall: Boolean? = null,
      val contentUserNeed: String? = null,
      val contentType: String? = null,
      val audience: String? = null,
      val tags: List<String>? = null,
      val rtrTopics: List<String>? = null,
      val subsections: List<String>? = null,
      val publishTstamp: String? = null,
      val section: String? = null,
      val schema: String = "iglu:de.npg/content_entity/jsonschema/1-0-0",
    )

    public enum class CostModel(public val underlying: String) {
      CPC("cpc"),
      CPM("cpm"),
      CPA("cpa"),
    }

    public enum class ElementType(public val underlying: String) {
      BUTTON("button"),
      LINK("link"),
      ACCORDION("accordion"),
      SLIDER("slider"),
      DROPDOWN("dropdown"),
      TAB("tab"),
      TOGGLE("toggle"),
      CAROUSEL("carousel"),
      IMAGE("image"),
      MODAL("modal"),
    }

    /**
     * This enum is only a property value of EnvironmentEntity. The PROD check in track uses
     * Environment2.
     */
    public enum class Environment(public val underlying: String) {
      WEB("web"),
      APP("app"),
    }

    /**
     * Like ContentEntity, it carries a default schema URI.
     */
    public data class EnvironmentEntity(
      val environment: Environment? = null,
      val appMode: AppMode? = null,
      val epaperViewMode: EpaperViewMode? = null,
      val schema: String = "iglu:de.npg/environment_entity/jsonschema/1-0-0",
    )

    /**
     * This is the only entity type that track checks. The check applies only to pageNumber, and a
     * null pageNumber is never flagged.
     */
    public data class EpaperEntity(
      val schema: String = "iglu:de.npg/epaper_entity/jsonschema/1-0-0",
      val edition: String? = null,
      val book: String? = null,
      val pageNumber: Int? = null,
      val numberOfPages: Int? = null,
      val publishedAtDate: String? = null,
      val viewMode: ViewMode? = null,
      val issue: Int? = null,
      val year: Int? = null,
    )

    public enum class EpaperViewMode(public val underlying: String) {
      CLASSIC("classic"),
      MODERN("modern"),
    }

    public enum class ErrorType(public val underlying: String) {
      HARD("hard"),
      SOFT("soft"),
    }

    public enum class FreemiumState(public val underlying: String) {
      FREE("free"),
      PLUS("plus"),
    }

    public enum class OnboardingAction(public val underlying: String) {
      STARTED("started"),
      ABANDONED("abandoned"),
      COMPLETED("completed"),
    }

    public enum class PageType(public val underlying: String) {
      ARTICLE("article"),
      OVERVIEW("overview"),
      MEDIA("media"),
      OTHER("other"),
    }
}
