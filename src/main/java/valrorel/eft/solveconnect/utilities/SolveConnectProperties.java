package valrorel.eft.solveconnect.utilities;

import java.util.Enumeration;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.EFTConfigProperties;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.solveconnect.SolveConnectCore;

/**
 * This class is used to hold details of the SolveConnect properties configuration.
 *
 */
public class SolveConnectProperties implements ISolveConnectProperties
{
	private static final EPSLogger epsLogger = EPSLogger.getEPSLogger(SolveConnectCore.class);
	
	protected static final String SOLVECONNECT_PROPERTIES = "SolveConnect.properties";
	protected static final String SOLVECONNECT_POS_PROPERTIES = "SolveConnect.POS.properties";
	protected static final String SOLVECONNECT_DYNAMIC_PROPERTIES_PREFIX = "SolveConnect.epsCore.";
	protected EPSFileProperties epsFileProperties;

	
	/**
	* This method is used to initialise and load SolveConnect properties.
	*/
	public SolveConnectProperties()
	{
		loadAllProperties();
	}
	
	/**
	* This method is used to retrieve an integer property value.
	* If the property value cannot be determined as an integer the provided default
	* will be returned
	* @param propertyName The name of the property.
	* @param defaultValue The default if the property value is undefined.
	* @return The integer value of the property, or the default if no / invalid value.
	*/
	@Override
	public int get(String propertyName, int defaultValue)
	{
		int result = defaultValue;
		
		try
		{
			// The default's text is the fallback when the key is absent, so only a value that is
			// present but unparseable reaches the catch and gets logged.
			result = Integer.parseInt(this.epsFileProperties.getProperty(propertyName, Integer.toString(defaultValue)));
		}
		catch (Exception ex)
		{
			epsLogger.error("get(String,int). Failed to get property " + propertyName + ". " +
					        "Returing default of '" + defaultValue + "'. Exception " + ex.getMessage());
		}
		
		return result;
	}

	/**
	 * This method is used to retrieve a long property value.
	 * If the property value cannot be determined as a long the provided default
	 * will be returned
	 * @param propertyName The name of the property.
	 * @param defaultValue The default if the property value is undefined.
	 * @return The long value of the property, or the default if no / invalid value.
	 */
	@Override
	public long get(String propertyName, long defaultValue)
	{
		long result = defaultValue;

		try
		{
			result = Long.parseLong(this.epsFileProperties.getProperty(propertyName, Long.toString(defaultValue)));
		}
		catch (Exception ex)
		{
			epsLogger.error("get(String,long). Failed to get property " + propertyName + ". " +
					"Returing default of '" + defaultValue + "'. Exception " + ex.getMessage());
		}

		return result;
	}

	/**
	* This method is used to retrieve a boolean property value.
	* If the property value cannot be determined as a boolean the provided default
	* will be returned
	* @param propertyName The name of the property.
	* @param defaultValue The default if the property value is undefined.
	* @return The boolean value of the property, or the default if no / invalid value.
	*/
	@Override
	public boolean get(String propertyName, boolean defaultValue)
	{
		boolean result = defaultValue;
		
		try
		{
			// Only a case-insensitive "true" or "false" is used; any other text, such as a typo,
			// gives the default.
			String value = this.epsFileProperties.getProperty(propertyName, Boolean.toString(defaultValue));
			if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
			{
				result = Boolean.parseBoolean(value);
			}
		}
		catch (Exception ex)
		{
			epsLogger.error("get(String,boolean). Failed to get property " + propertyName + ". " +
		                    "Returing default of '" + defaultValue + "'. Exception " + ex.getMessage());
		}
		
		return result;
	}
	
	/**
	* This method is used to retrieve a String property value.
	* If the property value is undefined (always returned as an empty string) the 
	* provided default value will be returned.
	* @param propertyName The name of the property.
	* @param defaultValue The default if the property value is undefined.
	* @return The String value of the property, or the default if the property value is undefined..
	*/
	@Override
	public String get(String propertyName, String defaultValue)
	{
		String result = defaultValue;
		
		try
		{
			// Only an absent key gives the default. A key that is present with an empty value
			// returns "".
			result = this.epsFileProperties.getProperty(propertyName, defaultValue);
		}
		catch (Exception ex)
		{
			epsLogger.error("get(String,String). Failed to get property " + propertyName + ". " +
					        "Returing default of \"" + defaultValue + "\". Exception " + ex.getMessage());
		}
		
		return result;
	}
	
	/**
	* This method is used to retrieve the stored SolveConnect properties.
    * @return The EPSFileProperties instance.
	*/
	@Override
	public EPSFileProperties getProperties()
	{
		return this.epsFileProperties;
	}
	
