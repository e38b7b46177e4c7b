/*
 * All read accessors; setSelected is the only mutator, so the selection mark is the only state a
 * list changes through this interface.
 */
package com.ixdaria.AlreRo.ui;

import javax.swing.Icon;

/**
 * What a list row shows and keeps: name, description, type, icon, backing object and the
 * selection mark.
 */
public interface ListItemModel
{
    String getName();

    String getDescription();

    String getType();

    Object getObject();

    Icon getIcon();

    boolean isSelected();

    void setSelected(boolean selected);
}
