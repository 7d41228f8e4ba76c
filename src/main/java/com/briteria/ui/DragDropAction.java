/*
 * Turns a drop on the editor into inserted content. actionPerformed reads the editor bean and an
 * EOPDATA table from this action's values. It passes editor-internal selections to the action
 * stored under "defaultaction". Any other drop goes through handleData and then insertData.
 * handleData prefers a file list, or a non-file URL offered with it, over the best text flavor. It
 * turns HTML into its marked fragment, URI lists into URLs, and other text into escaped HTML with
 * line breaks. insertData turns URLs into links or image inserts, and image files into file URIs
 * for the IMAGE action.
 */
package com.briteria.ui;

import com.briteria.Logger;
import com.briteria.util.EscapeCharacters;
import com.realobjects.eop.bean.EditorBean;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;

public class DragDropAction extends AbstractAction
{
	public void actionPerformed(ActionEvent e)
	{
		// The "apiobject" and "EOPDATA" values must be put on this action before it fires, because
		// the table is read from at once.
		EditorBean bean = (EditorBean) getValue("apiobject");
		Hashtable data = (Hashtable) getValue("EOPDATA");

		Transferable trans = (Transferable) data.get("transferable");
		
		DataFlavor JW_FLAVOR = null;
		try 
		{
			JW_FLAVOR = new DataFlavor("application/x-java-serialized-object; class=com.realobjects.eop.editor.document.JwDocumentSelection");
		}
		catch (ClassNotFoundException ex ) 
		{
			Logger.error("Unable to create selection Data Flavor");
		}
		
		if(trans.isDataFlavorSupported(JW_FLAVOR))
		{
			// The stored default action gets the same bean and drop data before it runs, so it
			// handles the same drop.
			AbstractAction act = (AbstractAction) getValue("defaultaction");
			
			act.putValue("apiobject",bean);
			act.putValue("EOPDATA",data);

			act.actionPerformed(e);
		} 
		else
		{
			// handleData returns null when no flavor is supported or reading fails, and then
			// nothing is inserted.
			Object droppedData = handleData(trans);
			
			if(droppedData != null)
				insertData(bean, droppedData);
		}
	}
	
	/**
	  * Inserts the dropped data into the editor
	  * 
	  * <P>The dropped data can be either a <code>String</code>, <code>URL</code>, or a 
	  * <code>List</code> of <code>URL</code>s or <code>File</code>s. In case of a <code>URL</code>
	  * this method inserts a link into the document, or the image if it points to an image.
	  * In case of an image file, it is inserted into the document. Other files are ignored.
	  * 
	  * @param bean the editor bean
	  * @param droppedData the dropped data
	  */
	public static void insertData(EditorBean bean, Object droppedData)
	{
		if (droppedData instanceof URL)
		{
			URL droppedUrl = (URL)droppedData;
			
			Logger.debug("Dropped URL: "+droppedUrl.toString());
			
			try
			{
				// This is a case-insensitive match anchored at the end of the URL's path and
				// query, so "/a/Pic.JPEG" matches but "/a/x.png?size=2" does not.
				if (droppedUrl.getFile().matches("(?i).*\\.(png|jpe?g|gif)\\Z"))
				{			
					// The IMAGE action receives the image source in the command string, as
					// "imgsrc" followed by the URL.
					ActionEvent evt = new ActionEvent(bean,0,"imgsrc"+droppedUrl.toString());
					bean.getUIProxy().doAction("IMAGE",evt);						
				}
				else
				{
					// Each non-image URL becomes a link whose text is the URL itself, followed by
					// a line break.
					bean.insertHTMLData("<a href=\""+droppedUrl.toString()+"\">"+droppedUrl.toString()+"</a><br />");
				}
			}
			catch (Exception e2)
			{
				Logger.error(e2.getMessage());
			}			
		}
		else if (droppedData instanceof List)
		{
			List droppedItems = (List)droppedData;
			
			Logger.debug("Dropped items:");
			
			// Items are handled in list order, and entries that are neither URL nor File are
			// skipped.
			for (Object droppedItem: droppedItems)
			{
				if (droppedItem instanceof URL)
				{
					URL droppedUrl = (URL)droppedItem;
					// Unlike a single dropped URL, URLs in a list are always linked, even when
					// they point at images.
					bean.insertHTMLData("<a href=\""+droppedUrl.toString()+"\">"+droppedUrl.toString()+"</a><br />");
				}
				else if (droppedItem instanceof File)
				{
					File droppedFile = (File)droppedItem;
					
					Logger.debug(droppedFile.getPath());
					
					// only image files are inserted, other files are ignored
					if (droppedFile.getName().matches("(?i).*\\.(png|jpe?g|gif)\\Z"))
					{
						try
						{
							// This builds an absolute slash path, so "C:\img\a.png" becomes
							// "/C:/img/a.png" and the URI becomes "file:/C:/img/a.png".
							String droppedFilePath = droppedFile.getPath().replace('\\', '/');
							if (!droppedFilePath.startsWith("/"))
								droppedFilePath = "/"+droppedFilePath;
							
							// The multi-argument URI constructor percent-encodes characters such
							// as spaces, so "/tmp/my pic.png" becomes "file:/tmp/my%20pic.png".
							URI droppedFileUri = new URI("file", null, droppedFilePath, null, null);
							
							Logger.debug("URI: "+droppedFileUri.toString());
							
							ActionEvent evt = new ActionEvent(bean,0,"imgsrc"+droppedFileUri.toString());
							bean.getUIProxy().doAction("IMAGE",evt);									

						}
						catch(Exception e)
						{
							// A failure on one file is only logged, and the loop goes on with the
							// next item.
							Logger.error("Cannot create file URI: "+e.getMessage());
						}						
					}
				}
			}
		}
		else if (droppedData instanceof String)
		{
			// Strings are inserted as HTML as they are, because handleData has already escaped
			// plain text or cut out the HTML fragment.
			String processedText = (String)droppedData;
			Logger.debug("Processed Text: "+processedText);
			
			bean.insertHTMLData(processedText);
		}
	}
	
