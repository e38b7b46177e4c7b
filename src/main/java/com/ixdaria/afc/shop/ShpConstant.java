package com.ixdaria.afc.shop;

/** Marks the keys of the shop and licence protocol (requests, responses and their items). */
public interface ShpConstant
{
}
