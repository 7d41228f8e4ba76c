/*
 * Lays out a container's visible components left to right in rows, starting a new row when the
 * next one would run past the container's inner width. The two size methods run the same
 * row-packing walk over minimum or preferred sizes and return the bounding box plus insets.
 * layoutContainer then places and sizes each component. All three read the parent's current width,
 * so the reported size depends on how wide the container already is, and no per-component state is
 * kept between calls.
 */
package com.briteria.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Layout manager which wraps components to the next line if they
 *  do not fit onto the current line.
 * 
 */
public class WrapLayout implements LayoutManager {
    /**
     * Empty because the layout stores nothing per component; every method reads the children
     * straight from the parent.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Determines the minimum requested layout size of the parent container.
     * @param parent The parent container
     * @return the minimum requested size
     * @see java.awt.LayoutManager#minimumLayoutSize(Container)
     */
    public Dimension minimumLayoutSize(Container parent) {
        // width is the widest row so far and height the bottom of the lowest component so far,
        // both measured without insets.
        int width = 0, height = 0;
        // rowwidth is the width used in the current row; rowheight is the total height of the rows
        // above it, which is the current row's top.
        int rowwidth = 0, rowheight=0;
        Insets insets = parent.getInsets();

        synchronized (this) {
            // Before the parent has been sized its width is 0, so maxwidth is zero or negative and
            // each later component with positive width opens its own row.
            int maxwidth = parent.getWidth() - (insets.left + insets.right);
            int nmembers = parent.getComponentCount();

            for (int i = 0; i < nmembers; ++i) {
                Component m = parent.getComponent(i);

                if (m.isVisible()) {
                    Dimension d = m.getMinimumSize();
                    if (i == 0) {
                        rowwidth = width = d.width;
                        height = d.height;
                    } else {
                        // Example with maxwidth 100 and sizes 60x20, 50x10, 30x15: the second does
                        // not fit (110 > 100), so it opens a row at top 20 and height becomes 30.
                        // The third fits (80), so height becomes max(30, 20+15) = 35 and width
                        // ends at 80.
                        if (rowwidth + d.width > maxwidth) {
                            rowwidth = d.width;
                            rowheight = height;
                            height += d.height;
                        } else {
                            rowwidth += d.width;
                            height = Math.max(height, rowheight + d.height);
                        }
                        width = Math.max(width, rowwidth);
                    }
                }
            }
        }
        width += insets.left + insets.right;
        height += insets.top + insets.bottom;
        return new Dimension(width, height);
    }

    /**
     * Give the parent container's preferred layout size.
     * @param parent The parent container
     * @return the preferred layout size
     * @see java.awt.LayoutManager#preferredLayoutSize(Container)
     */
    public Dimension preferredLayoutSize(Container parent) {
        // Same walk as minimumLayoutSize but over preferred sizes, so a change to the wrapping
        // rule has to be made in both.
        int width = 0, height = 0;
        int rowwidth = 0, rowheight=0;
        Insets insets = parent.getInsets();

        synchronized (this) {
            int maxwidth = parent.getWidth() - (insets.left + insets.right);
            int nmembers = parent.getComponentCount();

            for (int i = 0; i < nmembers; ++i) {
                Component m = parent.getComponent(i);

                if (m.isVisible()) {
                    Dimension d = m.getPreferredSize();
                    if (i == 0) {
                        rowwidth = width = d.width;
                        height = d.height;
                    } else {
                        if (rowwidth + d.width > maxwidth) {
                            rowwidth = d.width;
                            rowheight = height;
                            height += d.height;
                        } else {
                            rowwidth += d.width;
                            height = Math.max(height, rowheight + d.height);
                        }
                        width = Math.max(width, rowwidth);
                    }
                }
            }
        }
        width += insets.left + insets.right;
        height += insets.top + insets.bottom;
        return new Dimension(width, height);
    }

    /**
     * Places the components row by row, starting a new row when the
     * minimum width of the next component no longer fits.
     * @param parent The parent container
     * @see java.awt.LayoutManager#layoutContainer(Container)
     */
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();

        // startx and starty are the next free position in parent coordinates, so the insets are
        // subtracted before any comparison with w or h.
        int startx=insets.left, starty=insets.top; 
        int w = parent.getWidth() - (insets.left + insets.right);
        int h = parent.getHeight() - (insets.top + insets.bottom);

        int maxheight = 0;

        int nmembers = parent.getComponentCount();

        for (int i = 0; i < nmembers; ++i) {
            Component m = parent.getComponent(i);
            if (!m.isVisible()) {
                continue;
            }

            Dimension p = m.getPreferredSize();
            Dimension mn = m.getMinimumSize();

            int w2,h2;

            // The first component gets its preferred height if it fits, otherwise the full inner
            // height if its minimum fits, otherwise its minimum height even if that overflows; its
            // width is the preferred width clamped to w.
            if (i == 0) {
                if (p.height <= h) {
                    h2 = p.height;
                } else {
                    if (mn.height <= h) {
                        h2 = h;
                    } else {
                        h2 = mn.height;
                    }
                }
                if (p.width <= w) {
                    w2 = p.width;
                } else {
                    w2 = w;
                }
                m.setLocation(startx, starty);
                startx += w2;
                maxheight = h2;
            } else if (startx - insets.left + mn.width > w) {
                int startx_new = insets.left;
                int starty_new = starty + maxheight;

                m.setLocation(startx_new, starty_new);
                if (starty_new - insets.top + p.height <= h) {
                    h2 = p.height;
                } else {
                    if (starty_new - insets.top + mn.height <= h) {
                        h2 = h - (starty_new - insets.top);
                    } else {
                        h2 = mn.height;
                    }
                }
                if (p.width <= w) {
                    w2 = p.width;
                } else {
                    w2 = w;
                }
                startx = startx_new + w2;
                starty = starty_new;
                maxheight = h2;
            } else {
                if (maxheight >= 0) {
                    h2 = p.height;
                } else {
                    if (starty - insets.top + p.height <= h) {
                        h2 = p.height;
                    } else {
                        if (starty - insets.top + mn.height <= h) {
                            h2 = h - (starty - insets.top);
                        } else {
                            h2 = mn.height;
                        }
                    }

                }
                // Preferred width if it fits, otherwise the rest of the row, which is at least the
                // minimum width because the wrap test above already passed.
                if (startx - insets.left + p.width <= w) {
                    w2 = p.width;
                } else {
                    w2 = w - (startx - insets.left);
                }
                m.setLocation(startx, starty);
                startx += w2;
                // Keeps the tallest height in the row so the next row starts below all of it.
                maxheight = Math.max(maxheight, h2);
            }
            m.setSize(w2, h2);
        }
    }

}
