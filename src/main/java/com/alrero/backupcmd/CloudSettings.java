/*
 * BaseSettings subtype used for cloud jobs; it declares no members.
 */
package com.alrero.backupcmd;

public final class CloudSettings extends BaseSettings {
}
