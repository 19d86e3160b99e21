package valrorel.eft.solveconnect.solvemessage;

import java.math.BigDecimal;
import java.util.HashMap;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.EFTLinkCurrency;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.solveconnect.utilities.MathsFunction;
import valrorel.eft.solveconnect.utilities.StringFunction;

/**
 * Parses an e-gift admin reply. TRANSACTION, CARD and BALANCE are read only when the base
 * constructor reported success. Otherwise every field keeps its default: empty strings, zero
 * amounts and an unknown result.
 */
public class EGiftAdminResponse extends AdminResponse implements IEGiftAdminResponse {

    // PROPERTIES:
    protected String authCode = "";
    /**
     * Stays 0 when the source attribute is absent or not in the lookup table.
     */
    protected int transactionSource = TRANSACTION_SOURCE_NONE;
    protected String transactionCurrency = "";
    protected BigDecimal totalAmount = BigDecimal.ZERO;
    protected String cardPAN = "";
    protected String cardEndDate = "";
    protected String track2 = "";
    /**
     * The constructor never assigns this, so it only changes through its setter.
     */
    protected int eGiftResult = EGIFT_RESULT_UNKNOWN;

    // CONSTANTS:
    private static final HashMap<String, Integer> TransactionSource;

    // PROPERTIES:
    protected BigDecimal openingBalance = BigDecimal.ZERO;
    protected BigDecimal closingBalance = BigDecimal.ZERO;

    // STATIC CONSTRUCTOR:
    /**
     * Static Constructor:
     * ===================
     * This constructor will populate the constants. Keys are lower case, as
     * the source attribute is lower-cased before the lookup.
     */
    static {
        // The keys must stay lower case, because the lookup lower-cases the attribute first. For
        // example, "ICC" maps to 1.
        TransactionSource = new HashMap<String, Integer>();
        TransactionSource.put("icc", new Integer(TRANSACTION_SOURCE_ICC));
        TransactionSource.put("swiped", new Integer(TRANSACTION_SOURCE_SWIPED));
        TransactionSource.put("keyed", new Integer(TRANSACTION_SOURCE_KEYED));
        TransactionSource.put("contactlessemv", new Integer(TRANSACTION_SOURCE_CONTACTLESS_EMV));
        TransactionSource.put("contactlessmsd", new Integer(TRANSACTION_SOURCE_CONTACTLESS_MSD));
    }

    // METHODS:
    // PUBLIC:
    /**
     * Method 'getAuthCode':
     * =====================
     * This method will return the value for the 'Auth Code' property.
     *
     * @return New property value.
     */
    @Override
    public String getAuthCode() {
        return this.authCode;
    }

    /**
     * Method 'setAuthCode':
     * =====================
     * This method will save the property value of the 'Auth Code' property to
     * be associated with the message instance.
     *
     * @param newAuthCode Updated property value.
     */
    @Override
    public void setAuthCode(String newAuthCode) {
        // Stored trimmed. The constructor passes AUTH_CODE child text here.
        this.authCode = newAuthCode.trim();
    }

    /**
     * Method 'getTransactionSource':
     * ==============================
     * This method will return the value for the 'Transaction Source' property.
     *
     * @return New property value.
     */
    @Override
    public int getTransactionSource() {
        return this.transactionSource;
    }

    /**
     * Method 'setTransactionSource':
     * ==============================
     * This method will save the property value of the 'Transaction Source'
     * property to be associated with the message instance.
     *
     * @param newTransactionSource Updated property value.
     */
    @Override
    public void setTransactionSource(int newTransactionSource) {
        this.transactionSource = newTransactionSource;
    }

    /**
     * Method 'getTransactionCurrency':
     * ================================
     * This method will return the value for the 'Transaction Currency'
     * property.
     *
     * @return New property value.
     */
    @Override
    public String getTransactionCurrency() {
        return this.transactionCurrency;
    }

