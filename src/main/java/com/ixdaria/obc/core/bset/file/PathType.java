/*
 * Two-value marker that tells a from-path apart from a to-path.
 */
package com.ixdaria.obc.core.bset.file;

enum PathType
{
    FROM_PATH,

    TO_PATH,

    ;

}
