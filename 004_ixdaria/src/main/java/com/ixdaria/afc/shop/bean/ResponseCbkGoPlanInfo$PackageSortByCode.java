package com.ixdaria.afc.shop.bean;

public class ResponseCbkGoPlanInfo$PackageSortByCode extends ResponseCbkGoPlanInfo$Package
{
    public ResponseCbkGoPlanInfo$PackageSortByCode()
    {
        super();
    }

    /**
     * Returns a new instance of this class; copy() and clone() both come through here, so they
     * give the same type.
     */
    public ResponseCbkGoPlanInfo$PackageSortByCode copySortByCode()
    {
        ResponseCbkGoPlanInfo$PackageSortByCode sbcCopy = new ResponseCbkGoPlanInfo$PackageSortByCode();

        return sbcCopy;
    }

    @Override
    public ResponseCbkGoPlanInfo$Package copy()
    {
        return copySortByCode();
    }

    @Override
    public Object clone()
    {
        // Does not call super.clone(), so no Cloneable check applies.
        return copySortByCode();
    }

}
