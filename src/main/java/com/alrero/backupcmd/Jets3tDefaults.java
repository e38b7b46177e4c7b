package com.alrero.backupcmd;

import org.jets3t.service.Constants;

/**
 * Access to the JetS3t constants.
 */
final public class Jets3tDefaults extends Constants
{
}
