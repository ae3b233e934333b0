/*
 * Converts HtmlArticle to and from XML through TikXml. During parsing, each attribute and each
 * child element is routed by name to a binder, which writes into a mutable ValueHolder. fromXml
 * builds the immutable article only after all attributes and children of the element have been
 * consumed. Unknown input is handled according to exceptionOnUnreadXml: unmapped attributes other
 * than xmlns ones, unmapped elements and stray text either throw IOException or are skipped. toXml
 * writes the same shape back out.
 */
package com.obnomex.app.epaper.reader.model.html

import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.AttributeBinder
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import java.io.IOException

class `HtmlArticle$$TypeAdapter` : TypeAdapter<HtmlArticle> {
  /**
   * Keyed by the exact attribute name. Each binder reads the value of the attribute that is
   * current in the reader.
   */
  private val attributeBinders = HashMap<String, AttributeBinder<ValueHolder>>()
  /**
   * Keyed by child tag name. A binder is called after the element is begun and its name is read,
   * and the caller closes the element.
   */
  private val childElementBinders = HashMap<String, ChildElementBinder<ValueHolder>>()

  init {
    attributeBinders["path"] = object : AttributeBinder<ValueHolder> {
      override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
        value.path = reader.nextAttributeValue()
      }
    }
    attributeBinders["pdfArticleId"] = object : AttributeBinder<ValueHolder> {
      override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
        value.pdfArticleId = reader.nextAttributeValueAsLong()
      }
    }
    attributeBinders["id"] = object : AttributeBinder<ValueHolder> {
      override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
        value.id = reader.nextAttributeValue()
      }
    }
    attributeBinders["kicker"] = object : AttributeBinder<ValueHolder> {
      override fun fromXml(reader: XmlReader, config: TikXmlConfig, value: ValueHolder) {
        value.kicker = reader.nextAttributeValue()
      }
    }
    childElementBinders["subtitle"] = object : ChildElementBinder<ValueHolder> {
      override fun fromXml(
        reader: XmlReader,
        config: TikXmlConfig,
        value: ValueHolder
      ) {
        // Attributes on a child element are never mapped. In strict mode any non-xmlns attribute
        // throws; otherwise it is skipped before the text content is read. The headline and teaser
        // binders follow the same pattern.
        while (reader.hasAttribute()) {
          val attributeName = reader.nextAttributeName()
          if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
            throw IOException("Unread attribute '$attributeName' at path " + reader.getPath())
          }
          reader.skipAttributeValue()
        }
        // Each binder assigns its field, so if a child element repeats, the last occurrence wins.
        value.subtitle = reader.nextTextContent()
      }
    }
    childElementBinders["headline"] = object : ChildElementBinder<ValueHolder> {
      override fun fromXml(
        reader: XmlReader,
        config: TikXmlConfig,
        value: ValueHolder
      ) {
        while (reader.hasAttribute()) {
          val attributeName = reader.nextAttributeName()
          if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
            throw IOException("Unread attribute '$attributeName' at path " + reader.getPath())
          }
          reader.skipAttributeValue()
        }
        value.headline = reader.nextTextContent()
      }
    }
    childElementBinders["teaser"] = object : ChildElementBinder<ValueHolder> {
      override fun fromXml(
        reader: XmlReader,
        config: TikXmlConfig,
        value: ValueHolder
      ) {
        while (reader.hasAttribute()) {
          val attributeName = reader.nextAttributeName()
          if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
            throw IOException("Unread attribute '$attributeName' at path " + reader.getPath())
          }
          reader.skipAttributeValue()
        }
        value.teaser = reader.nextTextContent()
      }
    }
  }

  override fun fromXml(reader: XmlReader, config: TikXmlConfig): HtmlArticle {

    // Holds values until the whole element is read, so attributes and children may appear in any
    // order.
    val valueHolder = ValueHolder()

    // Forward reader to start and read all attributes
    while (reader.hasAttribute()) {
      val attributeName = reader.nextAttributeName()
      // A repeated attribute is bound again, and its later value overwrites the earlier one.
      val attributeBinder: AttributeBinder<ValueHolder>? = attributeBinders[attributeName]
      if (attributeBinder != null) {
        attributeBinder.fromXml(reader, config, valueHolder)
      } else {
        // xmlns-prefixed names are exempt, so namespace declarations never fail in strict mode.
        if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
          throw IOException(
            "Could not map the xml attribute with the name '" + attributeName + "' at path "
                    + reader.getPath() + " to java class. " +
                    "Have you annotated such a field in your java class to map this xml attribute? " +
                    "Otherwise you can turn this error message off with " +
                    "TikXml.Builder().exceptionOnUnreadXml(false).build()."
          )
        }
        reader.skipAttributeValue()
      }
    }

    // Now go through all child elements
    while (true) {
      // Alternates between children and text until neither remains, which is the end of this
      // article's content.
      if (reader.hasElement()) {
        reader.beginElement()
        val elementName = reader.nextElementName()
        val elementBinder = childElementBinders[elementName]
        if (elementBinder != null) {
          elementBinder.fromXml(reader, config, valueHolder)
          // Only bound children are closed here; the skip path consumes the whole unknown element,
          // including its end.
          reader.endElement()
        } else {
          // Unlike attributes, unknown elements get no xmlns exemption.
          if (config.exceptionOnUnreadXml()) {
            throw IOException(
              "Could not map the xml element with the tag name <" +
                      elementName + "> at path '" + reader.getPath() + "' to java class. " +
                      "Have you annotated such a field in your java class to map this xml attribute? " +
                      "Otherwise you can turn this error message off with " +
                      "TikXml.Builder().exceptionOnUnreadXml(false).build()."
            )
          }
          reader.skipRemainingElement() // skip also the previous element name and go to next child
        }
      } else if (reader.hasTextContent()) {
        // Also check if there is a text-content which was not consumed
        if (config.exceptionOnUnreadXml()) {
          throw IOException(
            "Could not map the xml element's text content at path '" + reader.getPath() +
                    " to java class. Have you annotated such a field in your java class to map the xml element's text content? " +
                    "Otherwise you can turn this error message off with " +
                    "TikXml.Builder().exceptionOnUnreadXml(false).build()."
          )
        }
        // ignore text content
        reader.skipTextContent()
      } else {
        // Break out of the loop
        break
      }
    }

    // Each !! throws NullPointerException when the matching attribute or element was absent. For
    // example, an article with no teaser child fails here. pdfArticleId instead falls back to 0.
    return HtmlArticle(
      valueHolder.id!!, valueHolder.kicker!!, valueHolder.headline!!, valueHolder.subtitle!!,
      valueHolder.teaser!!, valueHolder.path!!, valueHolder.pdfArticleId
    )
  }

  override fun toXml(
    writer: XmlWriter, config: TikXmlConfig, value: HtmlArticle?, elementName: String?
  ) {
    // A null value writes nothing, not even an empty tag.
    if (value == null) {
      return
    }

    // Begin the tag
    if (elementName == null) {
      // The default tag matches the @Xml name, so fromXml can read the output back.
      writer.beginElement("article")
    } else {
      writer.beginElement(elementName)
    }

    // Write all attributes
    if (value.path != null) {
      writer.attribute("path", value.path)
    }
    // Always written, even when it holds the default 0.
    writer.attribute("pdfArticleId", value.pdfArticleId)
    if (value.id != null) {
      writer.attribute("id", value.id)
    }
    if (value.kicker != null) {
      writer.attribute("kicker", value.kicker)
    }

    // Write all child elements
    if (value.subtitle != null) {
      // Children are written as subtitle, headline, teaser. Reading does not depend on this order
      // because lookup is by name.
      writer.beginElement("subtitle")
      // Write text content
      if (value.subtitle != null) {
        writer.textContent(value.subtitle)
      }
      writer.endElement()
    }
    if (value.headline != null) {
      writer.beginElement("headline")
      // Write text content
      if (value.headline != null) {
        writer.textContent(value.headline)
      }
      writer.endElement()
    }
    if (value.teaser != null) {
      writer.beginElement("teaser")
      // Write text content
      if (value.teaser != null) {
        writer.textContent(value.teaser)
      }
      writer.endElement()
    }
    // End the tag
    writer.endElement()
  }

  /**
   * Nullable defaults let fromXml detect fields that never appeared in the XML.
   */
  internal class ValueHolder {
    var path: String? = null
    /**
     * Unlike the string fields, a missing pdfArticleId cannot be detected, because it simply stays
     * 0.
     */
    var pdfArticleId: Long = 0

    var id: String? = null
    var kicker: String? = null

    var subtitle: String? = null
    var headline: String? = null
    var teaser: String? = null
  }
}
