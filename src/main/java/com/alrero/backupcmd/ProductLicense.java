/*
 * Immutable pair of product and key, built only through create; toString joins the two as the
 * visitor ID.
 */
package com.alrero.backupcmd;

/** The licence a usage report names: the product (edition name) and its licence key (null for a free product). */
public final class ProductLicense
{
    private final String product;
    private final String key;

    private ProductLicense(String product, String key)
    {
        this.product = product;
        this.key = key;
    }

    public static ProductLicense create(String product, String key)
    {
        return new ProductLicense(product, key);
    }

    public String getProduct()
    {
        return product;
    }

    public String getKey()
    {
        return key;
    }

    /** The visitor ID a usage report gives for it: the product, with the key when there is one. */
    public String toString()
    {
        // An empty key counts as none: ("P", null) and ("P", "") both give P, while ("P", "K1")
        // gives P:K1.
        return key == null || key.length() == 0 ? product : product + ":" + key;
    }
}
