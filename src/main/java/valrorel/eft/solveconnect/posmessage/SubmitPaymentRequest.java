package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.solveconnect.utilities.MathsFunction;
import valrorel.eft.solveconnect.utilities.StringFunction;

/**
 * The SOLVEconnect message to submit a transaction for processing.
 * <p>
 * The POI_MSG element added to the request document has the following
 * general form.
 * </p>
 * <pre>
 * &lt;POI_MSG type="submittal"&gt;
 *     &lt;SUBMIT name="submitPayment"&gt;
 *         &lt;TRANSACTION type="purchase" action="auth" source="keyed" customer="not_present"&gt;
 *             &lt;AMOUNT currency="826" country="826"&gt;
 *                 &lt;TOTAL&gt;1.50&lt;/TOTAL&gt;
 *             &lt;/AMOUNT&gt;
 *             &lt;CV_DATA cv2="123"/&gt;
 *             &lt;DESCRIPTION&gt;Steak Sandwich&lt;/DESCRIPTION&gt;
 *         &lt;/TRANSACTION&gt;
 *     &lt;/SUBMIT&gt;
 * &lt;/POI_MSG&gt;
 * </pre>
 * <p>
 * The TRANSACTION attributes always appear; the optional elements (gratuity,
 * cashback, card security code, authorisation code, description and card
 * token) are only included when a value has been set. All values may be set
 * using the various <code>set</code> methods of the
 * {@link ISubmitPaymentRequest interface} which it implements.
 * </p>
 * 
 * @see POSMessage
 * @see ISubmitPaymentRequest
 * 
 */
