package com.prilano.sport.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils
{
    public final static Uri stringToAndroidUri(String uri)
    {
        return Uri.parse(uri);
    }

    public final static URI stringToJavaUri(String uriString) throws URISyntaxException
    {
        Uri uri = stringToAndroidUri(uriString);
        String scheme = uri.getScheme();

        String fragment = uri.getFragment();
        if (uri.isOpaque())
        {
            // An opaque URI such as a mailto: address has no authority or path, so only its
            // scheme-specific part is kept.
            return new URI(scheme, uri.getSchemeSpecificPart(), fragment);
        }
        else
        {
            // The multi-part URI constructor quotes illegal characters, so decoded parts from the
            // Android Uri are passed in.
            return new URI(scheme, uri.getAuthority(), uri.getPath(), uri.getQuery(), fragment);
        }
    }

    public final static Uri resolveUri(Uri baseUri, String uriString)
    {
        Uri relative = stringToAndroidUri(uriString);
        Uri result;
        if (relative.isAbsolute())
        {
            result = relative;
        }
        else
        {
            Uri.Builder uriBuilder = baseUri.buildUpon();
            uriBuilder.appendEncodedPath(relative.getEncodedPath());

            String fragment = relative.getEncodedFragment();

            // For file base URIs the raw string is appended as-is unless it ends in .pdf followed
            // by # and digits, a page fragment that must stay a fragment and not become part of
            // the file name.
            if (baseUri.getScheme().equalsIgnoreCase("file") && (fragment == null || !uriString.matches("^.*.[pP][dD][fF]#[0-9]+$")))
            {
                result = Uri.withAppendedPath(baseUri, uriString);
            }
            else
            {
                // Only the fragment and query of the relative URI are carried over; the base's own
                // query is overwritten when the relative one has a query.
                if (fragment != null)
                {
                    uriBuilder.encodedFragment(fragment);
                }
                String query = relative.getEncodedQuery();
                if (query != null)
                {
                    uriBuilder.encodedQuery(query);
                }
                result = uriBuilder.build();
            }
        }
        return result;
    }

    /**
     * Returns the file corresponding to the specified URI.
     * <p>
     * The {@code uri} argument must be an absolute, valid URI that uses the {@code file:} scheme and as a result represents a supported file path.
     * </p>
     * 
     * @param uri an absolute, valid URI that uses the {@code file:} scheme and which is supported.
     * @return the file corresponding to the specified URI - not null
     * @throws NullPointerException if the {@code uri} argument is {@code null}
     * @throws IllegalArgumentException if the {@code uri} argument is not valid
     */
    public static File fileFromUri(final Uri uri)
    {
        if (uri == null)
        {
            throw new NullPointerException("URI must not be null.");
        }
        if (uri.isRelative() || !isFileUri(uri))
        {
            throw new IllegalArgumentException("The URI must be an absolute file URI.");
        }
        return new File(uri.getPath());
    }

    /**
     * Returns whether the specified URI represents a file.
     * 
     * @param uri
     * @return true if the URI represents a file otherwise false.
     */
    public static boolean isFileUri(final Uri uri)
    {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Returns whether the specified URI represents an HTTP or HTTPS URI.
     * 
     * @param uri
     * @return true if the URI represents an HTTP or HTTPS URI.
     */
    public static boolean isHttpUri(final Uri uri)
    {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Returns whether the specified URI represents a file that exists, or an HTTP or HTTPS URI that we are confident we can resolve.
     * 
     * @return true if the URI represents a file that exists, or an HTTP or HTTPS URI that we are confident we can resolve.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)
    {
        // Non-file URIs other than http(s) always count as resolvable; http(s) depends only on
        // being online.
        return (isFileUri(uri) && fileFromUri(uri).exists()) || 
            (!isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline()));
    }
    
    public static boolean isUriValid(String uriString)
    {
        boolean isUriValid = false;
        if (!Strings.isNullOrEmpty(uriString))
        {
            Uri uri = UriUtils.stringToAndroidUri(uriString);
            // A string with no scheme, such as a bare path, is not valid.
            isUriValid = (uri != null && uri.getScheme() != null);
        }
        return isUriValid;
    }

    public static boolean isFileUriValid(String uriString)
    {
        boolean isUriValid = false;
        if (!Strings.isNullOrEmpty(uriString))
        {
            try
            {
                // fileFromUri throws for relative or non-file URIs; the catch turns that into
                // false.
                File fileFromUri = UriUtils.fileFromUri(UriUtils.stringToAndroidUri(uriString));
                isUriValid = (fileFromUri != null);
            }
            catch (Exception exception)
            {
                // a URI that can't be turned into a file counts as not valid
            }
        }
        return isUriValid;
    }

    public static String combinePathParts(String first, String second)
    {
        String combined;

        // Examples: "a/" + "b" and "a" + "/b" give "a/b"; "a/" + "/b" drops one slash; "a" + "b"
        // adds one. Null arguments throw.
        if (first.endsWith("/") && !second.startsWith("/") || !first.endsWith("/") && second.startsWith("/"))
        {
            combined = first + second;
        }
        else if (first.endsWith("/") && second.startsWith("/"))
        {
            combined = first + second.substring(1);
        }
        else
        {
            combined = first + "/" + second;
        }

        return combined;
    }

    public static String getMimeType(Uri uri)
    {
        String mimeType = null;
        // Returns null when the URL has no recognizable extension or the type is unknown.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }

        return mimeType;
    }
}
