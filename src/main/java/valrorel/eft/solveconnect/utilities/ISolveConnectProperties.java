package valrorel.eft.solveconnect.utilities;

import valrorel.eft.interfaces.EPSFileProperties;

/**
 * Names and defaults for SolveConnect configuration. Each PROPERTY_ constant is a key looked up
 * through the get overloads, usually paired with the matching DEFAULT_ constant as the fallback.
 */
public interface ISolveConnectProperties
{
	//properties related to SolveConnect service
	public static final String PROPERTY_SERVICE_HOST = "ServiceHost";
	public static final String PROPERTY_SERVICE_PORT = "ServicePort";
	
	//properties related ot PED
	public static final String PROPERTY_PED_CONNECTION = "PEDConnection";
	public static final String PROPERTY_PED_IP = "PEDIP";
	public static final String PROPERTY_PED_PORT = "PEDPort";
	public static final String PROPERTY_PED_SERIAL_NUMBER = "PEDSerialNumber";
	
	//SolveConnect source identifier
	public static final String PROPERTY_SOLVECONNECT_SOURCE_ID = "SourceID";
	
	//SolveConnect operational / time out related properties
	public static final String PROPERTY_MAINTENANCE_MENU_TIMEOUT = "MaintenanceMenuTimeout";
	public static final String PROPERTY_TRANSACTION_NUMBER_FROM_POS = "TransactionNumberFromPOS";
	public static final String PROPERTY_TRANSACTION_TIMEOUT_PERIOD = "TransactionTimeoutPeriod";
	public static final String PROPERTY_CANCELLATION_TIMEOUT_PERIOD = "CancellationTimeoutPeriod";
	public static final String PROPERTY_CARD_SWIPE_TIMEOUT_PERIOD = "CardSwipeTimeoutPeriod";
	public static final String PROPERTY_AUDIT_LOG_SIZE = "AuditLogMaxSize";
	public static final String PROPERTY_DISPLAY_INITIAL_PROCESSING_MESSAGE = "DisplayInitialProcessingMessage";
	
	//Property indicating if auditing is enabled
	public static final String PROPERTY_AUDIT_LOGGING_ENABLED = "AuditLoggingEnabled";
	
	//property controlling extra debug logging
	public static final String PROPERTY_DEBUG_LOG_PROPERTIES = "DebugLogProperties"; 
	
	//SolveConnect acquirer and card type related properties
	public static final String PROPERTY_FORCE_PURCHASE_WITH_CASHBACK = "ForcePurchaseWithCashback";
	public static final String PROPERTY_CASHBACK_TRIGGER = "CashbackTrigger";
	public static final String PROPERTY_PROMPT_CASHBACK_CHARGE = "PromptForCashbackCharge";
	public static final String PROPERTY_SOLVE_ACQUIRERS = "SolveAcquirers";
	public static final String PROPERTY_DEFAULT_CARD_TYPE = "SolveAcquirerDefault";
	/**
	 * Prefix for per-acquirer keys, which extend it with a suffix. It is also the start of
	 * PROPERTY_DEFAULT_CARD_TYPE, so a scan by prefix also sees "SolveAcquirerDefault".
	 */
	public static final String ACQUIRER_PROPERTY_PREFIX = "SolveAcquirer";
	public static final String PROPERTY_COUNTRY_CODE = "CountryCode";
	
	//SolveConnect print related properties
	public static final String PROPERTY_EMBEDDED_PRINTING = "EmbeddedPrinting";
	/**
	 * The three print filter keys end in an underscore because they are prefixes that a qualifier
	 * is appended to, not complete keys.
	 */
	public static final String PROPERTY_CUSTOMER_PRINT_FILTER = "CustomerPrintFilter_"; 
	public static final String PROPERTY_MERCHANT_PRINT_FILTER = "MerchantPrintFilter_"; 
	public static final String PROPERTY_EMBEDDED_PRINT_FILTER = "EmbeddedPrintFilter_"; 	
	
