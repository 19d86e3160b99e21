package valrorel.eft.solveconnect.utilities;

import valrorel.eft.interfaces.EPSFileProperties;

/**
 * Maps the acquirer ID that SolveConnect reports for a card to the host's card type number.
 */
public interface ICardTypeLookup
{
	/**
	 * Reads the mapping from the SolveConnect properties: SolveAcquirers turns the lookup on,
	 * SolveAcquirer&lt;acquirer id&gt; gives each acquirer's card type and SolveAcquirerDefault the
	 * type of any other acquirer.
	 * @param properties The SolveConnect properties.
	 */
	void initialise(EPSFileProperties properties);
	
	/**
	 * @return true if the lookup is turned on; false before initialise has run.
	 */
	boolean cardTypeLookupEnabled();
	
	/**
	 * @param acquirerID The acquirer ID reported by SolveConnect.
	 * @return The card type configured for the acquirer, or the default card type.
	 */
	int getCardTypeFromAcquirerID(String acquirerID);
}
