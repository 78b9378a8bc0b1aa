/*
 * Finds plug-ins by scanning plugins/ under the install path for files with the plug-in suffix,
 * then reads each one's VSO-INF/vso.xml into a PluginConfigurationElement.
 * loadConfigurationElements must run before getAllConfigurationElements returns anything. It
 * builds a new list and swaps it in whole, so a file that fails is logged and skipped without
 * touching the others.
 */
package ch.dunes.vso.configuration.web.commons.plugin;

import ch.dunes.util.VSOPathConstants;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.plugin.config.PluginConfigurationElement;
import ch.dunes.vso.sdk.helper.SDKHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The installed plug-ins: the .dar files in plugins/ of the install path.
 */
public class SdkLoader implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Logger log = LoggerFactory.getLogger(SdkLoader.class);

	private List<PluginConfigurationElement> elements = new ArrayList<PluginConfigurationElement>();

	public static File getPluginsDir() {
		return new File(VSOPathConstants.getInstallPath(), "plugins");
	}

	public void loadConfigurationElements() {
		List<PluginConfigurationElement> list = new ArrayList<PluginConfigurationElement>();
		// listFiles gives null when the folder is missing or cannot be read, which leaves the list
		// empty.
		File[] dars = getPluginsDir().listFiles((dir, name) -> name.endsWith(ConfigurationUtils.PLUGIN_SUFFIX));
		if (dars != null) {
			// listFiles has no defined order, so sorting by path keeps the order the same from run
			// to run.
			Arrays.sort(dars);
			for (File dar : dars) {
				try {
					list.add(readDar(dar));
				} catch (IOException e) {
					log.warn("Not a plug-in: " + dar, e);
				}
			}
		}
		// Replaces the previous list only after every file has been read.
		elements = list;
	}

	public List<PluginConfigurationElement> getAllConfigurationElements() {
		return elements;
	}

	/**
	 * Reads VSO-INF/vso.xml of a .dar: &lt;module name="..." version="..." configuration-adaptor="class"/&gt;.
	 */
	public static PluginConfigurationElement readDar(File dar) throws IOException {
		try (ZipFile zip = new ZipFile(dar)) {
			ZipEntry entry = zip.getEntry("VSO-INF/vso.xml");
			if (entry == null) {
				throw new IOException("the plug-in has no VSO-INF/vso.xml");
			}
			Element module;
			try (InputStream in = zip.getInputStream(entry)) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Refusing any DOCTYPE stops the parser from resolving DTDs or external entities
				// that the file names.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				module = factory.newDocumentBuilder().parse(in).getDocumentElement();
			} catch (ParserConfigurationException | SAXException e) {
				throw new IOException("VSO-INF/vso.xml cannot be read: " + e.getMessage(), e);
			}
			String name = module.getAttribute("name");
			// This is the pattern SDKHelper.getConfigurationPathForPluginName also checks, so a
			// name accepted here is accepted there too. A name with a space, or a missing
			// attribute read as "", fails.
			if (!name.matches(SDKHelper.PLUGIN_NAME)) {
				throw new IOException("VSO-INF/vso.xml names no valid module name");
			}
			String adaptor = module.getAttribute("configuration-adaptor");
			// getAttribute returns "" for a missing attribute. A missing version therefore stays
			// "", while a missing adaptor becomes null, which means the base adaptor.
			return new PluginConfigurationElement(name, module.getAttribute("version"), adaptor.isEmpty() ? null : adaptor);
		}
	}
}
