/* Stand-in for the EFT host library's XML facade (valrorel.eft.opi.messages.xml): creates
   documents, elements and outputters, and parses received XML with JDOM 2. */
package valrorel.eft.opi.messages.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import valrorel.eft.opi.FormattedXML;

public final class XMLFactory {
	private XMLFactory() {
	}

	/** An empty document (no root element). */
	public static XMLElement createXMLElement() {
		return new XMLElement(new Document());
	}

	/** A new detached element. */
	public static XMLElement createXMLElement(String name) {
		return new XMLElement(new Element(name));
	}

	/** Parses the XML (read as UTF-8) into a document. */
	public static XMLElement createXMLElement(FormattedXML xml) throws XMLException {
		try {
			byte[] data = xml.getData();
			return new XMLElement(new SAXBuilder().build(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new XMLException("Cannot parse XML: " + e.getMessage(), e);
		}
	}

	public static XMLOutputter createXMLOutputter() {
		return new XMLOutputter();
	}
}
