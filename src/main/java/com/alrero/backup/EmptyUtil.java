/*
 * Declares a final subclass of Util that adds no members.
 */
package com.alrero.backup;

import com.ixdaria.ani.util.Util;

public final class EmptyUtil extends Util {

}
