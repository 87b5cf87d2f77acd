/*
 * String constants for WAP and web content: query parameter separators for XHTML and WML, MIME
 * types with matching short type names for WML, XHTML and HTML, the WBMP image type, the form-post
 * content type, and default text and application encodings.
 */
package net.valrivan.wurml;

public abstract class WapConstants
{
    public static final String XHTML_PARAM_SEPARATOR = "&";
    /**
     * Inside WML markup a literal '&' must be written as an entity, so parameters are joined with
     * "&amp;".
     */
    public static final String WML_PARAM_SEPARATOR = "&amp;";
    public static final String WAP_PARAM_ASSIGN = "=";
    
    public static final String WML_TYPE = "wml";
    public static final String WML_MIME_TYPE = "text/vnd.wap.wml";
    
    public static final String XHTML_MIME_TYPE = "application/xhtml+xml";    
    public static final String XHTML_TYPE = "xhtml";

    public static final String HTML_MIME_TYPE = "text/html";    
    public static final String HTML_TYPE = "html";

    public static final String WML_IMAGE_TYPE = "image/vnd.wap.wbmp";
    
    public static final String POST_ENCODING = "application/x-www-form-urlencoded";
    
    public static final String DEFAULT_TEXT_ENCODING = "US-ASCII";
    public static final String DEFAULT_APPLICATION_ENCODING = "UTF-8";    
}
