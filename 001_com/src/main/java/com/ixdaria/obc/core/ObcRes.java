package com.ixdaria.obc.core;

import com.alrero.backupcmd.FreeMessageBundle;

public class ObcRes extends FreeMessageBundle
{
    /**
     * The only instance; the private constructor blocks creating others.
     */
    public static final  ObcRes INSTANCE = new ObcRes("cbCoreRes");


    private ObcRes(String s) {
        super(s);
    }



}
