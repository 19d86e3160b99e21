package valrorel.eft.solveconnect.solvemessage;

import java.util.List;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Concrete class that maps to a display request message 
 *
 */

public class POSDisplayRequest extends POSPromptRequest implements IPOSDisplayRequest {

	/** text for the status category */
	private String category;
	/** text for the status event */
	private String event;
	/** array of additional display lines */
	private String[] additionalLines;

	/**
	 * Parse the XML INTERACTION element for a displayRequest response.
	 * 
	 * @param inElement the XML element for the response
	 */
	public POSDisplayRequest(XMLElement inElement) {
		super();
		// A missing or empty PROMPT leaves the prompt text at its empty default, because
		// setPromptText ignores null and empty values.
		setPromptText(getChildText(inElement, "PROMPT"));
		XMLElement statusElement = inElement.getChild("STATUS");
		// Without a STATUS element, category and event stay null rather than empty.
		if (statusElement != null) {
			category = statusElement.getAttributeValue("category");
			event = statusElement.getAttributeValue("event");
		}
		XMLElement detailsElement = inElement.getChild("ADDITIONAL_DETAILS");
		// Without ADDITIONAL_DETAILS, additionalLines stays null; with one that has no LINE
		// children, it is an empty array.
		if (detailsElement != null) {
			List<?> lineElements = detailsElement.getChildren("LINE");
			additionalLines = new String[lineElements.size()];
			for (int i = 0; i < lineElements.size(); i++) {
				XMLElement lineElement = (XMLElement)lineElements.get(i);
				additionalLines[i] = lineElement.getText();
			}
		}
	}

	/**
	 * @return the category
	 */
	@Override
	public String getCategory() {
		return category;
	}

	/**
	 * @return the event
	 */
	@Override
	public String getEvent() {
		return event;
	}

	/**
	 * @return the additionalLines 
	 */
	@Override
	public String[] getAdditionalLines() {
		return additionalLines;
	}

	/**
	 * Get message type
	 */
	@Override
	public int getMessageType() {
		return POS_DISPLAY_MESSAGE_REQUEST;
	}
}
