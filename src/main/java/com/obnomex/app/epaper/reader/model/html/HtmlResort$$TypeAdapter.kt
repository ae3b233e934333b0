/*
 * Converts a <page> XML element into an HtmlResort and back, for the TikXml reader and writer.
 * Reading goes through a ValueHolder. Attributes are matched by name in attributeBinders, then
 * child elements in childElementBinders. There, the <galleries> and <articles> wrappers hold
 * nested binders that pass each <gallery> or <article> to the adapter registered for that type.
 * The holder becomes an HtmlResort only after the whole element is read, so gallery and article
 * children may appear in any order. Writing follows the same layout: attributes first, then both
 * wrapper elements.
 */
package com.obnomex.app.epaper.reader.model.html

import com.tickaroo.tikxml.typeadapter.TypeAdapter

import java.io.IOException

class `HtmlResort$$TypeAdapter`: TypeAdapter<HtmlResort> {

	/**
	 * Scratch state for one fromXml call, shared by every binder. A field stays null (or 0 for
	 * number) when its attribute or element never appears.
	 */
	class ValueHolder {
		var articles: MutableList<HtmlArticle>? = null
		var galleries: MutableList<HtmlGallery>? = null
		var number: Int = 0
		var path: String? = null
		var previewArticleIds: String? = null
		var previewImagePath: String? = null
		var title: String? = null
		var type: String? = null
	}

	/**
	 * Keyed by the attribute name exactly as it appears in the XML, so number is found under "nr",
	 * not "number".
	 */
	private val attributeBinders = HashMap<String, com.tickaroo.tikxml.typeadapter.AttributeBinder<ValueHolder>>()
	/**
	 * Holds only the two wrapper tags. Item tags such as <gallery> live in the nested binders' own
	 * maps and are not matched at this level.
	 */
	private val childElementBinders = HashMap<String, com.tickaroo.tikxml.typeadapter.ChildElementBinder<ValueHolder>>()

