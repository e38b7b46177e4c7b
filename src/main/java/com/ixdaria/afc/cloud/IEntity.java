package com.ixdaria.afc.cloud;

/**
 * An object that is written to and read from JSON (a Jackson bean: its @JsonProperty fields and
 * bean properties are its content).
 */
public interface IEntity
{
}
