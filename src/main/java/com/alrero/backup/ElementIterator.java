/*
 * Gives a plain Iterator its own type, adding no methods.
 */
package com.alrero.backup;

import java.util.Iterator;

public interface ElementIterator extends Iterator {
}
