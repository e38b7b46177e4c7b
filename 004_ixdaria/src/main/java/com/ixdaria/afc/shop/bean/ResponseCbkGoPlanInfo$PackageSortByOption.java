package com.ixdaria.afc.shop.bean;

public class ResponseCbkGoPlanInfo$PackageSortByOption extends ResponseCbkGoPlanInfo$Package
{
    public ResponseCbkGoPlanInfo$PackageSortByOption()
    {
        super();
    }

    /**
     * Returns a new instance of this class; copy() and clone() both come through here, so they
     * give the same type.
     */
    public ResponseCbkGoPlanInfo$PackageSortByOption copySortByOption()
    {
        ResponseCbkGoPlanInfo$PackageSortByOption sboCopy = new ResponseCbkGoPlanInfo$PackageSortByOption();

        return sboCopy;
    }

    @Override
    public ResponseCbkGoPlanInfo$Package copy()
    {
        return copySortByOption();
    }

    @Override
    public Object clone()
    {
        // Does not call super.clone(), so no Cloneable check applies.
        return copySortByOption();
    }

}
