/*
 * Immutable holder of an Oracle restore's target settings. The three maps and the two ArrayUtil
 * values are stored and returned as the same references. A caller that changes a map after
 * construction therefore changes these options too. Null arguments stay null and are returned as
 * null.
 */
package com.alrero.backupcmd;

import java.util.Map;

/**
 * Options of an Oracle restore to another place: the instance, where the data, control and log
 * files go (backed-up file -> target), and the recovery to run (name/value pairs).
 */
public class OracleOptions
{
    private final ArrayUtil instance;
    private final Map dataFileMap;
    private final Map controlFileMap;
    private final Map logFileMap;
    private final ArrayUtil recoveryOption;

    public OracleOptions(ArrayUtil instance, Map dataFileMap, Map controlFileMap, Map logFileMap, ArrayUtil recoveryOption)
    {
        this.instance = instance;
        this.dataFileMap = dataFileMap;
        this.controlFileMap = controlFileMap;
        this.logFileMap = logFileMap;
        this.recoveryOption = recoveryOption;
    }

    public ArrayUtil getInstance()
    {
        return instance;
    }

    public Map getDataFileMap()
    {
        return dataFileMap;
    }

    public Map getControlFileMap()
    {
        return controlFileMap;
    }

    public Map getLogFileMap()
    {
        return logFileMap;
    }

    public ArrayUtil getRecoveryOption()
    {
        return recoveryOption;
    }
}
