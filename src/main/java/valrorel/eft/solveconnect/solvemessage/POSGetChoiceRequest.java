package valrorel.eft.solveconnect.solvemessage;

import java.util.ArrayList;
import java.util.Iterator;

import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Concrete class that maps to a get choice message request
 *
 */
public class POSGetChoiceRequest extends POSPromptRequest implements IPOSGetChoiceRequest {

	/**
	 * choice items class for POSGetChoice message
	 *
	 */
	public class ChoiceItem implements IChoiceItem {
		/** choice id text */
		protected String choiceId = "";
		/** choice label text */
		protected String choiceLabel = "";
		
		/**
		 * Constructor for ChoiceItem
		 * 
		 * @param choiceId String for the choice id
		 * @param choiceLabel String for the choice label
		 */
		public ChoiceItem(String choiceId, String choiceLabel) {
			super();
			setChoiceId(choiceId);
			setChoiceLabel(choiceLabel);
		}
		
		/**
		 * Set choice id. 
		 * 
		 * @param choiceId non-empty String; null or empty is ignored
		 */
		@Override
		public void setChoiceId(String choiceId) {
			if (choiceId != null && choiceId.length() > 0)
				this.choiceId = choiceId;
		}
		
		/**
		 * Get choice id.
		 * 
		 * @return choice id
		 */
		@Override
		public String getChoiceId() {
			return choiceId;
		}
		
		/**
		 * Set choice label. 
		 * 
		 * @param choiceLabel String
		 */
		@Override
		public void setChoiceLabel(String choiceLabel) {
			if (choiceLabel != null && choiceLabel.length() > 0) {
				this.choiceLabel = choiceLabel;
			}
		}
		
		/**
		 * Get choice label.
		 * 
		 * @return choice label
		 */
		@Override
		public String getChoiceLabel() {
			return choiceLabel;
		}
		
		/**
		 * Detect if two ChoiceItems are equal.
		 * 
		 * @param that the other ChoiceItem to compare with
		 */
		@Override
		public boolean equals(Object that) {
			// Both fields are never null, since the setters reject null, so equals and hashCode
			// can call methods on them directly.
			return
				this == that ||
				(that != null &&
					that instanceof ChoiceItem &&
					this.choiceId.equals(((ChoiceItem)that).getChoiceId()) &&
					this.choiceLabel.equals(((ChoiceItem)that).getChoiceLabel()));
		}
		
		@Override
		public int hashCode() {
			// Items that are equal have the same id and label, so they get the same hash, as
			// equals requires.
			return this.choiceId.hashCode() ^ this.choiceLabel.hashCode();
		}
	}
	
	/** an array list of IChoiceItems */
	protected ArrayList<IChoiceItem> choiceItems;
	/** flag if the choices are Yes/No */
	protected boolean isYesNoChoice;
	/** Indicates which answer is default */
	protected String defaultChoiceId; 
	/** position of the default answer among the MENU children, counted from 1 */
	protected int defaultChoiceIndex;

	/**
	 * constructor for POSGetChoiceRequest
	 * 
	 * @param inElement the XML INTERACTION element
	 */
	public POSGetChoiceRequest(XMLElement inElement) {
		super();
		choiceItems = new ArrayList<IChoiceItem>();
		isYesNoChoice = false;
		defaultChoiceId = "";
		defaultChoiceIndex = 0;

		setPromptText(getChildText(inElement, "PROMPT"));
		XMLElement menuElement = inElement.getChild("MENU");
		if (menuElement != null) {
			XMLElement defaultElement = menuElement.getChild("DEFAULT");
			if(defaultElement != null) {
				defaultChoiceId = defaultElement.getAttributeValue("itemId");
			}
			// The index counts every MENU child, not only MENU_ITEM elements, so with DEFAULT,
			// then items "a" and "b", item "b" gets index 3.
			int choiceIndex = 1;
			Iterator<?> menuChoices = menuElement.getChildren().iterator();
			while (menuChoices.hasNext()) {
				Object menuChoiceObj = menuChoices.next();
				if (menuChoiceObj instanceof XMLElement && "MENU_ITEM".equals(((XMLElement)menuChoiceObj).getName())) {
					String choiceIdValue = ((XMLElement)menuChoiceObj).getAttributeValue("itemId");
					// A missing itemId or empty text leaves that field as "", since the ChoiceItem
					// setters ignore null and empty values.
					choiceItems.add(new ChoiceItem(choiceIdValue, ((XMLElement)menuChoiceObj).getText()));
					// If the default id matches no item, the index stays 0; if several items
					// match, the last one wins.
					if(defaultChoiceId !=null && defaultChoiceId.equals(choiceIdValue)) {
						defaultChoiceIndex = choiceIndex;
					}
				}
				choiceIndex++;
			}
		}
	}

	/**
	 * Return an int representing the number of choices to present to the
	 * operator. The get choices interator will iterate over this quantity of
	 * items.
	 * 
	 * @return count of choices
	 */
	@Override
	public int getChoicesCount() {
		return choiceItems.size();
	}

	/**
	 * return the message type
	 */
	@Override
	public int getMessageType() {
		return POS_GET_CHOICES_REQUEST;
	}

	/**
	 * Return the iterator over the getChoiceCount items.
	 * 
	 * @return choices in iterator
	 */
	@Override
	public Iterator<IChoiceItem> getChoicesInterator() {
		return choiceItems.iterator();
	}

	/**
	 * Detect if Yes/No.
	 */
	@Override
	public boolean isYesNoChoice() {
		// Any menu with exactly two choices counts as Yes/No, whatever the labels say; the
		// isYesNoChoice field is not consulted.
		return getChoicesCount() == 2;
	}

	/**
	 * Return the default answer id
	 *
	 * @return the default	answer id 
	 */
	@Override
	public String getDefaultChoiceId() {		
		return defaultChoiceId;
	}
	
	@Override
	public int getDefaultChoiceIndex() {		
		return defaultChoiceIndex;
	}

	@Override
	public String getChoiceid (int choiceIdIndex) {
		// The index here counts from 0 over the collected items, unlike getDefaultChoiceIndex,
		// which counts from 1 over all MENU children.
		return choiceItems.get(choiceIdIndex).getChoiceId();
	}
}
