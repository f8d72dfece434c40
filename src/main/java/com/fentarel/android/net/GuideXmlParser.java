package com.fentarel.android.net;

import android.util.Log;

import com.fentarel.android.Config;
import com.fentarel.android.core.FileManager;
import com.fentarel.android.core.ServiceLocator;
import com.fentarel.android.model.Category;
import com.fentarel.android.model.Guide;
import com.fentarel.android.model.Resource;
import com.fentarel.android.trfs.Area;
import com.fentarel.android.trfs.MapItem;
import com.fentarel.android.trfs.Poi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The guide's description, as the server sends it in XML: it is downloaded into the guide's folder
 * (tourismradio/cache/&lt;tripId&gt;/guide.xml) and read from there into a full Guide: its files (resources),
 * categories and map items.
 * <pre>
 * &lt;guide tripId="12" name="Tonga" boundingBox="swLat,swLon,neLat,neLon"&gt;
 *   &lt;description&gt;html&lt;/description&gt;
 *   &lt;resources&gt;   all the guide's files
 *     &lt;resource id="901.mp3" name="" roles="clip" size="12345" type="audio/mpeg" url="http://.../901.mp3"/&gt;
 *   &lt;/resources&gt;
 *   &lt;resource ref="cover.jpg"/&gt;   the guide's own files (cover, html)
 *   &lt;categories&gt;&lt;category id="3" name="Beaches"&gt;&lt;resource ref="category-3.png"/&gt;&lt;/category&gt;&lt;/categories&gt;
 *   &lt;mapItems&gt;
 *     &lt;poi id="901" categoryId="3" position="lat,lon" boundingBox="swLat,swLon,neLat,neLon" copyright="css class" size="0"&gt;
 *       &lt;name&gt;..&lt;/name&gt;&lt;description&gt;html&lt;/description&gt;&lt;infoText&gt;html&lt;/infoText&gt;
 *       &lt;resource ref="901.jpg"/&gt;&lt;resource ref="901.mp3"/&gt;
 *     &lt;/poi&gt;
 *     &lt;area id="902" categoryId="3" points="lat,lon,lat,lon,..." boundingBox=".." size="5000"&gt;..&lt;/area&gt;
 *   &lt;/mapItems&gt;
 * &lt;/guide&gt;
 * </pre>
 */
public enum GuideXmlParser {
	INSTANCE;

	private static final String XML_NAME = "guide.xml";

	/**
	 * Downloads the guide's XML from the server into the guide's folder; on failure a stored one is kept. The
	 * XML is fetched anew whatever the flag says (its only caller passes false).
	 */
	public void downloadGuideXml(Guide guide, boolean update) {
		String url = Config.SERVER_URL + "files/" + guide.serverTripId + "/" + XML_NAME;
		byte[] xml = FentarelClient.download(url);
		if (xml == null) {
			Log.w("GuideXmlParser", "No guide XML at " + url);
			return;
		}
		File file = getXmlFile(guide.serverTripId);
		File part = new File(file.getPath() + ".part");
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(part);
			try {
				out.write(xml);
			} finally {
				out.close();
			}
			if (!part.renameTo(file))
				throw new IOException("Can't rename " + part);
		} catch (IOException e) {
			Log.e("GuideXmlParser", "Can't store the guide XML", e);
			part.delete();
		}
	}

	/**
	 * The full guide described by the stored XML, null when there is none or it can't be read. Reads the disk
	 * only.
	 */
	public static Guide getGuide(String tripId) {
		long serverTripId = Long.parseLong(tripId);
		File file = getXmlFile(serverTripId);
		if (!file.exists())
			return null;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			Guide guide = new Guide();
			guide.serverTripId = serverTripId;
			guide.name = root.getAttribute("name");
			guide.boundingBox = attribute(root, "boundingBox");
			guide.description = childText(root, "description");

			guide.allResources = new ArrayList<Resource>();
			HashMap<String, Resource> resources = new HashMap<String, Resource>();
			for (Element element : children(child(root, "resources"), "resource")) {
				Resource resource = new Resource(element.getAttribute("id"), attribute(element, "name"),
						element.getAttribute("roles"), attribute(element, "size"), attribute(element, "type"),
						attribute(element, "url"), attribute(element, "description"));
				guide.allResources.add(resource);
				resources.put(resource.id, resource);
			}
			guide.resources = references(root, resources);

			guide.categories = new ArrayList<Category>();
			for (Element element : children(child(root, "categories"), "category")) {
				Category category = new Category();
				category.categoryId = Integer.parseInt(element.getAttribute("id"));
				category.name = element.getAttribute("name");
				category.resources = references(element, resources);
				guide.categories.add(category);
			}

			guide.mapItems = new ArrayList<MapItem>();
			for (Element element : children(child(root, "mapItems"), null)) {
				MapItem item;
				if (element.getTagName().equals("area")) {
					Area area = new Area();
					area.setPointsFromString(element.getAttribute("points"));
					item = area;
				} else if (element.getTagName().equals("poi")) {
					item = new Poi();
					item.setPositionFromString(element.getAttribute("position"));
				} else {
					continue;
				}
				item.guide = guide;
				item.mapItemId = Long.parseLong(element.getAttribute("id"));
				item.categoryId = Integer.parseInt(element.getAttribute("categoryId"));
				if (element.hasAttribute("boundingBox"))
					item.setBoundingBoxFromString(element.getAttribute("boundingBox"));
				if (element.hasAttribute("size"))
					item.size = Integer.parseInt(element.getAttribute("size"));
				item.copyright = element.getAttribute("copyright");
				item.name = childText(element, "name");
				item.description = childText(element, "description");
				item.infoText = childText(element, "infoText");
				if (item.name == null)
					item.name = "";
				if (item.description == null)
					item.description = "";
				item.resources = references(element, resources);
				guide.mapItems.add(item);
			}
			return guide;
		} catch (Exception e) {
			Log.e("GuideXmlParser", "Can't read the guide XML " + file, e);
			return null;
		}
	}

	private static File getXmlFile(long serverTripId) {
		FileManager fileManager = ServiceLocator.getInstance().getService(FileManager.class);
		return new File(fileManager.generateFilePath(serverTripId), XML_NAME);
	}

	/** The attribute's value, null when it is absent */
	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** The first child element with the name, or null */
	private static Element child(Element parent, String name) {
		ArrayList<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The child elements with the name (all of them when name is null); none when parent is null */
	private static ArrayList<Element> children(Element parent, String name) {
		ArrayList<Element> result = new ArrayList<Element>();
		if (parent == null)
			return result;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || ((Element) node).getTagName().equals(name)))
				result.add((Element) node);
		}
		return result;
	}

	/** The text of the child element, null when there is none */
	private static String childText(Element parent, String name) {
		Element element = child(parent, name);
		return element == null ? null : element.getTextContent();
	}

	/** The resources named by the &lt;resource ref=".."/&gt; children */
	private static ArrayList<Resource> references(Element parent, HashMap<String, Resource> resources) {
		ArrayList<Resource> result = new ArrayList<Resource>();
		for (Element element : children(parent, "resource")) {
			Resource resource = resources.get(element.getAttribute("ref"));
			if (resource != null)
				result.add(resource);
		}
		return result;
	}
}
