/*
 * Carries one module's id, display name and type, mapped to the Key values "id", "display-name"
 * and "type". preWrite clears the values and writes all three; postRead reads the same three keys
 * back.
 */
package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.ConfigException;

public class ModuleUsageItem extends Key implements ShpConstant
{
    private String moduleId;
    private String displayName;
    private String moduleType;

    public ModuleUsageItem()
    {
        super("com.ixdaria.afc.lic.bean.ModuleUsageItem");
    }

    public ModuleUsageItem(String moduleId, String displayName, String moduleType)
    {
        // Calls the no-argument constructor so the class key is set before the fields are filled.
        this();
        this.moduleId = moduleId;
        this.displayName = displayName;
        this.moduleType = moduleType;
    }

    /**
     * @see com.alrero.backupcmd.Key#preWrite()
     */
    protected void preWrite()
    {
        clearValues();

        updateValue("id", moduleId);
        updateValue("display-name", displayName);
        updateValue("type", moduleType);
    }

    /**
     * @see com.alrero.backupcmd.Key#postRead()
     */
    protected void postRead() throws ConfigException
    {
        moduleId = getStringValue("id");
        displayName = getStringValue("display-name");
        moduleType = getStringValue("type");
    }
    
}
