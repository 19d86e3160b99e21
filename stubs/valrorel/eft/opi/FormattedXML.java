/* Stand-in for the EFT host library (valrorel.eft.opi): a raw XML message as received, plus a
   pretty-printer for logs; backed by JDOM 2. Only the members the core uses. */
package valrorel.eft.opi;

import java.io.StringReader;

import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class FormattedXML {
	private final byte[] data;

	public FormattedXML(byte[] data) {
		this.data = data;
	}

	/** The raw bytes as given (for XMLFactory). */
	public byte[] getData() {
		return data;
	}

	/** Pretty-printed form of an XML text; throws IllegalArgumentException when it is not XML. */
	public static String prettyPrint(String xml) {
		try {
			return new XMLOutputter(Format.getPrettyFormat()).outputString(new SAXBuilder().build(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not XML: " + e.getMessage(), e);
		}
	}
}
