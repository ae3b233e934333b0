/*
 * Models the XML menu as a list of items, where each Item has a name and a link and may nest more
 * Items under a <children> element, forming a tree. Items are also Parcelable, so a subtree can be
 * passed between Android components; writeToParcel and the private Parcel constructor mirror each
 * other field by field.
 */
package com.obnomex.app.data.datasource.online.navigation.menu.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.obnomex.app.repository.AppSettingsRepository
import com.tickaroo.tikxml.annotation.Element
import com.tickaroo.tikxml.annotation.Path
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

@Xml
data class MenuNavigation(
    @Element
    @Path("items")
    val items: List<Item>
) {

    @Xml
    data class Item(
        @PropertyElement
        val name: String,
        @PropertyElement
        val link: String,
        @Element
        @Path("children")
        val children: List<Item>?
    ) : Parcelable {

        /**
         * For example, a link "/a/b.html" becomes https, then the configured host, then
         * "/a/b.html"; a link naming a host is kept as is, and any Throwable yields an empty
         * string.
         */
        fun getURL(): String {
            return try {
                // relative links are resolved against the configured host over https
                if (Uri.parse(link)?.authority == null)
                    Uri.Builder()
                        .scheme("https")
                        .authority(AppSettingsRepository.getOnlineArticleHost())
                        .encodedPath(link)
                        .build().toString()
                else
                    link
            } catch (throwable: Throwable) {
                ""
            }
        }

        /**
         * False both when children is null and when it is an empty list.
         */
        fun hasChildren(): Boolean {
            return children?.isNotEmpty() == true
        }

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int): Unit = parcel.run {
            writeString(name)
            writeString(link)

            // A leading flag keeps null apart from empty: null writes 0, and a list writes 1, its
            // size and then each child depth-first, so an empty list writes 1 then 0 and reads
            // back as an empty list.
            if (children == null)
                writeInt(0)
            else {
                writeInt(1)
                writeInt(children.size)
                children.forEach { it.writeToParcel(parcel, flags) }
            }
        }

        companion object CREATOR : Parcelable.Creator<Item> {
            override fun createFromParcel(parcel: Parcel) = Item(parcel)

            override fun newArray(size: Int) = arrayOfNulls<Item>(size)
        }

        /**
         * Reads in the same order as writeToParcel; the !! on name and link hold because those
         * properties are non-null and are therefore always written as strings.
         */
        private constructor(parcel: Parcel) : this(
            name = parcel.readString()!!,
            link = parcel.readString()!!,
            children =
            if (parcel.readInt() == 0) null
            else {
                val size = parcel.readInt()
                val data = ArrayList<Item>(size)
                for (i in 0 until size) {
                    data.add(Item(parcel))
                }

                data
            }
        )
    }
}
