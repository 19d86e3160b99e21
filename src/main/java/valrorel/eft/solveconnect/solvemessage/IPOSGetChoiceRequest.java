package valrorel.eft.solveconnect.solvemessage;

import java.util.Iterator;

/**
 * Prompt request offering a list of choices with an optional default.
 */
public interface IPOSGetChoiceRequest extends IPOSPromptRequest {

    //METHODS:
    /**
     * Method 'getChoicesCount':
     * =========================
     * This method will return the count for the 'choices' collection.
     * 
     * @return Integer count value.
     */
    int getChoicesCount();

    /**
     * Method 'getChoicesIterator':
     * ============================
     * This method will return an iterator for the 'choices' collection.
     * 
     * @return Iterator object with all choice item instances.
     */
    Iterator<IChoiceItem> getChoicesInterator();

    /**
     * Method 'getDefaultChoiceId':
     * ============================
     * This method will return the property value for the 'Default Choice Id':
     * 
     * @return String property value.
     */
    String getDefaultChoiceId();

    /**
     * Position of the default choice in the choices collection.
     */
    int getDefaultChoiceIndex();

    /**
     * Method 'getChoiceid':
     * =====================
     * This method will return the indexed choice id value.
     * 
     * @param index Integer index value to be used.
     * @return String property value.
     */
    String getChoiceid(int index);

    /**
     * True when the choices amount to a yes or no question.
     */
    boolean isYesNoChoice();

}
