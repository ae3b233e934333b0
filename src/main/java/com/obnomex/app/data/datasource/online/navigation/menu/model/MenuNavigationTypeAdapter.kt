/*
 * Reads and writes a MenuNavigation without reflection, handling only the root element and its
 * <items> wrapper. A tag-to-binder map built once in init sends the <items> content to a nested
 * binder, which collects each <item> into a ValueHolder created anew in every fromXml call. Each
 * item, including its nested children, is parsed and written by the adapter config supplies for
 * MenuNavigation.Item, so the tree's depth is handled there rather than here.
 */
package com.obnomex.app.data.datasource.online.navigation.menu.model

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException

public class MenuNavigationTypeAdapter : TypeAdapter<MenuNavigation> {
    /**
     * Holds binders for the root's direct children only; "items" is the single registered tag, so
     * anything else at that level is unread XML.
     */
    private var childElementBinders: MutableMap<String, ChildElementBinder<ValueHolder>> = HashMap()

    /**
     * Per-call accumulator whose items list stays null until the first <item> is read.
     */
    public class ValueHolder {
        public var items: MutableList<MenuNavigation.Item>? = null
    }

    init {
        // The nested binder owns a second tag map, filled below, that applies only to elements
        // inside <items>.
        childElementBinders["items"] = object : NestedChildElementBinder<ValueHolder>(
            false
        ) {
            init {
                // <items> wraps the single <item> elements
                childElementBinders = HashMap()
                childElementBinders["item"] = object : ChildElementBinder<ValueHolder> {
                    override fun fromXml(reader: XmlReader, config: TikXmlConfig, valueHolder: ValueHolder) {
                        // Created on first use and then kept, so <item> entries from several
                        // <items> elements are appended to one list in document order.
                        if (valueHolder.items == null) valueHolder.items = ArrayList<MenuNavigation.Item>()

                        // The Item adapter from config parses name, link and the optional
                        // <children> subtree.
                        val value = config.getTypeAdapter<MenuNavigation.Item>(MenuNavigation.Item::class.java).fromXml(reader, config)
                        valueHolder.items!!.add(value)
                    }
                }
            }
        }
    }

        override fun fromXml(reader: XmlReader, config: TikXmlConfig): MenuNavigation? {
            val valueHolder = ValueHolder()

            // When exceptionOnUnreadXml is on, any root attribute except an xmlns declaration
            // throws an IOException; otherwise every attribute value is skipped.
            while (reader.hasAttribute()) {
                val unreadAttribute = reader.nextAttributeName()
                if (config.exceptionOnUnreadXml() && !unreadAttribute.startsWith("xmlns")) throw IOException("Could not map the xml attribute with the name '" + unreadAttribute + "' at path " + reader.path + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                reader.skipAttributeValue()
            }

            // Ends once the reader finds neither another child element nor text content under the
            // root.
            whileNoComma@ while (true) {
                when {
                    reader.hasElement() -> {
                        reader.beginElement()
                        val childTag = reader.nextElementName()
                        val subBinder = childElementBinders[childTag]
                        if (subBinder != null) {
                            // The binder reads the known child's content, and the element is
                            // closed here before moving on to the next sibling.
                            subBinder.fromXml(reader, config, valueHolder)
                            reader.endElement()
                            continue@whileNoComma
                        }
                        if (config.exceptionOnUnreadXml()) {
                            throw IOException("Could not map the xml element with the tag name <" + childTag + "> at path '" + reader.path + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                        }
                        // When unread XML is tolerated, an unknown element and all its descendants
                        // are skipped.
                        reader.skipRemainingElement()
                    }
                    reader.hasTextContent() -> {
                        if (config.exceptionOnUnreadXml()) {
                            throw IOException("Could not map the xml element's text content at path '" + reader.path + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
                        }
                        reader.skipTextContent()
                    }
                    else -> break@whileNoComma
                }
            }
            // An empty list is used when no <item> was read, including for an empty <items>
            // element.
            return MenuNavigation(valueHolder.items ?: ArrayList<MenuNavigation.Item>())
        }

        public override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: MenuNavigation?, tag: String?) {
            // A null value produces no output at all.
            if (value == null) return
            // The root element defaults to menuNavigation when the caller passes no tag.
            writer.beginElement(tag ?: "menuNavigation")

            // <items> is always written, even for an empty list, and each entry is written as an
            // <item> element.
            writer.beginElement("items")
            value.items?.forEach { homeNavigationItem ->
                config.getTypeAdapter<MenuNavigation.Item>(MenuNavigation.Item::class.java)
                    .toXml(writer, config, homeNavigationItem, "item")
            }

            // These close <items> first and then the root element.
            writer.endElement()
            writer.endElement()

        }
    }
