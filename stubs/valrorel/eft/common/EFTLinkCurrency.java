/* Stand-in for the EFT host library (valrorel.eft.common): ISO-4217 currency look-up by alpha or
   numeric code, over java.util.Currency; only the members the core uses. */
package valrorel.eft.common;

import java.util.Currency;

public final class EFTLinkCurrency {
	private final Currency currency;

	private EFTLinkCurrency(Currency currency) {
		this.currency = currency;
	}

	/** Throws IllegalArgumentException for an unknown code (NullPointerException for null). */
	public static EFTLinkCurrency getInstance(String alphaCode) {
		return new EFTLinkCurrency(Currency.getInstance(alphaCode.trim().toUpperCase()));
	}

	/** Throws IllegalArgumentException for an unknown code. */
	public static EFTLinkCurrency getInstance(int numericCode) {
		for (Currency c : Currency.getAvailableCurrencies()) {
			if (c.getNumericCode() == numericCode) {
				return new EFTLinkCurrency(c);
			}
		}
		throw new IllegalArgumentException("Unknown ISO-4217 numeric currency code " + numericCode);
	}

	public int getNumericCode() {
		return currency.getNumericCode();
	}

	public String getCurrencyCode() {
		return currency.getCurrencyCode();
	}
}