	//SolveConnect DCC related properties
	public static final String PROPERTY_DCC_AMOUNT_KEYWORD = "DCCAmountKeyword";
	public static final String PROPERTY_DCC_EXCHANGE_RATE_KEYWORD = "DCCExchangeRateKeyword";
	public static final String PROPERTY_DCC_MARGIN_KEYWORD = "DCCMarginKeyword";
	
	public static final String PROPERTY_AUTO_TOKEN_ORIGIN = "AutoTokenOrigin";
	
	//SolveConnectToken request related configuration
	public static final String PROPERTY_LOCAL_TOKEN_FORMAT = "LocalTokenFormat";
	public static final String PROPERTY_CENTRAL_TOKEN_FORMAT = "CentralTokenFormat";
	
	//configuration of log on related processes
	public static final String PROPERTY_LOGON_NEEDED_ERROR_CODE = "LogonNeededErrorCode";
	public static final String PROPERTY_PED_LOGOFF_DELAY_TIME = "PEDLogoffDelayTime";
	public static final String PROPERTY_AUTO_PED_LOGOFF = "AutoPEDLogoff";
	
	//configuration of the minimum abort time
	public static final String PROPERTY_MINIMUM_ABORT_TIME = "MinimumAbortTime";
	
	//Property for controlling the number of customer prints (Always/Never/Selective Print)
	public static final String PROPERTY_CUSTOMER_PRINT = "CustomerPrint";
	public static final String PROPERTY_SELECTIVE_CUSTOMER_PRINT = "SelectiveCustomerPrint";
	
	//Property for controlling the number of merchant prints (Always/Never/Selective Print)
	public static final String PROPERTY_MERCHANT_PRINT = "MerchantPrint";
	public static final String PROPERTY_SELECTIVE_MERCHANT_PRINT = "SelectiveMerchantPrint";	
	
	//affects auto completion of manual authorisation
	public static final String PROPERTY_MANUAL_AUTH_MIN_LENGTH = "ManualAuthMinLength";
	
	//signature check workflow to include option to reprint signature receipt
	public static final String PROPERTY_SIGNATURE_CHECK_REPRINT_OPTION = "SignatureCheckReprintOption";
	
	//Property to control display of PED sharing message, if not paired to default Store and Till. 
	public static final String PROPERTY_SHOW_PED_SHARING_MESSAGE = "ShowPairingMessage";
	
	//default value for properties related to SolveConnect service
	public static final String DEFAULT_SERVICE_HOST = "localhost";
	public static final int DEFAULT_SERVICE_PORT = 8000;
	
	//default properties related ot PED
	public static final String DEFAULT_PED_CONNECTION = "Serial";
	public static final int DEFAULT_PED_PORT = 5001;

	
	//default SolveConnect operational / time out related properties
	public static final int DEFAULT_MAINTENANCE_MENU_TIMEOUT_SECONDS = 30;
	public static final boolean DEFAULT_TRANSACTION_NUMBER_FROM_POS = false;
	public static final int DEFAULT_TRANSACTION_TIMEOUT_PERIOD_SECONDS = 180;
	public static final int DEFAULT_CANCELLATION_TIMEOUT_PERIOD_SECONDS = 30;
	public static final int DEFAULT_CARD_SWIPE_TIMEOUT_PERIOD_SECONDS = 30;
	/**
	 * Size in bytes: 1024 * 1024 = 1,048,576, held as a long to match the long get overload.
	 */
	public static final long DEFAULT_AUDIT_LOG_SIZE = 1024 * 1024;
	public static final boolean DEFAULT_DISPLAY_INITIAL_PROCESSING_MESSAGE = false;
	
	//Default value for property indicating if auditing is enabled
	public static final boolean DEFAULT_AUDIT_LOGGING_ENABELD = false;
	
	//property controlling extra debug logging
	public static final boolean DEFAULT_DEBUG_LOG_PROPERTIES = false;
		
