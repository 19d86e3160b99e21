/*
 * Keeps a transaction counter that outlasts restarts by saving it to a properties file in the
 * working directory. initialise should run first: it loads the saved value, or starts at 1, and
 * creates the Properties object that getNextTransactionNumber writes back. Each next call advances
 * the counter, saves it and returns it with a leading "0", e.g. 41 becomes "042".
 * setPOSTransactionNumber is ignored.
 */
package valrorel.eft.solveconnect.utilities;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.solveconnect.SolveConnectCore;

public class PersistentTransactionNumber implements ITransactionNumber 
{
	
	private static final EPSLogger epsLogger = EPSLogger.getEPSLogger(SolveConnectCore.class);
	private static final String propertyFilename = "SolveConnectDynamic.properties";
	private static final String transactionNumberProperty = "TransactionNumber";
	private static final String transactionNumberPrefix = "0";
	
	private Properties transactionNumberProperties;
	private int transactionNumber;

	@Override
	public void initialise() 
	{
		FileInputStream is = null;
		this.transactionNumberProperties = new Properties();
		
		try
		{
		    is = new FileInputStream(propertyFilename);
		    this.transactionNumberProperties.load(is);

		    final String numberText = this.transactionNumberProperties.getProperty(transactionNumberProperty);
		    // A missing entry starts at 1. Text that is not a valid int throws and falls into the
		    // catch, which also gives 1.
		    this.transactionNumber = Integer.parseInt( numberText != null ? numberText : "1");

			is.close();
			is = null;
		}
		catch (Exception ex)
		{
			// Any load failure, including a missing file on first run, lands here and leaves the
			// Properties object in place, so later saves can still create the file.
			this.transactionNumber = 1;
			
			if (is != null)
			{
				try {is.close();} catch (IOException ioe) {};
			}
		}
	}

	@Override
	public void setPOSTransactionNumber(long transactionNumber) 
	{
	}
	
	@Override
	public String getCurrentTransactionNumber() 
	{
		return transactionNumberPrefix + this.transactionNumber;
	}
	
	@Override
	public String getNextTransactionNumber() 
	{
		// Wraps to 1 instead of overflowing, so the number stays positive: MAX_VALUE becomes 1,
		// not MIN_VALUE.
		if (this.transactionNumber == Integer.MAX_VALUE)
		{
			this.transactionNumber = 1;
		}
		else
		{
			this.transactionNumber++;
		}
		
		FileOutputStream os = null;
		
		// A failed write is logged. The number in memory still advances, but after a restart
		// numbering resumes from the last value that was saved.
		try
		{
		    this.transactionNumberProperties.setProperty(transactionNumberProperty, Long.toString(this.transactionNumber));
            os = new FileOutputStream(propertyFilename);
		    this.transactionNumberProperties.store(os, null);
			os.close();
			os = null;
		}
		catch (Exception ex)
		{
			epsLogger.error("Failed to save transaction number " + this.transactionNumber + " to " + propertyFilename, ex);
			if (os != null)
			{
				try {os.close();} catch (IOException ioe) {};
			}
		}
		
			
		return transactionNumberPrefix + this.transactionNumber;
	}

}
