package valrorel.eft.solveconnect.solvemessage;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.EFTLinkCurrency;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.solveconnect.utilities.MathsFunction;
import valrorel.eft.solveconnect.utilities.StringFunction;

/**
 * This class is used to wrap around the <code>Process Transaction Response</code> XML element
 * returned from the server.
 *
 * @see IProcessTransactionResponse
 */
@SuppressWarnings("unused")
public class ProcessTransactionResponse extends TransactionalResponse implements IProcessTransactionResponse
{
    // Payment - Acquirer Information
    protected String       acquirerName              = "";
    protected String       acquirerID                = "";
    protected String       bankName                  = "";

    // Payment - Transaction Information
    protected String       authCode                  = "";
    protected String       transactionReference      = "";
    protected String       transactionDescription    = "";
    protected String       transactionDate           = "";
    protected String       transactionTime           = "";
    protected String       transactionCurrency       = "";
    protected boolean      transactionFallback       = false;
    protected int          transactionSource         = TRANSACTION_SOURCE_NONE;

    // Payment - Amount Information
    protected BigDecimal   totalAmount               = BigDecimal.ZERO;
    protected BigDecimal   finalAmount               = BigDecimal.ZERO;
    protected BigDecimal   gratuityAmount            = BigDecimal.ZERO;
    protected BigDecimal   cashbackAmount            = BigDecimal.ZERO;

    // Payment - Card Verification Response
    protected String       cardSecurityCodeResponse    = "";
    protected String       addressVerificationResponse = "";

    // Payment - Card Information
    protected String       cardHash                  = "";
    protected String       cardPAN                   = "";
    protected String       cardStartDate             = "";
    protected String       cardEndDate               = "";
    protected String       cardIssueNumber           = "";
    protected String       track1                    = "";
    protected String       track2                    = "";
    protected String       track3                    = "";
    protected String       cardToken                 = "";
    protected String       cardholder                = "";
    protected String       cardTokenOrigin           = "";
    protected String       applicationID             = "";
    protected String       applicationName           = "";

    protected String       customerReceiptText       = "";
    protected String       merchantReceiptText       = "";

    protected String       cardholderVerificationParameters = "";

    protected int          paymentResult             = PAYMENT_RESULT_UNKNOWN;
    protected int          eGiftResult               = EGIFT_RESULT_UNKNOWN;

    /** PaymentResult */
    private static final HashMap<String,Integer> PaymentResult = new HashMap<String,Integer>();

    /** EGiftResult */
    private static final HashMap<String,Integer> EGiftResult = new HashMap<String,Integer>();

    /** TransactionSource */
    private static final HashMap<String,Integer> TransactionSource = new HashMap<String,Integer>();

