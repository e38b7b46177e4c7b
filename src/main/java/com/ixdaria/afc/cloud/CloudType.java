/*
 * Lists the kinds of storage backend, one constant per storage service or protocol.
 */
package com.ixdaria.afc.cloud;

public enum CloudType
{
    Local
    , GCS
    , S3
    , SFTP
    , FTP
    , CTYun
    , SCP
    , Dropbox
    , AWSCompatible
    , NTT
    , Azure
    , GDrive
    , Pooled
    , OneDrive
    , OpenStack
    , Rackspace
    , OneDrive4Biz
};
