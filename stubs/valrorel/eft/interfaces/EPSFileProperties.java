/* Stand-in for the EPS host API (valrorel.eft.interfaces): properties loaded by bare file name
   from EFTLink.PRIMARY_ROOT, else from the classpath; missing or unreadable gives an empty set. */
package valrorel.eft.interfaces;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

public class EPSFileProperties extends EPSProperties {
	private static final long serialVersionUID = 1L;
	private static final EPSLogger epsLogger = EPSLogger.getEPSLogger(EPSFileProperties.class);

	public EPSFileProperties(String fileName) {
		File file = new File(EFTLink.PRIMARY_ROOT, fileName);
		try (InputStream in = file.isFile() ? new FileInputStream(file)
				: EPSFileProperties.class.getResourceAsStream("/" + fileName)) {
			if (in == null) {
				epsLogger.info("No properties file " + fileName + "; using an empty set");
			} else {
				load(in);
				epsLogger.info("Loaded " + size() + " properties from " + (file.isFile() ? file.getPath() : "classpath /" + fileName));
			}
		} catch (Exception e) {
			epsLogger.error("Cannot load properties " + fileName, e);
		}
	}
}
