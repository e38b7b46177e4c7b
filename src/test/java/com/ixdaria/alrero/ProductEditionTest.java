/*
 * Checks the two edition descriptors side by side: OBM gives the mssql path, the VMware module, no
 * set limit and remote support, while ACB gives the file path, no VMware module, a limit of two
 * sets and no remote support. It then sets the static AppConfig licence flags one at a time to
 * show that ACB is enabled only when both are true.
 */
package com.ixdaria.alrero;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The ACB and OBM edition descriptors: server paths, modules, set limits, and ACB staying off
 * unless its licence flags say otherwise.
 */
class ProductEditionTest
{
    @Test
    void editionsDescribeTheirPathsModulesAndGate()
    {
        ObmProduct obm = new ObmProduct();
        AcbProduct acb = new AcbProduct();
        assertEquals("/obs/obm9/mssql/", obm.getMssqlUrl());
        assertEquals("/obs/acb6/file/", acb.getObsUrl());
        assertTrue(Arrays.asList(obm.getModules()).contains(BackupSet.VMWARE_MODULE));
        assertFalse(Arrays.asList(acb.getModules()).contains(BackupSet.VMWARE_MODULE));
        assertEquals(Integer.MAX_VALUE, obm.getMaxSets());
        assertEquals(2, acb.getMaxSets());
        assertTrue(obm.supportsRemote() && !acb.supportsRemote());

        assertTrue(obm.isEnabled());
        assertFalse(acb.isEnabled(), "ACB is off without its licence flags");
        AppConfig.acbSupported = true;
        try
        {
            assertFalse(acb.isEnabled(), "supported alone is not enough");
            AppConfig.acbLicensed = true;
            assertTrue(acb.isEnabled());
        }
        finally
        {
            // The flags are static and shared by every test in the same JVM, so they are cleared
            // here even when an assertion above fails.
            AppConfig.acbSupported = false;
            AppConfig.acbLicensed = false;
        }
    }
}
