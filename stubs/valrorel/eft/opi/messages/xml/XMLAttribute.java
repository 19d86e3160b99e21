/* Stand-in for the EFT host library's XML facade (valrorel.eft.opi.messages.xml): an attribute,
   handed on to JDOM 2; only the members the core uses. */
package valrorel.eft.opi.messages.xml;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;

public class XMLAttribute {
	private final Attribute attribute;

	XMLAttribute(Attribute attribute) {
		this.attribute = attribute;
	}

	/** Throws XMLException when the value is not a boolean. */
	public boolean getValueAsBoolean() throws XMLException {
		try {
			return attribute.getBooleanValue();
		} catch (DataConversionException e) {
			throw new XMLException("Attribute " + attribute.getName() + " is not a boolean: " + attribute.getValue(), e);
		}
	}
}
