/*
 * Declares the result of a processed payment transaction as get/set pairs covering acquirer and
 * bank, authorisation, transaction details, amounts, card and track data, tokens, application and
 * receipt texts. Two sets of int result codes sit alongside: the PAYMENT_RESULT_* codes and a
 * separate e-gift numbering. Besides the pairs, four members are read-only with no setter here:
 * isAuthorised, isValidated, getPaymentResult and getEGiftResult. The interface also inherits
 * getSuccessResult through ITransactionalResponse.
 */
package valrorel.eft.solveconnect.solvemessage;

import java.math.BigDecimal;

/**
 * Interface 'IProcessTransactionResponse':
 * ========================================
 * This interface defines the methods and properties associated with the
 * 'Process ProcessTransaction Response' object
 *
 */
public interface IProcessTransactionResponse extends ITransactionalResponse {

    // CONSTANTS:
    public static final int PAYMENT_RESULT_UNKNOWN = 0;
    /**
     * Payment result codes run from 0 to 14 with no gaps or repeats. The values 1, 2, 3, 7, 9, 12
     * and 13 equal the like-named EGIFT_RESULT_* codes in IEGiftAdminResponse, while 5 is DECLINED
     * here but REJECTED there.
     */
    public static final int PAYMENT_RESULT_TERMINAL = 1;
    public static final int PAYMENT_RESULT_ONLINE = 2;
    public static final int PAYMENT_RESULT_MANUAL = 3;
    public static final int PAYMENT_CASH_PAYMENT = 4;
    public static final int PAYMENT_RESULT_DECLINED = 5;
    public static final int PAYMENT_RESULT_HOT_CARD_DECLINED = 6;
    public static final int PAYMENT_RESULT_CANCELLED = 7;
    public static final int PAYMENT_RESULT_NOT_AUTHORISED = 8;
    public static final int PAYMENT_RESULT_UNABLE_TO_CANCEL = 9;
    public static final int PAYMENT_RESULT_GET_MANUAL_AUTH = 10;
    public static final int PAYMENT_RESULT_GET_SIGNATURE_AUTH = 11;
    public static final int PAYMENT_RESULT_COMMS_FAILURE = 12;
    public static final int PAYMENT_RESULT_VALIDATED = 13;
    public static final int PAYMENT_RESULT_EGIFT = 14;

    // Result codes for e-gift payments.
    public static final int EGIFT_RESULT_UNKNOWN = 0;
    /**
     * This e-gift numbering differs from the constants of the same names in IEGiftAdminResponse,
     * where REJECTED is 5 and CANCELLED is 7 rather than 2 and 3. A class that sees both
     * interfaces must qualify these names, because Java rejects an unqualified reference as
     * ambiguous even when the values happen to match, as UNKNOWN does.
     */
    public static final int EGIFT_RESULT_APPROVED = 1;
    public static final int EGIFT_RESULT_REJECTED = 2;
    public static final int EGIFT_RESULT_CANCELLED = 3;
    public static final int EGIFT_RESULT_ERROR = 4;
    public static final int EGIFT_RESULT_NOT_PERFORMED = 5;
    
    // METHODS:
    public void setAcquirerName(String newAcquirerName);

    public String getAcquirerName();

    public void setAcquirerID(String newAcquirerID);

    public String getAcquirerID();

    public void setBankName(String newBankName);

    public String getBankName();

    public void setAuthCode(String newAuthCode);

    public String getAuthCode();

    /**
     * The source is an int code, not text, and this interface declares no source constants of its
     * own.
     */
    public void setTransactionSource(int newTransactionSource);

    public int getTransactionSource();

    public void setTransactionReference(String newTransactionReference);

    public String getTransactionReference();

    public void setTransactionDescription(String newTransactionDescription);

    public String getTransactionDescription();

    /**
     * Date and time are separate Strings, and the interface fixes no format for either.
     */
    public void setTransactionDate(String newTransactionDate);

    public String getTransactionDate();

    public void setTransactionTime(String newTransactionTime);

    public String getTransactionTime();

    public void setTransactionCurrency(String newTransactionCurrency);

    public String getTransactionCurrency();

    public void setTransactionFallback(boolean newTransactionFallback);

    public boolean getTransactionFallback();

    /**
     * All four amounts are BigDecimal, and the interface states no relation between total, final,
     * gratuity and cashback.
     */
    public void setTotalAmount(BigDecimal newTotalAmount);

    public BigDecimal getTotalAmount();

    public void setFinalAmount(BigDecimal newFinalAmount);

    public BigDecimal getFinalAmount();

    public void setGratuityAmount(BigDecimal newGratuityAmount);

    public BigDecimal getGratuityAmount();

    public void setCashbackAmount(BigDecimal newCashbackAmount);

    public BigDecimal getCashbackAmount();

    public void setCardSecurityCodeResponse(String newCardSecurityCodeResponse);

    public String getCardSecurityCodeResponse();

    public void setAddressVerificationResponse(String newAddressVerificationResponse);

    public String getAddressVerificationResponse();

    public void setCardHash(String newCardHash);

    public String getCardHash();

    public void setPAN(String newPAN);

    public String getPAN();

    public void setCardStartDate(String newCardStartDate);

    public String getCardStartDate();

    public void setCardEndDate(String newCardEndDate);

    public String getCardEndDate(); 

    public void setCardIssueNumber(String newCardIssueNumber);
    
    public String getCardIssueNumber();

    public void setTrack1(String newTrack1);

    public String getTrack1();

    public void setTrack2(String newTrack2);

    public String getTrack2();

    public void setTrack3(String newTrack3);

    public String getTrack3();                  

    public void setCardToken(String newCardToken);

    public String getCardToken();

    public void setCardholder(String newCardHolder);

    public String getCardholder();

    public void setCardholderVerificationParameters(String newCardholderVerificationParameters);

    public String getCardholderVerificationParameters();

    public void setCardTokenOrigin(String newCardTokenOrigin);

    public String getCardTokenOrigin();      

    public void setApplicationID(String newApplicationID);

    public String getApplicationID();

    public void setApplicationName(String newApplicationName);

    public String getApplicationName();

    public void setCustomerReceiptText(String newCustomerReceiptText);

    public String getCustomerReceiptText();

    public void setMerchantReceiptText(String newMerchantReceiptText);

    public String getMerchantReceiptText();

    /**
     * Unlike the members above, these four have no setter in this interface.
     */
    public boolean isAuthorised();

    public boolean isValidated();

    public int getPaymentResult();
    
    public int getEGiftResult();
    
}
