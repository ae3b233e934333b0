/*
 * Maps the XML form of OnlineArticle to and from the data class. Reading fills a mutable
 * ValueHolder as element binders fire, then builds the immutable OnlineArticle once the root's
 * children are used up. The binders are nested by tag name, so
 * NewsItem/Identification/NewsIdentifier and NewsItem/NewsManagement lead to their leaf values,
 * while NewsComponent elements are handed to the adapter registered in the TikXmlConfig. Writing
 * lays out the same tags by hand and closes every element it opens, in reverse order. The config's
 * exceptionOnUnreadXml setting decides whether unexpected attributes, elements or text stop
 * parsing or are skipped.
 */
package com.obnomex.app.data.datasource.online.article.model

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.TypeConverterNotFoundException
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException
import java.util.Date
import java.util.HashMap

class `OnlineArticle$$TypeAdapter` : TypeAdapter<OnlineArticle> {

    /**
     * Root-level dispatch table from child tag name to binder. It is filled once in init and only
     * read afterwards, so each fromXml call shares it while keeping its own ValueHolder.
     */
    private val childElementBinders = HashMap<String, ChildElementBinder<ValueHolder>>()

    /**
     * Scratch state for one parse. Binders write into it in whatever order the elements arrive,
     * and fromXml copies it into the constructor at the end. The ints start at 0, so a missing
     * NewsItemId or DateId yields 0 rather than an error.
     */
    class ValueHolder {
        var itemId: Int = 0
        var dateId: Int = 0
        var accessRights: String? = null
        var contentType: String? = null
        var publishedAt: Date? = null
        var newsComponents: MutableList<OnlineArticle.NewsComponent>? = null
    }

