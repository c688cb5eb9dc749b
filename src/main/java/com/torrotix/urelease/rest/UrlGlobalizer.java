package com.torrotix.urelease.rest;

import com.ibm.icu.text.IDNA;
import com.ibm.icu.text.StringPrepParseException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class will convert an Unicode URL into the respective ASCII
 *
 */
public class UrlGlobalizer
{
    
    /**
     * Return ASCII URL from an URL with unicode characters
     * @param url The URL
     * @return ASCII URL
     */
    public static String globalize (String url)
    {
        URL urlToGlobalize;
    
        try
        {
            urlToGlobalize = new URL(url);
            // Only the authority is passed through IDNA, with option flags 0. The protocol, path,
            // query and fragment are copied unchanged.
            String asciiAuthority = IDNA.convertIDNToASCII(urlToGlobalize.getAuthority(), 0).toString();
            
            url  = urlToGlobalize.getProtocol() + "://" + asciiAuthority + urlToGlobalize.getFile()
                    + (urlToGlobalize.getRef() == null ? "" : "#" + urlToGlobalize.getRef());
        } 
        catch (MalformedURLException ex) 
        {
            throw new RuntimeException("Malformed URL " + url + " for Integration Provider", ex);
        } 
        catch (StringPrepParseException ex) 
        {
            throw new RuntimeException("Can not convert the URL " + url + " from IDN to ASCII", ex);
        }
    
        return url;
    }
}
