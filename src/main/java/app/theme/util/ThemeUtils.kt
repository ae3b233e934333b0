/*
 * Holds theme, color, text and animation helpers, plus an object that hands out app-wide services
 * and coroutine dispatchers. The theme helpers share resolveThemeValue, which resolves an
 * attribute through the context's theme. They differ only in what happens when the attribute is
 * missing: some fall back to a default, others throw. Some service getters cast what App.get()
 * returns, so a mismatched type fails with ClassCastException at the call.
 */
package app.theme.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View

import androidx.core.graphics.ColorUtils
import androidx.core.math.MathUtils

import app.bookmarks.BookmarksManager
import app.userissues.UserIssuesManager

import com.obnomex.app.actions.IssueActionPolicy
import com.obnomex.app.actions.SubscriptionAccess
import com.obnomex.app.remote.converter.DateConverter
import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.network.NetworkPolicy
import com.tickaroo.tikxml.TikXml

import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import retrofit2.converter.gson.GsonConverterFactory

fun setAlphaScaled(color: Int, alpha: Int): Int {
    // Scales the color's own alpha by alpha/255 instead of replacing it. Color alpha 200 with
    // alpha 128 gives 128*200/255 = 100 after integer division.
    return ColorUtils.setAlphaComponent(color, alpha * Color.alpha(color) / 255)
}

fun equalsNullable(obj1: Any?, obj2: Any?): Boolean {
    // Two nulls are equal; otherwise a non-null first argument decides through its own equals.
    return obj1 === obj2 || (obj1 != null && obj1.equals(obj2))
}

fun resolveThemeColor(context: Context, colorId: Int, defaultColor: Int ): Int {
    val colorAttributeResolved = resolveThemeValue(context, colorId) ?: return defaultColor
    // Returns the raw data word, which is a color only when the attribute holds one.
    return colorAttributeResolved.data
}

fun resolveViewThemeColor(view: View, colorId: Int): Int {
    return getRequiredThemeColor(view.context, colorId, view::class.java.canonicalName)
}

fun isColorLight(color: Int): Boolean {
    // Zero, fully transparent black, never counts as light.
    return color != 0 && ColorUtils.calculateLuminance(color) > 0.5
}

fun isLgeOrSamsung(): Boolean {
    val manufacturer = Build.MANUFACTURER
    return manufacturer.lowercase(Locale.ENGLISH) == "lge" || manufacturer.lowercase(Locale.ENGLISH) == "samsung"
}

fun overlayColor(background: Int, overlay: Int, overlayAlpha: Float): Int {
    // Example: overlay alpha 255 with overlayAlpha 0.4 gives round(102.0) = 102 before compositing
    // over the background.
    val effectiveOverlayColor = ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * overlayAlpha))
    return ColorUtils.compositeColors(effectiveOverlayColor, background)
}

fun adjustTypefaceWeight(conf: Configuration, tf: Typeface?): Typeface? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Int.MAX_VALUE marks an undefined adjustment. Weight 400 plus 300 becomes 700, clamped to
        // 1..1000. With no adjustment, or before Android 12, the function returns null.
        if (conf.fontWeightAdjustment != Int.MAX_VALUE && conf.fontWeightAdjustment != 0) {
            return Typeface.create(tf, MathUtils.clamp(tf!!.weight + conf.fontWeightAdjustment, 1, 1000), tf.isItalic)
        }
    }

    return null
}

fun playTogetherWithMaxDuration(animatorSet: AnimatorSet, animators: MutableList<Animator>) {
    var maxDuration = 0L
    for (count in animators.indices) {
        val tmpDuration = animators[count].startDelay + animators[count].duration
        maxDuration = Math.max(maxDuration, tmpDuration)
    }

    // A zero-range animator as long as the longest startDelay + duration goes first in the
    // caller's list, which is changed in place. For example, (100 + 200) and (0 + 250) give 300
    // ms.
    var delayer = ValueAnimator.ofInt(0, 0)
    delayer.duration = maxDuration
    animators.add(0, delayer)

    animatorSet.playTogether(animators)
}

/**
 * The app-wide objects the hand-written DI hands on, called as ThemeUtils.x().
 */