    /**
     * Method 'setTransactionCurrency':
     * ================================
     * This method will save the property value of the 'Transaction Currency'
     * property to be associated with the message instance.
     *
     * @param newTransactionCurrency Updated property value.
     */
    @Override
    public void setTransactionCurrency(String newTransactionCurrency) {
        this.transactionCurrency = newTransactionCurrency;
    }

    /**
     * Method 'getTotalAmount':
     * ========================
     * This method will return the value for the 'Total Amount' property.
     *
     * @return New property value.
     */
    @Override
    public BigDecimal getTotalAmount() {
        return this.totalAmount;
    }

    /**
     * Method 'setTotalAmount':
     * ========================
     * This method will save the property value of the 'Total Amount' property
     * to be associated with the message instance.
     *
     * @param newTotalAmount Updated property value.
     */
    @Override
    public void setTotalAmount(BigDecimal newTotalAmount) {
        this.totalAmount = newTotalAmount;
    }

    /**
     * Method 'getOpeningBalance':
     * ===========================
     * This method will return the value for the 'Opening Balance' property.
     *
     * @return New property value.
     */
    @Override
    public BigDecimal getOpeningBalance() {
        return this.openingBalance;
    }

    /**
     * Method 'setOpeningBalance':
     * ===========================
     * This method will save the property value of the 'Opening Balance'
     * property, to be associated with the message instance.
     *
     * @param newOpeningBalance Updated property value.
     */
    private void setOpeningBalance(BigDecimal newOpeningBalance) {
        this.openingBalance = newOpeningBalance;
    }

    /**
     * Method 'getClosingBalance':
     * ===========================
     * This method will return the value for the 'Closing Balance' property.
     *
     * @return New property value.
     */
    @Override
    public BigDecimal getClosingBalance() {
        return this.closingBalance;
    }

    /**
     * Method 'setClosingBalance':
     * ===========================
     * This method will save the property value of the 'Closing Balance'
     * property, to be associated with the message instance.
     *
     * @param newClosingBalance Updated property value.
     */
    private void setClosingBalance(BigDecimal newClosingBalance) {
        this.closingBalance = newClosingBalance;
    }

    public String getCardPAN() {
        return this.cardPAN;
    }

    public void setCardPAN(String newCardPAN){
        this.cardPAN = newCardPAN;
    }

    public String getCardEndDate() {
        return this.cardEndDate;
    }

    public void setCardEndDate(String newCardEndDate){
        this.cardEndDate = newCardEndDate;
    }  

    public int getEGiftResult() {
        return this.eGiftResult;
    }

    public void setEGiftResult(int newEGiftResult){
        this.eGiftResult = newEGiftResult;
    }  

    // CONSTRUCTOR:

