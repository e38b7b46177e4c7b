package com.ixdaria.ani.fsutil;

/** Disk space of this platform, read through java.io (the FileSysUtil native library is not used). */
class FileSystemStatLin extends FileSystemStat$UnsupportedOSFileSystemStat
{
}