    /**
     * The tables map lower-cased XML text to the numeric codes the getters expose; lookups
     * lower-case the input first, so keys must stay lower case. Code 4 is never assigned here, and
     * 14 is reserved for eGift responses, so no key may map to 14.
     */
    static
    {
        PaymentResult.put("terminal",Integer.valueOf(PAYMENT_RESULT_TERMINAL));
        PaymentResult.put("on-line",Integer.valueOf(PAYMENT_RESULT_ONLINE));
        PaymentResult.put("manual",Integer.valueOf(PAYMENT_RESULT_MANUAL));

        PaymentResult.put("declined",Integer.valueOf(PAYMENT_RESULT_DECLINED));
        PaymentResult.put("hot_card_declined",Integer.valueOf(PAYMENT_RESULT_HOT_CARD_DECLINED));
        PaymentResult.put("cancelled",Integer.valueOf(PAYMENT_RESULT_CANCELLED));
        PaymentResult.put("not_authorised",Integer.valueOf(PAYMENT_RESULT_NOT_AUTHORISED));
        PaymentResult.put("get_sig_auth",Integer.valueOf(PAYMENT_RESULT_GET_SIGNATURE_AUTH));
        PaymentResult.put("comms_failure",Integer.valueOf(PAYMENT_RESULT_COMMS_FAILURE));

        PaymentResult.put("unable_to_cancel",Integer.valueOf(PAYMENT_RESULT_UNABLE_TO_CANCEL));
        PaymentResult.put("get_manual_auth",Integer.valueOf(PAYMENT_RESULT_GET_MANUAL_AUTH));

        PaymentResult.put("validated",Integer.valueOf(PAYMENT_RESULT_VALIDATED));

        EGiftResult.put("approved",Integer.valueOf(EGIFT_RESULT_APPROVED));
        EGiftResult.put("rejected",Integer.valueOf(EGIFT_RESULT_REJECTED));
        EGiftResult.put("cancelled",Integer.valueOf(EGIFT_RESULT_CANCELLED));
        EGiftResult.put("error",Integer.valueOf(EGIFT_RESULT_ERROR));
        EGiftResult.put("not performed",Integer.valueOf(EGIFT_RESULT_NOT_PERFORMED));

        TransactionSource.put("icc",Integer.valueOf(TRANSACTION_SOURCE_ICC));
        TransactionSource.put("swiped",Integer.valueOf(TRANSACTION_SOURCE_SWIPED));
        TransactionSource.put("keyed",Integer.valueOf(TRANSACTION_SOURCE_KEYED));
        TransactionSource.put("contactlessemv",Integer.valueOf(TRANSACTION_SOURCE_CONTACTLESS_EMV));
        TransactionSource.put("contactlessmsd",Integer.valueOf(TRANSACTION_SOURCE_CONTACTLESS_MSD));
    }

