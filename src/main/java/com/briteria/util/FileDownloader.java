/*
 * Downloads one URL over HTTP GET and writes the response body to a local file. get returns true
 * only when the status is 200 and the copy loop finishes. Otherwise it stores a message that
 * getErrorMessage returns until the next call to get, which clears it first. The connection, the
 * input channel and the file stream are released in the finally block whatever happens.
 */
package com.briteria.util;

import com.briteria.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Download a file to a local location
 */
public class FileDownloader {

    private final URL location;
    private String errorMessage = "";

    public FileDownloader(final URL location) {
        this.location = location;
    }

    public boolean get(final File to) {
        errorMessage = "";
        boolean success = false;

        HttpMethod method = null;
        ReadableByteChannel inChannel = null;
        FileOutputStream out = null;

        try {
            Logger.debug("Downloading " + location);

            final HttpClient httpClient = new HttpClient();
            method = new GetMethod(location.toString());
            method.setRequestHeader("User-Agent", "Briteria");
            // Any status other than 200 goes to the else branch, which records only the status
            // text.
            final int status = httpClient.executeMethod(method);
            // Copy the response body to the file through NIO channels
            if (status == HttpStatus.SC_OK) {
                final Header lengthHeader = method.getResponseHeader("Content-Length");
                // -1: no length given, the body is read to its end
                final long length = (lengthHeader == null) ? -1 : new Long(lengthHeader.getValue());
                Logger.debug("File is " + Long.toString(length) + " bytes long");

                inChannel = Channels.newChannel(method.getResponseBodyAsStream());
                Logger.debug("Saving file to " + to.toString());
                out = new FileOutputStream(to);

                long start = 0;
                long count;
                // downloaded holds the bytes still expected. With no length it starts at
                // Long.MAX_VALUE, so the loop runs until a transfer returns 0.
                long downloaded = (length == -1) ? Long.MAX_VALUE : length;
                while (downloaded > 0) {
                    // transferFrom writes at file position start. For example, with length 1000 a
                    // 600-byte transfer leaves start 600 and downloaded 400, and a following
                    // 400-byte transfer ends the loop. A 0 instead throws "closed after 600 of
                    // 1000 bytes".
                    count = out.getChannel().transferFrom(inChannel, start, downloaded);
                    if (count == 0 && length == -1)
                        break;
                    if (count == 0)
                        throw new IOException("The connection closed after " + start + " of " + length + " bytes");
                    start += count;
                    downloaded -= count;
                }
                success = true;
            } else {
                errorMessage = HttpStatus.getStatusText(status);
            }
        }
        catch (final HttpException ex) {
            errorMessage = ex.getLocalizedMessage();
        }
        catch (final IOException ex) {
            // success stays false here, and whatever was already written to the file is not
            // removed.
            errorMessage = ex.getLocalizedMessage();
        }
        finally {
            if (method != null)
                method.releaseConnection();
            // Each close has its own try, so a failure closing the channel still lets the file
            // stream close.
            try {
                if (inChannel != null)
                    inChannel.close();
            } catch (final Exception ignore) {}
            try {
                if (out != null)
                    out.close();
            } catch (final Exception ignore) {}
        }
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
