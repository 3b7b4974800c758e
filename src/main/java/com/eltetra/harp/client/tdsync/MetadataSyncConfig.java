package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Metadata configuration file loader. This object allows metadata drivers to
 * determine cascading, omission, empty-value handling and naming for their
 * fields.
 *
 */
public class MetadataSyncConfig
{
	/**
	 * These defaults apply to any field with no field element, and to any field element that
	 * leaves out the matching attribute.
	 */
	private boolean cascadeDefault = true;
	private boolean omitDefault = false;
	private boolean includeEmptyDefault = false;
	private Document configDoc;
	private Map<String, Element> configElements = new HashMap<>();

	/**
	 * Creates a new, empty configuration with default values.
	 */
	public MetadataSyncConfig()
	{
	}

	/**
	 * Load a metadata configuration file from disk.
	 *
	 * @param cfgFile
	 *            the config file to load
	 *
	 * @throws IOException
	 *             if anything goes wrong reading the file
	 * @throws XPathException
	 *             if something goes wrong parsing the config file
	 */
	public MetadataSyncConfig(File cfgFile) throws IOException, XPathException
	{
		// The check is done up front so that a missing file, or a directory, gives a clear
		// IOException before XML parsing starts.
		if (!cfgFile.isFile())
			throw new IOException("Could not load metadata configuration file \"" + cfgFile + "\"");

		configDoc = XMLUtils.readXML(cfgFile);

		// A blank or missing attribute keeps the built-in default. Any other value goes through
		// Boolean.valueOf, so only "true" in any letter case gives true and all other text, "yes"
		// for example, gives false.
		String att = XMLUtils.xpathString(configDoc, "//defaults/@cascades");
		if (!StringUtils.isBlank(att))
			cascadeDefault = Boolean.valueOf(att);
		att = XMLUtils.xpathString(configDoc, "//defaults/@omit");
		if (!StringUtils.isBlank(att))
			omitDefault = Boolean.valueOf(att);
		att = XMLUtils.xpathString(configDoc, "//defaults/@includeEmptyValues");
		if (!StringUtils.isBlank(att))
			includeEmptyDefault = Boolean.valueOf(att);

		// This collects every field element anywhere in the document. If two share a name, the
		// later one replaces the earlier. A field with no name attribute is stored under the empty
		// string.
		NodeList configEls = configDoc.getElementsByTagName("field");
		for (int i = 0; i < configEls.getLength(); i++)
		{
			Element el = (Element) configEls.item(i);
			String name = el.getAttribute("name");
			configElements.put(name, el);
		}
	}

	/**
	 * Returns true if the given field cascades.
	 *
	 * @param name
	 *            the name of the field
	 * @return true if the given field cascades
	 */
	public boolean cascades(String name)
	{
		Element el = configElements.get(name);
		// The per-field attribute overrides the file-wide default, so a field with
		// cascades="false" opts out even when the defaults cascade.
		return (el == null) ? cascadeDefault : XMLUtils.getBooleanAttribute(el, "cascades", cascadeDefault);
	}

	/**
	 * Returns true if the field should be included in the metadata even if it
	 * has an empty or missing value.
	 *
	 * @param name
	 *            the name of the field
	 * @return true if the given field should be included when empty
	 */
	public boolean includeEmpty(String name)
	{
		Element el = configElements.get(name);
		return (el == null) ? includeEmptyDefault
				: XMLUtils.getBooleanAttribute(el, "includeEmptyValues", includeEmptyDefault);
	}

	/**
	 * Returns true if the field should be omitted from the sent metadata.
	 *
	 * @param name
	 *            the name of the field
	 * @return true if the given field should be omitted
	 */
	public boolean omit(String name)
	{
		Element el = configElements.get(name);
		return (el == null) ? omitDefault : XMLUtils.getBooleanAttribute(el, "omit", omitDefault);
	}

	/**
	 * Returns the name of the given field in the sent metadata.
	 *
	 * @param name
	 *            the name used for this field in the metadata configuration
	 * @return the name used to represent this field's value in HARP
	 */
	public String getTDName(String name)
	{
		Element el = configElements.get(name);
		if (el == null)
			return name;

		// A blank tdname falls back to the source field name, so leaving the attribute out never
		// renames the field.
		String tdName = el.getAttribute("tdname");
		return StringUtils.isBlank(tdName) ? name : tdName;
	}

	/**
	 * Returns the collection of names used for this field in the local/source
	 * metadata.
	 *
	 * @return the source fields defined in the metadata config. May not include
	 *         every field from the source document.
	 */
	public Collection<String> getSourceFieldNames()
	{
		// The returned view is read-only, but it is backed by the live map and not copied.
		return Collections.unmodifiableSet(this.configElements.keySet());
	}

	/**
	 * Returns the DOM document that was loaded.
	 *
	 * @return the DOM document for this config; may be <code>null</code>.
	 */
	public Document getConfigDOM()
	{
		// The no-argument constructor never sets this, so in that case the result is null.
		return this.configDoc;
	}
}
