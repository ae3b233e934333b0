/*
 * Represents a menu entry as a tree, in which each Items can hold child Items of the same type
 * next to an optional id, type, label and href. Instances pass between Android components as
 * Parcelables: writeToParcel and CREATOR handle the same fields in the same order, recursing into
 * the children. getURL and isExternal derive navigation details from href.
 */
package com.obnomex.app.data.datasource.online.navigation.menu.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.obnomex.app.repository.AppSettingsRepository

data class Items(
            val id: String? = null,
            val type: String? = null,
            val items: ArrayList<Items> = arrayListOf(),
            val label: String? = null,
            val href : String? =  null) : Parcelable{


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Items> = object : Parcelable.Creator<Items> {
            override fun createFromParcel(parcel: Parcel): Items {
                val id: String? = parcel.readString()
                val type: String? = parcel.readString()

                // Children are stored as a count followed by each child in full, so reading
                // recurses depth-first; this order must match writeToParcel exactly or every later
                // field is read from the wrong place.
                val itemsLength = parcel.readInt()
                val items: ArrayList<Items> =  ArrayList<Items>(itemsLength)
                for (level in 0 until itemsLength) {
                    items.add(CREATOR.createFromParcel(parcel))
                }

                val label: String? = parcel.readString()
                val href: String? = parcel.readString()

                return Items(id=id,
                     type=type,
                     items=items,
                     label=label,
                     href=href)
            }

            override fun newArray(size: Int): Array<Items?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun getURL(): String {
        // For example, an href of "/politics/index.html" has no authority and becomes https, then
        // the configured host, then that path, while an href that already names a host is returned
        // unchanged; any Throwable while parsing or building yields an empty string.
        return try {
            // relative links are resolved against the configured host over https
            if (Uri.parse(href)?.authority == null)
                Uri.Builder()
                    .scheme("https")
                    .authority(AppSettingsRepository.getOnlineArticleHost())
                    .encodedPath(href)
                    .build().toString()
            else {
                href ?: ""
            }
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * True only when href carries a query parameter named external whose value is "true" in any
     * letter case; a missing parameter, any other value or a parsing failure gives false.
     */
    val isExternal: Boolean
        get() {
            return try {
                // Android's getQueryParameter throws for non-hierarchical URIs such as mailto:
                // forms, which the catch below turns into false.
                val external = Uri.parse(href).getQueryParameter("external")
                external?.toBoolean() ?: false
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                false
            }
        }

    fun hasItems(): Boolean {
        return items.isNotEmpty()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here is what createFromParcel reads back, and flags are passed unchanged to
     * each child.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(type)

        dest.writeInt(items.size)
        items.forEach { levelItem ->
            levelItem.writeToParcel(dest, flags)
        }

        dest.writeString(label)
        dest.writeString(href)

    }
}