	//default SolveConnect acquirer and card type related properties
	public static final boolean DEFAULT_FORCE_PURCHASE_WITH_CASHBACK = false;
    /**
     * The key is PROPERTY_DEFAULT_CARD_TYPE, so the doubled DEFAULT_ comes from the constant
     * naming pattern.
     */
    public static final int DEFAULT_DEFAULT_CARD_TYPE = 99;
    public static final String DEFAULT_CASHBACK_TRIGGER = "cashback";
    public static final boolean DEFAULT_PROMPT_CASHBACK_CHARGE = false;
    /**
     * Kept as a three-digit string, not an int, so any leading zeros in other codes survive.
     */
    public static final String DEFAULT_COUNTRY_CODE = "826"; //UK
    
	//SolveConnect print related properties for embedded printer
	public static final boolean DEFAULT_EMBEDDED_PRINTING = false;
	
	public static final String DEFAULT_DCC_AMOUNT_KEYWORD = "DCC Amount";
	public static final String DEFAULT_DCC_EXCHANGE_RATE_KEYWORD = "Exchange Rate";
	public static final String DEFAULT_DCC_MARGIN_KEYWORD = "Margin";
	
	public static final boolean DEFAULT_AUTO_TOKEN_ORIGIN = false;
	
	//default for SolveConnectToken request related configuration
	public static final String DEFAULT_LOCAL_TOKEN_FORMAT = null;
	public static final String DEFAULT_CENTRAL_TOKEN_FORMAT = null;
	
	//Default configuration of log on related processes
	public static final int DEFAULT_LOGON_NEEDED_ERROR_CODE = 200001;
	/**
	 * In seconds: 300 s is 5 minutes.
	 */
	public static final int DEFAULT_PED_LOGOFF_DELAY_TIME = 300; //5 minutes
	public static final boolean DEFAULT_AUTO_PED_LOGOFF = false;
	
	//Default configuration of the minimum abort time
	public static final int DEFAULT_MINIMUM_ABORT_TIME = 200;
	
	
	//Default for property controlling the number of merchant prints
	public static final boolean DEFAULT_SELECTIVE_MERCHANT_PRINT = false;
	
	//Default for property controlling the number of customer prints
	public static final boolean DEFAULT_SELECTIVE_CUSTOMER_PRINT  = false;
	//affects auto completion of manual authorisation
	public static final int DEFAULT_MANUAL_AUTH_MIN_LENGTH = 0;
	
	//signature check workflow to include option to reprint signature receipt
	public static final boolean DEFAULT_SIGNATURE_CHECK_REPRINT_OPTION = false;
	
	//Property to control display of PED sharing message, if not paired to default Store and Till. 
	public static final boolean DEFAULT_SHOW_PED_SHARING_MESSAGE = false;
	
	/**
	* This method is used to retrieve integer property values.
	* If the property value cannot be determined as an int the provided default
	* will be returned.
	* @param propertyName The name of the property.
	* @param defaultValue The default if the property value is undefined.
	* @return The int value of the property, or the default if no / invalid value.
	*/
	int get(String propertyName, int defaultValue);
	
	/**
	 * This method is used to retrieve long property values.
	 * If the property value cannot be determined as a long the provided default
	 * will be returned.
	 * @param propertyName The name of the property.
	 * @param defaultValue The default if the property value is undefined.
	 * @return The long value of the property, or the default if no / invalid value.
	 */
	 long get(String propertyName, long defaultValue);
	
	/**
	* This method is used to retrieve boolean property values.
	* If the property value cannot be determined as a boolean the provided default
	* will be returned.
	* @param propertyName The name of the property.
	* @param defaultValue The default if the property value is undefined.
	* @return The boolean value of the property, or the default if no / invalid value.
	*/
	boolean get(String propertyName, boolean defaultValue);
	
	/**
	* This method is used to retrieve String property values.
	* If the property value is undefined (always returned as an empty string) the 
	* provided default value will be returned.
	* @param propertyName The name of the property.
	* @param defaultValue The default if the property value is undefined.
	* @return The String value of the property, or the default if no / invalid value.
	*/
	String get(String propertyName, String defaultValue);
	
	/**
	* This method is used to retrieve the stored EPSFileProperties.
    * @return The EPSFileProperties instance.
	*/
	EPSFileProperties getProperties();
	
	
	/**
	 * Copies base configuration into the held properties again, over the values already there.
	 */
	void reloadBaseProperties();
	
	void logAllProperties();
}
