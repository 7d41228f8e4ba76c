/*
 * Adapts a Vector of Blog objects so that it is both a java.util.List and a Swing ListModel. Each
 * mutating List method changes the Vector, attaches or detaches this object as a property-change
 * listener on the affected Blog objects, and then tells every live ListDataListener that the whole
 * contents changed. Property changes reported by a listened-to Blog take the same notification
 * path through propertyChange, so a change such as a new name redraws in any attached list.
 * Read-only List methods delegate straight to the Vector, and getComboBoxModel exposes the same
 * elements to a combo box.
 */
package com.briteria.ui;

import com.briteria.data.Blog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * This wrapper class allows us to modify a List and fire data change event
 * automatically.
 */
public class BlogListModel implements ListModel, List, PropertyChangeListener
{
    /**
     * Holds the Blog elements; every element is expected to be a Blog, since the mutating methods
     * cast to Blog to manage their property listeners.
     */
    private Vector blogs = new Vector();
    /**
     * Holds WeakReference wrappers around the ListDataListener objects rather than the listeners
     * themselves, so a listener no longer reachable elsewhere can be collected; cleared references
     * are pruned in notifyDataListeners.
     */
    private Vector listeners = new Vector();

    public BlogListModel(List blogs)
    {
        // Copies the elements into the private Vector first, then registers for every property
        // change on each one; a non-Blog element makes the cast in the loop fail.
        this.blogs.addAll(blogs);
        for (Iterator iter = blogs.iterator(); iter.hasNext();)
        {
            ((Blog) iter.next()).addPropertyChangeListener(this);
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.ListModel#getSize()
     */
    public int getSize()
    {
        return blogs.size();
    }

    /* (non-Javadoc)
     * @see javax.swing.ListModel#getElementAt(int)
     */
    public Object getElementAt(int index)
    {
        return blogs.get(index);
    }

    /* (non-Javadoc)
     * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
     */
    public void addListDataListener(ListDataListener ldl)
    {
        // We use WeakReference so these listeners are automatically removed when they have 
        // only a WeakReference
        listeners.add(new WeakReference(ldl));
    }

    /* (non-Javadoc)
     * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
     */
    public void removeListDataListener(ListDataListener ldl)
    {
        for (Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            WeakReference wr = (WeakReference) iter.next();
            // Compares by identity against the referent; a cleared reference yields null and never
            // matches a non-null listener.
            if (ldl == wr.get())
            {
                // Only the first matching registration is removed; the break ends the loop right
                // after the Vector was changed, so the iterator is never advanced over the
                // modified Vector.
                listeners.remove(wr);
                break;
            }
        }
    }

    /**
     * Fires one CONTENTS_CHANGED event spanning index 0 to size() to each listener still
     * reachable, and drops references whose listener was collected; with three blogs the event
     * carries 0 and 3.
     */
    private void notifyDataListeners()
    {
        // We will notify all listeners that the whole data has changed
        ListDataEvent lde = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, size());

        for (Iterator iter = listeners.iterator(); iter.hasNext();)
        {
            WeakReference wr = (WeakReference) iter.next();
            ListDataListener ldl = (ListDataListener) wr.get();
            if (null != ldl)
            {
                ldl.contentsChanged(lde);
            }
            else
            {
                // The listeners was automatically garbage collected because it had only a 
                // WeakReference
                iter.remove();
            }
        }
    }

    /* (non-Javadoc)
     * @see java.util.List#size()
     */
    public int size()
    {
        return blogs.size();
    }

    /* (non-Javadoc)
     * @see java.util.List#isEmpty()
     */
    public boolean isEmpty()
    {
        return blogs.isEmpty();
    }

    /* (non-Javadoc)
     * @see java.util.List#contains(java.lang.Object)
     */
    public boolean contains(Object o)
    {
        return blogs.contains(o);
    }

    /* (non-Javadoc)
     * @see java.util.List#iterator()
     */
    public Iterator iterator()
    {
        // The iterators and sub-list returned here act directly on the Vector, so changes made
        // through them skip the listener registration and notification done by the mutating
        // methods of this class.
        return blogs.iterator();
    }

    /* (non-Javadoc)
     * @see java.util.List#toArray()
     */
    public Object[] toArray()
    {
        return blogs.toArray();
    }

    /* (non-Javadoc)
     * @see java.util.List#toArray(java.lang.Object[])
     */
    public Object[] toArray(Object[] a)
    {
        return blogs.toArray(a);
    }

    /* (non-Javadoc)
     * @see java.util.List#add(java.lang.Object)
     */
    public boolean add(Object o)
    {
        // Vector.add always returns true, so the listener is always attached (for the name
        // property only) and the data listeners are always notified.
        boolean result = blogs.add(o);
        if (result)
        {
            ((Blog) o).addPropertyChangeListener("name", this);
            notifyDataListeners();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.List#remove(java.lang.Object)
     */
    public boolean remove(Object o)
    {
        // Removes only the first equal element; the detach and the notification happen only if
        // something was actually removed.
        boolean result = blogs.remove(o);
        if (result)
        {
            ((Blog) o).removePropertyChangeListener(this);
            notifyDataListeners();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.List#containsAll(java.util.Collection)
     */
    public boolean containsAll(Collection c)
    {
        return blogs.containsAll(c);
    }

    /* (non-Javadoc)
     * @see java.util.List#addAll(java.util.Collection)
     */
    public boolean addAll(Collection c)
    {
        // When at least one element was added, every element of c is cast to Blog and registered,
        // then a single notification covers the whole batch.
        boolean result = blogs.addAll(c);
        if (result)
        {
            for (Iterator iter = c.iterator(); iter.hasNext();)
            {
                ((Blog) iter.next()).addPropertyChangeListener(this);
            }
            notifyDataListeners();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.List#addAll(int, java.util.Collection)
     */
    public boolean addAll(int index, Collection c)
    {
        // Elements are inserted starting at index, shifting later ones; an index outside 0..size()
        // throws from the Vector before any listener is attached.
        boolean result = blogs.addAll(index, c);
        if (result)
        {
            for (Iterator iter = c.iterator(); iter.hasNext();)
            {
                ((Blog) iter.next()).addPropertyChangeListener(this);
            }
            notifyDataListeners();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.List#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection c)
    {
        // If any element was removed, the listener is detached from every element of c, and one
        // notification follows.
        boolean result = blogs.removeAll(c);
        if (result)
        {
            for (Iterator iter = c.iterator(); iter.hasNext();)
            {
                ((Blog) iter.next()).removePropertyChangeListener(this);
            }
            notifyDataListeners();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.List#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection c)
    {
        // TODO Not implemented
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see java.util.List#clear()
     */
    public void clear()
    {
        // Listeners are detached while the elements are still reachable through the Vector; the
        // notification fires even when the list was already empty.
        for (Iterator iter = blogs.iterator(); iter.hasNext();)
        {
            ((Blog) iter.next()).removePropertyChangeListener(this);
        }
        blogs.clear();
        notifyDataListeners();
    }

    /* (non-Javadoc)
     * @see java.util.List#get(int)
     */
    public Object get(int index)
    {
        return blogs.get(index);
    }

    /* (non-Javadoc)
     * @see java.util.List#set(int, java.lang.Object)
     */
    public Object set(int index, Object element)
    {
        // Vector.set returns the element previously at index, which is the one detached below; the
        // new element is attached first.
        Object result = blogs.set(index, element);
        ((Blog) element).addPropertyChangeListener(this);
        ((Blog) result).removePropertyChangeListener(this);
        notifyDataListeners();
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.List#add(int, java.lang.Object)
     */
    public void add(int index, Object element)
    {
        // Vector.add throws for an index outside 0..size(), leaving listeners and notifications
        // untouched.
        blogs.add(index, element);
        ((Blog) element).addPropertyChangeListener(this);
        notifyDataListeners();
    }

    /* (non-Javadoc)
     * @see java.util.List#remove(int)
     */
    public Object remove(int index)
    {
        // The Vector returns the removed element, so its listener can still be detached after it
        // has left the list.
        Object result = blogs.remove(index);
        ((Blog) result).removePropertyChangeListener(this);
        notifyDataListeners();
        return result;
    }

    /* (non-Javadoc)
     * @see java.util.List#indexOf(java.lang.Object)
     */
    public int indexOf(Object o)
    {
        return blogs.indexOf(o);
    }

    /* (non-Javadoc)
     * @see java.util.List#lastIndexOf(java.lang.Object)
     */
    public int lastIndexOf(Object o)
    {
        return blogs.lastIndexOf(o);
    }

    /* (non-Javadoc)
     * @see java.util.List#listIterator()
     */
    public ListIterator listIterator()
    {
        return blogs.listIterator();
    }

    /* (non-Javadoc)
     * @see java.util.List#listIterator(int)
     */
    public ListIterator listIterator(int index)
    {
        return blogs.listIterator(index);
    }

    /* (non-Javadoc)
     * @see java.util.List#subList(int, int)
     */
    public List subList(int fromIndex, int toIndex)
    {
        return blogs.subList(fromIndex, toIndex);
    }

    /**
     * {@inheritDoc java.beans.PropertyChangeListener.propertyChange(PropertyChangeEvent)}
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Any property change from a listened-to Blog is reported as a change of the entire list,
        // since no element index is computed here.
        notifyDataListeners();
    }

    /**
     * Returns a ComboBoxModel made out of the Collection.
     * 
     * @return A ComboBoxModel for these elements.
     */
    public ComboBoxModel getComboBoxModel()
    {
        // DefaultComboBoxModel keeps the given Vector itself rather than a copy, so it shows later
        // element changes, though its own listeners are not notified by this class; it selects the
        // first blog if there is one.
        return new DefaultComboBoxModel(blogs);
    }
}
