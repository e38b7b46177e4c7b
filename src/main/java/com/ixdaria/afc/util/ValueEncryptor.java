package com.ixdaria.afc.util;

/** Encrypts values sent to the backup server ({@link CipherUtil} with the shared server key). */
public class ValueEncryptor extends CipherUtil
{
}
