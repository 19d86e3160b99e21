/* Stand-in for the EFT host library's XML facade (valrorel.eft.opi.messages.xml): writes an element
   or document as text through JDOM 2's XMLOutputter; only the members the core uses. */
package valrorel.eft.opi.messages.xml;

import java.io.IOException;
import java.io.Writer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;

public class XMLOutputter {
	/** How text content is written; NORMALIZE trims and collapses whitespace runs. */
	public enum TextMode {
		NORMALIZE
	}

	private final Format format = Format.getRawFormat();

	XMLOutputter() {
	}

	public void setTextMode(TextMode mode) {
		if (mode == TextMode.NORMALIZE) {
			format.setTextMode(Format.TextMode.NORMALIZE);
		}
	}

	public void setEncoding(String encoding) {
		format.setEncoding(encoding);
	}

	/** Writes the element (no XML declaration) or document, and flushes the writer. */
	public void output(XMLElement xml, Writer writer) throws XMLException {
		org.jdom2.output.XMLOutputter outputter = new org.jdom2.output.XMLOutputter(format);
		try {
			Object node = xml.node();
			if (node instanceof Document) {
				outputter.output((Document) node, writer);
			} else {
				outputter.output((Element) node, writer);
			}
			writer.flush();
		} catch (IOException e) {
			throw new XMLException("Cannot write XML: " + e.getMessage(), e);
		}
	}
}
