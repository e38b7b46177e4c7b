package com.ixdaria.obcs;

/**
 * The project the client runs for (its installation, user home and profile), as the requests to
 * the server find it.
 */
public interface ProjectConstant
{
}
