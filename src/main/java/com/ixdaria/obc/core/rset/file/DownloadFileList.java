/*
 * Sorts downloaded database restore paths into one component document and a list of data files as
 * they are added; the order of add calls decides which XML file is taken as the document.
 */
package com.ixdaria.obc.core.rset.file;

import java.io.File;
import java.util.ArrayList;

/**
 * The files downloaded for a database restore. The backup's component document (the ".xml" file
 * written with the databases) is kept apart: getFileName() is its name and getParamFilePath() its
 * folder (the base path when one was given); every other file is a data file to put in place.
 */
public class DownloadFileList
{
    private final String basePath;
    private final ArrayList downloadFiles = new ArrayList();
    private String fileName = null;
    private String paramFilePath = null;

    public DownloadFileList(String basePath)
    {
        this.basePath = basePath == null ? "" : basePath;
    }

    public void add(String path)
    {
        File f = new File(path);
        // Only the first path ending in ".xml", in any letter case, is taken as the document;
        // later XML files join the data files.
        if (fileName == null && f.getName().toLowerCase().endsWith(".xml"))
        {
            fileName = f.getName();
            // With base "" and "C:/bk/db1.xml" the folder becomes "C:/bk"; a bare "db1.xml" has no
            // parent, so the folder stays null.
            paramFilePath = "".equals(basePath) ? f.getParent() : basePath;
            return;
        }
        downloadFiles.add(path);
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getParamFilePath()
    {
        return paramFilePath;
    }

    public ArrayList getDownloadFiles()
    {
        return downloadFiles;
    }
}
