/*
 * Since the value is sent by position, Success must stay first (0) and Error second (1).
 */
package com.alrero.backupcmd;

/**
 * The "ResponseCode" of a cloud server reply, sent as the position of the value.
 */
public enum ResponseCode
{
	Success,
	Error
}
