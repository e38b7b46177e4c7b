/*
 * Gives each statistics log record its folder, its creation time and its fields, from which one
 * day-file line is written.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.util.Date;

/**
 * A record of a statistics log: one line of its day file.
 */
public interface StatisticsRecord
{
	/** The folder of the day files the record belongs in. */
	File getFile();

	Date getCreateTime();

	/** The values of the line, in the order the parsing constructor reads them. */
	String[] toFields();
}
