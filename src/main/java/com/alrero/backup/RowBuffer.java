package com.alrero.backup;

import java.util.ArrayList;

/**
 * The cached rows (values) of one key of a table whose keys are not unique.
 */
public class RowBuffer extends ArrayList
{
}
