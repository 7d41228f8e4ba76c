package com.briteria.ui;

import com.briteria.Logger;
import com.briteria.util.FileDownloader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashSet;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This class can load and present a preview of any of the standard image formats supported by the JDK.
 * The image can be resized to fit the available space - simple scale - and optionally enlarged
 * to fill the component width.
 */
class ImagePreview extends JComponent {

    /**
     * Component states. The component's own state never holds INTERRUPTED, because finished()
     * returns before copying it. DOWNLOADED is replaced by LOADING straight away.
     */
    private static final int LOADING 		= 1;
    private static final int LOADED 		= 2;
    private static final int NO_IMAGE 		= 3;
    private static final int ERROR 			= 4;
    private static final int DOWNLOADING	= 5;
    private static final int DOWNLOADED		= 6;
    private static final int INTERRUPTED	= 7;

    /**
     * ID carried by the ActionEvent sent to listeners after a successful load.
     */
    private static final int IMAGE_LOADED = 1;

    private int state;
    
    private Image resized;

    private Dimension imageSize;

    private LoadAndResizeThread loadAndResizeThread;

    private File imgFile;

    private HashSet actionListeners;

    private boolean resizeToFit = true;

    private boolean enlargeToFit = false;
    
    private DownloadThread downloadThread;

    /**
     * Constructs a new <code>ImagePreview</code> and sets the size of
     * the preview component size.
     * @param previewComponentSize the size of the preview component size
     */
    public ImagePreview(Dimension previewComponentSize) {
        setPreferredSize(previewComponentSize);
        setMaximumSize(previewComponentSize);
        setMinimumSize(previewComponentSize);
        setOpaque(false);
        state = NO_IMAGE;
    }

