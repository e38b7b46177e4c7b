package com.ixdaria.obx.cxp;

/** Marks the panels of the phone (two-step verification) settings. */
public interface IPhoneConstants
{
}
