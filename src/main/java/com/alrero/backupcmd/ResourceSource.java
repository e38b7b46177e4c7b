/*
 * Implementations give a job one InputStream per item path and accept job settings as name/value
 * string pairs; failures to open surface as IOException.
 */
package com.alrero.backupcmd;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the data of a backup source is read from when it is not a plain file (a mail store, a
 * virtual machine host): opens the item at a path and takes options for the job.
 */
public interface ResourceSource
{
    InputStream openStream(String path) throws IOException;

    void setOption(String name, String value);
}
