/*
 * Converts a news component element to and from OnlineArticle.NewsComponent for TikXml. Reading
 * walks the element's attributes and then its children, and dispatches each one by name to binders
 * that fill a shared ValueHolder. Some binders are nested two or three levels deep, and the
 * holder's fields then feed the model constructor. Property children are handed to the adapter
 * that config returns for OnlineArticle.Property, both when reading and when writing. Writing
 * emits the same tree in a fixed order: the Duid attribute, then DescriptiveMetadata holding the
 * properties and a Location, then NewsLines with the headlines.
 */
package com.obnomex.app.data.datasource.online.article.model;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.AttributeBinder;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.NestedChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsComponent$$TypeAdapter implements TypeAdapter<OnlineArticle.NewsComponent> {

	/**
	 * Attribute binders of the top-level element, keyed by exact, case-sensitive attribute name;
	 * they are filled in the constructor and only looked up afterwards.
	 */
	private Map<String, AttributeBinder<ValueHolder>> attributeBinders = new HashMap<String, AttributeBinder<ValueHolder>>();
	/**
	 * Child binders of the top-level element, keyed by tag name; a tag with no entry here is
	 * either rejected or skipped in fromXml, depending on exceptionOnUnreadXml.
	 */
	private Map<String, ChildElementBinder<ValueHolder>> childElementBinders = new HashMap<String, ChildElementBinder<ValueHolder>>();

	public NewsComponent$$TypeAdapter() {

		// Duid is the only mapped attribute; without it, id stays null in the built component.
		attributeBinders.put("Duid", new AttributeBinder<ValueHolder>() {
			@Override public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder nestedValueHolder) throws IOException {
				nestedValueHolder.id = reader.nextAttributeValue();
			}
		});

		// DescriptiveMetadata holds no value of its own; its nested binder only routes the
		// elements inside it, and the same ValueHolder is passed all the way down.
		childElementBinders.put("DescriptiveMetadata", new NestedChildElementBinder<ValueHolder>(false) {

			{
				// This runs in the anonymous subclass's initializer, so it fills the nested
				// binder's own map for tags directly inside DescriptiveMetadata, not the adapter's
				// field of the same name.
				childElementBinders = new HashMap<String, ChildElementBinder<ValueHolder>>();

				childElementBinders.put("Property", new ChildElementBinder<ValueHolder>() {
					@Override
					public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder nestedValueHolder) throws IOException {
						// The list is created on the first Property, so a component with no
						// Property here yields null properties, not an empty list; each later
						// Property is appended in document order.
						if (nestedValueHolder.properties == null) {
							nestedValueHolder.properties = new ArrayList<OnlineArticle.Property>();
		                }
						nestedValueHolder.properties.add(config.getTypeAdapter(OnlineArticle.Property.class).fromXml(reader, config));
					}
				});

				childElementBinders.put("Location", new NestedChildElementBinder<ValueHolder>(false) {

					{
						childElementBinders = new HashMap<String, ChildElementBinder<ValueHolder>>();

						// This uses the same tag name as the list entries above but sits one level
						// deeper. A Property inside Location is not parsed as an
						// OnlineArticle.Property; only its Value attribute is kept, as the
						// location string. For example, <Location><Property
						// Value="north"/></Location> sets location to "north".
						childElementBinders.put("Property", new NestedChildElementBinder<ValueHolder>(false) {

							{
								attributeBinders = new HashMap<String, AttributeBinder<ValueHolder>>();

								attributeBinders.put("Value", new AttributeBinder<ValueHolder>() {
									@Override public void fromXml(XmlReader reader, TikXmlConfig config, ValueHolder nestedValueHolder) throws IOException {
										nestedValueHolder.location = reader.nextAttributeValue();
									}
								});
							}
						});
					}
				});
			}
		});

		childElementBinders.put("NewsLines", new NestedChildElementBinder<ValueHolder>(false) {

			{
				childElementBinders = new HashMap<String, ChildElementBinder<ValueHolder>>();

				// HeadLine and SubHeadLine work alike. Attributes on them are skipped, but in
				// strict mode only xmlns-prefixed names pass. The element's text becomes title or
				// subtitle respectively, and a second HeadLine overwrites the first.
				childElementBinders.put("HeadLine", new ChildElementBinder<ValueHolder>() {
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

				childElementBinders.put("SubHeadLine", new ChildElementBinder<ValueHolder>() {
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
						

						nestedValueHolder.subtitle = reader.nextTextContent();
					}
				});
			}
		});

	}

	@Override
	public OnlineArticle.NewsComponent fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
		try {
			// A fresh holder for each call keeps parses independent, since the binders in the maps
			// are shared by every call on this adapter.
			ValueHolder nestedValueHolder = new ValueHolder();

			// Attributes are consumed before any child element. Names starting with xmlns are
			// skipped even in strict mode, so namespace declarations never fail the parse.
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

			while (reader.hasElement() || reader.hasTextContent()) {
				// Checking for element containing text content is been done in child element reader)

				if (reader.hasElement()) {
					// beginElement has to come before nextElementName can read the tag. A matched
					// binder leaves the reader inside the child, which endElement then closes;
					// skipRemainingElement consumes an unknown child up to and including its end.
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
					// Loose text directly inside the component has no field, so strict mode fails
					// here and lenient mode discards it.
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

			// Any field whose element or attribute never appeared is passed as null.
			return new OnlineArticle.NewsComponent(nestedValueHolder.id, nestedValueHolder.location, nestedValueHolder.properties, nestedValueHolder.title, nestedValueHolder.subtitle);
		} catch (Throwable thrown) {
			// Rethrows the original throwable unchanged, so an IOException raised by a binder
			// reaches the caller as itself rather than wrapped; the throw keyword only satisfies
			// Java's rule that the method must return or throw.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void toXml(XmlWriter writer, TikXmlConfig config, OnlineArticle.NewsComponent value, String elementName) throws IOException {
		// A null component writes nothing, not even an empty element.
		if (value == null) {
			return;
		}

		// begin element
		if (elementName == null) {
			// A null elementName falls back to NewsComponent; a non-null one is used as given.
			writer.beginElement("NewsComponent");
		} else {
			writer.beginElement(elementName);
		}

		// Write element's attributes
		 
			if (value.getId() != null) {
				writer.attribute("Duid", value.getId());
			}
			
		// Write element's child elements
		writer.beginElement("DescriptiveMetadata");
		
			// DescriptiveMetadata, opened just above, is written even when properties is null. A
			// null entry in the list writes nothing, because the Property adapter's toXml returns
			// early on null.
			if (value.getProperties() != null) {
				
				List<OnlineArticle.Property> values = value.getProperties();
				for (int i = 0, size = values.size(); i < size; i++) {
					OnlineArticle.Property v = values.get(i);
					
					config.getTypeAdapter(OnlineArticle.Property.class).toXml(writer, config, v, "Property");
				}
				
			}
			
		
		// Location and its inner Property are always emitted; without a location the inner
		// Property just has no Value attribute, as in <Location><Property/></Location>.
		writer.beginElement("Location");
		
			
		writer.beginElement("Property");
		
			if (value.getLocation() != null) {
				writer.attribute("Value", value.getLocation());
			}
			
		// These three closes unwind Property, Location and DescriptiveMetadata in that order,
		// mirroring the nesting the reader's binders expect.
		writer.endElement();
		
		writer.endElement();
		
		writer.endElement();
		
		writer.beginElement("NewsLines");
		
			// Unlike the wrappers, HeadLine and SubHeadLine are left out entirely when their value
			// is null; reading such output leaves title and subtitle null again.
			if (value.getTitle() != null) {
				
        writer.beginElement("HeadLine");
		

		 
			if (value.getTitle() != null) {
				writer.textContent(value.getTitle());
			}
			
		
		
        writer.endElement();
        
			}
			
			if (value.getSubtitle() != null) {
				
        writer.beginElement("SubHeadLine");
		

		 
			if (value.getSubtitle() != null) {
				writer.textContent(value.getSubtitle());
			}
			
		
		
        writer.endElement();
        
			}
			
		
		// Closes NewsLines; the next endElement closes the component element opened at the top.
		writer.endElement();
		// end element
		writer.endElement();
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked throwable leave a method that does not declare it; T
		// is not checked at run time, so the original object is thrown.
		throw (T) thrown;
	}

	/** internal helper class for object creation */
	static class ValueHolder {
		/**
		 * Scratch storage for values collected while reading, because the component is built only
		 * once all of them are known.
		 */
		List<OnlineArticle.Property> properties;
		String id;
		String location;
		String title;
		String subtitle;
	}

}