    init {
        // Only NewsItem is registered at the root, so fromXml rejects or skips any other root
        // child. Each nested binder gets its own map, keyed by the tag names one level further
        // down.
        childElementBinders["NewsItem"] = object : NestedChildElementBinder<ValueHolder>(false) {
            init {
                childElementBinders = HashMap<String, ChildElementBinder<ValueHolder>>()
                childElementBinders["Identification"] = object : NestedChildElementBinder<ValueHolder>(false) {
                    init {
                        childElementBinders = HashMap<String, ChildElementBinder<ValueHolder>>()
                        childElementBinders["NewsIdentifier"] = object : NestedChildElementBinder<ValueHolder>(false) {
                            init {
                                childElementBinders = HashMap<String, ChildElementBinder<ValueHolder>>()
                                childElementBinders["NewsItemId"] = object : ChildElementBinder<ValueHolder> {
                                    // Attributes on this leaf are discarded, except that with
                                    // exceptionOnUnreadXml any non-xmlns attribute throws. A later
                                    // duplicate NewsItemId overwrites the earlier value.
                                    override fun fromXml(reader: XmlReader, typeConverter: TikXmlConfig, value: ValueHolder) = reader.run {
                                        while (hasAttribute()) {
                                            val attributeName = nextAttributeName()
                                            if (typeConverter.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                                                throw IOException("Unread attribute '" + attributeName + "' at path " + path)
                                            }
                                            skipAttributeValue()
                                        }
                                        value.itemId = nextTextContentAsInt()
                                    }
                                }

                                childElementBinders["DateId"] = object : ChildElementBinder<ValueHolder> {
                                    override fun fromXml(reader: XmlReader, typeConverter: TikXmlConfig, value: ValueHolder) = reader.run {
                                        while (hasAttribute()) {
                                            val attributeName = nextAttributeName()
                                            if (typeConverter.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                                                throw IOException("Unread attribute '" + attributeName + "' at path " + path)
                                            }
                                            skipAttributeValue()
                                        }
                                        value.dateId = nextTextContentAsInt()
                                    }
                                }
                            }
                        }
                    }
                }

                childElementBinders["NewsComponent"] = object : ChildElementBinder<ValueHolder> {
                    override fun fromXml(reader: XmlReader, typeConverter: TikXmlConfig, value: ValueHolder): Unit = reader.run {
                        // The list is created on the first NewsComponent, so it stays null when
                        // none appear. Each further occurrence is appended, which keeps document
                        // order.
                        if (value.newsComponents == null) {
                            value.newsComponents = mutableListOf()
                        }
                        value.newsComponents!!.add(typeConverter.getTypeAdapter(OnlineArticle.NewsComponent::class.java).fromXml(this, typeConverter))
                    }

                }

                childElementBinders["NewsManagement"] = object : NestedChildElementBinder<ValueHolder>(false) {
                    init {
                        childElementBinders = HashMap<String, ChildElementBinder<ValueHolder>>()
                        childElementBinders["ThisRevisionCreated"] = object : ChildElementBinder<ValueHolder> {
                            override fun fromXml(reader: XmlReader, typeConverter: TikXmlConfig, value: ValueHolder) = reader.run {
                                while (hasAttribute()) {
                                    val attributeName = nextAttributeName()
                                    if (typeConverter.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                                        throw IOException("Unread attribute '" + attributeName + "' at path " + path)
                                    }
                                    skipAttributeValue()
                                }
                                // Date text is parsed by the converter registered for Date in the
                                // config. A missing converter propagates unchanged, while any
                                // parse failure is wrapped in an IOException so callers see one
                                // failure type.
                                try {
                                    value.publishedAt = typeConverter.getTypeConverter(Date::class.java).read(nextTextContent())
                                } catch (e: TypeConverterNotFoundException) {
                                    throw e
                                } catch (e: Exception) {
                                    throw IOException(e)
                                }
                            }
                        }
                        // Tag names here must match exactly and are case-sensitive, for example
                        // "accessRights" next to the all-lowercase "contenttype".
                        childElementBinders["accessRights"] = object : ChildElementBinder<ValueHolder> {
                            override fun fromXml(reader: XmlReader, typeConverter: TikXmlConfig, value: ValueHolder) = reader.run {
                                while (hasAttribute()) {
                                    val attributeName = nextAttributeName()
                                    if (typeConverter.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                                        throw IOException("Unread attribute '" + attributeName + "' at path " + path)
                                    }
                                    skipAttributeValue()
                                }
                                value.accessRights = nextTextContent()
                            }
                        }
                        childElementBinders["contenttype"] = object : ChildElementBinder<ValueHolder> {
                            override fun fromXml(reader: XmlReader, typeConverter: TikXmlConfig, value: ValueHolder) = reader.run {
                                while (hasAttribute()) {
                                    val attributeName = nextAttributeName()
                                    if (typeConverter.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                                        throw IOException("Unread attribute '" + attributeName + "' at path " + path)
                                    }
                                    skipAttributeValue()
                                }
                                value.contentType = nextTextContent()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Attributes of the current element are consumed first. Its children are then dispatched until
     * neither an element nor text remains.
     */
    override fun fromXml(reader: XmlReader, xmlConfig: TikXmlConfig) = reader.run {
        val value = ValueHolder()

        while (hasAttribute()) {
            val attributeName = nextAttributeName()
            // Namespace declarations (names starting with xmlns) are always tolerated. Any other
            // attribute throws only when exceptionOnUnreadXml is on; otherwise its value is
            // skipped.
            if (xmlConfig.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                throw IOException(
                        "Could not map the xml attribute with the name '" + attributeName + "' at path "
                                + path + " to java class. " + "Have you annotated such a field in your java class to map this xml attribute? "
                                + "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                )
            }
            skipAttributeValue()
        }

        while (true) {
            if (hasElement()) {
                // After a binder runs, endElement closes the element opened here. Unknown elements
                // go through skipRemainingElement instead, with no endElement after it.
                beginElement()
                val name = nextElementName()

                val binder = childElementBinders[name]
                if (binder != null) {
                    binder.fromXml(this, xmlConfig, value)
                    endElement()
                } else {
                    if (xmlConfig.exceptionOnUnreadXml()) {
                        throw IOException(
                                "Could not map the xml element with the tag name <" + name + "> at path '"
                                        + path + "' to java class. " + "Have you annotated such a field in your java class to map this xml attribute? "
                                        + "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                        )
                    }
                    skipRemainingElement()
                }
            } else if (hasTextContent()) {
                if (xmlConfig.exceptionOnUnreadXml()) {
                    throw IOException(
                            "Could not map the xml element's text content at path '"
                                    + path + " to java class. " + "Have you annotated such a field in your java class to map the xml element's text content? "
                                    + "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                    )
                }
                skipTextContent()
            } else {
                break
            }
        }

        // newsComponents!! requires at least one NewsComponent in the document; with none, the
        // list is still null and this line throws. Other fields may stay at their defaults of 0 or
        // null.
        OnlineArticle(
                value.itemId,
                value.dateId,
                value.accessRights,
                value.contentType,
                value.newsComponents!!,
                value.publishedAt
        )
    }

    override fun toXml(writer: XmlWriter, typeConverter: TikXmlConfig, item: OnlineArticle?, elementName: String?) = writer.run {
        if (item == null) return@run

        if (elementName == null) {
            beginElement("xml")
        } else {
            beginElement(elementName)
        }

        // NewsItem stays open until the second-to-last endElement, so Identification,
        // NewsManagement and all components end up inside it.
        beginElement("NewsItem")

        run {
            // Both ids are always written, even when 0, whereas the NewsManagement children below
            // are left out when null.
            beginElement("Identification")
            beginElement("NewsIdentifier")
            beginElement("NewsItemId")
            textContent(item.itemId)
            endElement()
            beginElement("DateId")
            textContent(item.dateId)
            endElement()
            // These two calls close NewsIdentifier and then Identification; NewsItemId and DateId
            // were already closed.
            endElement()
            endElement()
        }

        run {
            // NewsManagement itself is always written, and stays empty if all three optional
            // values are null.
            beginElement("NewsManagement")

            if (item.publishedAt != null) {
                beginElement("ThisRevisionCreated")
                if (item.publishedAt != null) {
                    try {
                        // The date is formatted by the same config-registered converter used for
                        // reading, so a round trip depends on that converter accepting its own
                        // output.
                        textContent(typeConverter.getTypeConverter(Date::class.java).write(item.publishedAt))
                    } catch (e: TypeConverterNotFoundException) {
                        throw e
                    } catch (e: Exception) {
                        throw IOException(e)
                    }
                }
                endElement()
            }

            if (item.accessRights != null) {
                beginElement("accessRights")
                if (item.accessRights != null) {
                    textContent(item.accessRights)
                }
                endElement()
            }

            if (item.contentType != null) {
                beginElement("contenttype")
                if (item.contentType != null) {
                    textContent(item.contentType)
                }
                endElement()
            }
            endElement()
        }
        run {
            val newsComponents = item.newsComponents
            val newsComponentsLength = newsComponents.size

            // Components are written after NewsManagement, in list order, each under the tag
            // NewsComponent by the adapter for that class. Reading accepts them in any position,
            // since it dispatches by name.
            for (i in 0 until newsComponentsLength) {
                val newsComponent = newsComponents[i]
                typeConverter.getTypeAdapter(OnlineArticle.NewsComponent::class.java).toXml(writer, typeConverter, newsComponent, "NewsComponent")
            }
        }

        // The first call closes NewsItem; the second closes the root element opened above.
        endElement()
        endElement()
        Unit
    }
}