    /**
     * Loads and sets the preview to the image specified by the passed in <code>URI</code>.
     * HTTP and HTTPS locations are downloaded first.
     * @param uri the location of the image to be loaded
     */
    public void loadImage(URI uri) {

    	// cancel download thread if exists
    	if (downloadThread != null) {
    		// Clearing the field matters as much as the interrupt: DownloadThread.finished() drops
    		// its result once the field no longer points to it.
    		downloadThread.interrupt();
    		downloadThread = null;
    	}
    	
        // cancel load and resize thread if exists
        if (loadAndResizeThread != null) {
            // A worker interrupted here returns INTERRUPTED, and its finished() then leaves the
            // preview alone.
            loadAndResizeThread.interrupt();
            loadAndResizeThread = null;
        }
        state = NO_IMAGE;

        if (resized != null) {
            resized.flush();
            resized = null;
        }
        
        imgFile = null;
        
        // A URI with no scheme, such as a bare relative path, is rejected here and the state stays
        // NO_IMAGE.
        if (uri.getScheme() == null) {
        	
        	JOptionPane.showMessageDialog(null, "The location specified is not a valid URL",
                    "Invalid URL", JOptionPane.ERROR_MESSAGE);

        	return;
        	
        }
        // Scheme check ignores case, so "HTTP" also downloads.
        if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
        	try {
				downloadImage(uri.toURL());
			} catch (MalformedURLException e) {
				
	        	JOptionPane.showMessageDialog(null, "The location specified is not a valid URL",
	                    "Invalid URL", JOptionPane.ERROR_MESSAGE);

	        	return;
			}
        }
        else {
        	// Any other scheme is taken as a file URI. new File(URI) throws
        	// IllegalArgumentException unless the URI is absolute, hierarchical and uses "file".
        	imgFile = new File(uri);
        	loadAndResize();
        }
    }

    private void downloadImage(URL loc) {
    	
    	state = DOWNLOADING;
    	
    	// The field is assigned before start(), so the identity check in finished() sees this
    	// instance.
    	downloadThread = new DownloadThread(loc);
    	// Repaint before starting so the placeholder text shows even if the worker finishes
    	// quickly.
    	repaint();
    	downloadThread.start();
    }
    
	private void loadAndResize() {
        state = LOADING;
        loadAndResizeThread = new LoadAndResizeThread(imgFile);
        repaint();
        loadAndResizeThread.start();		
	}

    /**
     * Returns the current image file or <code>null</code> if no file is set.
     * @return the current image file
     */
    public File getImageFile() {
        return imgFile;
    }

    /**
     * Gets the dimensions (size) of the image referenced by getImageFile()
     * Note that this may not be the dimensions of the actual preview image if the
     * image is resized to fit the preview component
     * @return the dimensions (size) of the image
     */
    public Dimension getImageSize() {
        // Null until the first load completes. loadImage() does not clear it, so it keeps the
        // previous image's size until the next load finishes.
        return imageSize;
    }

    /**
     * Specifies whether the image should be resized to fit the component.
     * @param resizeToFit <code>true</code> to resize false otherwise
     */
    public void setResizeToFit(boolean resizeToFit) {
        this.resizeToFit = resizeToFit;
    }

    /**
     * Specifies whether the image should be resized to fill the component.
     * @param enlargeToFit <code>true</code> to resize false otherwise
     */
    public void setEnlargeToFit(boolean enlargeToFit) {
        this.enlargeToFit = enlargeToFit;
    }

    /** {@inheritDoc} */
    protected void paintComponent(Graphics g) {

        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.BLACK);

        FontMetrics fm = g2.getFontMetrics();

    	if (state == NO_IMAGE) {
            g2.drawString("No image loaded", 0, fm.getHeight());
        } else if (state == LOADING) {
            g2.drawString("Loading image...", 0, fm.getHeight());
        } else if (state == ERROR) {
            g2.drawString("Error loading image", 0, fm.getHeight());
        } else if (state == DOWNLOADING) {
            g2.drawString("Downloading image...", 0, fm.getHeight());
        } else if (state == LOADED) {

            // resized is always set when state becomes LOADED, so it is non-null here.
            int imageWidth = resized.getWidth(this);
            int imageHeight = resized.getHeight(this);

            // center the image
            if (imageWidth > getWidth() || imageHeight > getHeight()) {
            	
                if (imageWidth > imageHeight) {
                    g2.drawImage(resized, 0, (getHeight() - imageHeight) / 2, this);
                } else {
                    g2.drawImage(resized, (getWidth() - imageWidth) / 2, 0, this);
                }
                
            } else {
                // Fits inside the component: centred on both axes. For example, 200x100 in 400x300
                // is drawn at (100,100).
                g2.drawImage(resized, (getWidth() - imageWidth) / 2,
                        (getHeight() - imageHeight) / 2, this);
            }
        }
    }

    /**
     * Adds an <code>ActionListener</code>.
     * The listener will receive an <code>ActionEvent</code> when an image
     * is loaded successfully.
     * @param l the <code>ActionListener</code> to be added
     */
    public void addActionListener(ActionListener l) {
        if (actionListeners == null) {
            // Created on first use. Being a set, the same listener added twice is notified once,
            // in no fixed order.
            actionListeners = new HashSet();
        }
        actionListeners.add(l);
    }

    /**
     * Removes an <code>ActionListener</code> previously added.
     * @param l the listener to be removed
     */
    public void removeActionListener(ActionListener l) {
        if (actionListeners != null) {
            actionListeners.remove(l);
        }
    }

    private void fireImageLoadedEvent() {
        fireEvent(new ActionEvent(this, IMAGE_LOADED, null));
    }

    private void fireEvent(ActionEvent event) {
        if (actionListeners != null) {
            // Iterates the live set, so a listener must not add or remove listeners from
            // actionPerformed, or the iterator fails.
            for (Iterator iter = actionListeners.iterator(); iter.hasNext();) {
                ActionListener al = (ActionListener) iter.next();
                al.actionPerformed(event);
            }
        }
    }

    private class LoadAndResizeThread extends SwingWorker {

        private int state = ImagePreview.LOADED;
        private FileInputStream io;
        private ImageInputStream iis;
        private ImageReader reader;
        private BufferedImage image;
        private BufferedImage thumbnail;
        private final File file;
        
        /**
         * Creates a new instance of LoadAndResizeThread.
         *
         * @param file the file to load
         */
        public LoadAndResizeThread(File file) {
            this.file = file;
        }

        /** {@inheritDoc} */
        public Object construct() {

            // Lowest priority so decoding competes less with the event thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            try {
                try {

                    io = new FileInputStream(file);
                    iis = ImageIO.createImageInputStream(io);
                    // next() throws NoSuchElementException when no reader accepts the data. The
                    // generic catch turns that into ERROR.
                    reader = (ImageReader) ImageIO.getImageReaders(iis).next();
                    reader.setInput(iis);
                   
                    // Only the first image of a multi-image file is read.
                    image = reader.read(0);

                    io.close();

                    // Checked after the costly decode, so a cancelled load skips scaling.
                    if (Thread.currentThread().isInterrupted()) {
                        return new Integer(INTERRUPTED);
                    }

                    this.thumbnail = image;

                    if (resizeToFit) {

                        int originalWidth = image.getWidth();
                        int originalHeight = image.getHeight();

                        // Worked example: 1600x1200 in 400x300 gives ratio 1.333 and scales to
                        // 400x300. For 600x1200, the ratio is 0.5, so width 400 would need height
                        // 800. Height is capped at 300, giving width 150.
                        float aspectRatio = ((float) originalWidth) / (float) originalHeight;
                        // Uses the component size at load time. Resizing the component later does
                        // not re-scale the image.
                        int boundingBoxWidth = getWidth();

                        // enlargeToFit forces scaling even when the image already fits, so small
                        // images grow to the component.
                        if (originalWidth > boundingBoxWidth || originalHeight > getHeight() || enlargeToFit) {

                            // resize  height and width to match boundingBoxWidth
                            // and correct aspect ratio

                            int newWidth = boundingBoxWidth;
                            int newHeight = (int) (newWidth / aspectRatio);
                            // too tall for the component: fit its height instead
                            if (newHeight > getHeight()) {
                                newHeight = getHeight();
                                newWidth = (int) (newHeight * aspectRatio);
                            }
                            
                            // A zero width or height, from an unsized component or an extreme
                            // ratio, makes this constructor throw and the load ends as ERROR.
                            // TYPE_INT_RGB drops alpha, so transparent areas become black.
                            thumbnail = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);

                            Graphics2D g = thumbnail.createGraphics();
                            g.drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(),
                                    null);
                            g.dispose();
                        }
                    }

                } catch (ClosedByInterruptException e) {
                    state = ImagePreview.INTERRUPTED;
                } catch (Exception e) {
                    state = ImagePreview.ERROR;
                    Logger.error("Error loading and resizing image.", e);
                } 

            } finally {
                // Runs on every path, including the early INTERRUPTED return.
                if (io != null) {
                    try {
                        io.close();
                    } catch (IOException e) {}
                }
                if (iis != null) {
                    try {
                        iis.close();
                    } catch (IOException e) {}
                }
                if (reader != null) {
                    reader.dispose();
                }
            }

            // Catches an interrupt that arrived after the earlier check.
            if (Thread.interrupted()) {
            	state = ImagePreview.INTERRUPTED;
            }
            
            return new Integer(state);
        }

        /** {@inheritDoc} */
        public void finished() {
            Integer state = (Integer) get();

            // A cancelled worker must not overwrite what a newer load has set.
            if(state.intValue() == ImagePreview.INTERRUPTED) {
            	// don't update preview when interrupted
            	return;
            }
            
            ImagePreview.this.state = state.intValue();

            if (state.intValue() == LOADED) {
            	
            	// thumbnail starts out as image, so it is never null when no scaling was needed.
            	if (resizeToFit)
                    resized = thumbnail;
            	else 
            		resized = image;

                // Original size, not the displayed size.
                imageSize = new Dimension(image.getWidth(), image.getHeight());

                // Deferred, so listeners run after state and imageSize are both set.
                SwingUtilities.invokeLater(new Runnable () {
                    public void run() {
                        fireImageLoadedEvent();
                    }
                });
            }
            repaint();
        }

    }

    private class DownloadThread extends SwingWorker {

    	private final URL location;
    	private File file;
    	
        public DownloadThread(URL loc) {
            this.location = loc;
        }

        /** {@inheritDoc} */
        public Object construct() {

	        
	        // download the file
	        FileDownloader dl = new FileDownloader(location);
	        // Null means success.
	        String errMsg = null;

	        try {

	        	// create our temp file
				file = File.createTempFile("briteria", null);
				
				// download the file
				if (!dl.get(file)) {
					// get() returns false on failure.
					errMsg = dl.getErrorMessage();
				}
				
			} catch (IOException e) {
				errMsg = "Error when creating temp file for downloaded image: " + e.getMessage();
				Logger.error(errMsg, e);
			}
			
            // Cancelled: finished() discards this result anyway, because the field was cleared.
            if (Thread.interrupted()) {
            	return "Interrupted";
            }
            
            return errMsg;
        }

        /** {@inheritDoc} */
        public void finished() {
            String errMsg = (String) getValue();

            if (downloadThread != this) {
            	// cancelled: a newer image owns the preview
            	return;
            }
            if(errMsg != null) {
            	state = ImagePreview.ERROR;
            	Logger.error("Unable to download file: " + errMsg);
            }
            else {
            	state = ImagePreview.DOWNLOADED;
            	// getImageFile() now returns the temporary file, not the remote location.
            	imgFile = file;
            	
            	// let's load and resize thumbnail...
            	loadAndResize();
            }
            
            repaint();
        }

    }
    
}
