/*
 * Forwards property change events to a listener held only through a weak reference, so registering
 * this wrapper with a source does not keep the real listener reachable; once it is collected, the
 * next event makes the wrapper unregister itself from the source via reflection.
 */
package com.briteria.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

public class WeakPropertyChangeListener implements PropertyChangeListener {
    WeakReference listenerRef;

    Object src;

    public WeakPropertyChangeListener(PropertyChangeListener pcl, Object src) {
        listenerRef = new WeakReference(pcl);
        this.src = src;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // get() returns null once the wrapped listener has been garbage collected.
        PropertyChangeListener pcl = (PropertyChangeListener) listenerRef.get();
        if (pcl == null) {
            removeListener();
            return;
        }
        pcl.propertyChange(e);
    }

    // The wrapped listener has been collected, so unregister this wrapper from the source.
    private void removeListener() {
        try {
            // The method is looked up at run time, so any source class with a public
            // removePropertyChangeListener(PropertyChangeListener) works; one without it ends in
            // the catch.
            src.getClass().getMethod("removePropertyChangeListener",
                    new Class[]{PropertyChangeListener.class}).invoke(src,
                    new Object[]{this});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
