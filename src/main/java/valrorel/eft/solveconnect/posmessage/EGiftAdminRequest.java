/*
 * Builds an e-gift admin request whose body depends on the type given to the constructor. A reload
 * carries a swiped TRANSACTION with an AMOUNT, and a balance request carries only the admin name.
 * The setters store the amount, currency and country, which toBytes reads the first time it runs;
 * the built document is then reused by later calls, so later setter calls have no effect.
 */
package valrorel.eft.solveconnect.posmessage;

import java.math.BigDecimal;

import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.solveconnect.utilities.MathsFunction;
import valrorel.eft.solveconnect.utilities.StringFunction;

/**
 * E-Gift Admin Request
 */
public class EGiftAdminRequest extends POSMessage implements IEGiftAdminRequest
{
	
	/**
	 * Stays UNKNOWN unless the constructor passes another value; an unmatched type produces an
	 * EGIFT_ADMIN element whose name attribute is empty.
	 */
	private int eGiftAdminType = IPOSMessage.UNKNOWN;
	private BigDecimal totalAmount;
	private int currencyCode;
	private String countryCode;
	
	/**
	 * Constructor
	 * @param initialAdminType Admin Message type to create.
	 */
	public EGiftAdminRequest(int initialAdminType)
	{
		super();
		eGiftAdminType = initialAdminType;
	}

	@Override
	public void setTotalAmount(BigDecimal totalAmount) 
	{
		this.totalAmount = totalAmount;
	}

	@Override
	public void setCurrencyCode(int currencyCode) 
	{
		this.currencyCode = currencyCode;
	}
	
	@Override
	public void setCountryCode(String countryCode) 
	{
		this.countryCode = countryCode;
	}
	
	@Override
	public byte[] toBytes()
	{
		if (requestDocumentCreated() == false)
		{
		    XMLElement transactionElement = null;
		    XMLElement amountElement      = null;
		    String     egiftAdminName     = "";
		    
			// Create message 
			switch(eGiftAdminType)
			{
				case IPOSMessage.EGIFT_RELOAD:
					egiftAdminName = "reload";
					
					transactionElement = XMLFactory.createXMLElement("TRANSACTION").setAttribute("source", "swiped");
					
					amountElement = XMLFactory.createXMLElement("AMOUNT");
					XMLElement totalElement = XMLFactory.createXMLElement("TOTAL");
					// The total is written as text in the TOTAL element, which goes inside AMOUNT;
					// the currency and country options go on AMOUNT itself as attributes.
					totalElement.setText(MathsFunction.bigDecimalToText(totalAmount));
					
					// Zero counts as not set, so a currency code of 0 leaves the currency
					// attribute out entirely.
					if (currencyCode != 0)
					{
						amountElement.setAttribute("currency", Integer.toString(currencyCode));
					}
					if (StringFunction.nonZeroLength(countryCode))
					{
						// The country value is sent trimmed, so " DE " goes out as DE.
						amountElement.setAttribute("country", countryCode.trim());
					}
					
					amountElement.addChild(totalElement);
					transactionElement.addChild(amountElement);
					break;
					
				case IPOSMessage.EGIFT_BALANCE:
					egiftAdminName = "getBalance";	
					break;
					
				default:
					break;
			}
			
			XMLElement egiftAdmin = XMLFactory.createXMLElement("EGIFT_ADMIN").setAttribute("name", egiftAdminName);
			// Only the reload case creates a transaction element; balance and unknown types send
			// an EGIFT_ADMIN with no children.
			if(transactionElement != null)
			{
			    egiftAdmin.addChild(transactionElement);
			}
			
			XMLElement poiMsg = XMLFactory.createXMLElement("POI_MSG").setAttribute("type", "eGiftAdmin");

			// Create document.
			poiMsg.addChild(egiftAdmin);
			XMLElement root = initialiseRequestDocument();
			root.addChild(poiMsg);
		}
		return super.toBytes();
	}

}
