package com.ixdaria.obx.core.ws;

/**
 * A message the client sends to ask the server for something.
 */
public abstract class AbstractRequest extends AbstractMessage
{
}