    /**
     * This constructor parses the specified XML element to create an instance of this class..
     *
     * @param transElement XMLElement
     *
     */
    public ProcessTransactionResponse(XMLElement transElement)
    {
        // Allow base class to extract the relevant attributes and children.
        // the following elements must be extracted by this constructor

        super(transElement);

        // RECEIPT

        List<XMLElement> receiptChildren = transElement.getChildren("RECEIPT");
        // Every plain-format RECEIPT child is visited, so if several share a type, the last one
        // read wins. Receipts in any other format are ignored.
        for (Iterator<XMLElement> iterator = receiptChildren.iterator();iterator.hasNext();)
        {
                XMLElement receiptChild = iterator.next();

            if ("plain".equals(receiptChild.getAttributeValue("format")))
            {
                if ("customer".equals(receiptChild.getAttributeValue("type")))  // customer receipt
                {
                    setCustomerReceiptText(receiptChild.getText());
                }
                else if ("merchant".equals(receiptChild.getAttributeValue("type")) ||
                         "merchant_signature".equals(receiptChild.getAttributeValue("type")))    // merchant receipt
                {
                    setMerchantReceiptText(receiptChild.getText());
                }
            }
        }

        // PAYMENT

        // EGIFT is handled when no PAYMENT element is present
        XMLElement paymentElement = transElement.getChild("PAYMENT");
        XMLElement eGiftElement = transElement.getChild("EGIFT");
        // PAYMENT takes precedence: when both PAYMENT and EGIFT are present, the EGIFT element is
        // ignored entirely.
        if (paymentElement != null)
        {
            String tag = getChildText(paymentElement,"PAYMENT_RESULT");
            if (tag != null && tag.length() > 0)
            {
                // An unknown result word yields 0, which isAuthorised and isValidated both treat
                // as neither authorised nor validated. A missing or empty PAYMENT_RESULT also
                // leaves the field at 0.
                Integer value = PaymentResult.get(tag.toLowerCase());
                paymentResult = value != null ? value.intValue() : PAYMENT_RESULT_UNKNOWN;
            }

            // ACQUIRER
            XMLElement acquirer = paymentElement.getChild("ACQUIRER");
            if (acquirer != null)
            {
                // getText is trimmed without a null check, so an ACQUIRER element whose text comes
                // back null would throw here.
                setAcquirerName(acquirer.getText().trim());
                setAcquirerID(acquirer.getAttributeValue("id"));
            }

            setBankName(getChildText(paymentElement,"BANK"));

            // TRANSACTION
            XMLElement transaction = paymentElement.getChild("TRANSACTION");
            if (transaction != null)
            {
                setTransactionReference(transaction.getAttributeValue("reference"));
                setAuthCode(getChildText(transaction,"AUTH_CODE"));
                setTransactionDescription(getChildText(transaction,"DESCRIPTION"));

                // Only the exact length is checked, not the separators. For example, "2015-10-27"
                // becomes "20151027", and any string of another length becomes "00000000".
                tag = transaction.getAttributeValue("date") ;// "2015-10-27"
                if (tag != null && tag.length() == 10)
                    setTransactionDate(tag.substring(0,4) + tag.substring(5,7) + tag.substring(8,10)); // "YYYYMMDD"
                else
                    setTransactionDate("00000000");

                // For example, "11:29:51" becomes "112951". Any other length gives "000000", so
                // the time is always six characters once a TRANSACTION element is present.
                tag = transaction.getAttributeValue("time") ;// "11:29:51"
                if (tag != null && tag.length() == 8)
                    setTransactionTime(tag.substring(0,2) + tag.substring(3,5) + tag.substring(6,8)); // "HHMMSS"
                else
                    setTransactionTime("000000");

                // Only the exact lower-case string "true" sets the flag; "TRUE", "1" or an absent
                // attribute all leave it false.
                setTransactionFallback("true".equals(transaction.getAttributeValue("fallback")));

                tag = transaction.getAttributeValue("source");
                // An absent source attribute leaves any earlier value untouched, whereas an
                // unrecognised one resets the source to 0.
                if (tag != null)
                {
                    Integer value = TransactionSource.get(tag.toLowerCase());
                    setTransactionSource(value == null ? TRANSACTION_SOURCE_NONE : value.intValue());
                }

                XMLElement cvrRes = transaction.getChild("CV_RESP");
                if (cvrRes != null)
                {
                    setCardSecurityCodeResponse(cvrRes.getAttributeValue("cv2"));
                    setAddressVerificationResponse(cvrRes.getAttributeValue("address"));
                }

                XMLElement cvrCardholder = transaction.getChild("CARDHOLDER_RESULT");
                if (cvrCardholder != null)
                {
                    // Stored as "customer.verification". If either attribute is absent, string
                    // concatenation inserts the word "null" on that side of the dot rather than
                    // failing.
                    setCardholderVerificationParameters(cvrCardholder.getAttributeValue("customer") + '.' + cvrCardholder.getAttributeValue("verification"));
                }

                // AMOUNT
                XMLElement amount = transaction.getChild("AMOUNT");
                if (amount != null)
                {
                    // The number of monetary decimal places is read once and then used for every
                    // amount in this element, so all of them are converted at the same scale.
                    int dp = EFTLink.getMonetaryDP();

                    // if the currency code is present,
                    // use it to set the transaction currency code

                    String currencyCode = amount.getAttributeValue("currency");
                    // The currency attribute is parsed as a number after trimming. Non-numeric
                    // text makes parseInt throw a NumberFormatException, and the constructor fails
                    // with it.
                    if (StringFunction.nonZeroLength(currencyCode))
                        setTransactionCurrency(EFTLinkCurrency.getInstance(Integer.parseInt(currencyCode.trim())).getCurrencyCode());

                    // TOTAL
                    setTotalAmount(MathsFunction.currencyUnitTextToBigDecimal(getChildText(amount,"TOTAL"),dp));

                    // FINAL
                    setFinalAmount(MathsFunction.currencyUnitTextToBigDecimal(getChildText(amount,"FINAL"),dp));

                    // GRATUITY
                    tag = getChildText(amount,"GRATUITY");
                    // GRATUITY and CASHBACK are only converted when non-blank, so a missing or
                    // blank element leaves the amount at zero.
                    if (tag != null && tag.trim().length() > 0)
                        setGratuityAmount(MathsFunction.currencyUnitTextToBigDecimal(tag,dp));

                    // CASH-BACK
                    tag = getChildText(amount,"CASHBACK");
                    if (tag != null && tag.trim().length() > 0)
                        setCashbackAmount(MathsFunction.currencyUnitTextToBigDecimal(tag,dp));
                }
            }

            XMLElement card = paymentElement.getChild("CARD");
            if (card != null)
            {
                // PAN
                XMLElement panTag = card.getChild("PAN");
                if (panTag != null)
                {
                    setPAN(panTag.getText());
                    setCardStartDate(panTag.getAttributeValue("start"));    // optional
                    setCardEndDate(panTag.getAttributeValue("end"));
                    // seqNum is preferred over issue. If both are empty, the issue number keeps
                    // its default of "".
                    tag = panTag.getAttributeValue("seqNum");               // optional
                    if (tag == null || tag.length() == 0)                   // (fall back to issue)
                        tag = panTag.getAttributeValue("issue");
                    setCardIssueNumber(tag);
                }

                // ICC

                XMLElement app = card.getChild("APPLICATION");
                if (app != null)
                {
                    setApplicationID(app.getAttributeValue("id"));
                    setApplicationName(app.getText());
                }

                // complete track elements
                setTrack1(getChildText(card,"TRACK1"));
                setTrack2(getChildText(card,"TRACK2"));
                setTrack3(getChildText(card,"TRACK3"));

                // only ever use the first token in case multiple are present
                String token = "";
                String origin = "";

                // Only the first child of TOKENS is used, whatever its tag name, and any further
                // tokens are ignored. The origin is only recorded alongside a non-empty token.
                if (card.getChild("TOKENS") != null)
                {
                    List<XMLElement> childTags = card.getChild("TOKENS").getChildren();   // optional

                    if (childTags.size() > 0) {
                        token = (childTags.get(0)).getText();
                        origin = (childTags.get(0)).getAttributeValue("origin");
                    }
                }

                if (token != null && token.length() > 0)
                {
                    setCardToken(token);

                    // optional origin
                    if (origin != null && origin.length() > 0) {
                        setCardTokenOrigin(origin);
                    }
                }

                // cardholder name
                String cardHolder = getChildText (card,"CARDHOLDER_NAME");
                if (cardHolder != null && !cardHolder.isEmpty()) {
                    setCardholder(cardHolder.trim());
                }

                // only ever use the first hash in case multiple are present
                String hash = "";
                // As with tokens, only the first child of HASHES is kept, whatever its tag name.
                if (card.getChild("HASHES") != null)
                {
                    List<XMLElement> childTags = card.getChild("HASHES").getChildren();   // optional

                    if (childTags.size() > 0)
                        hash = (childTags.get(0)).getText();
                }
                if (hash != null && hash.length() > 0)
                {
                    setCardHash(hash);
                }

            }
        }

        // EGIFT
        else if (eGiftElement != null)
        {
            // 14 is not a value in the PaymentResult table. It marks the response as eGift, so
            // that isAuthorised defers to eGiftResult.
            paymentResult = PAYMENT_RESULT_EGIFT;

            String tag = getChildText(eGiftElement, "EGIFT_RESULT");    // optional
            if (tag != null && tag.length() > 0)
            {
                Integer eGiftResultValue = EGiftResult.get(tag.toLowerCase());
                eGiftResult = eGiftResultValue != null ? eGiftResultValue.intValue() : EGIFT_RESULT_UNKNOWN;
            }

            // TRANSACTION (optional)
            XMLElement transaction = eGiftElement.getChild("TRANSACTION");
            if (transaction != null)
            {
                tag = transaction.getAttributeValue("source");
                // Unlike the PAYMENT branch, an absent source here also resets the source to 0.
                Integer value = tag != null ? TransactionSource.get(tag.toLowerCase()) : null;
                setTransactionSource(value == null ? TRANSACTION_SOURCE_NONE : value.intValue());

                // AMOUNT
                XMLElement amount = eGiftElement.getChild("AMOUNT");
                if (amount != null)
                {
                    int dp = EFTLink.getMonetaryDP();

                    // if the currency code is present,
                    // use it to set the transaction currency code

                    String currencyCode = amount.getAttributeValue("currency");
                    if (StringFunction.nonZeroLength(currencyCode))
                        setTransactionCurrency(EFTLinkCurrency.getInstance(Integer.parseInt(currencyCode.trim())).getCurrencyCode());

                    // TOTAL
                    setTotalAmount(MathsFunction.currencyUnitTextToBigDecimal(getChildText(amount,"TOTAL"),dp));
                }
            }

            // optional authorisation code
            setAuthCode(getChildText(transaction,"AUTH_CODE"));

            XMLElement card = eGiftElement.getChild("CARD");
            if (card != null)
            {
                // PAN
                XMLElement panTag = card.getChild("PAN");
                if (panTag != null)
                {
                    setPAN(panTag.getText());
                    setCardEndDate(panTag.getAttributeValue("end"));    // optional
                }

                setTrack2(getChildText(card,"TRACK2"));
            }
        }
    }

