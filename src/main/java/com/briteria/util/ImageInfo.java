package com.briteria.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells the type of an image from its first bytes.
 */
public class ImageInfo {

	private InputStream in;
	private String mimeType;

	public void setInput(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads the image's signature.
	 * @return true if it is a PNG, JPEG or GIF image
	 */
	public boolean check() {
		mimeType = null;
		byte[] b = new byte[8];
		int n = 0;
		try {
			int r;
			while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
		} catch (IOException e) {
			return false;
		}
		if (n >= 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
				&& b[4] == 0x0d && b[5] == 0x0a && b[6] == 0x1a && b[7] == 0x0a) {
			mimeType = "image/png";
		} else if (n >= 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
			mimeType = "image/jpeg";
		} else if (n >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8'
				&& (b[4] == '7' || b[4] == '9') && b[5] == 'a') {
			mimeType = "image/gif";
		}
		return mimeType != null;
	}

	public String getMimeType() {
		return mimeType;
	}
}
