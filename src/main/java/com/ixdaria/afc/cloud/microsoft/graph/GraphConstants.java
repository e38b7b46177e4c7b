package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.IConstant;

/**
 * GraphConstants contains constants used by Graph classes.
 */
public interface GraphConstants extends IConstant
{

}
