/*
 * Builds, from file properties, a map from acquirer ID to card type number, together with an
 * on/off switch and a fallback card type. initialise must run before any lookup. It clears and
 * refills the map, so calling it again replaces the earlier settings rather than merging with
 * them. Lookups trim the ID and give the fallback type for a null or unknown ID.
 */
package valrorel.eft.solveconnect.utilities;

import java.util.Enumeration;
import java.util.HashMap;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.solveconnect.SolveConnectCore;

/**
 * Card type lookup built from the SolveAcquirer properties, for example
 * SolveAcquirers=true, SolveAcquirer01=3 and SolveAcquirerDefault=99.
 */
public class CardTypeLookup implements ICardTypeLookup
{
	private static final EPSLogger epsLogger = EPSLogger.getEPSLogger(SolveConnectCore.class);
	
	private boolean enabled = false;
	private int defaultCardType = ISolveConnectProperties.DEFAULT_DEFAULT_CARD_TYPE;
	private HashMap<String, Integer> cardTypes = new HashMap<String, Integer>();
	
	@Override
	public void initialise(EPSFileProperties properties)
	{
		cardTypes.clear();
		// Any value other than true, ignoring case and surrounding spaces, leaves the lookup
		// disabled; a missing key counts as false.
		enabled = Boolean.parseBoolean(
				properties.getProperty(ISolveConnectProperties.PROPERTY_SOLVE_ACQUIRERS, "false").trim());
		defaultCardType = parseCardType(ISolveConnectProperties.PROPERTY_DEFAULT_CARD_TYPE,
				properties.getProperty(ISolveConnectProperties.PROPERTY_DEFAULT_CARD_TYPE),
				ISolveConnectProperties.DEFAULT_DEFAULT_CARD_TYPE);
		
		Enumeration<?> names = properties.propertyNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			// The prefix also starts the switch and the default keys, which are not acquirers.
			if (name.startsWith(ISolveConnectProperties.ACQUIRER_PROPERTY_PREFIX)
					&& !name.equals(ISolveConnectProperties.PROPERTY_SOLVE_ACQUIRERS)
					&& !name.equals(ISolveConnectProperties.PROPERTY_DEFAULT_CARD_TYPE))
			{
				// The acquirer ID is the key with the prefix removed, kept as text, so leading
				// zeros are part of the ID.
				String acquirerID = name.substring(ISolveConnectProperties.ACQUIRER_PROPERTY_PREFIX.length());
				Integer cardType = parseCardType(name, properties.getProperty(name), null);
				// An entry whose value is not a number is skipped, so that acquirer falls through
				// to the default type at lookup.
				if (cardType != null)
				{
					cardTypes.put(acquirerID, cardType);
				}
			}
		}
		epsLogger.info("Card type lookup " + (enabled ? "enabled, " + cardTypes.size() + " acquirers, default "
				+ defaultCardType : "disabled"));
	}
	
	@Override
	public boolean cardTypeLookupEnabled()
	{
		return enabled;
	}
	
	@Override
	public int getCardTypeFromAcquirerID(String acquirerID)
	{
		// Example: if ID 01 maps to 3, both 01 and " 01 " give 3, while 1, an unknown ID or null
		// give the default type.
		Integer cardType = (acquirerID != null) ? cardTypes.get(acquirerID.trim()) : null;
		return (cardType != null) ? cardType.intValue() : defaultCardType;
	}
	
	/**
	 * An absent or invalid value gives the default, and an invalid one is logged.
	 */
	private Integer parseCardType(String name, String value, Integer defaultValue)
	{
		if (value == null)
		{
			return defaultValue;
		}
		try
		{
			// Surrounding spaces are allowed, but an empty value or one such as 3.0 throws and
			// falls back to the default.
			return Integer.valueOf(value.trim());
		}
		catch (NumberFormatException nfe)
		{
			epsLogger.error("Invalid card type for " + name + ": " + value);
			return defaultValue;
		}
	}
}
