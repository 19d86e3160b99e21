/* Stand-in for the EFT host library's XML facade (valrorel.eft.opi.messages.xml): one type for an
   XML document (getRootElement/setRootElement) and an element (everything else), handed on to
   JDOM 2 by reference; only the members the core uses. */
package valrorel.eft.opi.messages.xml;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

public class XMLElement implements Cloneable {
	private final Document document;
	private final Element element;

	XMLElement(Document document) {
		this.document = document;
		this.element = null;
	}

	XMLElement(Element element) {
		this.document = null;
		this.element = element;
	}

	/** The wrapped JDOM node (a Document or an Element), for XMLOutputter. */
	Object node() {
		return document != null ? document : element;
	}

	private Element element() {
		if (element == null) {
			throw new IllegalStateException("XMLElement is a document; use getRootElement()");
		}
		return element;
	}

	private static XMLElement wrap(Element e) {
		return e == null ? null : new XMLElement(e);
	}

	private static List<XMLElement> wrap(List<Element> elements) {
		List<XMLElement> list = new ArrayList<>(elements.size());
		for (Element e : elements) {
			list.add(new XMLElement(e));
		}
		return list;
	}

	/** Document role: the root element, or null when there is none. */
	public XMLElement getRootElement() {
		if (document == null) {
			throw new IllegalStateException("XMLElement is an element, not a document");
		}
		return document.hasRootElement() ? wrap(document.getRootElement()) : null;
	}

	/** Document role: installs the given element (by reference) as the root. */
	public void setRootElement(XMLElement root) {
		if (document == null) {
			throw new IllegalStateException("XMLElement is an element, not a document");
		}
		document.setRootElement(root.element().detach());
	}

	/** Deep copy, detached from any parent. */
	@Override
	public XMLElement clone() {
		return document != null ? new XMLElement(document.clone()) : new XMLElement(element.clone());
	}

	/** Appends the child (by reference; later changes to it show in this element). */
	public void addChild(XMLElement child) {
		element().addContent(child.element());
	}

	/** Sets or replaces an attribute; a null value removes it. Returns this element. */
	public XMLElement setAttribute(String name, String value) {
		if (value == null) {
			element().removeAttribute(name);
		} else {
			element().setAttribute(name, value);
		}
		return this;
	}

	public String getAttributeValue(String name) {
		return element().getAttributeValue(name);
	}

	public XMLAttribute getAttribute(String name) {
		Attribute attribute = element().getAttribute(name);
		return attribute == null ? null : new XMLAttribute(attribute);
	}

	public XMLElement getChild(String name) {
		return wrap(element().getChild(name));
	}

	public List<XMLElement> getChildren() {
		return wrap(element().getChildren());
	}

	public List<XMLElement> getChildren(String name) {
		return wrap(element().getChildren(name));
	}

	public String getName() {
		return element().getName();
	}

	/** Text content; "" rather than null when empty. */
	public String getText() {
		return element().getText();
	}

	public void setText(String text) {
		element().setText(text);
	}
}
