/*
 * Reads and writes HtmlGallery XML with TikXml. fromXml fills a mutable ValueHolder through two
 * lookup tables built once in init: one keyed by attribute name and one by child element name, and
 * the pictures entry carries its own nested table for picture elements. Attributes are consumed
 * first, then child elements and stray text, and only then is the immutable HtmlGallery built from
 * the holder. Whether unknown attributes, elements or text throw or are skipped depends on
 * config.exceptionOnUnreadXml().
 */
package com.obnomex.app.epaper.reader.model.html

import com.obnomex.app.epaper.reader.model.html.HtmlGallery.HtmlPicture
import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.AttributeBinder
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

class `HtmlGallery$$TypeAdapter` : TypeAdapter<HtmlGallery> {

    /**
     * Maps an attribute name on the gallery tag to the code that stores its value in the holder.
     * Only id is registered.
     */
    private val attributeBinders: MutableMap<String, AttributeBinder<ValueHolder>> = HashMap()

    /**
     * fromXml calls beginElement and reads the element name before it looks up a binder here, and
     * it calls endElement after the binder returns.
     */
    private var childElementBinders: MutableMap<String, ChildElementBinder<ValueHolder>> = HashMap()

    init {
        attributeBinders.put(
            "id",
            object : AttributeBinder<ValueHolder> {
                @Throws(IOException::class)
                override fun fromXml(
                    reader: XmlReader,
                    config: TikXmlConfig,
                    value: ValueHolder
                ) {
                    value.id = reader.nextAttributeValue()
                }
            }
        )
        childElementBinders["name"] = object : ChildElementBinder<ValueHolder> {

                @Throws(IOException::class)
                override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                    // The name element has no attribute fields. Each attribute is skipped, or
                    // throws when exceptionOnUnreadXml is on, except that names starting with
                    // xmlns are always tolerated.
                    while (reader.hasAttribute()) {
                        val attributeName = reader.nextAttributeName()
                        if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                            throw IOException(
                                "Unread attribute '" + attributeName + "' at path " + reader.getPath()
                            )
                        }
                        reader.skipAttributeValue()
                    }
                    // The element's text becomes the name, so <name>Gallery</name> stores Gallery.
                    value.name = reader.nextTextContent()
                }
            }

        // The pictures wrapper has no field of its own. Its picture children go through the nested
        // binder table set up below.
        childElementBinders["pictures"] = object :
            NestedChildElementBinder<ValueHolder>(false) {

                init {
                    // the nested <pictures> element holds its own <picture> binders
                    this.childElementBinders = HashMap()
                    this.childElementBinders["picture"] = object :
                        ChildElementBinder<ValueHolder> {
                        @Throws(IOException::class)
                        override fun fromXml(
                            reader: XmlReader,
                            config: TikXmlConfig,
                            value: ValueHolder
                        ) {
                            // The list is created lazily. A gallery with no picture elements
                            // therefore keeps pictures as null rather than an empty list.
                            if (value.pictures == null) {
                                value.pictures = ArrayList<HtmlPicture>()
                            }
                            // Each picture is parsed by the adapter the config holds for
                            // HtmlPicture. Picture attributes and text are handled there, not
                            // here.
                            val typeAdapter: TypeAdapter<HtmlPicture> =
                                config.getTypeAdapter(HtmlPicture::class.java)
                            val nestedPojoObject: HtmlPicture = typeAdapter.fromXml(reader, config)
                            // Pictures are appended in document order. The position attribute is
                            // stored as data and does not reorder them.
                            value.pictures!!.add(nestedPojoObject)
                        }
                    }
                }
            }


        childElementBinders["subline"] = object : ChildElementBinder<ValueHolder> {

            @Throws(IOException::class)
            override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
                while (reader.hasAttribute()) {
                    val attributeName = reader.nextAttributeName()
                    if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                        throw IOException(
                            "Unread attribute '" + attributeName + "' at path " + reader.getPath()
                        )
                    }
                    reader.skipAttributeValue()
                }
                value.subline = reader.nextTextContent()
            }
        }
    }

    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): HtmlGallery {

        // The holder collects values one at a time, in whatever order the XML supplies them,
        // because the HtmlGallery constructor needs all of them at once.
        val holder = ValueHolder()

        // An unknown attribute throws only when exceptionOnUnreadXml is on and its name does not
        // start with xmlns. Otherwise its value is skipped.
        while (reader.hasAttribute()) {
            val attributeName = reader.nextAttributeName()
            val attributeBinder: AttributeBinder<ValueHolder>? =
                attributeBinders[attributeName]
            if (attributeBinder != null) {
                attributeBinder.fromXml(reader, config, holder)
            } else if (config.exceptionOnUnreadXml() && !attributeName.startsWith(
                    "xmlns"
                )
            ) {
                throw IOException(
                    "Could not map the xml attribute with the name '" + attributeName + "'" + " at path " + reader.getPath() + " to java class. " +
                            "Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                )
            } else {
                reader.skipAttributeValue()
            }
        }

        // Elements and text may interleave, as in
        // <gallery><name>A</name>x<subline>B</subline></gallery>. The loop alternates between them
        // until a pass finds neither, then breaks.
        while (true) {
            while (reader.hasElement()) {
                reader.beginElement()
                val elementName = reader.nextElementName()
                val childElementBinder: ChildElementBinder<ValueHolder>? =
                    childElementBinders[elementName]
                if (childElementBinder != null) {
                    childElementBinder.fromXml(reader, config, holder)
                    // endElement runs only for bound elements. The skip branch uses
                    // skipRemainingElement instead.
                    reader.endElement()
                } else if (config.exceptionOnUnreadXml()) {
                    throw IOException(
                        "Could not map the xml element with the tag name <" + elementName + "> at path '" + reader.getPath() + "'" +
                                " to java class. " +
                                "Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                    )
                } else {
                    reader.skipRemainingElement()
                }
            }

            if (reader.hasTextContent()) {
                if (config.exceptionOnUnreadXml()) {
                    throw IOException(
                        "Could not map the xml element's text content at path '" + reader.getPath() + "' to java class. " +
                                "Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                    )
                } else {
                    reader.skipTextContent()
                }
            } else {
                break
            }
        }

        // If id, name or subline was never set, reading that lateinit field here throws
        // UninitializedPropertyAccessException. Only pictures may be null.
        return HtmlGallery(
            id = holder.id,
            name = holder.name,
            subline = holder.subline,
            pictures = holder.pictures,
        )
    }

    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: HtmlGallery?, tagName: String?) {
        // A null gallery writes nothing, not even an empty element.
        if (value == null) {
            return
        }

        if (tagName == null) {
            writer.beginElement("gallery")
        } else {
            writer.beginElement(tagName)
        }

        if (value.id != null) {
            writer.attribute("id", value.id)
        }

        if (value.name != null) {
            writer.beginElement("name")
            if (value.name != null) {
                writer.textContent(value.name)
            }
            writer.endElement()
        }

        // The pictures wrapper is always written, even when pictures is null. A gallery without
        // pictures is therefore written with an empty pictures element.
        writer.beginElement("pictures")
        if (value.pictures != null) {
            for (item in value.pictures) {
                // Each item is written under the tag picture, which is the name fromXml looks up
                // in the nested table. This lets the output be read back.
                config.getTypeAdapter<HtmlPicture>(HtmlPicture::class.java)
                    .toXml(writer, config, item, "picture")
            }
        }
        writer.endElement()

        if (value.subline != null) {
            writer.beginElement("subline")
            if (value.subline != null) {
                writer.textContent(value.subline)
            }
            writer.endElement()
        }

        writer.endElement()
    }

    /**
     * Holds scratch state for a single fromXml call, and each call creates a new one. The binder
     * tables are the only state the adapter keeps between calls.
     */
    class ValueHolder {
        lateinit var id: String
        lateinit var name: String
        var pictures: MutableList<HtmlPicture>? = null
        lateinit var subline: String
    }
}
