/*
 * Checks CardTypeLookup built from properties. With SolveAcquirers set to true, each
 * SolveAcquirerNN value maps acquirer NN to a card type, and SolveAcquirerDefault covers every
 * other ID. Values that are not numbers fall back to 99.
 */
package valrorel.eft.solveconnect.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSFileProperties;

class CardTypeLookupTest {

	private static CardTypeLookup lookup(String... keysAndValues) {
		// The file name does not exist, so the properties hold only the pairs given here.
		EPSFileProperties properties = new EPSFileProperties("no-such-file.properties");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		CardTypeLookup lookup = new CardTypeLookup();
		lookup.initialise(properties);
		return lookup;
	}

	@Test
	void mapsEachAcquirerAndGivesOthersTheDefault() {
		CardTypeLookup lookup = lookup("SolveAcquirers", "true", "SolveAcquirer01", "3", "SolveAcquirer17", " 12 ",
				"SolveAcquirerDefault", "50");

		assertTrue(lookup.cardTypeLookupEnabled());
		assertEquals(3, lookup.getCardTypeFromAcquirerID("01"));
		assertEquals(12, lookup.getCardTypeFromAcquirerID("17"));
		assertEquals(50, lookup.getCardTypeFromAcquirerID("99"));
		// the switch and the default key share the prefix but are not acquirers
		assertEquals(50, lookup.getCardTypeFromAcquirerID("s"));
		assertEquals(50, lookup.getCardTypeFromAcquirerID("Default"));
	}

	@Test
	void invalidOrMissingSettingsFallBack() {
		CardTypeLookup lookup = lookup("SolveAcquirers", "true", "SolveAcquirer01", "visa", "SolveAcquirerDefault", "x");

		// Neither visa nor x is a number, so the mapped acquirer and the default both give 99, as
		// does a null ID.
		assertEquals(99, lookup.getCardTypeFromAcquirerID("01"));
		assertEquals(99, lookup.getCardTypeFromAcquirerID(null));
	}

	@Test
	void isOffUnlessTurnedOn() {
		assertFalse(new CardTypeLookup().cardTypeLookupEnabled());
		// An acquirer entry alone does not switch the lookup on.
		assertFalse(lookup("SolveAcquirer01", "3").cardTypeLookupEnabled());
	}
}