    /**
     * Returns the message type for this response.
     *
     * @return The message type as an int.
     */
    public int getMessageType()
    {
        // The fixed type code for this response class; RetrieveCardDetailsResponse returns 6.
        return PROCESS_TRANSACTION;
    }

    /**
     * Stores the Acquirer name.
     * @param acquirerName String
     */
    public void setAcquirerName(String acquirerName)
    {
        // This empty/null guard is shared by nearly every string setter: blank input never
        // overwrites a field, so the fields stay non-null and only move from "" to a real value.
        if (acquirerName != null && acquirerName.length() > 0)
            this.acquirerName = acquirerName;
    }

    /**
     * Returns the Acquirer name.
     * @return String
     */
    public String getAcquirerName()
    {
        return this.acquirerName;
    }

    /**
     * Stores the Acquirer id.
     * @param acquirerID String
     */
    public void setAcquirerID(String acquirerID)
    {
        if (acquirerID != null && acquirerID.length() > 0)
            this.acquirerID = acquirerID;
    }

    /**
     * Returns the Acquirer id.
     * @return String
     */
    public String getAcquirerID()
    {
        return this.acquirerID;
    }

    /**
     * Stores the card issuing bank name.
     * @param bankName String
     */
    public void setBankName(String bankName)
    {
        if (bankName != null && bankName.length() > 0)
            this.bankName = bankName;
    }

