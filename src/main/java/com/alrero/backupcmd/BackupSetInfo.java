/*
 * Snapshot of one finished backup job, built by BackupAlert from a record: its identifiers, start
 * and end times, five sets of file size stats and the final status. BackupAlert uses the ids to
 * delete the job's log, the job name for sorting and the date range, and isSkipped and isWarning
 * to count errors and warnings. toString prints every field, with each time shown both formatted
 * and raw.
 */
package com.alrero.backupcmd;

/**
 * The wrapper class to hold all useful backup information
 */
public final class BackupSetInfo {
	private String setId;
	private String type;
	private String jobName;
	private long startTime;
	private long endTime;
	private String destinationId;
	
	private FileSizeStats newFileStats;
	private FileSizeStats updateFileStats;
	private FileSizeStats updatePermissionStats;
	private FileSizeStats deleteFileStats;
	private FileSizeStats moveFileStats;
	
	private JobStatus status;
	
	public BackupSetInfo(String setId, 
			String type, 
			String jobName,
			long startTime,
			long endTime, 
			String destinationId,
			FileSizeStats newFileStats,
			FileSizeStats updateFileStats,
			FileSizeStats updatePermissionStats,
			FileSizeStats deleteFileStats,
			FileSizeStats moveFileStats,
			JobStatus status) {
		this.setId = setId;
		this.type = type;
		this.jobName = jobName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.destinationId = destinationId;
		this.newFileStats = newFileStats;
		this.updateFileStats = updateFileStats;
		this.updatePermissionStats = updatePermissionStats;
		this.deleteFileStats = deleteFileStats;
		this.moveFileStats = moveFileStats;
		this.status = status;
	}
	
	public String getSetId() {
		return setId;
	}
	
	public String getJobName() {
		return jobName;
	}
	
	public String getDestinationId() {
		return destinationId;
	}
	
	/**
	 * Status is compared by reference to the JobStatus constants, so a null status makes both
	 * isWarning and isSkipped false.
	 */
	public boolean isWarning() {
		return status == JobStatus.WARNING;
	}
	
	public boolean isSkipped() {
		return status == JobStatus.SKIPPED;
	}
	
	public String toString() {
		String s = "BSet ID = " + setId +
				", Type = " + type + 
				", Job = " + jobName + 
				", Start = " + TimeUtil.formatTime(startTime) + "(" + startTime +
				"), End = " + TimeUtil.formatTime(endTime) + "(" + endTime +
				"), Destination ID = " + destinationId + 
				", New file = " + newFileStats.toString() + 
				", Update file = " + updateFileStats.toString() +
				", Update Permission file = " + updatePermissionStats.toString() +
				", Delete file = " + deleteFileStats.toString() +
				", Move file = " + moveFileStats.toString() + 
				", Status = " + status.name();
		
		return s;
	}
}
