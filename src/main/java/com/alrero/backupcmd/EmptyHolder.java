/*
 * An empty final class that declares no fields or methods.
 */
package com.alrero.backupcmd;

public final class EmptyHolder {
}