    /**
     * Returns the card issuing bank name.
     * @return String
     */
    public String getBankName()
    {
        return this.bankName;
    }

    /**
     * Stores the authorisation code.
     * @param authCode String
     */
    public void setAuthCode(String authCode)
    {
        // Only the authorisation code is trimmed on storage; the other string setters store their
        // values as given.
        if (authCode != null && authCode.length() > 0)
            this.authCode = authCode.trim();
    }

    /**
     * Returns the authorisation code.
     * @return String
     */
    public String getAuthCode()
    {
        return this.authCode;
    }

    /**
     * Stores the transaction reference.
     * @param transactionReference String
     */
    public void setTransactionReference(String transactionReference)
    {
        if (transactionReference != null && transactionReference.length() > 0)
            this.transactionReference = transactionReference;
    }

    /**
     * Returns the transaction reference.
     * @return String
     */
    public String getTransactionReference()
    {
        return this.transactionReference;
    }

    /**
     * Returns the transaction description.
     * @return String
     */
    public String getTransactionDescription()
    {
        return this.transactionDescription;
    }

    /**
     * Stores the transaction description.
     * @param transactionDescription String
     */
    public void setTransactionDescription(String transactionDescription)
    {
        if (transactionDescription != null && transactionDescription.length() > 0)
            this.transactionDescription = transactionDescription;
    }

    /**
     * Stores the transaction date.
     * @param transactionDate String in the format "YYYYMMDD"
     */
    public void setTransactionDate(String transactionDate)
    {
        if (transactionDate != null && transactionDate.length() > 0)
            this.transactionDate = transactionDate;
    }

    /**
     * Returns the transaction date.
     * @return String
     */
    public String getTransactionDate()
    {
        return this.transactionDate;
    }

