package com.peldelin.u12111p16178;

import android.content.res.Resources;
import android.graphics.Rect;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the interface file:
 * <pre>
 * &lt;app name="" showlink="true" dateformat="0"&gt;
 *   &lt;background url="" color="#RRGGBB"/&gt;
 *   &lt;label title="" x="" y="" width="" height="" fontsize="" color="" style=""/&gt;
 *   &lt;button title="" x="" y="" width="" height="" fontsize="" color="" style="" align="" order="" image=""/&gt;
 *   &lt;image src="" x="" y="" width="" height=""/&gt;
 *   &lt;tab label="" order="" icon=""/&gt;
 *   &lt;widget order="" name="" package=""&gt;base64 XML&lt;/widget&gt;
 * &lt;/app&gt;
 * </pre>
 * Rectangles are in dp.
 */
public class AppConfigureParser
{
	public static final int ERROR_NONE = 0;
	public static final int ERROR_READ = 1;
	public static final int ERROR_FORMAT = 2;

	private final String path;
	private int lastError = ERROR_NONE;

	public AppConfigureParser(String path)
	{
		this.path = path;
	}

	/**
	 * The plain interface format reads nothing from the application's resources.
	 */
	public void setResources(Resources resources)
	{
	}

	public int getLastError()
	{
		return lastError;
	}

	/**
	 * @throws RuntimeException when the file can't be read or isn't an interface; getLastError()
	 *             then tells which
	 */
	public AppConfigure parse()
	{
		Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		}
		catch (IOException e)
		{
			lastError = ERROR_READ;
			throw new RuntimeException(e);
		}
		catch (Exception e)
		{
			lastError = ERROR_FORMAT;
			throw new RuntimeException(e);
		}
		try
		{
			AppConfigure ac = parse(doc.getDocumentElement());
			AppConfigure.setCurrent(ac);
			lastError = ERROR_NONE;
			return ac;
		}
		catch (RuntimeException e)
		{
			lastError = ERROR_FORMAT;
			throw e;
		}
	}

	private AppConfigure parse(Element root)
	{
		if (!root.getTagName().equals("app"))
		{
			throw new RuntimeException("Not an interface: " + root.getTagName());
		}
		String showLink = root.getAttribute("showlink");
		AppConfigure ac = new AppConfigure(root.getAttribute("name"),
				showLink.equals("1") || showLink.equalsIgnoreCase("true"), intAttr(root, "dateformat", 0));
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			Element e = (Element) node;
			String tag = e.getTagName();
			if (tag.equals("background"))
			{
				ac.setBackground(e.getAttribute("url"), e.getAttribute("color"));
			}
			else if (tag.equals("label"))
			{
				ac.labels.add(new WidgetUILabel(ac, e));
			}
			else if (tag.equals("button"))
			{
				ac.buttons.add(new WidgetUIButton(ac, e));
			}
			else if (tag.equals("image"))
			{
				ac.images.add(new WidgetUIImage(ac, e));
			}
			else if (tag.equals("tab"))
			{
				ac.tabs.add(new WidgetUITab(ac, e));
			}
			else if (tag.equals("widget"))
			{
				ac.widgets.put(intAttr(e, "order", 0), new Widget(e));
			}
		}
		return ac;
	}

	static int intAttr(Element e, String name, int defaultValue)
	{
		String value = e.getAttribute(name).trim();
		return value.length() == 0 ? defaultValue : Integer.parseInt(value);
	}

	static String attr(Element e, String name, String defaultValue)
	{
		String value = e.getAttribute(name);
		return value.length() == 0 ? defaultValue : value;
	}

	static Rect rect(Element e)
	{
		int left = intAttr(e, "x", 0);
		int top = intAttr(e, "y", 0);
		return new Rect(left, top, left + intAttr(e, "width", 0), top + intAttr(e, "height", 0));
	}
}
