/* Stand-in for the EFT host library (valrorel.eft.common): installation root and monetary
   precision; only the members the core uses. */
package valrorel.eft.common;

public final class EFTLink {
	/** Installation root: system property "eftlink.root", else the working directory. */
	public static final String PRIMARY_ROOT = System.getProperty("eftlink.root", System.getProperty("user.dir"));

	private EFTLink() {
	}

	/** Decimal places of the monetary unit. */
	public static int getMonetaryDP() {
		return 2;
	}
}