    /**
     * Stores the transaction time.
     * @param transactionTime String in the format "HHMMSS"
     */
    public void setTransactionTime(String transactionTime)
    {
        if (transactionTime != null && transactionTime.length() > 0)
            this.transactionTime = transactionTime;
    }

    /**
     * Stores the transaction currency.
     * @param transactionCurrency String
     */
    public void setTransactionCurrency(String transactionCurrency)
    {
        if (transactionCurrency != null && transactionCurrency.length() > 0)
            this.transactionCurrency = transactionCurrency;
    }

    /**
     * Returns the transaction currency.
     * @return String
     */
    public String getTransactionCurrency()
    {
        return this.transactionCurrency;
    }

    /**
     * Stores the transaction fallback flag.
     * @param transactionFallback boolean
     */
    public void setTransactionFallback(boolean transactionFallback)
    {
        // The fallback flag and transaction source are stored unconditionally, with no guard,
        // unlike the string setters.
        this.transactionFallback = transactionFallback;
    }

    /**
     * Returns the transaction fallback flag.
     * @return boolean
     */
    public boolean getTransactionFallback()
    {
        return this.transactionFallback;
    }

    /**
     * Returns the transaction time.
     * @return String
     */
    public String getTransactionTime()
    {
        return this.transactionTime;
    }

    /**
     * Stores the Payment Transaction Source attribute.
     * @param transactionSource int
     */
    public void setTransactionSource(int transactionSource)
    {
        this.transactionSource = transactionSource;
    }

    /**
     * Gets the Payment Transaction Source attribute.
     * @return int
     */
    public int getTransactionSource()
    {
        return this.transactionSource;
    }

    /**
     * Stores the total amount of the transaction.
     * @param totalAmount BigDecimal
     */
    public void setTotalAmount(BigDecimal totalAmount)
    {
        // Null amounts are ignored, so each amount field always stays non-null and starts at zero.
        if (totalAmount != null)
            this.totalAmount = totalAmount;
    }

    /**
     * Returns the total amount of the transaction.
     * @return BigDecimal
     */
    public BigDecimal getTotalAmount()
    {
        return this.totalAmount;
    }

    /**
     * Stores the final amount of the transaction.
     * @param finalAmount BigDecimal
     */
    public void setFinalAmount(BigDecimal finalAmount)
    {
        if (finalAmount != null)
            this.finalAmount = finalAmount;
    }

    /**
     * Returns the final amount of the transaction.
     * @return BigDecimal
     */
    public BigDecimal getFinalAmount()
    {
        return this.finalAmount;
    }

    /**
     * Stores the gratuity amount of the transaction.
     * @param gratuityAmount BigDecimal
     */
    public void setGratuityAmount(BigDecimal gratuityAmount)
    {
        if (gratuityAmount != null)
            this.gratuityAmount = gratuityAmount;
    }

    /**
     * Returns the gratuity amount of the transaction.
     * @return BigDecimal
     */
    public BigDecimal getGratuityAmount()
    {
        return this.gratuityAmount;
    }

    /**
     * Stores the cashback amount of the transaction.
     * @param cashbackAmount BigDecimal
     */
    public void setCashbackAmount(BigDecimal cashbackAmount)
    {
        if (cashbackAmount != null)
            this.cashbackAmount = cashbackAmount;
    }

    /**
     * Returns the cashback amount of the transaction.
     * @return BigDecimal
     */
    public BigDecimal getCashbackAmount()
    {
        return this.cashbackAmount;
    }

    /**
     * Stores the card security verification result.
     * @param cardSecurityCodeResponse String
     */
    public void setCardSecurityCodeResponse(String cardSecurityCodeResponse)
    {
        if (cardSecurityCodeResponse != null && cardSecurityCodeResponse.length() > 0)
            this.cardSecurityCodeResponse = cardSecurityCodeResponse;
    }

    /**
     * Returns the card security verification result.
     * @return String
     */
    public String getCardSecurityCodeResponse()
    {
        return this.cardSecurityCodeResponse;
    }

