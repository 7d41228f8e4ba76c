package com.briteria.ui;

import javax.swing.AbstractAction;

/**
 * This class extends AbstractAction by providing some additional properties for
 * retrieving different size and type icons.
 *
 */
public abstract class AbstractActionX extends AbstractAction {
    public static final String SMALL_ICON_HOT = "SmallIconHot";

    public static final String LARGE_ICON = "LargeIcon";

    public static final String LARGE_ICON_HOT = "LargeIconHot";
}
