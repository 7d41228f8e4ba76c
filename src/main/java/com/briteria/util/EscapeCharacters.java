package com.briteria.util;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * Escape characters as necessary for different kinds of content. At this point these routines do not
 * include any logging for the cases where characters were modified. Feel free to add it if needed.
 */
public class EscapeCharacters
{
    /**
     *  URL-encode a string using UTF-8.
     * @param aText the character string to encode.
     * @return the encoded String
     */
    public static String forURL(String aText)
    {
        String result = null;
        try {
            result = URLEncoder.encode( aText, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported", e);
        }
        return result;
    }

    /**
     *  Escape characters for text/html Content.
     */
    public static String forHTMLTag(String aTagFragment) {
        final StringWriter result = new StringWriter();

        final StringCharacterIterator iterator = new StringCharacterIterator(aTagFragment);
        char character =  iterator.current();
        while (character != CharacterIterator.DONE ){
            if (character == '<') {
                result.write("&lt;");
            }
            else if (character == '>') {
                result.write("&gt;");
            }
            else if (character == '\"') {
                result.write("&quot;");
            }
            else if (character == '\'') {
                result.write("&#039;");
            }
            else if (character == '\\') {
                result.write("&#092;");
            }
            else if (character == '&') {
                result.write("&amp;");
            }
            else {
                //the char is not a special one
                //add it to the result as is
                result.write(character);
            }
            character = iterator.next();
        }
        return result.toString();
    }
}
