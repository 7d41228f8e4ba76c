package com.briteria.ui;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** 
 * <P>This class represents a draggable window. This should be used
 * instead of <code>JWindow</code>, since <code>JWindow</code>s often
 * apply boundary checks and cannot be moved outside their bounds.
 * You can specify a snapping behaviour, so that the window "snaps"
 * to the edges of the screen when it is dragged nearby (like WinAmp).
 *
 */
public class DraggableWindow extends JFrame
{	
	/** The position where the mouse was pressed as the window is dragged. */
	private Point startDrag = null;
    
	/** If set to true, the window will "snap" to the edges of the screen. */
	private boolean snapToEdges = false;
    
	/** 
	 * If {@link #snapToEdges} is true, the window snaps to the edge if the edge
	 * is within this distance from the edge of the screen.
	 */
	private int snapThreshold = 15;

	/**
	 * Default constructor. 
	 * 
	 */
	public DraggableWindow()
	{
		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseDragged(MouseEvent e)
			{
				Point mouse = e.getPoint();
				if ( startDrag == null )
				{
					startDrag = (Point)mouse.clone();
				}
				SwingUtilities.convertPointToScreen(mouse, 
						e.getComponent());

				GraphicsEnvironment ge =
					GraphicsEnvironment.getLocalGraphicsEnvironment();
				Rectangle desktopRect = ge.getMaximumWindowBounds();

				int x = mouse.x - startDrag.x;
				int y = mouse.y - startDrag.y;
                            
                if (isSnapToEdges())
                {
                    // snap to left or right border
                    if (x < desktopRect.x + snapThreshold)
                    {
                        x = desktopRect.x;
                    }
                    else if (x + getWidth() > desktopRect.x + desktopRect.width - snapThreshold)
                    {
                        x = desktopRect.x + desktopRect.width - getWidth();
                    }
                    
                    // snap to top or bottom border
                    if (y < desktopRect.y + snapThreshold)
                    {
                        y = desktopRect.y;
                    }
                    else if (y + getHeight() > desktopRect.y + desktopRect.height - snapThreshold)
                    {
                        y = desktopRect.y + desktopRect.height - getHeight();
                    }
                }
                            
				setLocation(x, y);
			}
		}
		);

		addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				startDrag = null;
			}
		});
		        
	}
    
    /**
     * Returns <code>true</code> if the window should "snap" to the edges of the screen
     * when it is being dragged nearby.
     * 
     * @return <code>true</code> if the window will snap to the edges
     * @see #setSnapToEdges(boolean)
     * @see #getSnapThreshold()
     */
    public boolean isSnapToEdges()
    {
        return snapToEdges;
    }
    
    /**
     * Sets whether the window should "snap" to the edges of the screen. By default, this
     * is set to <code>false</code> and the window will not snap to the edges, but can be
     * dragged outside the borders of the screen.
     * 
     * @param newSnapToEdges <code>true</code> if the window should snap to the edges
     * @see #isSnapToEdges()
     * @see #setSnapThreshold(int)
     */
    public void setSnapToEdges(boolean newSnapToEdges)
    {
        this.snapToEdges = newSnapToEdges;
    }
    
    /**
     * Returns the distance from the edge that will still cause the window to
     * snap to the edge.
     * 
     * @return the threshold for snapping to the edges
     * @see #setSnapThreshold(int)
     * @see #isSnapToEdges()
     */
    public int getSnapThreshold()
    {
        return snapThreshold;
    }
    
    /**
     * Sets the distance from the edge that will still cause the window to snap to the
     * edge. This property has no effect unless {@link #setSnapToEdges(boolean)} is called
     * with <code>true</code>.
     * 
     * @param newSnapThreshold the new threshold 
     * @see #getSnapThreshold()
     * @see #isSnapToEdges()
     */
    public void setSnapThreshold(int newSnapThreshold)
    {
        this.snapThreshold = newSnapThreshold;
    }
}
