package valrorel.eft.solveconnect.solvemessage;

import java.util.Iterator;

/**
 * Interface 'IRetrieveTerminalDetailsResponse':
 * =============================================
 * This interface defines the methods and properties associated with the
 * 'Retrieve Terminal Details Response' object
 *
 */
public interface IRetrieveTerminalDetailsResponse extends IAdminResponse {

    // METHODS:
    /**
     * Method 'getReceiptLinesCount':
     * ==============================
     * This method will return the count of lines associated with the 
     * 'Receipt Lines' property.
     */
    int getReceiptLinesCount();

    /* Method 'getReceiptLinesIterator':
     * ================================
     * This method will return an iterator for the 'ReceiptLines' property.
     *
     * @return Iterator object with all receipt line strings.
     */
    Iterator<String> getReceiptLinesIterator();

}