	init {
		attributeBinders.put("path", object : com.tickaroo.tikxml.typeadapter.AttributeBinder<ValueHolder> {
			override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig, holder: ValueHolder) {
				holder.path = reader.nextAttributeValue()
			}
		})
		attributeBinders.put("previewArticleIds", object : com.tickaroo.tikxml.typeadapter.AttributeBinder<ValueHolder> {
			override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig, holder: ValueHolder) {
				holder.previewArticleIds = reader.nextAttributeValue()
			}
		})
		attributeBinders.put("nr", object : com.tickaroo.tikxml.typeadapter.AttributeBinder<ValueHolder> {
			override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig, holder: ValueHolder) {
				// Read as an integer by the reader. When nr is absent this line never runs and
				// number stays 0.
				holder.number = reader.nextAttributeValueAsInt()
			}
		})
		attributeBinders.put("previewImagePath", object : com.tickaroo.tikxml.typeadapter.AttributeBinder<ValueHolder> {
			override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig, holder: ValueHolder) {
				holder.previewImagePath = reader.nextAttributeValue()
			}
		})
		attributeBinders.put("title", object : com.tickaroo.tikxml.typeadapter.AttributeBinder<ValueHolder> {
			override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig, holder: ValueHolder) {
				holder.title = reader.nextAttributeValue()
			}
		})
		attributeBinders.put("type", object : com.tickaroo.tikxml.typeadapter.AttributeBinder<ValueHolder> {
			override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig, holder: ValueHolder) {
				holder.type = reader.nextAttributeValue()
			}
		})
		// Handles the <galleries> wrapper. Its children go through the nested map below, but the
		// holder passed in is still the outer one, so galleries collect on the same ValueHolder.
		childElementBinders.put("galleries", object : com.tickaroo.tikxml.typeadapter.NestedChildElementBinder<ValueHolder>(false) {
			init {
				// the nested binder's own map starts out unset
				childElementBinders = HashMap()
				childElementBinders.put("gallery", object : com.tickaroo.tikxml.typeadapter.ChildElementBinder<ValueHolder> {
					override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig, holder: ValueHolder) {
						// The list is created on the first <gallery>, so a missing or empty
						// <galleries> wrapper leaves galleries null rather than an empty list.
						if (holder.galleries == null) {
							holder.galleries = ArrayList()
						}
						// Delegates to whatever adapter the config has registered for HtmlGallery;
						// the cast expects that adapter to return an HtmlGallery.
						val value = typeConverter.getTypeAdapter(HtmlGallery::class.java).fromXml(reader, typeConverter) as HtmlGallery
						holder.galleries!!.add(value);
					}
				})
			}
		})
		childElementBinders.put("articles", object : com.tickaroo.tikxml.typeadapter.NestedChildElementBinder<ValueHolder>(false) {
			init {
				childElementBinders = HashMap()
				childElementBinders.put("article", object : com.tickaroo.tikxml.typeadapter.ChildElementBinder<ValueHolder> {
					override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig, holder: ValueHolder) {
						// Same lazy creation as for galleries: with no <article> child, articles
						// stays null.
						if (holder.articles == null) {
							holder.articles = ArrayList()
						}
						val value = typeConverter.getTypeAdapter(HtmlArticle::class.java).fromXml(reader, typeConverter) as HtmlArticle
						holder.articles!!.add(value);
					}
				})
			}
		})
	}

	/**
	 * A fresh ValueHolder per call keeps elements independent. Attributes are read first, then
	 * children, the order in which the XmlReader exposes them.
	 */
	override fun fromXml(reader: com.tickaroo.tikxml.XmlReader, typeConverter: com.tickaroo.tikxml.TikXmlConfig): HtmlResort {
		val valueHolder = ValueHolder()
		while(reader.hasAttribute()) {
			val attrName = reader.nextAttributeName()
			if (attributeBinders.containsKey(attrName)) {
				attributeBinders[attrName]!!.fromXml(reader, typeConverter, valueHolder)
			} else {
				// In strict mode an unknown attribute throws unless its name starts with xmlns, so
				// namespace declarations are always tolerated. Otherwise the value is skipped so
				// the reader moves on to the next attribute.
				if (typeConverter.exceptionOnUnreadXml() && !attrName.startsWith("xmlns")) {
					throw IOException("Could not map the xml attribute with the name '" + attrName + "' at path " + reader.getPath()
							+ " to java class. Have you annotated such a field in your java class to map this xml attribute? "
							+ "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				} else {
					reader.skipAttributeValue();
				}
			}
		}

		// Runs until the element has neither child elements nor text left; each pass consumes one
		// child or one run of text.
		while(true) {
			if (reader.hasElement()) {
				reader.beginElement()
				val elementName = reader.nextElementName()
				if (childElementBinders.containsKey(elementName)) {
					childElementBinders[elementName]!!.fromXml(reader, typeConverter, valueHolder)
					// Closes the child that beginElement opened; the binder only reads its
					// content.
					reader.endElement()
				} else {
					if (typeConverter.exceptionOnUnreadXml()) {
						throw IOException("Could not map the xml element with the tag name <" + elementName + "> at path '"
								+ reader.getPath()
								+ "' to java class. Have you annotated such a field in your java class to map this xml attribute? "
								+ "Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().")
					} else {
						// Consumes the rest of the unknown child, so endElement is not called on
						// this branch.
						reader.skipRemainingElement()
					}
				}
			} else if (reader.hasTextContent()) {
				// Text directly inside <page> maps to no field, so strict mode rejects it and
				// lenient mode drops it.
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

		// The !! calls make the title, type and path attributes and at least one <article>
		// required. If any of them is missing, this throws a NullPointerException instead of
		// returning. nr, previewImagePath, previewArticleIds and galleries may be absent.
		return HtmlResort(number = valueHolder.number,
				title = valueHolder.title!!, type = valueHolder.type!!,
				path = valueHolder.path!!, previewImagePath = valueHolder.previewImagePath,
				articles = valueHolder.articles!!, galleries = valueHolder.galleries,
				previewArticleIds = valueHolder.previewArticleIds)
	}

	override fun toXml(writer: com.tickaroo.tikxml.XmlWriter, typeConverter: com.tickaroo.tikxml.TikXmlConfig, value: HtmlResort?, tagName: String?) {
		if (value != null) {

			if (tagName == null) {
				writer.beginElement("page");
			} else {
				writer.beginElement(tagName)
			}

			if (value.path != null) {
				writer.attribute("path", value.path)
			}

			if (value.previewArticleIds != null) {
				writer.attribute("previewArticleIds", value.previewArticleIds)
			}

			// Always written because number is a non-null Int. A value read from XML without nr is
			// written back as nr="0".
			writer.attribute("nr", value.number);

			if (value.previewImagePath != null) {
				writer.attribute("previewImagePath", value.previewImagePath)
			}

			if (value.title != null) {
				writer.attribute("title", value.title)
			}

			if (value.type != null) {
				writer.attribute("type", value.type)
			}

			// The wrapper is written even when galleries is null, giving an empty element. Reading
			// that back leaves galleries null again, because no <gallery> child creates the list.
			writer.beginElement("galleries")
			if (value.galleries != null) {
				val galleries = value.galleries!!
				// The range 0..size-1 covers every index. For an empty list it is 0..-1, which
				// holds no values, so nothing is written inside the wrapper.
				for (i in 0..galleries.size - 1) {
					val _galleries = galleries[i]
					typeConverter.getTypeAdapter(HtmlGallery::class.java).toXml(writer, typeConverter, _galleries, "gallery")
				}

			}
			writer.endElement();

			// Each article is written with the tag "article", the name the nested binder above
			// looks up on the next read.
			writer.beginElement("articles")
			if (value.articles != null) {
				val articles = value.articles!!
				for (i in 0..articles.size - 1) {
					val _articles = articles[i]
					typeConverter.getTypeAdapter(HtmlArticle::class.java).toXml(writer, typeConverter, _articles, "article")
				}
			}

			writer.endElement()

			// Closes the <page> element; the three endElement calls balance the three beginElement
			// calls.
			writer.endElement();

		}
	}

}
