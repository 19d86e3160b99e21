package valrorel.eft.solveconnect.solvemessage;

/**
 * A single selectable option in a choice request. The id identifies the option and the label is
 * its display text.
 */
public interface IChoiceItem {

    // METHODS:
    /**
     * Method 'setChoiceLabel':
     * ========================
     * This method will save the a value to be associated with the 'Choice 
     * Label' property.
     * 
     * @param newChoiceLabel New property value to be utilised.
     */
    void setChoiceLabel(String newChoiceLabel);

    /**
     * Method 'getChoiceLabel':
     * ========================
     * This method will return the value associated with the 'Choice Label' 
     * property.
     * 
     * @return String property value.
     */
    String getChoiceLabel();

    /**
     * Method 'setChoiceId':
     * =====================
     * This method will save the a value to be associated with the 'Choice Id' 
     * property.
     * 
     * @param newChoiceId New property value to be utilised.
     */
    void setChoiceId(String newChoiceId);

    /**
     * Method 'getChoiceId':
     * =====================
     * This method will return the value associated with the 'Choice Id' 
     * property.
     * 
     * @return String property value.
     */
    String getChoiceId();

}