    /**
     * Stores the address verification result.
     * @param addressVerificationResponse String
     */
    public void setAddressVerificationResponse(String addressVerificationResponse)
    {
        if (addressVerificationResponse != null && addressVerificationResponse.length() > 0)
            this.addressVerificationResponse = addressVerificationResponse;
    }

    /**
     * Returns the address verification result.
     * @return String
     */
    public String getAddressVerificationResponse()
    {
        return this.addressVerificationResponse;
    }

    /**
     * Stores the card hash for the transaction.
     * @param cardHash String
     */
    public void setCardHash(String cardHash)
    {
        if (cardHash != null && cardHash.length() > 0)
            this.cardHash = cardHash;
    }

    /**
     * Returns the card hash for the transaction.
     * @return String
     */
    public String getCardHash()
    {
        return this.cardHash;
    }

    /**
     * Stores the Primary Account Number.
     * @param cardPAN String
     */
    public void setPAN(String cardPAN)
    {
        if (cardPAN != null && cardPAN.length() > 0)
            this.cardPAN = cardPAN;
    }

    /**
     * Returns the Primary Account Number.
     * @return String
     */
    public String getPAN()
    {
        return this.cardPAN;
    }

    /**
     * Stores the card 'valid from date', read from the card.
     * @param cardStartDate String
     */
    public void setCardStartDate(String cardStartDate)
    {
        if (cardStartDate != null && cardStartDate.length() > 0)
            this.cardStartDate = cardStartDate;
    }

    /**
     * Returns the card 'valid from date', read from the card.
     * @return String
     */
    public String getCardStartDate()
    {
        return this.cardStartDate;
    }

    /**
     * Stores the card 'expiry date', read from the card.
     * @param cardEndDate String
     */
    public void setCardEndDate(String cardEndDate)
    {
        if (cardEndDate != null && cardEndDate.length() > 0)
            this.cardEndDate = cardEndDate;
    }

    /**
     * Returns the card 'expiry date', read from the card.
     * @return String
     */
    public String getCardEndDate()
    {
        return this.cardEndDate;
    }

    /**
     * Stores the card issue (sequence) number, read from the card.
     * @param cardIssueNumber String
     */
    public void setCardIssueNumber(String cardIssueNumber)
    {
        if (cardIssueNumber != null && cardIssueNumber.length() > 0)
            this.cardIssueNumber = cardIssueNumber;
    }

    /**
     * Returns the card issue (sequence) number, read from the card.
     * @return String
     */
    public String getCardIssueNumber()
    {
        return this.cardIssueNumber;
    }

    /**
     * Stores the data from the first track on the card stripe.
     * @param track1 String
     */
    public void setTrack1(String track1)
    {
        if (track1 != null && track1.length() > 0)
            this.track1 = track1;
    }

    /**
     * Returns the data from the first track on the card stripe.
     * @return String
     */
    public String getTrack1()
    {
        return this.track1;
    }

    /**
     * Stores the data from the second track on the card stripe.
     * @param track2 String
     */
    public void setTrack2(String track2)
    {
        if (track2 != null && track2.length() > 0)
            this.track2 = track2;
    }

    /**
     * Returns the data from the second track on the card stripe.
     * @return String
     */
    public String getTrack2()
    {
        return this.track2;
    }

    /**
     * Stores the data from the third track on the card stripe.
     * @param track3 String
     */
    public void setTrack3(String track3)
    {
        if (track3 != null && track3.length() > 0)
            this.track3 = track3;
    }

    /**
     * Returns the data from the third track on the card stripe.
     * @return String
     */
    public String getTrack3()
    {
        return this.track3;
    }

   /**
     * Stores the card token.
     * @param cardToken String
     */
    public void setCardToken(String cardToken)
    {
        if (cardToken != null && cardToken.length() > 0)
            this.cardToken = cardToken;
    }

    /**
     * Returns the card token.
     * @return String
     */
    public String getCardToken()
    {
        return this.cardToken;
    }

