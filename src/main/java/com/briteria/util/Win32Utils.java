package com.briteria.util;

import java.awt.Window;

public class Win32Utils
{
    /* Set On Top for Java Windows */
    static
    {
        /*
        * Also need to set the path to the win32utils.dll file, for example:
        * -Djava.library.path=path\to\native
        */
        System.loadLibrary("win32utils");
    }

    public static native void setOnTop(Window w, boolean topLevel);

    public static native void setToolbarStyle(Window w);
}
