package com.lornelix.dits.utils;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * dom4j工具
 */
public class Dom4jUtils {

	/**
	 * A bean id must have text and hold no whitespace.
	 */
	public static void validateSpringID(String id) {
		Assert.hasText(id, "ID不能为空");
		for (int i = 0; i < id.length(); i++) {
			Assert.isTrue(!Character.isWhitespace(id.charAt(i)), String.format("ID(%s)不能包含空白字符", id));
		}
	}

	/**
	 * Drops the characters that XML 1.0 cannot hold; escaping is left to the writer.
	 */
	public static String encodeXML(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF) || Character.isSurrogate(c)
					|| (c >= 0xE000 && c <= 0xFFFD)) {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * The prefix under which XPath reaches the namespace: its own prefix when the document binds
	 * one, else the default prefix, declared on the root element. Null when the document does not
	 * use the namespace.
	 */
	public static String resolveDefaultNamespacePrefix(Document document, String namespaceURI, String defaultPrefix) {
		Element root = document.getRootElement();
		if (!namespaceURI.equals(root.getNamespaceURI())) {
			Namespace ns = root.getNamespaceForURI(namespaceURI);
			return ns == null ? null : ns.getPrefix();
		}
		if (StringUtils.hasText(root.getNamespacePrefix())) {
			return root.getNamespacePrefix();
		}
		if (root.getNamespaceForPrefix(defaultPrefix) == null) {
			root.addNamespace(defaultPrefix, namespaceURI);
		}
		return defaultPrefix;
	}

	/**
	 * Puts the prefix on each element step of a relative or absolute path, "./a/b" to
	 * "./p:a/p:b". A blank prefix leaves the path as it is.
	 */
	public static String transformXpath(String xpath, String prefix) {
		if (!StringUtils.hasText(prefix)) {
			return xpath;
		}
		String[] steps = xpath.split("/", -1);
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < steps.length; i++) {
			if (i > 0) {
				buffer.append('/');
			}
			String step = steps[i];
			if (step.length() > 0 && Character.isLetter(step.charAt(0)) && step.indexOf(':') < 0
					&& step.indexOf('(') < 0) {
				buffer.append(prefix).append(':');
			}
			buffer.append(step);
		}
		return buffer.toString();
	}

	/**
	 * A reader that validates against the schema and fails on the first error, with external
	 * entities off.
	 */
	public static SAXReader createSAXReader(InputStream xsd, String encoding) throws Exception {
		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		parserFactory.setSchema(schemaFactory.newSchema(new StreamSource(xsd)));
		SAXReader reader = new SAXReader(parserFactory.newSAXParser().getXMLReader());
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setEncoding(encoding);
		reader.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) throws SAXException {
				throw e;
			}

			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		return reader;
	}
}