    /**
     * Stores the cardholder name.
     * @param cardholder String
     */
    public void setCardholder(String cardholder)
    {
        if (cardholder != null && cardholder.length() > 0)
            this.cardholder = cardholder;
    }

    /**
     * Returns the cardholder name.
     * @return String
     */
    public String getCardholder()
    {
        return this.cardholder;
    }

    /**
     * Stores the cardholder verification parameters ("customer.verification").
     * @param cardholderVerificationParameters String
     */
    public void setCardholderVerificationParameters(String cardholderVerificationParameters)
    {
        if (cardholderVerificationParameters != null && cardholderVerificationParameters.length() > 0)
            this.cardholderVerificationParameters = cardholderVerificationParameters;
    }

    /**
     * Returns the cardholder verification parameters.
     * @return String
     */
    public String getCardholderVerificationParameters()
    {
        return this.cardholderVerificationParameters;
    }

    /**
     * Stores the origin of the card token.
     * @param cardTokenOrigin String
     */
    public void setCardTokenOrigin(String cardTokenOrigin)
    {
        if (cardTokenOrigin != null && cardTokenOrigin.length() > 0)
            this.cardTokenOrigin = cardTokenOrigin;
    }

    /**
     * Returns the origin of the card token.
     * @return String
     */
    public String getCardTokenOrigin()
    {
        return this.cardTokenOrigin;
    }

    /**
     * Stores the application ID.
     * @param applicationID String
     */
    public void setApplicationID(String applicationID)
    {
        if (applicationID != null && applicationID.length() > 0)
            this.applicationID = applicationID;
    }

    /**
     * Returns the application ID.
     * @return String
     */
    public String getApplicationID()
    {
        return this.applicationID;
    }

    /**
     * Stores the application name.
     * @param applicationName String
     */
    public void setApplicationName(String applicationName)
    {
        if (applicationName != null && applicationName.length() > 0)
            this.applicationName = applicationName;
    }

    /**
     * Returns the application name.
     * @return String
     */
    public String getApplicationName()
    {
        return this.applicationName;
    }

    /**
     * Stores the customer receipt in plain text format.
     * @param receiptText String
     */
    public void setCustomerReceiptText(String receiptText)
    {
        // Unlike the other string setters, an empty receipt text is accepted and does overwrite
        // the field; only null is rejected.
        if (receiptText != null)
        {
            this.customerReceiptText = receiptText;
        }
    }

    /**
     * Returns the customer receipt in plain text format.
     * @return String
     */
    public String getCustomerReceiptText()
    {
        return this.customerReceiptText;
    }

    /**
     * Stores the merchant receipt in plain text format.
     * @param receiptText String
     */
    public void setMerchantReceiptText(String receiptText)
    {
        if (receiptText != null)
        {
            this.merchantReceiptText = receiptText;
        }
    }

    /**
     * Returns the merchant receipt in plain text format.
     * @return String
     */
    public String getMerchantReceiptText()
    {
        return this.merchantReceiptText;
    }

    /**
     * True only for the terminal (1), on-line (2) or manual (3) results. For eGift responses, only
     * an "approved" eGift result (1) counts as authorised.
     */
    public boolean isAuthorised()
    {
        // 14 marks an eGift transaction, whose own result decides
        if (paymentResult == PAYMENT_RESULT_EGIFT)
            return this.eGiftResult == EGIFT_RESULT_APPROVED;
        else
            return PAYMENT_RESULT_TERMINAL == this.paymentResult ||
                   PAYMENT_RESULT_ONLINE == this.paymentResult ||
                   PAYMENT_RESULT_MANUAL == this.paymentResult;
    }

    /**
     * @return boolean True if the payment result is "validated"; false otherwise.
     */
    public boolean isValidated()
    {
        // 13 is the code for "validated", and it is not counted as authorised.
        return PAYMENT_RESULT_VALIDATED == this.paymentResult;
    }

    /**
     * @return int
     */
    public int getPaymentResult()
    {
        return this.paymentResult;
    }

    /**
     * @return int
     */
    public int getEGiftResult()
    {
        return this.eGiftResult;
    }
}
