/* Stand-in for the EFT host library (valrorel.eft.common.properties): the host's main
   configuration, a process-wide set the host fills in. */
package valrorel.eft.common.properties;

import valrorel.eft.interfaces.EPSProperties;

public class EFTConfigProperties extends EPSProperties {
	private static final long serialVersionUID = 1L;
	private static final EFTConfigProperties INSTANCE = new EFTConfigProperties();

	private EFTConfigProperties() {
	}

	public static EFTConfigProperties getInstance() {
		return INSTANCE;
	}
}
