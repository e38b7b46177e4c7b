package com.ixdaria.obc.core;

import com.alrero.backupcmd.FreeMessageBundle;

public class ObcRes extends FreeMessageBundle
{
    /**
     * The only instance; the private constructor blocks creating others.
     */
    public static final  ObcRes INSTANCE = new ObcRes("cbCoreRes");

    /** Other names of INSTANCE used by the UI. */
    public static final ObcRes messages = INSTANCE, RES = INSTANCE, resources = INSTANCE, instance = INSTANCE;

    /** The current UI language code, e.g. "en". */
    public static String getLanguage() {
        return com.alrero.backupcmd.UiLanguage.getLanguage();
    }


    private ObcRes(String s) {
        super(s);
    }



}
