/*
 * Maps a picture element to HtmlGallery.HtmlPicture and back with TikXml. Reading fills a
 * ValueHolder through four attribute binders and two child-element binders, each keyed by its XML
 * name. The picture is then built in one constructor call once no child element or text remains.
 * Writing uses the same attribute and tag names. The initializer block fills both binder maps once
 * per adapter instance, and after that they are only read.
 */
package com.obnomex.app.epaper.reader.model.html;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.AttributeBinder;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HtmlPicture$$TypeAdapter implements TypeAdapter<HtmlGallery.HtmlPicture> {
  /**
   * Keyed by exact attribute name. fromXml looks names up here, so reading a new attribute means
   * adding a binder under that name.
   */
  private Map<String, AttributeBinder<ValueHolder>> attributeBinders = new HashMap<>();
  private Map<String, ChildElementBinder<ValueHolder>> childElementBinders = new HashMap<>();

  {
      // Each attribute binder reads the value the reader is positioned on. If an attribute
      // repeats, the later value overwrites the earlier one.
      attributeBinders.put("path", new AttributeBinder<ValueHolder>() {
        @Override  public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder entity) throws IOException {
            entity.path = reader.nextAttributeValue();
          }
        });
      attributeBinders.put("filename", new AttributeBinder<ValueHolder>() {
        @Override  public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder entity) throws IOException {
            entity.filename = reader.nextAttributeValue();
          }
        });
      attributeBinders.put("id", new AttributeBinder<ValueHolder>() {
        @Override  public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder entity) throws IOException {
            entity.id = reader.nextAttributeValue();
          }
        });
      attributeBinders.put("position", new AttributeBinder<ValueHolder>() {
        @Override  public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder entity) throws IOException {
            // Read as an int. If the attribute is absent, position stays 0, the holder's default.
            entity.position = reader.nextAttributeValueAsInt();
          }
        });
      childElementBinders.put("description", new ChildElementBinder<ValueHolder>(){
             @Override
             public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder value)
               throws IOException {
               // description maps no attributes. Any attribute on it throws under
               // exceptionOnUnreadXml unless its name starts with xmlns; otherwise its value is
               // skipped so the reader reaches the text.
               while (reader.hasAttribute()) {
                 String attrName = reader.nextAttributeName();
                 if (config.exceptionOnUnreadXml() && !attrName.startsWith("xmlns")) {
                   throw new IOException("Unread attribute '" + attrName
                     + "' at path " + reader.getPath());
                 }
                 reader.skipAttributeValue();
               }
               String v = null;
               // Reads the element's text only. The caller closes the element with endElement
               // after this returns.
               v = reader.nextTextContent();
               value.description = v;
             }
           });
      childElementBinders.put("credit", new ChildElementBinder<ValueHolder>(){
             @Override
             public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder value)
               throws IOException {
               // Same attribute handling as description, since credit also carries only text.
               while (reader.hasAttribute()) {
                 String attrName = reader.nextAttributeName();
                 if (config.exceptionOnUnreadXml() && !attrName.startsWith("xmlns")) {
                   throw new IOException("Unread attribute '" + attrName
                     + "' at path " + reader.getPath());
                 }
                 reader.skipAttributeValue();
               }
               String v = null;
               v = reader.nextTextContent();
               value.credit = v;
             }
           });
    }

  @Override
  public HtmlGallery.HtmlPicture fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
    try {
      // Values are collected here because the picture is built in a single constructor call at the
      // end. Fields that never appear keep null, or 0 for position.
      ValueHolder h = new ValueHolder();
      // Attributes are drained before the child loop. For example, <picture id="7" position="2">
      // sets id to "7" and position to 2 here, and then the loop sees any <description>.
      while (reader.hasAttribute()) {
        String attrName = reader.nextAttributeName();
        AttributeBinder binder = attributeBinders.get(attrName);
        if (binder != null) {
          binder.fromXml(reader, config, h);
        } else {
          // Namespace declarations such as xmlns:x pass silently. Other unknown attributes throw
          // only when exceptionOnUnreadXml is on; otherwise their value is skipped.
          if (config.exceptionOnUnreadXml() && !attrName.startsWith("xmlns")) {
            throw new IOException("Could not map the xml attribute with the name '" + attrName + "' at path "+reader.getPath()+" to java class." +
                " Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with " +
                "TikXml.Builder().exceptionOnUnreadXml(false).build().");
          }
          reader.skipAttributeValue();
        }
      }

      // Repeats until neither an element nor text comes next, which is where the picture element
      // ends.
      while (true) {
        if (reader.hasElement()) {
          reader.beginElement();
          String tagName = reader.nextElementName();
          ChildElementBinder binder = childElementBinders.get(tagName);
          if (binder != null) {
            binder.fromXml(reader, config, h);
            // endElement is called only for mapped tags, because skipRemainingElement consumes an
            // unmapped element including its end.
            reader.endElement();
          } else {
            // Unlike attributes, unknown elements get no xmlns exemption.
            if (config.exceptionOnUnreadXml()) {
              throw new IOException("Could not map the xml element with the tag name <" + tagName
                  + "> at path '" + reader.getPath() + "'" + " to java class." +
                " Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with " +
                "TikXml.Builder().exceptionOnUnreadXml(false).build().");
            }
            reader.skipRemainingElement();
          }
        } else if (reader.hasTextContent()) {
          // Loose text directly inside the picture maps to no field, so it either throws or is
          // skipped.
          if (config.exceptionOnUnreadXml()) {
            throw new IOException("Could not map the xml element's text content at path '" + reader.getPath() + "'"
                + " to java class. Have you annotated such a field in your java class to map the xml element's text content?" +
                " Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
          } else {
            reader.skipTextContent();
          }
        } else {
          // The constructor takes id, path, position, filename, credit, description, an order
          // different from the binder order.
          return new HtmlGallery.HtmlPicture(h.id, h.path, h.position, h.filename, h.credit, h.description);
        }

      }
    } catch (Throwable _e) {
      // rethrow passes the caught throwable on unchanged, including a checked IOException, without
      // wrapping it.
      throw rethrow(_e);
    }
  }

  @Override
  public void toXml(final XmlWriter writer, final TikXmlConfig config, final HtmlGallery.HtmlPicture value, String name) throws IOException {
    // A null picture writes nothing, not even an empty element.
    if (value == null) {
      return ;
     }
    // A null name falls back to the tag picture.
    if (name == null) writer.beginElement("picture"); else writer.beginElement(name);
    if (value.getPath() != null) {
      writer.attribute("path", value.getPath());
    }
    if (value.getFilename() != null) {
      writer.attribute("filename", value.getFilename());
    }
    if (value.getId() != null) {
      writer.attribute("id", value.getId());
    }
    // position is an int, so it is always written, as 0 when it was never set.
    writer.attribute("position", value.getPosition());
    // Child elements come after all attributes, the same order in which fromXml reads them.
    if (value.getDescription() != null) {
      writer.beginElement("description");
      if (value.getDescription() != null) writer.textContent(value.getDescription());
      writer.endElement();
    }
    if (value.getCredit() != null) {
      writer.beginElement("credit");
      if (value.getCredit() != null) writer.textContent(value.getCredit());
      writer.endElement();
    }
    writer.endElement();
  }

  /**
   * Mutable holder that the binders fill field by field before the picture exists.
   */
  static class ValueHolder {
	  String path;

	  String filename;

	  String id;

	  int position;

	  String description;

	  String credit;

  }
  /**
   * The unchecked cast to T lets any Throwable escape a method that declares no checked exception.
   * The RuntimeException return type lets callers write throw rethrow(e), so that path ends in a
   * throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
