package com.eltetra.harp.client.utils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Some handy utilities for dealing with XML
 *
 */
public class XMLUtils
{
	private final static XPathFactory xpathFactory = XPathFactory.newInstance();
	private final static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
			.newInstance();

	static
	{
		try
		{
			// All validation and DTD loading are turned off so parsing does not fetch or check
			// grammars.
			docBuilderFactory.setFeature("http://xml.org/sax/features/validation", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/validation/dynamic", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/validation/schema", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/validation/schema-full-checking",
					false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
					false);
			// Do not resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// With external entities disabled, parsing never reads referenced files or URLs. A
			// parser lacking any of these features throws here, and class init fails.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setXIncludeAware(false);
		}
		catch (Exception e)
		{
			// Wrapped as unchecked because static initializers cannot throw checked exceptions;
			// the class then cannot load.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads a document from a file and uses the default {@link DocumentBuilder} to create the XML
	 * document.
	 * 
	 * @param f The XML file
	 * @return A new XML document
	 * @throws IOException
	 *         if there's a problem parsing or reading the file.
	 */
	public static Document readXML(File f) throws IOException
	{
		try
		{
			// A new builder per call, since DocumentBuilder instances are not thread-safe while
			// the shared factory is only read here.
			DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
			return parser.parse(f);
		}
		catch (ParserConfigurationException | SAXException e)
		{
			throw new IOException("Error reading document", e);
		}
	}

	/**
	 * Executes an xpath expression on a document and returns a {@link String}.
	 * 
	 * @param node The {@link Node} on which the xpath is executed
	 * @param xpath The xpath expression
	 * @return The result of the xpath evaluation
	 * @see XPath#evaluate(String, Object, javax.xml.namespace.QName)
	 */
	public static String xpathString(Node node, String xpath) throws XPathExpressionException
	{
		// A new XPath per call for the same thread-safety reason; the factory is shared.
		XPath xp = xpathFactory.newXPath();
		return (String) xp.evaluate(xpath, node, XPathConstants.STRING);
	}

	/**
	 * Executes an xpath expression on a document and returns a {@link Number}.
	 * 
	 * @param node The {@link Node} on which the xpath is executed
	 * @param xpath The xpath expression
	 * @return The result of the xpath evaluation
	 * @see XPath#evaluate(String, Object, javax.xml.namespace.QName)
	 */
	public static Number xpathNumber(Node node, String xpath) throws XPathExpressionException
	{
		XPath xp = xpathFactory.newXPath();
		return (Number) xp.evaluate(xpath, node, XPathConstants.NUMBER);
	}

	/**
	 * Executes an xpath expression on a document and returns a boolean
	 * 
	 * @param node The {@link Node} on which the xpath is executed
	 * @param xpath The xpath expression
	 * @return The result of the xpath evaluation
	 * @see XPath#evaluate(String, Object, javax.xml.namespace.QName)
	 */
	public static boolean xpathBoolean(Node node, String xpath) throws XPathExpressionException
	{
		XPath xp = xpathFactory.newXPath();
		// Unboxing is safe because BOOLEAN evaluation never yields null.
		return (Boolean) xp.evaluate(xpath, node, XPathConstants.BOOLEAN);
	}

	/**
	 * Executes an xpath expression on a document and returns a {@link NodeList}.
	 * 
	 * @param node The {@link Node} on which the xpath is executed
	 * @param xpath The xpath expression
	 * @return The result of the xpath evaluation
	 * @see XPath#evaluate(String, Object, javax.xml.namespace.QName)
	 */
	public static NodeList xpathNodes(Node node, String xpath) throws XPathExpressionException
	{
		XPath xp = xpathFactory.newXPath();
		return (NodeList) xp.evaluate(xpath, node, XPathConstants.NODESET);
	}

	/**
	 * Accepts a boolean attribute and treats 'yes' or 'true' (case-insensitive) as true, or if you
	 * are defaulting to true, treats only 'no' and 'false' as false.
	 *  
	 * @param el		Element to get attribute of
	 * @param attr		The attribute
	 * @param dflt		The default value if the attribute does not exist or is invalid
	 * @return The boolean value
	 */
	public static boolean getBooleanAttribute(Element el, String attr, boolean dflt) {
		String v = el.getAttribute(attr);
		// Blank or missing attributes give the default; getAttribute returns an empty string when
		// absent.
		if (StringUtils.isBlank(v)) {
			return dflt;
		}
		// Only the opposite of the default is recognised, so an unknown value like "maybe" falls
		// back to the default.
		if (dflt) {
			return !v.equalsIgnoreCase("false") &&
				   !v.equalsIgnoreCase("no");
		} else {
			return v.equalsIgnoreCase("true") ||
				   v.equalsIgnoreCase("yes");
		}
	}
	
	/**
	 * Fixes a java string so it can be used as a literal in an xpath.
	 *
	 * @param input the string to escape
	 * @return The string escaped for xpath
	 */
	public static String escapeXpathString(final String input) {
		// XPath 1.0 literals cannot escape quotes, so quoted text is rebuilt with concat, each
		// quote wrapped in the other quote kind.
		final Matcher matcher = Pattern.compile("['\"]").matcher(input);
		final StringBuilder buffer = new StringBuilder("concat(");
		int start = 0;
		while (matcher.find()) {
			buffer.append("'").append(input.substring(start, matcher.start()))
					.append("',");
			// For input a'b this yields concat('a',"'",'b').
			buffer.append("'".equals(matcher.group()) ? "\"'\"," : "'\"',");
			start = matcher.end();
		}
		// No quote found, so a plain single-quoted literal suffices; concat with one argument
		// would not be valid XPath.
		if (start == 0) {
			return "'" + input + "'";
		}
		return buffer.append("'").append(input.substring(start)).append("'")
				.append(")").toString();
	}

}
