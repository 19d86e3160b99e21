package valrorel.eft.solveconnect.utilities;

/**
 * Builds a fixed-width digit reference from the store ID, POS ID and POS transaction number. Each
 * field is zero-padded or cut to the width given by the format.
 */
public class TransactionReference implements ITransactionReference
{

	private static final String PROPERTY_FORMAT_SCHEME = "TransactionReferenceScheme";
	private static final String PROPERTY_STORE_ID = "Store.ID";
	private static final String PROPERTY_POS_ID = "POS.ID"; 
	private static final String PROPERTY_TRANSACTION_REFERENCE_FORMAT = "TransactionReferenceFormat"; 

	protected static final String SCHEME_INDIVIDUAL_PROPERTIES_LABEL = "PROPERTIES";
	protected static final String SCHEME_POWER_POS_LABEL = "POWERPOS";
	protected static final int SCHEME_INDIVIDUAL_PROPERTIES = 1;
	protected static final int SCHEME_POWER_POS = 2;
	
	private static final int DEFAULT_FORMAT_SCHEME = SCHEME_INDIVIDUAL_PROPERTIES;
	private static final String DEFAULT_FORMAT_SCHEME_LABEL = SCHEME_INDIVIDUAL_PROPERTIES_LABEL;
	private static final long DEFAULT_STORE_ID = 9999;
	private static final long DEFAULT_POS_ID = 99;
	private static final String DEFAULT_TRANSACTION_REFERENCE_FORMAT = "SSSSPPTTTTTT";

	//the properties used
	protected ISolveConnectProperties properties;
	
	//configuration as per properties
	protected int formatScheme = DEFAULT_FORMAT_SCHEME;
	protected boolean staticDetailsLoaded = false;
	protected String workstationID = "";
	protected long storeID = DEFAULT_STORE_ID;
	protected long posID = DEFAULT_POS_ID;
	protected String transactionReferenceFormat = DEFAULT_TRANSACTION_REFERENCE_FORMAT;
	protected long posTransactionNumber = 0;
	
	//helper variables
	private int storeIDDigits = 0;
	private int storeIDRange = 1;
	private int posIDDigits = 0;
	private int posIDRange = 1;
	private int transactionNumberDigits = 0;	
	private int transactionNumberRange = 1;


	/**
	* This method is used to initialise and load properties.
	*/
	public TransactionReference(ISolveConnectProperties properties)
	{
		this.properties = properties;
		// Any value other than POWERPOS, case-insensitive, selects the individual-properties
		// scheme.
		String format = properties.get(PROPERTY_FORMAT_SCHEME, DEFAULT_FORMAT_SCHEME_LABEL).trim();
		
		if (SCHEME_POWER_POS_LABEL.equalsIgnoreCase(format))
		{
			this.formatScheme = SCHEME_POWER_POS;
		}
		else
		{
			this.formatScheme = SCHEME_INDIVIDUAL_PROPERTIES;
		}
		
		//store (S), POS (P), and transaction (T) id's appear in that order in the format,
		//   each grouped into consecutive occurrences of one of these letters.
		//   e.g. SSSSPPTTTTTT
		//how long is each part of the format?
		this.transactionReferenceFormat = properties.get(PROPERTY_TRANSACTION_REFERENCE_FORMAT, DEFAULT_TRANSACTION_REFERENCE_FORMAT);
		// Only a leading run of S, then P, then T is counted, and counting stops at the first
		// other character. For "PPTT" the store width is 0, and the store part is left out.
		char[] chars = this.transactionReferenceFormat.toCharArray();
		int i = 0;

		//how many digits, and what range of values having that many digits 
		//   (used to determine if we need to truncate the to left most digits)
		while ((i < chars.length) && (chars[i] == 'S'))
		{
			this.storeIDDigits++;
			// The range is 10^digits, used as the modulus that keeps the rightmost digits; 4 S's
			// give 10000. With more than 9 letters the int overflows.
			this.storeIDRange *= 10;
			i++;
		}
		
		while ((i < chars.length) && (chars[i] == 'P'))
		{
			this.posIDDigits++;
			this.posIDRange *= 10;
			i++;
		}
		
		while ((i < chars.length) && (chars[i] == 'T'))
		{
			this.transactionNumberDigits++;
			this.transactionNumberRange *= 10;
			i++;
		}
	}

	/**
	 * This method is used to hold the current POS transaction number.
	 *  @param posTransactionNumber The POS transaction number.
	 */
	@Override
	public void setPOSTransactionNumber(long posTransactionNumber)
	{
		// Zero or negative numbers are ignored and the previous value is kept.
		if (posTransactionNumber > 0)
		{
			this.posTransactionNumber = posTransactionNumber;
		}
	}
	
	/**
	 * This method is used to hold the workstation ID of the POS.
	 *  @param workstationID The workstation ID.
	 */
	@Override
	public void setWorkstationID(String workstationID)
	{
		if (workstationID != null)
		{
			this.workstationID = workstationID;
		}
	}

	/**
	 * This method is used to retrieve the transaction reference.
     * @return The transaction reference.
	 */
	@Override
	public String getTransactionReference()
	{
		String result = "";
		
		// The store ID and POS ID are read only on the first call. The workstation ID must
		// therefore be set before that call, and later changes to it have no effect.
		if (!this.staticDetailsLoaded)
		{
			//Load relevent static details
			switch (formatScheme)
			{
			case SCHEME_INDIVIDUAL_PROPERTIES:
				this.storeID = properties.get(PROPERTY_STORE_ID, DEFAULT_STORE_ID);
				this.posID = properties.get(PROPERTY_POS_ID, DEFAULT_POS_ID);
				break;
				
			case SCHEME_POWER_POS:
				this.storeID = properties.get(PROPERTY_STORE_ID, DEFAULT_STORE_ID);
				
				try
				{
					// A non-numeric ID falls back to its trailing digits: "TILL07" gives 7. With
					// no trailing digits, 99 is used.
					this.posID = Long.parseLong(this.workstationID);
				}
				catch (NumberFormatException nfe)
				{
					//count digits at end of this.workstationID
					int digits = 0;
					int i = this.workstationID.length() - 1;
					
					while ((i >= 0) && Character.isDigit(this.workstationID.charAt(i)))
					{
						digits++;
						i--;
					}
					
					if (digits > 0)
					{
						//pick out the required digits
						this.posID = Integer.parseInt(this.workstationID.substring(this.workstationID.length() - digits));
					}
					else
					{
						this.posID = DEFAULT_POS_ID;
					}
				}
				
				break;
				
			default:
				break;
			}
			
			this.staticDetailsLoaded = true;
		}
		
		switch (formatScheme)
		{
		case SCHEME_INDIVIDUAL_PROPERTIES:
		case SCHEME_POWER_POS:
			//loaded from individual properties or power POS fields.
			// A part whose width is 0 is left out of the reference.
			String layout = (this.storeIDDigits > 0 ? "%1$0" + this.storeIDDigits + "d" : "") + (this.posIDDigits > 0 ? "%2$0" + this.posIDDigits + "d" : "")
					+ (this.transactionNumberDigits > 0 ? "%3$0" + this.transactionNumberDigits + "d" : "");
			result = String.format(layout, this.storeID % this.storeIDRange, this.posID % this.posIDRange, this.posTransactionNumber % this.transactionNumberRange);
			break;
			
		default:
			break;
		}
				
		return result;
	}

}
