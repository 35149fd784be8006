/*
 * Decides from stored settings whether JAMC integration is on and keeps the answer as a bit mask
 * that the three query methods test. configure must run first; until it does, mode is 0 and every
 * query returns false.
 */
package com.bradano.jamc;

import com.bradano.core.LicenceManager;

public final class JamcSetup
{
    private static int mode = 0; // 128 (bit 8) = use JAMC , 1 (bit 1) = primary mode, 2 = secondary mode)
    
    public static void configure(LicenceManager connectionMgr)
    {
		String mode2 = connectionMgr.getWebinfParam("x_hpsds_mode", null);
		
		// With no stored mode, integration is switched on and persisted only when there is a
		// registration key of ten or more characters and JamcManager.getStatus is not
		// ABSENT_OR_OFFLINE.
		if (mode2 == null)
		{
			String regKey = connectionMgr.getWebinfParam("x_hpjamc_reg_key", null);
			if ((regKey != null) && (regKey.length() >= 10))
			{
				JamcStatus jsts = JamcManager.getStatus();
				if (jsts != JamcStatus.ABSENT_OR_OFFLINE)
				{
					connectionMgr.logMessage("SU", "JAMC detected and a registration key is available. Auto-enabling JAMC integration.");
					
					// Enable JAMC integration
					mode = 128;
					connectionMgr.setWebinfInt("x_hpsds_mode", mode);
				}
			}
		}
		else
		{
			try
			{
				mode = Integer.parseInt(mode2);
			}
			catch (NumberFormatException nfe)
			{
				// A stored value that is not an integer clears every mode bit.
				mode = 0;
			}		
		}
		
		// Timeouts from settings are applied only when bit 128 is set; otherwise the client
		// defaults stay in place.
		if (isJamcEnabled())
		{
			JamcApiClient.connectTimeoutMs = connectionMgr.getWebinfInt("jamcapi_connect_timeout_ms", 7000);
			JamcApiClient.readTimeoutMs = connectionMgr.getWebinfInt("jamcapi_read_timeout_ms", 120000);
		}
    }
	
	public static boolean isJamcEnabled()
	{
		if ((mode & 128) > 0) { return true; } else { return false; }
	}
	
	public static boolean isPrimaryMode()
	{
		if ((mode & 1) > 0) { return true; } else { return false; }
	}
	
	public static boolean isSecondaryMode()
	{
		if ((mode & 2) > 0) { return true; } else { return false; }
	}
	
}
