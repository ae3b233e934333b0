/*
 * Reads a root element whose <page> children become HtmlResort values wrapped in an HtmlResorts,
 * and writes such a list back out. The root maps no attributes of its own, so attributes are only
 * skipped or, in strict mode, rejected. Each <page> is handed to the adapter registered for
 * HtmlResort, which reads that page's attributes and nested lists. Children are read in document
 * order, so the pages keep that order.
 */
package com.obnomex.app.epaper.reader.model.html

import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException

class `HtmlResorts$$TypeAdapter` : TypeAdapter<HtmlResorts> {

	private val childElementBinders = HashMap<String, com.tickaroo.tikxml.typeadapter.ChildElementBinder<ValueHolder>>()

	/**
	 * Collects pages during a single fromXml call and stays null until the first <page> is seen.
	 */
	class ValueHolder {
		var pages: MutableList<HtmlResort>? = null
	}

	init {
		childElementBinders["page"] = object : com.tickaroo.tikxml.typeadapter.ChildElementBinder<ValueHolder> {
			override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig, holder: ValueHolder) {
				if (holder.pages == null) {
					holder.pages = ArrayList()
				}
				val page = typeConverter.getTypeAdapter(HtmlResort::class.java).fromXml(reader, typeConverter) as HtmlResort
				holder.pages!!.add(page);
			}
		}
	}

	override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig): HtmlResorts {
		val valueHolder = ValueHolder()
		while (reader.hasAttribute()) {
			val attrName = reader.nextAttributeName()
			// No attribute is mapped here, so in strict mode any attribute not starting with xmlns
			// throws; otherwise every value is skipped.
			if (typeConverter.exceptionOnUnreadXml() && !attrName.startsWith("xmlns")) {
				throw IOException("Could not map the xml attribute with the name '" + attrName + "' at path " + reader.getPath()
						+ " to java class. Have you annotated such a field in your java class to map this xml attribute? "
						+ "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
			} else {
				reader.skipAttributeValue();
			}
		}

		while(true) {
			if (reader.hasElement()) {
				reader.beginElement()
				val elementName = reader.nextElementName()
				// Only <page> is recognised. Other children are skipped or rejected, depending on
				// exceptionOnUnreadXml.
				if (childElementBinders.containsKey(elementName)) {
					childElementBinders[elementName]!!.fromXml(reader, typeConverter, valueHolder)
					reader.endElement()
				} else {
					if (typeConverter.exceptionOnUnreadXml()) {
						throw IOException("Could not map the xml element with the tag name <" + elementName + "> at path '"
								+ reader.getPath()
								+ "' to java class. Have you annotated such a field in your java class to map this xml attribute? "
								+ "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
					} else {
						reader.skipRemainingElement()
					}
				}
			} else if (reader.hasTextContent()) {
				if (typeConverter.exceptionOnUnreadXml()) {
					throw IOException(
							"Could not map the xml element's text content at path '"
									+ reader.getPath()
									+ " to java class. Have you annotated such a field in your java class to map the xml element's text content? "
									+ "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				} else {
					reader.skipTextContent();
				}
			} else {
				break;
			}
		}

		// At least one <page> is required: with none, pages is still null and the !! throws a
		// NullPointerException.
		return HtmlResorts(valueHolder.pages!!)
	}

	/**
	 * A null tagName falls back to "htmlResorts". Each page is written with the tag "page", the
	 * name the reader looks up.
	 */
	override fun toXml(writer: com.tickaroo.tikxml.XmlWriter, typeConverter: com.tickaroo.tikxml.TikXmlConfig, value: HtmlResorts?, tagName: String?) {
		if (value != null) {

			if (tagName == null) {
				writer.beginElement("htmlResorts");
			} else {
				writer.beginElement(tagName)
			}

			if (value.pages != null) {
				val pages = value.pages!!
				for (i in 0..pages.size - 1) {
					val _pages = pages[i]
					typeConverter.getTypeAdapter(HtmlResort::class.java).toXml(writer, typeConverter, _pages, "page")
				}
			}
			writer.endElement();
		}
	}

}
