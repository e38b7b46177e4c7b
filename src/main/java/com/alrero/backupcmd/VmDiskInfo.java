/*
 * Holds one virtual disk's name, path, controller key, size, adapter type and disk type, and
 * derives file names from the name. isValid and getInvalidReason check the same three conditions,
 * and writeData stores the fields in a fixed order.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.StringSplitter;

import java.io.DataOutput;

public final class VmDiskInfo extends ConfigNode implements Persistable {
	private String diskName = null;
	private String diskPath = null;
	private int controllerKey = -1;
	private long diskSize = 0L;
	private String adapterType = null;
	private String diskType = null;

	public VmDiskInfo(ConnectionContext vmwareConnectionContext, String strDiskName,
			String strDiskPath, int iControllerKey, long lDiskSize,
			String strAdapterType, String strDiskType) {
		super(vmwareConnectionContext);
		this.diskName = strDiskName;
		this.diskPath = strDiskPath;
		this.controllerKey = iControllerKey;
		this.diskSize = lDiskSize;
		this.adapterType = strAdapterType;
		this.diskType = strDiskType;

		// A name ending in ".vmdk" is passed through StringSplitter.stripSuffix with that suffix.
		// The ".cfg" and ".vddk" names built below start from the result.
		if ((this.diskName != null) && (this.diskName.endsWith(".vmdk")))
			this.diskName = StringSplitter.stripSuffix(this.diskName, ".vmdk");
	}

	public final boolean isValid() {
		if ((this.diskSize <= 0L) || (this.adapterType == null) || (this.diskType == null)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks run in the same order as isValid, so only the first failure is reported. The result
	 * is an empty string when the disk is valid.
	 */
	public final String getInvalidReason() {
		if (!isValid()) {
			if (this.diskSize <= 0L) {
				return "Invalid Disk Size";
			}
			if (this.adapterType == null) {
				return "Unknown Adapter Type";
			}
			if (this.diskType == null) {
				return "Unknown Disk Type";
			}
		}
		return "";
	}

	public final int getControllerKey() {
		return this.controllerKey;
	}

	public final String getEncodedPath() {
		return getContext().translateName(this.diskPath);
	}

	public final String getConfigFileName() {
		return this.diskName + ".cfg";
	}

	/**
	 * Null or empty parts are skipped: "disk1" with "1000" and "0" gives "disk1.1000.0.vddk", and
	 * with both parts empty gives "disk1.vddk".
	 */
	public final String getVddkName(String controllerKey, String unitNumber) {
		String name = this.diskName;
		if ((controllerKey != null) && (!"".equals(controllerKey))) {
			name = name + "." + controllerKey;
		}
		if ((unitNumber != null) && (!"".equals(unitNumber))) {
			name = name + "." + unitNumber;
		}

		return name + ".vddk";
	}

	/**
	 * This is the stored layout: the translated path, controller key, size, adapter type and disk
	 * type, in that order.
	 */
	public final void writeData(DataOutput nVersionId) {
		writeString(nVersionId, getContext().translateName(this.diskPath));
		writeInt(nVersionId, this.controllerKey);
		writeLong(nVersionId, this.diskSize);
		writeString(nVersionId, this.adapterType);
		writeString(nVersionId, this.diskType);
	}
}
