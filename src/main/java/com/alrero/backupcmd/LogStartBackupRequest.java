/*
 * Builds the request that logs the start of a backup, sent with the prefix chosen for the backup
 * set's type. When computer details are available, each one is encrypted and added as a parameter.
 * The server then receives ID, OS, CPU, RAM, time zone and system model along with the job fields.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.ComputerInfo;
import com.ixdaria.afc.util.ValueEncryptor;
import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;

public class LogStartBackupRequest extends BackupRequest {
	
	/**
	 * Kept so getCommand can pick the request prefix for this set's type.
	 */
	private BackupSetType profile;
		
	public LogStartBackupRequest(com.ixdaria.obc.core.ProjectInfo projectinfo, String clientVersion, String username,
			com.ixdaria.obc.core.profile.BackupSetType profile, String backupSetID,
			RequestType requestType, int cuid) {
		super(clientVersion, username, profile.getID(), backupSetID, requestType, 0L, projectinfo);

		this.profile = profile;
		ComputerInfo computerinfo;

        // Without a ComputerInfo instance the request carries none of these six parameters.
        if ((computerinfo = ComputerInfo.getInstance()) != null) {
        	setComputerInfo("CUID", computerinfo.getID());        	        	
        	setComputerInfo("COS", computerinfo.getOSNameWithArch());
        	setComputerInfo("CCPU", computerinfo.getCpuModel());
        	setComputerInfo("CRAM_SIZE", Long.toString(computerinfo.getRamSize()));
        	setComputerInfo("CTIMEZONE", computerinfo.getTimezone());
        	setComputerInfo("CVENDOR", computerinfo.getSystemModel());  
        }					
	}
	
	/**
	 * A null or blank key is skipped. If encryption throws, the exception's message is sent as the
	 * value instead, so the parameter is still present.
	 */
	private void setComputerInfo(String key, String value) {
        if (key == null || "".equals(key.trim())) {
            return;
        }		
        
        if (AppConfig.DEBUG) {
            System.out.println("[BackupBlock][setComputerInfoValue] " + key + ": '" + value + "'");
        }

        String value_encrypted = null;
        try {
            value_encrypted = ValueEncryptor.encrypt(value);
        } catch(Exception err) {
            value_encrypted = err.getMessage();
        }

        if (AppConfig.DEBUG) {
            System.out.println("[BackupBlock][setComputerInfoValue] " + key + " (Encrypted): '" + value_encrypted + "'");
        }

        setParameter(key, value_encrypted);
    }

	@Override
	public String getCommand() {
		String ztCommand = null;
		ztCommand = (new StringBuffer())
				.append(ProjectInfo.getProductType().getRequestPrefixFor(this.profile.getType())).append("LogStartBackup.")
				.append(Edition.PRODUCT_CODE).toString();
		ztCommand += getQueryString();

		return ztCommand;
	}
}
