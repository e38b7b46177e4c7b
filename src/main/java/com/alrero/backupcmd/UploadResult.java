package com.alrero.backupcmd;

/** What a backup job's upload leaves for its report: the request generator is finished with it. */
public interface UploadResult
{
}
