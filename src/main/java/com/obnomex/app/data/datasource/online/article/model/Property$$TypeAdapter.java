/*
 * Reads and writes an OnlineArticle.Property as an element whose FormalName and Value attributes
 * carry its two strings. Reading collects the attributes into a ValueHolder and builds the
 * Property from it. Any child elements or text are rejected in strict mode or skipped otherwise,
 * and writing emits only the attributes that are non-null.
 */
package com.obnomex.app.data.datasource.online.article.model;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.AttributeBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Property$$TypeAdapter implements TypeAdapter<OnlineArticle.Property> {

	/**
	 * Only two attribute names are known, and the lookup is exact, so formalname or value in
	 * another case counts as unmapped.
	 */
	private Map<String, AttributeBinder<ValueHolder>> attributeBinders = new HashMap<String, AttributeBinder<ValueHolder>>();

	public Property$$TypeAdapter() {

		attributeBinders.put("FormalName", new AttributeBinder<ValueHolder>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder nestedValueHolder) throws IOException {
				nestedValueHolder.formalName = reader.nextAttributeValue();
			}
		});

		// For <Property FormalName="a" Value="b"/>, formalName becomes "a" and value becomes "b";
		// an absent attribute leaves its field null.
		attributeBinders.put("Value", new AttributeBinder<ValueHolder>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder nestedValueHolder) throws IOException {
				nestedValueHolder.value = reader.nextAttributeValue();
			}
		});

	}

	@Override
	public OnlineArticle.Property fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
		try {
			ValueHolder nestedValueHolder = new ValueHolder();

			while (reader.hasAttribute()) {
				String nextName = reader.nextAttributeName();
				AttributeBinder<ValueHolder> binder = attributeBinders.get(nextName);
				if (binder != null) {
					binder.fromXml(reader, config, nestedValueHolder);
				} else if (config.exceptionOnUnreadXml() && !nextName.startsWith("xmlns")) {
					throw new IOException("Could not map the xml attribute with the name '" + nextName + "' at path " + reader.getPath()
							+ " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				} else {
					reader.skipAttributeValue();
				}
			}

			// This type maps no content, so this loop only drains whatever sits inside the
			// element; each pass either throws or consumes something, which keeps the loop moving
			// forward.
			while (reader.hasElement() || reader.hasTextContent()) {
				// This type has no child elements or text content, so everything left is skipped or reported

				if (reader.hasElement() && config.exceptionOnUnreadXml()) {
					throw new IOException("Could not map the xml element with the tag name '" + (reader.nextElementName() ) + "' at path " + reader.getPath()
							+ " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				} else if (reader.hasElement()) {
					// In lenient mode each child element is entered and skipped to its end, one at
					// a time, until no element is left.
					while (reader.hasElement() ) {
						reader.beginElement();
						reader.skipRemainingElement();
					}
				} else if (config.exceptionOnUnreadXml()) {
					throw new IOException(
							"Could not map the xml element's text content at path '" + reader.getPath()
									+ " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				} else {
					// ignore text content!
					reader.skipTextContent();
				}
			}

			return new OnlineArticle.Property(nestedValueHolder.formalName, nestedValueHolder.value);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void toXml(XmlWriter writer, TikXmlConfig config, OnlineArticle.Property value, String elementName) throws IOException {
		if (value == null) {
			return;
		}

		// begin element
		if (elementName == null) {
			// The fallback name is lower-case property, while the news component passes Property
			// explicitly, so the tag written depends on the caller.
			writer.beginElement("property");
		} else {
			writer.beginElement(elementName);
		}

		// Write element's attributes
		 
			if (value.getFormalName() != null) {
				writer.attribute("FormalName", value.getFormalName());
			}
			
		 
			if (value.getValue() != null) {
				writer.attribute("Value", value.getValue());
			}
			
		
		// end element
		writer.endElement();
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The caught throwable passes through unchanged, without being declared.
		throw (T) thrown;
	}

	/** internal helper class for object creation */
	static class ValueHolder {
		/**
		 * Holds the attributes until all of them have been read, then feeds the Property
		 * constructor.
		 */
		String formalName;
		String value;
	}

}