	/**
	 * This method is used to (re)load the base properties.
	 */
	@Override
	public void reloadBaseProperties()
	{
		EPSProperties baseProperties = EFTConfigProperties.getInstance();

		if (baseProperties != null)
		{
			Enumeration<?> propertyList = baseProperties.propertyNames();

			while (propertyList.hasMoreElements())
			{
				String property = (String) propertyList.nextElement();

				try
				{
					//properties in the SolveConnect.epsCore namespace are copied to our own properties 
					//  (with SolveConnect.epsCore. removed, so effectively overriding the default property if they exist).
					if (property.startsWith(SOLVECONNECT_DYNAMIC_PROPERTIES_PREFIX))
					{
						// split takes a regex, so the dots in the prefix match any character. For
						// "SolveConnect.epsCore.ServicePort" element [1] is "ServicePort". A key
						// that is exactly the prefix has no element [1] and is logged as an error.
						epsFileProperties.setProperty(property.split(SOLVECONNECT_DYNAMIC_PROPERTIES_PREFIX)[1],
								                      baseProperties.getProperty(property));
					}
					else
					{
						//others are used as is
						epsFileProperties.setProperty(property, baseProperties.getProperty(property));
					}
				}
				catch (Exception exception)
				{
					epsLogger.error("Error while processing (reload) base property " + property + "/" + baseProperties.getProperty(property));
				}
			}
		}
	}
	
	/**
	 * This method is used to log all SolveConnect properties.
	 */
	@Override
	public void logAllProperties()
	{
		if (this.epsFileProperties == null)
		{
			epsLogger.error("logAllProperties: Not initialised. No properties to log.");
		}
		else
		{
			try
			{
				Enumeration<?> propertyList = this.epsFileProperties.propertyNames();

			  	while (propertyList.hasMoreElements())
			  	{
				  	String propertyName = (String)propertyList.nextElement();
				  	epsLogger.info("SolveConnect property " + propertyName + "=" + this.epsFileProperties.getProperty(propertyName));
			  	}
			}
			catch(Exception ex)
			{
				epsLogger.error("logAllProperties: Exception while logging properties. ", ex);
			}
		}
	}

	/**
	 * Runs once from the constructor. Order matters: POS properties override the core file, and
	 * base properties override both.
	 */
	private void loadAllProperties()
	{
		//load and store the core SolveConnect properties
		EPSFileProperties mergedProperties = new EPSFileProperties(SOLVECONNECT_PROPERTIES);
		
		//Read the POS specific properties, and add these to our main set of properties.
		EPSFileProperties posProperties = new EPSFileProperties(SOLVECONNECT_POS_PROPERTIES);
		
		// A just-constructed object is never null, so this check always passes.
		if (posProperties != null)
		{
			Enumeration<?> propertyList = posProperties.propertyNames();

			while (propertyList.hasMoreElements())
			{
				String property = (String) propertyList.nextElement();

				try
				{
					//POS properties always overwrite merged properties
					mergedProperties.setProperty(property, posProperties.getProperty(property));
				}
				catch (Exception exception)
				{
					epsLogger.error("Error processing POS property " + property + "/" + posProperties.getProperty(property));
				}
			}
		}
		
		//Read the base properties from the main properties file, and add these to our main set of properties.
		EPSProperties baseProperties = EFTConfigProperties.getInstance();
		
		if (baseProperties != null)
		{
			Enumeration<?> propertyList = baseProperties.propertyNames();

			while (propertyList.hasMoreElements())
			{
				String property = (String) propertyList.nextElement();

				try
				{
					//properties in the SolveConnect.epsCore namespace are copied to our own properties 
					//  (with SolveConnect.epsCore. removed, so effectively overriding the default property if they exist).
					if (property.startsWith(SOLVECONNECT_DYNAMIC_PROPERTIES_PREFIX))
					{
						// Prefixed base keys are stripped and written under the bare name. This
						// overrides a core or POS value of the same name, as do unprefixed base
						// keys.
						mergedProperties.setProperty(property.split(SOLVECONNECT_DYNAMIC_PROPERTIES_PREFIX)[1],
								                     baseProperties.getProperty(property));
					}
					else
					{
						//others are used as is
						mergedProperties.setProperty(property, baseProperties.getProperty(property));
					}
				}
				catch (Exception exception)
				{
					epsLogger.error("Error processing (load) base property " + property + "/" + baseProperties.getProperty(property));
				}
			}
		}
		
		//merged properties now become our main property set.
		this.epsFileProperties = mergedProperties;
	}

}
