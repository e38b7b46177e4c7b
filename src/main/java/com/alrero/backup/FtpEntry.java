/*
 * Pairs a pooled FTP client with the time it was last returned; the idle sweep compares that time
 * against the current time.
 */
package com.alrero.backup;

import org.apache.commons.net.ftp.FTPClient;

class FtpEntry
{
    volatile FTPClient client;
    
    volatile long lastUsedTime;
    
    FtpEntry(FtpManager ftpManager, FTPClient client)
    {
        this.client = client;
        
        lastUsedTime = System.currentTimeMillis();
    }
}