object ThemeUtils {
    @JvmStatic
    fun getNpgAccessPolicy(): SubscriptionAccess {
        return App.get().accessManager as SubscriptionAccess
    }

    @JvmStatic
    fun getBookmarksPolicy(): BookmarksManager {
        return App.get().bookmarksManager
    }

    @JvmStatic
    fun createConverterFactory(): GsonConverterFactory {
        return GsonConverterFactory.create()
    }

    @JvmStatic
    fun getIssueActionPolicy() = App.get().issueOpener as IssueActionPolicy

    @JvmStatic
    fun getNetworkPolicy(): NetworkPolicy = App.get().networkPolicy

    @JvmStatic
    fun createTikXml(): TikXml {
        // Unknown XML elements are skipped instead of failing the parse, and Date fields go
        // through DateConverter. Each call builds a new instance.
        return TikXml.Builder()
            .addTypeConverter(
                Date::class.java,
                DateConverter()
            )
            .exceptionOnUnreadXml(false)
            .build()
    }

    @JvmStatic
    fun getUserIssuesPolicy(): UserIssuesManager = App.get().userIssuesManager



    @JvmStatic
    fun getDefaultDispatcher(): CoroutineDispatcher {
        return Dispatchers.Default
    }
    @JvmStatic
    fun getIoDispatcher(): CoroutineDispatcher{
        return Dispatchers.IO
    }
    @JvmStatic
    fun getMainDispatcher(): CoroutineDispatcher {
        return Dispatchers.Main
    }

    @JvmStatic
    fun getMainImmediateDispatcher(): CoroutineDispatcher = Dispatchers.Main.immediate

    @JvmStatic
    fun getBookmarksManager(): BookmarksManager = App.get().bookmarksManager

    @JvmStatic
    fun removeCaret(s: String): String = s.removeCaret()
}

fun resolveThemeValue(context: Context, resId: Int): TypedValue? {
    val tv = TypedValue()
    // resolveRefs is true, so a reference is followed to its final value; a missing attribute
    // gives null.
    val result = context.theme.resolveAttribute(resId, tv, true)
    return if (result) tv else null
}

fun resolveThemeBoolean(context: Context, resId: Int, defaultValue: Boolean): Boolean {
    val tv = resolveThemeValue(context, resId)
    // Only a boolean-typed value counts; an integer or color attribute falls back to defaultValue.
    return if (tv != null && tv.type == TypedValue.TYPE_INT_BOOLEAN) tv.data != 0 else defaultValue
}

fun getRequiredThemeColor(context: Context, attr: Int, name: String?): Int {
    val tv = resolveThemeValue(context, attr)
        ?: throw IllegalArgumentException(String.format("%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", name, context.resources.getResourceName(attr)))
    return tv.data
}

fun String.removeCaret(): String {
    // Removes every '^', not only a leading one.
    return this.replace("^", "")
}


// Lower-cases ASCII letters only; returns the same string if it has none.
fun toLowerAscii(s: String): String {
    // A first pass finds the first upper-case letter, so a string without one is returned
    // uncopied. XOR with 0x20 flips ASCII case, so 'C' (67) becomes 'c' (99). Letters outside A..Z
    // stay as they are.
    var firstUpper = -1
    val length = s.length
    for (i in 0 until length) {
        val c = s[i]
        if (c in 'A'..'Z') {
            firstUpper = i
            break
        }
    }
    if (firstUpper == -1) {
        return s
    }
    val chars = s.toCharArray()
    for (i in firstUpper until length) {
        val c = chars[i]
        if (c in 'A'..'Z') {
            chars[i] = (c.code xor 0x20).toChar()
        }
    }
    return String(chars)
}

fun createTintFilter(drawable: Drawable, tint: ColorStateList?, tintMode: PorterDuff.Mode?): PorterDuffColorFilter? {
    if (tint == null || tintMode == null) {
        return null
    }
    // Uses the drawable's current state and falls back to transparent when the list has no match.
    // A null tint or mode gives no filter.
    val color = tint.getColorForState(drawable.state, Color.TRANSPARENT)
    return PorterDuffColorFilter(color, tintMode)
}
