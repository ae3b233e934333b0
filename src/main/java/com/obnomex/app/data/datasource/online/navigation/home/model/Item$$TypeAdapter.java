/*
 * Converts a home navigation item element to and from HomeNavigation.Item. The item takes no
 * attributes; its data sits in two text-only child elements, link and linktext. A binder for each
 * one stores the text into a ValueHolder. Once all children are read, the holder supplies the
 * constructor, and writing emits the same two children when their values are non-null.
 */
package com.obnomex.app.data.datasource.online.navigation.home.model;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Item$$TypeAdapter implements TypeAdapter<HomeNavigation.Item> {

	/**
	 * Child binders keyed by tag name; there is no attribute map because no attribute of item is
	 * mapped.
	 */
	private Map<String, ChildElementBinder<ValueHolder>> childElementBinders = new HashMap<String, ChildElementBinder<ValueHolder>>();

	public Item$$TypeAdapter() {

		// For <link>/start</link> the binder stores "/start" in link. Attributes on the link
		// element are not mapped; in strict mode only names starting with xmlns get through.
		childElementBinders.put("link", new ChildElementBinder<ValueHolder>() {
			@Override
			public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder nestedValueHolder) throws IOException {
				// Start skipping all possible attributes
				while (reader.hasAttribute()) {
					String attribute = reader.nextAttributeName();
					// Give the user hints, if he/she has forgotten to annotate nested field with an xml attribute
					if (config.exceptionOnUnreadXml() && !attribute.startsWith("xmlns")) {
						throw new IOException("Unread attribute '" + attribute + "' at path " + reader.getPath());
					}
					reader.skipAttributeValue();
				}
				// End skipping attributes
				

				nestedValueHolder.link = reader.nextTextContent();
			}
		});

		// linktext fills the title field; a repeated linktext overwrites the earlier text.
		childElementBinders.put("linktext", new ChildElementBinder<ValueHolder>() {
			@Override
			public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder nestedValueHolder) throws IOException {
				// Start skipping all possible attributes
				while (reader.hasAttribute()) {
					String attribute = reader.nextAttributeName();
					// Give the user hints, if he/she has forgotten to annotate nested field with an xml attribute
					if (config.exceptionOnUnreadXml() && !attribute.startsWith("xmlns")) {
						throw new IOException("Unread attribute '" + attribute + "' at path " + reader.getPath());
					}
					reader.skipAttributeValue();
				}
				// End skipping attributes
				

				nestedValueHolder.title = reader.nextTextContent();
			}
		});

	}

	@Override
	public HomeNavigation.Item fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
		try {
			ValueHolder nestedValueHolder = new ValueHolder();

			// Every attribute on item is unmapped: strict mode throws on the first one that is not
			// an xmlns declaration, and lenient mode skips each value.
			while (reader.hasAttribute()) {
				String nextName = reader.nextAttributeName();
				if (config.exceptionOnUnreadXml() && !nextName.startsWith("xmlns")) {
					throw new IOException("Could not map the xml attribute with the name '" + nextName + "' at path " + reader.getPath()
							+ " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				} else {
					reader.skipAttributeValue();
				}
			}

			while (reader.hasElement() || reader.hasTextContent()) {
				// Checking for element containing text content is been done in child element reader)

				if (reader.hasElement()) {
					// The element has to be begun before its name can be read; a known child's
					// binder reads the text, then endElement closes the child.
					reader.beginElement();
					
					String nextName = reader.nextElementName();
					ChildElementBinder<ValueHolder> binder = childElementBinders.get(nextName);

					if (binder != null) {
						// child binder found
						binder.fromXml(reader, config, nestedValueHolder);
						reader.endElement();
					} else if(config.exceptionOnUnreadXml()) {
						throw new IOException(

								"Could not map the xml element with the tag name <" + nextName + "> at path '" + reader.getPath()
										+ "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
					} else {
						// no such binder found and exceptionOnUnreadXml is switched off
						reader.skipRemainingElement();
					}

					
				} else if (reader.hasTextContent()) {
					// Text directly inside item, outside link and linktext, has no target field,
					// so it is rejected or skipped.
					if (config.exceptionOnUnreadXml()) {
						throw new IOException(
								"Could not map the xml element's text content at path '" + reader.getPath()
										+ " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
					} else {
						// ignore text content!
						reader.skipTextContent();
					}

				}
			}

			// The constructor takes title first and then link, the reverse of the holder's
			// declaration order, so swapping these arguments would silently exchange the two
			// values.
			return new HomeNavigation.Item(nestedValueHolder.title, nestedValueHolder.link);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void toXml(XmlWriter writer, TikXmlConfig config, HomeNavigation.Item value, String elementName) throws IOException {
		if (value == null) {
			return;
		}

		// begin element
		if (elementName == null) {
			// Without an explicit name the element is written as item.
			writer.beginElement("item");
		} else {
			writer.beginElement(elementName);
		}

		// Write element's child elements
		 
			if (value.getLink() != null) {
				
        writer.beginElement("link");
		

		 
			if (value.getLink() != null) {
				writer.textContent(value.getLink());
			}
			
		
		
        writer.endElement();
        
			}
			
			// Each child is written only when its value is non-null, so an Item with both values
			// null becomes an empty item element, and reading it back gives both fields null.
			if (value.getTitle() != null) {
				
        writer.beginElement("linktext");
		

		 
			if (value.getTitle() != null) {
				writer.textContent(value.getTitle());
			}
			
		
		
        writer.endElement();
        
			}
			
		// end element
		writer.endElement();
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The caught throwable is passed on unchanged, without being declared.
		throw (T) thrown;
	}

	/** internal helper class for object creation */
	static class ValueHolder {
		/**
		 * Collected text values; each stays null if its child element is missing.
		 */
		String link;
		String title;
	}

}