public class
SubmitPaymentRequest
extends POSMessage
implements ISubmitPaymentRequest {
	/**
	 * Default ISO currency code (826 is the currency code for Pound Sterling).
	 */
	protected static final int DEFAULT_CURRENCY_CODE = 826;
	/**
	 * Default ISO country code (826 is the country code for the United Kingdom).
	 */
	protected static final String DEFAULT_COUNTRY_CODE = "826";
	/**
	 * Held as a numeric code and converted to its text form only when the message is built; values
	 * outside 2 to 5, including the constructor default of 1, are sent as Unknown.
	 */
	protected int transactionType;
	protected int transactionAction;
	protected int transactionSource;
	protected int transactionCustomer;
	/**
	 * Not given a default, so it stays null until set; the TOTAL element is always created from it
	 * whatever its value.
	 */
	protected BigDecimal totalAmount;
	protected BigDecimal cashbackAmount;
	protected BigDecimal gratuity;
	/**
	 * Only values above zero replace the default, so this is never zero or negative unless a
	 * subclass writes it directly.
	 */
	protected int currencyCode;
	protected String countryCode;
	/**
	 * Starts as an empty string rather than null, so the length checks in toBytes never meet null;
	 * the setter ignores null and empty input and keeps that true.
	 */
	protected String cardSecurityCode ;
	/**
	 * A non-empty token both adds the CARD element and forces the source to keyed when the message
	 * is built.
	 */
	protected String cardToken;
	protected String cardTokenOrigin;
	protected String authCode;
	protected String description;
	
	/**
	 * Default constructor.
	 * <p>
	 * The object created has default values set for all attributes. These are:
	 * </p>
	 * <ul>
	 *     <li>transaction type is <code>1</code></li>
	 *     <li>transaction action, source and customer are <code>0</code></li>
	 *     <li>currency code is <code>826</code> (Pound Sterling)</li>
	 *     <li>country code is <code>826</code> (United Kingdom)</li>
	 *     <li>card security code is blank</li>
	 *     <li>card token is blank</li>
	 *     <li>card token origin is blank</li>
	 *     <li>authorisation code is blank</li>
	 *     <li>description of the transaction is blank</li>
	 * </ul>
	 * 
	 */
	public
	SubmitPaymentRequest() {
		// Initialise transaction character data members.
		this.transactionType         = PAYMENT_TYPE_NO_PAYMENT;
		this.transactionAction       = ACTION_NONE;
		this.transactionSource       = TRANSACTION_SOURCE_NONE;
		this.transactionCustomer     = CUSTOMER_UNKNOWN;
		this.currencyCode            = SubmitPaymentRequest.DEFAULT_CURRENCY_CODE;
		this.countryCode             = SubmitPaymentRequest.DEFAULT_COUNTRY_CODE;
		// The string fields start empty rather than null because toBytes calls length() on them
		// without a null check.
		this.cardSecurityCode        = "";
		this.cardToken               = "";
		this.cardTokenOrigin         = "";
		this.authCode                = "";
		this.description             = "";
	}

	/**
	 * Sets the transaction type.
	 *
	 * @param	transactionType
	 * 			the type code: 2 purchase, 3 purchase with cashback, 4 refund
	 * 			or 5 cash; any other value is sent as <code>Unknown</code>
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	/**
	 * Sets the transaction action.
	 *
	 * @param	transactionAction
	 * 			the action code: 1 auth, 2 settle or 3 auth and settle; any
	 * 			other value is sent as <code>Unknown</code>
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setTransactionAction(int transactionAction) {
		this.transactionAction = transactionAction;
	}

	/**
	 * Sets the transaction source. When a card token is set the source is
	 * replaced by 3 (keyed) as the message is built.
	 *
	 * @param	transactionSource
	 * 			the source code: 1 icc, 2 swiped, 3 keyed, 4 contactless EMV or
	 * 			5 contactless MSD; any other value is sent as <code>Unknown</code>
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setTransactionSource(int transactionSource) {
		this.transactionSource = transactionSource;
	}

	/**
	 * Sets the transaction customer status.
	 *
	 * @param	transactionCustomer
	 * 			the customer code: 1 present or 2 not present; any other value
	 * 			is sent as <code>Unknown</code>
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setTransactionCustomer(int transactionCustomer) {
		this.transactionCustomer = transactionCustomer;
	}

	/**
	 * Sets the total amount of the transaction.
	 *
	 * @param	totalAmount
	 * 			containing the number of units of currency in whole and fractional
	 * 			parts
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	/**
	 * Sets the cashback amount. A zero or unset amount is left out of the
	 * message.
	 *
	 * @param	cashbackAmount
	 * 			containing the number of units of currency in whole and fractional
	 * 			parts
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setCashbackAmount(BigDecimal cashbackAmount) {
		this.cashbackAmount = cashbackAmount;
	}

	/**
	 * Sets the gratuity amount. A zero or unset amount is left out of the
	 * message.
	 *
	 * @param	gratuity
	 * 			containing the number of units of currency in whole and fractional
	 * 			parts
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setGratuity(BigDecimal gratuity) {
		this.gratuity = gratuity;
	}

	/**
	 * Sets the currency code. If a zero or negative value is passed the value
	 * is not set and so the default is used.
	 *
	 * @param	currencyCode
	 * 			is the ISO code for the currency to be charged
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setCurrencyCode(int currencyCode) {
		// A zero or negative code keeps the earlier value, so the default 826 survives until a
		// positive code is set.
		if (currencyCode > 0) {
			this.currencyCode = currencyCode;
		}
	}

	/**
	 * Sets the country code.
	 *
	 * @param	countryCode
	 * 			is the ISO code for the country in which the EFT terminal collecting
	 * 			the payment is based
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setCountryCode(String countryCode) {
		// Unlike the other string setters there is no guard here; null or blank input is accepted,
		// and toBytes then leaves the country attribute out.
		this.countryCode = countryCode;
	}

	/**
	 * Sets the value of the card security code. If <code>null</code> or zero
	 * length is passed the value is not set.
	 *
	 * @param	cardSecurityCode
	 * 			containing the digits of the security code (usually printed on
	 * 			the back of the card)
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setCardSecurityCode(String cardSecurityCode) {
		// Null or empty input keeps the earlier value; once a code is set it cannot be cleared
		// through this method.
		if (cardSecurityCode != null && cardSecurityCode.length() > 0) {
			this.cardSecurityCode = cardSecurityCode;
		}
	}

	/**
	 * Sets the value of the card token. If <code>null</code> or zero length is
	 * passed the value is not set.
	 *
	 * @param	cardToken
	 * 			containing the token obtained from a previous transaction
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setCardToken(String cardToken) {
		if (cardToken != null && cardToken.length() > 0) {
			this.cardToken = cardToken;
		}
	}

	/**
	 * Sets the origin of the card token. If <code>null</code> or zero length
	 * is passed the value is not set.
	 *
	 * @param	cardTokenOrigin
	 * 			sent as the origin attribute of the TOKEN element
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setCardTokenOrigin(String cardTokenOrigin) {
		if (cardTokenOrigin != null && cardTokenOrigin.length() > 0) {
			this.cardTokenOrigin = cardTokenOrigin;
		}
	}

	/**
	 * Sets the authorisation code, trimmed of surrounding white space. If
	 * <code>null</code> or zero length is passed the value is not set.
	 * 
	 * @param	authCode
	 * 			containing the code to be associated with this transaction
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setAuthCode(String authCode) {
		if (authCode != null && authCode.length() > 0) {
			// The length test runs before trimming, so input of only white space is stored as an
			// empty string, and the CV_DATA-style check in toBytes then leaves AUTH_CODE out.
			this.authCode = authCode.trim();
		}
	}

	/**
	 * Sets the transaction description. If <code>null</code> or zero length is
	 * passed the value is not set.
	 *
	 * @param	description
	 * 			containing the text describing the transaction
	 * 
	 * @see		ISubmitPaymentRequest
	 * 
	 */
	@Override
	public void
	setDescription(String description) {
		if (description != null && description.length() > 0) {
			this.description = description;
		}
	}

	/**
	 * Returns the document as an array of bytes.
	 * <p>
	 * The document is built on the first call only, so values set after that
	 * call are not reflected in later results.
	 * </p>
	 * 
	 * @return	the message as an array of bytes
	 * 
	 */
	@Override
	public byte[]
	toBytes() {
		XMLElement amount;
		XMLElement total;
		XMLElement gratuity   = null;
		XMLElement cashback   = null;
		XMLElement csc        = null;
		XMLElement description;
		XMLElement authCode;
		XMLElement transaction;
		XMLElement submit;
		XMLElement poiMessage;
		XMLElement card;
		XMLElement request;

		// Build the document only once.
		if (! requestDocumentCreated()) {
			// Zero or unset cashback and gratuity amounts are left out.
			if (MathsFunction.isNonZero(this.cashbackAmount)) {
				cashback = XMLFactory.createXMLElement("CASHBACK");
				cashback.setText(MathsFunction.bigDecimalToText(this.cashbackAmount));
			}
			if (MathsFunction.isNonZero(this.gratuity)) {
				gratuity = XMLFactory.createXMLElement("GRATUITY");
				gratuity.setText(MathsFunction.bigDecimalToText(this.gratuity));
			}
			total = XMLFactory.createXMLElement("TOTAL");
			// The total is always written, even when it was never set.
			total.setText(MathsFunction.bigDecimalToText(this.totalAmount));
			amount = XMLFactory.createXMLElement("AMOUNT");
			// Only positive values are ever stored by the setter, so this test fails only if the
			// field is changed other than through it.
			if (this.currencyCode != 0) {
				amount.setAttribute("currency", Integer.toString(this.currencyCode));
			}
			// The country code is trimmed on output, so " 826 " is sent as "826"; a blank or null
			// code leaves the attribute out.
			if (StringFunction.nonZeroLength(this.countryCode)) {
				amount.setAttribute("country", this.countryCode.trim());
			}
			amount.addChild(total);
			// Gratuity goes before cashback so the AMOUNT children stay in the order TOTAL,
			// GRATUITY, CASHBACK.
			if (gratuity != null) {
				amount.addChild(gratuity);
			}
			// The Cashback element is always the final AMOUNT child.
			if (cashback != null) {
				amount.addChild(cashback);
			}
			if (this.cardSecurityCode.length() > 0) {
				csc = XMLFactory.createXMLElement("CV_DATA").setAttribute("cv2", this.cardSecurityCode);
			}
			if (this.authCode.length() > 0) {
				authCode = XMLFactory.createXMLElement("AUTH_CODE");
				authCode.setText(this.authCode);
			} else {
				authCode = null;
			}
			if (this.description.length() > 0) {
				description = XMLFactory.createXMLElement("DESCRIPTION");
				description.setText(this.description);
			} else {
				description = null;
			}

			// Convert transaction attribute numeric values into text equivalents.
			String transactionType;
			// A purchase with cashback is chosen only by type 3; setting a cashback amount does
			// not change the type.
			switch (this.transactionType) {
				case PAYMENT_TYPE_PURCHASE : {
					transactionType = "purchase";
					break;
				}
				case PAYMENT_TYPE_PURCHASE_WITH_CASHBACK : {
					transactionType = "purchase_n_cashback";
					break;
				}
				case PAYMENT_TYPE_REFUND : {
					transactionType = "refund";
					break;
				}
				case PAYMENT_TYPE_CASH_ADVANCE : {
					transactionType = "cash";
					break;
				}
				default : {
					transactionType = "Unknown";
				}

			}
			// A stored card token is sent as a keyed transaction.
			if (this.cardToken.length() > 0) {
				// This overwrites the stored field, not just the text sent, so the source stays 3
				// if the object is read again later; it must run before the source switch below.
				this.transactionSource = TRANSACTION_SOURCE_KEYED;
			}
			String transactionAction;
			switch (this.transactionAction) {
				case ACTION_AUTH : {
					transactionAction = "auth";
					break;
				}
				case ACTION_SETTLE : {
					transactionAction = "settle";
					break;
				}
				case ACTION_AUTH_AND_SETTLE : {
					transactionAction = "auth_n_settle";
					break;
				}
				default : {
					transactionAction = "Unknown";
				}

			}
			String transactionSource;
			switch (this.transactionSource) {
				case TRANSACTION_SOURCE_ICC : {
					transactionSource = "icc";
					break;
				}
				case TRANSACTION_SOURCE_SWIPED : {
					transactionSource = "swiped";
					break;
				}
				case TRANSACTION_SOURCE_KEYED : {
					transactionSource = "keyed";
					break;
				}
				case TRANSACTION_SOURCE_CONTACTLESS_EMV : {
					transactionSource = "contactlessEMV";
					break;
				}
				case TRANSACTION_SOURCE_CONTACTLESS_MSD : {
					transactionSource = "contactlessMSD";
					break;
				}
				default : {
					transactionSource = "Unknown";
				}

			}
			String transactionCustomer;
			switch (this.transactionCustomer) {
				case CUSTOMER_PRESENT : {
					transactionCustomer = "present";
					break;
				}
				case CUSTOMER_NOT_PRESENT : {
					transactionCustomer = "not_present";
					break;
				}
				default : {
					transactionCustomer = "Unknown";
				}

			}
			// TRANSACTION holds the amount followed by the optional CV_DATA,
			// AUTH_CODE and DESCRIPTION elements.
			transaction = XMLFactory.createXMLElement("TRANSACTION");
			transaction.setAttribute("type", transactionType);
			transaction.setAttribute("action", transactionAction);
			transaction.setAttribute("source", transactionSource);
			transaction.setAttribute("customer", transactionCustomer);
			// Child order fixes the element order in the document: AMOUNT, then CV_DATA, AUTH_CODE
			// and DESCRIPTION.
			transaction.addChild(amount);
			if (csc != null) {
				transaction.addChild(csc);
			}
			if (authCode != null) {
				transaction.addChild(authCode);
			}
			if (description != null) {
				transaction.addChild(description);
			}
			// The CARD element only appears when the transaction includes a
			// card token.
			if (this.cardToken.length() > 0) {
				XMLElement token = XMLFactory.createXMLElement("TOKEN");
				token.setText(this.cardToken);
				// The origin attribute is added only alongside a token; an origin set without a
				// token is never sent.
				if (this.cardTokenOrigin.length() > 0){
					token.setAttribute("origin", this.cardTokenOrigin);
				}
				XMLElement tokens = XMLFactory.createXMLElement("TOKENS");
				tokens.addChild(token);
				card = XMLFactory.createXMLElement("CARD");
				card.addChild(tokens);
			} else {
				card = null;
			}
			submit = XMLFactory.createXMLElement("SUBMIT");
			submit.setAttribute("name", "submitPayment");
			submit.addChild(transaction);
			// CARD follows TRANSACTION inside SUBMIT, not inside TRANSACTION.
			if (card != null) {
				submit.addChild(card);
			}
			poiMessage = XMLFactory.createXMLElement("POI_MSG");
			poiMessage.setAttribute("type", "submittal");
			poiMessage.addChild(submit);
			// The document is created only after the whole element tree is ready, so an exception
			// above leaves no half-built document and the next call tries again.
			request = initialiseRequestDocument();
			request.addChild(poiMessage);
		}
		// Return the (either already existing or just now created) document as
		// an array of bytes.
		return super.toBytes();
	}
}
