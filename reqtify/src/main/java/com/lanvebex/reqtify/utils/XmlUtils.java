/*
 * Builds XML output through SAX events. A factory method creates a TransformerHandler that writes
 * in the given encoding with indented output, and static helpers write elements through such a
 * handler. The helpers only write child elements that are empty or hold only text, so the caller
 * opens and closes any surrounding element. Some attribute names are turned into Text or RichText
 * elements, or recorded in the conversion options, instead of becoming a name/value element.
 */
package com.lanvebex.reqtify.utils;

import com.lanvebex.reqtify.accessor.ConvertionOptions;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The Class XmlUtils.
 *
 */
public class XmlUtils {
	
	/**
	 * Under standard JAXP, the returned handler still needs setResult with an output target before
	 * any SAX events are sent to it.
	 */
	public static TransformerHandler xmlGeneratorHandler(String encoding) throws TransformerConfigurationException {
	    SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
	    final TransformerHandler hdlr = tf.newTransformerHandler();

	    final Transformer serializer = hdlr.getTransformer();

	    serializer.setOutputProperty(OutputKeys.ENCODING, encoding);
	    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
	    // The namespaced key sets a two-space indent width for serializers that recognize it.
	    serializer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
	    
	    return hdlr;
	}
	
	/**
	 * Complete attributes with last export data.
	 *
	 * @param attrs the attrs
	 * @param key the key
	 * @param properties the properties
	 */
	public static void completeAttributesWithLastExportData(AttributesImpl attrs, String key, Properties properties) {
		if (properties == null)
			return;
		String str = properties.getProperty(key);
		if (str == null)
			return;
		// The stored value holds up to four fields separated by "/#/", in the order type, ident,
		// label, guid. For example, "Req/#/R1/#//#/g7" gives four fields: guid g7 and ident R1 are
		// added, the empty label is skipped, and type Req is added. Because split drops trailing
		// empty strings, "Req/#/R1/#/" gives only two fields, and five or more fields add nothing.
		String[] elts = str.split("/#/");
		switch (elts.length) {
			// Cases fall through, so a longer array also adds every shorter field; guid is added
			// first and type last.
			case 4:
				if (!elts[3].isEmpty())
					attrs.addAttribute(null, null, "guid", null, elts[3]);
			case 3:
				if (!elts[2].isEmpty())
					attrs.addAttribute(null, null, "label", null, elts[2]);
			case 2:
				if (!elts[1].isEmpty())
					attrs.addAttribute(null, null, "ident", null, elts[1]);
			case 1:
				attrs.addAttribute(null, null, "type", null, elts[0]);
			break;
		}
	}
	
	/**
	 * Adds the attribute.
	 *
	 * @param tf the tf
	 * @param elementName the element name
	 * @param name the name
	 * @param value the value
	 * @param options options on editor support
	 * @throws SAXException the SAX exception
	 */
	public static void basicAddAttribute(TransformerHandler tf, String elementName, String name,
			String value, final ConvertionOptions options) throws SAXException {
		basicAddAttribute(tf, elementName, name, value, options, true);
	}
	
	public static void basicAddAttribute(TransformerHandler tf, String elementName, String name,
			String value, final ConvertionOptions options, final boolean triggerIfValueEmpty) throws SAXException {
		// When triggerIfValueEmpty is false, an empty value is still written, while a null value
		// is always skipped.
		if (value == null || (triggerIfValueEmpty && value.isEmpty()))
			return;	
		// Names are matched case-insensitively; names that are not special fall through to the
		// generic name/value element below.
		switch (name.toLowerCase(Locale.ENGLISH)) {
			// The break only leaves the switch, so after recording the format a name/value element
			// is still written below.
			case "content type":
				options.addTextFormat(value);
				break;
			case "content text":
			case "display text":
				tf.startElement(null, "Text", "Text", null);
				tf.characters(value.toCharArray(), 0, value.length());
				tf.endElement(null, "Text", "Text");
				return;					
			case "content data":
				// When options do not ask for base64, the value is decoded here as UTF-8 and written
				// as text; invalid base64 throws IllegalArgumentException.
				if (!options.base64()) {
					Base64.Decoder decoder = Base64.getDecoder();
					String decodedValue = new String(decoder.decode(value), StandardCharsets.UTF_8);
					tf.startElement(null, "RichText", "RichText", null);
					tf.characters(decodedValue.toCharArray(), 0, decodedValue.length());
					tf.endElement(null, "RichText", "RichText");			
					return;
				} else {
					tf.startElement(null, "RichText", "RichText", null);
					tf.characters(value.toCharArray(), 0, value.length());
					tf.endElement(null, "RichText", "RichText");				
					return;
				}
		}
		final AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute(null, null, "name", null, 
				(name.startsWith("attribute[") ? name.substring("attribute[".length(),name.length()-1) : name ));
		attrs.addAttribute(null, null, "value", null, value);
		tf.startElement(null, elementName, elementName, attrs);
		tf.endElement(null, elementName, elementName);
	}
	
	public static void addAttribute(TransformerHandler attrTf, Map<String, String> attrsMap) {
		addAttribute(attrTf, "Attribute", attrsMap);
	}
	
	public static void addAttribute(TransformerHandler attrTf, String elementName, Map<String, String> attrsMap) {
		// An empty map writes no element at all.
		if (attrsMap.isEmpty())
			return;
		final AttributesImpl attrs = new AttributesImpl();
		// Attributes follow the map's key iteration order.
		for (String key: attrsMap.keySet()) {
			final String attrValue = attrsMap.getOrDefault(key, "");
			attrs.addAttribute(null, null, key, null, attrValue);
		}		
		try {
			attrTf.startElement(null, elementName, elementName, attrs);
			attrTf.endElement(null, elementName, elementName);
		} catch (SAXException e) {
			// A SAX failure is printed and not rethrown, so the caller continues without the
			// element being written.
			e.printStackTrace();
		}
	}
	
}
