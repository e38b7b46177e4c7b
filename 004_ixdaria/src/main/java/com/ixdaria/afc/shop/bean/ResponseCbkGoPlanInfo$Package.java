package com.ixdaria.afc.shop.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for package holders; clone() delegates to the subclass copy.
 */
public abstract class ResponseCbkGoPlanInfo$Package
{
    /**
     * LinkedHashMap returns entries in insertion order when iterated.
     */
    protected Map<String, Integer> entries = new LinkedHashMap<String, Integer>();

    protected ResponseCbkGoPlanInfo$Package()
    {
    }

    /**
     * Each subclass returns an instance of its own class, and clone() relies on that.
     */
    public abstract ResponseCbkGoPlanInfo$Package copy();

    @Override
    public Object clone()
    {
        return this.copy();
    }
}