    /**
     * Constructor 'EGiftAdminResponse':
     * =================================
     * This constructor will instantiate a new instance of the
     * 'EGiftAdminResponse' class.
     *
     * @param adminElement Result data associated with the request.
     */
    public EGiftAdminResponse(XMLElement adminElement) {
        // Must run first, because every branch below depends on the success flag the base
        // constructor sets.
        super(adminElement);
        XMLElement transactionElement = null;
        // Only dereferenced here, because success can only be true when the base constructor was
        // given a non-null element.
        if (getSuccessResult()) {
            transactionElement = adminElement.getChild("TRANSACTION");
            if (transactionElement != null) {
                setAuthCode(getChildText(transactionElement, "AUTH_CODE"));
                String transactionSourceText = transactionElement.getAttributeValue("source");
                if (transactionSourceText != null) {
                    // The lookup ignores case. An unknown source such as "wave" is stored as 0,
                    // not left unchanged.
                    Integer result = TransactionSource.get(transactionSourceText.toLowerCase());
                    setTransactionSource(result == null ? TRANSACTION_SOURCE_NONE : result.intValue());
                }
                XMLElement amountElement = transactionElement.getChild("AMOUNT");
                if (amountElement != null) {
                    // Amounts are converted using the configured monetary decimal places.
                    int decimalPlaces = EFTLink.getMonetaryDP();
                    String numericCurrencyCode = amountElement.getAttributeValue("currency");
                    // The currency attribute is a numeric code. It is trimmed and resolved to a
                    // currency code string. A non-numeric value makes parseInt throw out of the
                    // constructor.
                    if (StringFunction.nonZeroLength(numericCurrencyCode)) {
                        setTransactionCurrency(EFTLinkCurrency.getInstance(Integer.parseInt(numericCurrencyCode.trim())).getCurrencyCode());
                    }
                    setTotalAmount(MathsFunction.currencyUnitTextToBigDecimal(
                            getChildText(amountElement, "TOTAL"), decimalPlaces));
                }
            }

            XMLElement cardElement = adminElement.getChild("CARD");
            if (cardElement != null) {
                XMLElement panElement = cardElement.getChild("PAN");
                if (panElement != null) {
                    // setPAN ignores null or empty text, so an empty PAN element leaves cardPAN
                    // empty. That allows the track 2 fallback below.
                    setPAN(panElement.getText());
                    setCardEndDate(panElement.getAttributeValue("end"));
                }

                XMLElement track2Element = cardElement.getChild("TRACK2");
                String suppliedTrack2 = null;
                // A missing TRACK2 element or missing text is treated as empty, so the track is
                // skipped.
                if (track2Element != null && track2Element.getText() != null) {
                    suppliedTrack2 = track2Element.getText().trim();
                } else {
                    suppliedTrack2 = "";
                }

                if (suppliedTrack2 != null && suppliedTrack2.length() > 0) {
                    setTrack2(suppliedTrack2);
                    // An explicit PAN element wins. Track 2 only supplies the PAN when none was
                    // set.
                    if (cardPAN == null || cardPAN.length() < 1) {
                        // derive the PAN from track 2: skip the start sentinel, stop at the separator
                        int startPosn = 0;
                        if (suppliedTrack2.startsWith(";")) {
                            startPosn++;
                        }
                        int equalsPosn = suppliedTrack2.indexOf('=');
                        // For example, ";1234=2512" gives start 1 and separator 5, so the PAN is
                        // "1234". With no '=', the rest of the track is used.
                        setPAN(equalsPosn > -1 ? suppliedTrack2.substring(startPosn, equalsPosn) : suppliedTrack2.substring(startPosn));
                    }
                }

                XMLElement balanceElement = cardElement.getChild("BALANCE");
                if (balanceElement != null) {
                    XMLElement openingElement = balanceElement.getChild("OPENING");
                    if (openingElement != null) {
                        // Each balance is set only if its element exists. A missing one stays
                        // zero.
                        int decimalPlaces = EFTLink.getMonetaryDP();
                        setOpeningBalance(MathsFunction.currencyUnitTextToBigDecimal(openingElement.getText(), decimalPlaces));
                    }
                    XMLElement closingElement = balanceElement.getChild("CLOSING");
                    if (closingElement != null) {
                        int decimalPlaces = EFTLink.getMonetaryDP();
                        setClosingBalance(MathsFunction.currencyUnitTextToBigDecimal(closingElement.getText(), decimalPlaces));
                    }
                }
            }
        }
    }

    // METHODS:

    /**
     * Method 'getMessageType':
     * ========================
     * This method will return the 'Message Typer' code constant for the
     * message instance.
     */
    @Override
    public int getMessageType() {
        return EGIFT_ADMIN_RESPONSE;
    }

    @Override
    public String getPAN() {
        return this.cardPAN;
    }

    @Override
    public String getTrack2() {
        return this.track2;
    }

    @Override
    public void setPAN(String newPAN) {
        // Null or empty input is ignored, so the previous PAN is kept.
        if (newPAN != null && newPAN.length() > 0) {
            this.cardPAN = newPAN;
        }
    }

    @Override
    public void setTrack2(String newTrack2) {
        // Null or empty input is ignored, so the previous track is kept.
        if (newTrack2 != null && newTrack2.length() > 0) {
            this.track2 = newTrack2;
        }
    }

}
