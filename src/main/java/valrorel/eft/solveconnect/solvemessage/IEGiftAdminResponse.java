package valrorel.eft.solveconnect.solvemessage;

import java.math.BigDecimal;

/**
 * Contract for e-gift admin replies. The result codes are not contiguous: 4, 6, 8, 10 and 11 are
 * unused here. They differ from the e-gift codes in the process transaction interface.
 */
public interface IEGiftAdminResponse extends IAdminResponse {

    // CONSTANTS
    int EGIFT_RESULT_UNKNOWN = 0;
    /**
     * The values match the payment result codes of the same names in the process transaction
     * interface.
     */
    int EGIFT_RESULT_TERMINAL = 1;
    int EGIFT_RESULT_ONLINE = 2;
    int EGIFT_RESULT_MANUAL = 3;
    int EGIFT_RESULT_REJECTED = 5;
    int EGIFT_RESULT_CANCELLED = 7;
    int EGIFT_RESULT_UNABLE_TO_CANCEL = 9;
    int EGIFT_RESULT_COMMS_FAILURE = 12;
    int EGIFT_RESULT_VALIDATED = 13;
            
    // METHODS:

    /**
     * Method 'setAuthCode':
     * =====================
     * This method will save the property value of the 'Auth Code' property to
     * be associated with the message instance.
     *
     * @param newAuthCode Updated property value.
     */
    void setAuthCode(String newAuthCode);

    /**
     * Method 'getAuthCode':
     * =====================
     * This method will return the value for the 'Auth Code' property.
     *
     * @return New property value.
     */
    String getAuthCode();

    /**
     * Method 'setTransactionSource':
     * ==============================
     * This method will save the property value of the 'Transaction Source'
     * property to be associated with the message instance.
     *
     * @param newTransactionSource Updated property value.
     */
    void setTransactionSource(int newTransactionSource);

    /**
     * Method 'getTransactionSource':
     * ==============================
     * This method will return the value for the 'Transaction Source' property.
     *
     * @return New property value.
     */
    int getTransactionSource();

    /**
     * Method 'setTransactionCurrency':
     * ================================
     * This method will save the property value of the 'Transaction Currency'
     * property to be associated with the message instance.
     *
     * @param newTransactionCurrency Updated property value.
     */
    void setTransactionCurrency(String newTransactionCurrency);

    /**
     * Method 'getTransactionCurrency':
     * ================================
     * This method will return the value for the 'Transaction Currency'
     * property.
     *
     * @return New property value.
     */
    String getTransactionCurrency();

    /**
     * Method 'setTotalAmount':
     * ========================
     * This method will save the property value of the 'Total Amount' property
     * to be associated with the message instance.
     *
     * @param newTotalAmount Updated property value.
     */
    void setTotalAmount(BigDecimal newTotalAmount);

    /**
     * Method 'getTotalAmount':
     * ========================
     * This method will return the value for the 'Total Amount' property.
     *
     * @return New property value.
     */
    BigDecimal getTotalAmount();

    /**
     * Method 'setPAN':
     * ================
     * This method will save the property value of the 'Card PAN' property to
     * be associated with the message instance.
     *
     * @param newPAN Updated property value.
     */
    void setPAN(String newPAN);

    /**
     * Method 'getPAN':
     * ================
     * This method will return the value for the 'Card PAN' property.
     *
     * @return New property value.
     */
    String getPAN();

    /**
     * Method 'setTrack2':
     * ===================
     * This method will save the value for the 'Track2' property.
     *
     * @param newTrack2 Updated property value.
     */
    void setTrack2(String newTrack2);

    /**
     * Method 'getTrack2'
     * ==================
     * This method will return the value for the 'Track2' property.
     *
     * @return New property value.
     */
    String getTrack2();

    /**
     * Method 'getOpeningBalance':
     * ===========================
     * This method will return the value for the 'Opening Balance' property.
     *
     * @return New property value.
     */
    BigDecimal getOpeningBalance();

    /**
     * Method 'getClosingBalance':
     * ===========================
     * This method will return the value for the 'Closing Balance' property.
     *
     * @return New property value.
     */
    BigDecimal getClosingBalance();

}