	/**
	 * Returns the dropped data, processed according to its data flavors.
	 * 
	 * @param trans the dropped data
	 * @return either a <code>String</code>, a <code>List</code> of <code>File</code>s or <code>URL</code>s, or a <code>URL</code> 
	 */
	public static Object handleData(Transferable trans)
	{
		DataFlavor[] flavors = trans.getTransferDataFlavors();
		
		Logger.debug("Dropped data flavours:");
		
		for (int iAux = 0; iAux < flavors.length; iAux ++)
		{
			// Only the MIME base type before any parameters is logged, together with the
			// representation class.
			String dataFlavorString = flavors[iAux].getMimeType().split(";")[0];
			
			Logger.debug(dataFlavorString+": "+flavors[iAux].getRepresentationClass().getName());
		}							
		
		DataFlavor URL_FLAVOR = null;
		try 
		{
			URL_FLAVOR = new DataFlavor("application/x-java-url; class=java.net.URL");
		}
		catch (ClassNotFoundException ex ) 
		{
			Logger.error("Unable to create URL Data Flavor");
		}
		
		try
		{
			// file list flavor
			if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				// A non-file URL offered alongside the file list is returned instead of the list,
				// while file: URLs fall through to the list itself.
				if (trans.isDataFlavorSupported(URL_FLAVOR))
				{
					URL droppedUrl = (URL)trans.getTransferData(URL_FLAVOR);
					
					if (!droppedUrl.getProtocol().equalsIgnoreCase("file"))
						return droppedUrl;
				}
				
				return (List)trans.getTransferData(DataFlavor.javaFileListFlavor);												
			}
			
			// text flavors
			DataFlavor droppedDataFlavor = DataFlavor.selectBestTextFlavor(flavors);
			
			// selectBestTextFlavor returns null when no text flavor is offered, which leads to the
			// unsupported branch below.
			if (droppedDataFlavor != null)
			{
				String droppedDataMimeType = droppedDataFlavor.getMimeType();
				
				Logger.debug("Dropped text has MIME Type "+droppedDataMimeType);
				
				String text = "";
				
				// For RTF, a URL flavor wins if one is offered. Otherwise the plain string flavor
				// is read, and that text later goes through the escaping branch rather than being
				// parsed as RTF.
				if (droppedDataMimeType.startsWith("text/rtf;"))
				{
					if(trans.isDataFlavorSupported(URL_FLAVOR))
					{
						return (URL)trans.getTransferData(URL_FLAVOR);
					}		
					
					text = (String)trans.getTransferData(DataFlavor.stringFlavor);													
				}
				
				else
				{
					// Depending on the flavor's representation class, text arrives as a Reader or
					// a String. Any other representation leaves text empty, so an empty string is
					// returned.
					Object droppedData = trans.getTransferData(droppedDataFlavor);
					
					if(droppedData instanceof Reader)
					{
						Reader r = (Reader)droppedData;
						
						StringWriter sw = new StringWriter();
						
						int bytes;
						
						char buf[] = new char[512];
						
						// The reader is copied in 512-character chunks until read returns -1.
						while((bytes = r.read(buf)) != -1)
							sw.write(buf, 0, bytes);
						
						text = sw.toString();																	
					}
					
					else if (droppedData instanceof String)
					{
						text = (String)droppedData;																	
					}																
				}
				
				Logger.debug("Dropped text: "+text);
				
				
				if (droppedDataMimeType.startsWith("text/html;"))
				{
					// HTML is cut down to its fragment markers instead of being escaped.
					return cleanHtmlData(text);
				}
				
				else if (droppedDataMimeType.startsWith("text/uri-list"))
				{
					// The list holds one URL per line, split on LF or CRLF. Lines that fail to
					// parse, such as "#" comment lines, are dropped, so the Vector may come back
					// empty.
					String[] urlStrings = text.split("\r?\n");
					Vector<URL> urlVector = new Vector<URL>(urlStrings.length);	
					
					for (int i = 0; i < urlStrings.length; i++)
					{
						try
						{
							URL dropUrl = new URL(urlStrings[i]);																	
							urlVector.add(dropUrl);
						}
						catch (MalformedURLException murle)
						{					
							// just ignore, if the text is not a URL
						}
					}
					
					return urlVector;
				}
				
				else																
				{
					String htmlized = EscapeCharacters.forHTMLTag(text);																
					// Each CR and each LF is replaced on its own, so "a\r\nb" becomes "a<br
					// />\n<br />\nb".
					return htmlized.replaceAll("[\n\r]","<br />\n");
				}
			}			
			
			// we do not support the data flavor we got
			else
			{
				Logger.debug("We do not support the dropped data:");
				
				for (int iAux = 0; iAux < flavors.length; iAux ++)
				{
					String dataFlavorString = flavors[iAux].getMimeType().split(";")[0];
					
					Logger.debug(dataFlavorString+": "+flavors[iAux].getRepresentationClass().getName());
				}							
			}
		}
		catch(UnsupportedFlavorException ufe)
		{
			// Read failures are logged at debug level, and the method then falls through to return
			// null.
			Logger.debug("Error while processing dropped data: "+ufe.getMessage());
		}
		catch(IOException ioe)
		{
			Logger.debug("Error while processing dropped data: "+ioe.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Extracts a HTML fragment based on special comments as delimiters.
	 * 
	 * @param htmlString a HTML string
	 * @return only that part of the <code>htmlString</code> between the <code>&lt;!--StartFragment --&gt;</code> and <code>&lt;!--EndFragment--&gt;</code> delimiters
	 */
	private static String cleanHtmlData(String htmlString)
	{
		// The start marker is accepted with or without a space before "-->". The index is moved
		// past the marker, so the marker itself is not returned.
		int startFragment = htmlString.indexOf("<!--StartFragment -->");
		
		if (startFragment != -1)
			startFragment += "<!--StartFragment -->".length();
		else
		{
			startFragment = htmlString.indexOf("<!--StartFragment-->");
			if (startFragment != -1)
				startFragment += "<!--StartFragment-->".length();
		}
		
		int endFragment = htmlString.indexOf("<!--EndFragment-->");
		// Without an end marker, the fragment runs to the end of the string.
		if (endFragment == -1)
			endFragment = htmlString.length();
		
		// Without a start marker the whole string is returned, even if an end marker exists, so
		// "x<!--EndFragment-->y" is returned unchanged.
		if (startFragment == -1)
		{
			startFragment = 0;
			endFragment = htmlString.length(); 								
		}
		
		return htmlString.substring(startFragment,endFragment);		
	}
}
