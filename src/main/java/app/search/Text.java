/*
 * Helpers that clean, classify, resolve and cut apart URLs held in StringBuilder buffers, for code
 * that gathers links from pages. Most methods edit the caller's buffer in place and return that
 * same buffer, while extractPart and the getters built on it work on a copy. resolveLink turns a
 * raw link into an absolute one through entity decoding, candidate filtering and quote stripping.
 * normalizeUrl validates a url through prepareUrl's percent decoding and scheme repair, then a
 * java.net.URL parse. Loading the class runs a connectivity check and may create the shared SSL
 * context held in a static field.
 */
package app.search;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;

/**
 * This class Provides facility functions for processing html.
 */

public class Text extends TagBase {

    public static String browserCommand = "";
    public static String browserApplication = "";
    public static int browserType = 0;

    /**
     * Set once during class loading by initSslContext; it stays null when the connectivity check
     * fails or SSLContext.getInstance throws.
     */
    private static SSLContext sslContext = null;

    static {

        // Runs once when the class loads, so the first use of any member can trigger a host lookup
        // and the error dialog in checkConnection; the property below is set afterwards whether or
        // not the SSL setup succeeded.
        initSslContext();
        // java.protocol.handler.pkgs names package prefixes where java.net.URL looks for extra
        // protocol handlers before its built-in ones.
        System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl");
    }

    /**
     * Only parses; text without a known scheme makes the URL constructor throw
     * MalformedURLException, which normalizeUrl uses as its validity test.
     */
    public static URL toUrl(StringBuilder aUrl) throws MalformedURLException {

        return new URL(aUrl.toString());
    }

    public static StringBuilder getDirectory(StringBuilder aUrl, boolean includeSlash) {

        int secondSlash = aUrl.indexOf("/", aUrl.indexOf("https") == 0 ? 8 : 7);
        int questionMark = aUrl.indexOf("?");

        if (includeSlash) {

            StringBuilder path = null;

            if (secondSlash != -1) {

                if (questionMark > 0) {
                    path = new StringBuilder(aUrl.substring(0,
                            aUrl.lastIndexOf("/", questionMark) + 1));
                } else {
                    path = new StringBuilder(aUrl.substring(0,
                            aUrl.lastIndexOf("/") + 1));
                }
            } else {
                path = new StringBuilder(aUrl);
                path.append("/");
            }

            return path;
        }

        // Same cuts as above but ending before the last slash; a bare host comes back as an
        // unchanged copy.
        if (secondSlash != -1) {

            // Followed by some path and/or file.
            if (questionMark > 0) {
                return new StringBuilder(aUrl.substring(0,
                        aUrl.lastIndexOf("/", questionMark)));
            } else {
                return new StringBuilder(aUrl.substring(0, aUrl
                        .lastIndexOf("/")));
            }
        } else {
            // Not followed by a slash.
            return new StringBuilder(aUrl);
        }
    }

    public static StringBuilder getHostUrl(
            StringBuilder aUrl,
            boolean includeSlash) {

        if (includeSlash) {
            return extractPart(aUrl, 9);
        } else {
            return extractPart(aUrl, 10);
        }
    }

    public static boolean isHttpUrl(StringBuilder aUrl) {

        if (aUrl == null) {
            return false;
        }

        // Case-sensitive prefix test, so https also passes, while HTTP in capitals or a leading
        // space does not.
        if (aUrl.indexOf("http") == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static StringBuilder replaceBackslashes(StringBuilder aUrl) {

        return StringUtils.replaceAll(aUrl, "\\\\", "/");
    }

    // ******************** LINK UTILITIES ********************

    /**
     * The code responsible for retrieving links from websites needs this method
     * to handle relative links. In such cases it prepends the domain and
     * directory to form a complete url.
     */
    public StringBuilder resolveLink(
            StringBuilder aCurrentUrl,
            StringBuilder aDirectory,
            StringBuilder aLink,
            boolean reject) {

        String SLASH = "/";
        String DOUBLE_SLASH = "//";
        String BACK_1 = "../";

        // The untouched text is kept so links that fail the candidate test, or are empty after
        // quote stripping, are returned as they came in.
        String oldLink = aLink.toString();

        StringBuilder result = new StringBuilder(aLink);

        // Entities are decoded before the candidate test, so the rejection rules see the decoded
        // characters.
        decodeHtmlEntities(result);

        // reject turns on the stricter script-like filters in isLinkCandidate; quotes are still
        // present at this point, so they take part in those checks.
        if (!isLinkCandidate(result, reject)) {
            // Return old one.
            return new StringBuilder(oldLink);
        }

        // Quotes around the link are removed here and reapplied to the result.
        ValueHolder quote = new ValueHolder(" ");

        // stripQuotes overwrites the holder's initial space with the kind of quote removed, or
        // with an empty string when none was, so reapplyQuotes only wraps links that were quoted.
        stripQuotes(result, quote);

        if (result.length() == 0) {

            return reapplyQuotes(quote, new StringBuilder(oldLink));
        }

        // Convert to absolute if relative.
        StringBuilder lowered = StringUtils.lowerCase(result, true);

        if (lowered.indexOf("http://") == 0
                || lowered.indexOf("https://") == 0
                || lowered.indexOf("mailto:") == 0
                || lowered.indexOf("file://") == 0) {

            // It is already an absolute link.
            return reapplyQuotes(quote, result);
        }

        else if (result.indexOf(DOUBLE_SLASH) == 0) {
            // A protocol-relative link such as //h.org/x is given http: rather than the scheme of
            // the current page.
            result.insert(0, "http:");
        }

        else if (result.indexOf(SLASH) == 0) {

            result.insert(0, aCurrentUrl); // Relative to the root.
        }

        else if (result.indexOf(BACK_1) == 0) {

            StringBuilder workingPath = new StringBuilder(aDirectory);
            // headLimit is the slash after the host; directory levels are only removed to its
            // right, so climbing stops at the site root.
            int headLimit = workingPath.indexOf("/", workingPath.indexOf("https") == 0 ? 8 : 7);
            while (result.indexOf(BACK_1) == 0) {

                StringUtils.replaceFirst(result, BACK_1, "");
                int lastSlash = workingPath.lastIndexOf("/");

                if (lastSlash > headLimit) {
                    workingPath.replace(lastSlash, lastSlash + 1, "");
                    workingPath.replace(workingPath.lastIndexOf("/") + 1,
                            workingPath.length(), "");
                }
            }
            result.insert(0, workingPath);
        } else {
            // No leading slash case
            result.insert(0, aDirectory);
        }
        // Remove any ../ left in the url.
        if (result.indexOf(BACK_1) >= 0) {
            // A ../ in the middle of the link is deleted, not resolved against the segment before
            // it, so a/../b becomes a/b.
            StringUtils.replaceAll(result, BACK_1, "");
        }
        // We have the absolute path.
        return reapplyQuotes(quote, result);
    }

    /**
     * Normalizes the url in place; returns null if it is not a valid url.
     */
    public static StringBuilder normalizeUrl(StringBuilder aUrl) {

        // prepareUrl edits the caller's buffer before validation, so the buffer stays changed even
        // when null is returned; the parsed URL object is discarded and serves only as a check.
        try {
            prepareUrl(aUrl);
            toUrl(aUrl);
            return aUrl;
        } catch (MalformedURLException e) {

        }
        return null;
    }

    public static StringBuilder encodeSpaces(StringBuilder aString) {

        return StringUtils.replaceAll(aString, " ", "%20");
    }

    /**
     * Decodes a fixed list of percent codes in place rather than doing general decoding; the same
     * buffer is returned, and null comes back as null.
     */
    public static StringBuilder decodePercentEncoding(StringBuilder aUrl) {

        if (aUrl == null) {

            return aUrl;
        }

        // The index only moves when no listed code is found anywhere; after a replacement the
        // whole chain is tested again, so replacements repeat until none of the listed codes
        // remain.
        int percentMarkerIndex = aUrl.indexOf("%");

        while ((percentMarkerIndex = aUrl.indexOf("%", percentMarkerIndex))
                >= 0) {

            // There is a percent sign in the url string.

            if (aUrl.indexOf("%20") > 0) {

                // Each branch replaces every occurrence of one code, and each replacement shortens
                // the buffer by at least two characters, so the loop ends.
                StringUtils.replaceAll(aUrl, "%20", " ");
            } else if (aUrl.indexOf("%22") > 0) {

                StringUtils.replaceAll(aUrl, "%22", "\"");
            } else if (aUrl.indexOf("%23") > 0) {

                StringUtils.replaceAll(aUrl, "%23", "#");
            } else if (aUrl.indexOf("%24") > 0) {

                StringUtils.replaceAll(aUrl, "%24", "$");
            } else if (aUrl.indexOf("%25") > 0) {

                // Decoding %25 yields a new percent sign that later passes combine with the
                // following text, so x%252Fy becomes x%2Fy and then x/y.
                StringUtils.replaceAll(aUrl, "%25", "%");
            } else if (aUrl.indexOf("%26") > 0) {

                StringUtils.replaceAll(aUrl, "%26", "&");
            } else if (aUrl.indexOf("%252B") > 0) {

                StringUtils.replaceAll(aUrl, "%252B", "+");
            } else if (aUrl.indexOf("%252b") > 0) {

                StringUtils.replaceAll(aUrl, "%252b", "+");
            } else if (aUrl.indexOf("%2B") > 0) {

                StringUtils.replaceAll(aUrl, "%2B", "+");
            } else if (aUrl.indexOf("%2b") > 0) {

                StringUtils.replaceAll(aUrl, "%2b", "+");
            } else if (aUrl.indexOf("%252C") > 0) {

                StringUtils.replaceAll(aUrl, "%252C", ",");
            } else if (aUrl.indexOf("%252c") > 0) {

                StringUtils.replaceAll(aUrl, "%252c", ",");
            } else if (aUrl.indexOf("%2C") > 0) {

                StringUtils.replaceAll(aUrl, "%2C", ",");
            } else if (aUrl.indexOf("%2c") > 0) {

                StringUtils.replaceAll(aUrl, "%2c", ",");
            } else if (aUrl.indexOf("%2E") > 0) {

                StringUtils.replaceAll(aUrl, "%2E", ".");
            } else if (aUrl.indexOf("%2e") > 0) {

                StringUtils.replaceAll(aUrl, "%2e", ".");
            } else if (aUrl.indexOf("%252F") > 0) {

                StringUtils.replaceAll(aUrl, "%252F", "/");
            } else if (aUrl.indexOf("%252f") > 0) {

                StringUtils.replaceAll(aUrl, "%252f", "/");
            } else if (aUrl.indexOf("%2F") > 0) {

                StringUtils.replaceAll(aUrl, "%2F", "/");
            } else if (aUrl.indexOf("%2f") > 0) {

                StringUtils.replaceAll(aUrl, "%2f", "/");
            } else if (aUrl.indexOf("%253A") > 0) {

                StringUtils.replaceAll(aUrl, "%253A", ":");
            } else if (aUrl.indexOf("%253a") > 0) {

                StringUtils.replaceAll(aUrl, "%253a", ":");
            } else if (aUrl.indexOf("%3A") > 0) {

                StringUtils.replaceAll(aUrl, "%3A", ":");
            } else if (aUrl.indexOf("%3a") > 0) {

                StringUtils.replaceAll(aUrl, "%3a", ":");
            } else if (aUrl.indexOf("%253B") > 0) {

                StringUtils.replaceAll(aUrl, "%253B", ";");
            } else if (aUrl.indexOf("%253b") > 0) {

                StringUtils.replaceAll(aUrl, "%253b", ";");
            } else if (aUrl.indexOf("%3B") > 0) {

                StringUtils.replaceAll(aUrl, "%3B", ";");
            } else if (aUrl.indexOf("%3b") > 0) {

                StringUtils.replaceAll(aUrl, "%3b", ";");
            } else if (aUrl.indexOf("%253C") > 0) {

                StringUtils.replaceAll(aUrl, "%253C", "<");
            } else if (aUrl.indexOf("%253c") > 0) {

                StringUtils.replaceAll(aUrl, "%253c", "<");
            } else if (aUrl.indexOf("%3C") > 0) {

                StringUtils.replaceAll(aUrl, "%3C", "<");
            } else if (aUrl.indexOf("%3c") > 0) {

                StringUtils.replaceAll(aUrl, "%3c", "<");
            } else if (aUrl.indexOf("%253D") > 0) {

                StringUtils.replaceAll(aUrl, "%253D", "=");
            } else if (aUrl.indexOf("%253d") > 0) {

                StringUtils.replaceAll(aUrl, "%253d", "=");
            } else if (aUrl.indexOf("%3D") > 0) {

                StringUtils.replaceAll(aUrl, "%3D", "=");
            } else if (aUrl.indexOf("%3d") > 0) {

                StringUtils.replaceAll(aUrl, "%3d", "=");
            } else if (aUrl.indexOf("%253E") > 0) {

                StringUtils.replaceAll(aUrl, "%253E", ">");
            } else if (aUrl.indexOf("%253e") > 0) {

                StringUtils.replaceAll(aUrl, "%253e", ">");
            } else if (aUrl.indexOf("%3E") > 0) {

                StringUtils.replaceAll(aUrl, "%3E", ">");
            } else if (aUrl.indexOf("%3e") > 0) {

                StringUtils.replaceAll(aUrl, "%3e", ">");
            } else if (aUrl.indexOf("%253F") > 0) {

                StringUtils.replaceAll(aUrl, "%253F", "?");
            } else if (aUrl.indexOf("%253f") > 0) {

                StringUtils.replaceAll(aUrl, "%253f", "?");
            } else if (aUrl.indexOf("%3F") > 0) {

                StringUtils.replaceAll(aUrl, "%3F", "?");
            } else if (aUrl.indexOf("%3f") > 0) {

                StringUtils.replaceAll(aUrl, "%3f", "?");
            } else if (aUrl.indexOf("%40") > 0) {

                StringUtils.replaceAll(aUrl, "%40", "@");
            } else if (aUrl.indexOf("%60") > 0) {

                StringUtils.replaceAll(aUrl, "%60", "`");
            } else if (aUrl.indexOf("%255B") > 0) {

                StringUtils.replaceAll(aUrl, "%255B", "[");
            } else if (aUrl.indexOf("%255b") > 0) {

                StringUtils.replaceAll(aUrl, "%255b", "[");
            } else if (aUrl.indexOf("%5B") > 0) {

                StringUtils.replaceAll(aUrl, "%5B", "[");
            } else if (aUrl.indexOf("%5b") > 0) {

                StringUtils.replaceAll(aUrl, "%5b", "[");
            } else if (aUrl.indexOf("%255C") > 0) {

                StringUtils.replaceAll(aUrl, "%255C", "\\");
            } else if (aUrl.indexOf("%255c") > 0) {

                StringUtils.replaceAll(aUrl, "%255c", "\\");
            } else if (aUrl.indexOf("%5C") > 0) {

                StringUtils.replaceAll(aUrl, "%5C", "\\");
            } else if (aUrl.indexOf("%5c") > 0) {

                StringUtils.replaceAll(aUrl, "%5c", "\\");
            } else if (aUrl.indexOf("%255D") > 0) {

                StringUtils.replaceAll(aUrl, "%255D", "]");
            } else if (aUrl.indexOf("%255d") > 0) {

                StringUtils.replaceAll(aUrl, "%255d", "]");
            } else if (aUrl.indexOf("%5D") > 0) {

                StringUtils.replaceAll(aUrl, "%5D", "]");
            } else if (aUrl.indexOf("%5d") > 0) {

                StringUtils.replaceAll(aUrl, "%5d", "]");
            } else if (aUrl.indexOf("%255E") > 0) {

                StringUtils.replaceAll(aUrl, "%255E", "^");
            } else if (aUrl.indexOf("%255e") > 0) {

                StringUtils.replaceAll(aUrl, "%255e", "^");
            } else if (aUrl.indexOf("%5E") > 0) {

                StringUtils.replaceAll(aUrl, "%5E", "^");
            } else if (aUrl.indexOf("%5e") > 0) {

                StringUtils.replaceAll(aUrl, "%5e", "^");
            } else if (aUrl.indexOf("%257B") > 0) {

                StringUtils.replaceAll(aUrl, "%257B", "{");
            } else if (aUrl.indexOf("%257b") > 0) {

                StringUtils.replaceAll(aUrl, "%257b", "{");
            } else if (aUrl.indexOf("%7B") > 0) {

                StringUtils.replaceAll(aUrl, "%7B", "{");
            } else if (aUrl.indexOf("%7b") > 0) {

                StringUtils.replaceAll(aUrl, "%7b", "{");
            } else if (aUrl.indexOf("%257C") > 0) {

                StringUtils.replaceAll(aUrl, "%257C", "|");
            } else if (aUrl.indexOf("%257c") > 0) {

                StringUtils.replaceAll(aUrl, "%257c", "|");
            } else if (aUrl.indexOf("%7C") > 0) {

                StringUtils.replaceAll(aUrl, "%7C", "|");
            } else if (aUrl.indexOf("%7c") > 0) {

                StringUtils.replaceAll(aUrl, "%7c", "|");
            } else if (aUrl.indexOf("%257D") > 0) {

                StringUtils.replaceAll(aUrl, "%257D", "}");
            } else if (aUrl.indexOf("%257d") > 0) {

                StringUtils.replaceAll(aUrl, "%257d", "}");
            } else if (aUrl.indexOf("%7D") > 0) {

                StringUtils.replaceAll(aUrl, "%7D", "}");
            } else if (aUrl.indexOf("%7d") > 0) {

                StringUtils.replaceAll(aUrl, "%7d", "}");
            } else if (aUrl.indexOf("%257E") > 0) {

                StringUtils.replaceAll(aUrl, "%257E", "~");
            } else if (aUrl.indexOf("%257e") > 0) {

                StringUtils.replaceAll(aUrl, "%257e", "~");
            } else if (aUrl.indexOf("%7E") > 0) {

                StringUtils.replaceAll(aUrl, "%7E", "~");
            } else if (aUrl.indexOf("%7e") > 0) {

                StringUtils.replaceAll(aUrl, "%7e", "~");
            } else {

                // Nothing decoded here, move on to the next percent sign.
                percentMarkerIndex = aUrl.indexOf("%", percentMarkerIndex + 1);

                // There is still a percent sign in the url string.
                if ((percentMarkerIndex != -1)
                        && (percentMarkerIndex < aUrl.length())) {

                    continue;
                } else {
                    // Finish
                    break;
                }
            }
        }

        return aUrl;
    }

    /**
     * Encodes seven characters in place with lowercase hex digits, which decodePercentEncoding
     * also recognises; the percent sign itself is not among them, so the replacements do not feed
     * each other.
     */
    public static StringBuilder encodeUnsafeChars(StringBuilder aUrl) {

        if (aUrl == null) {

            return aUrl;
        } else {

            // Illegal characters.
            if (aUrl.indexOf("[") > 0) {

                StringUtils.replaceAll(aUrl, "[", "%5b");
            }

            if (aUrl.indexOf("]") > 0) {

                StringUtils.replaceAll(aUrl, "]", "%5d");
            }

            if (aUrl.indexOf("^") > 0) {

                StringUtils.replaceAll(aUrl, "^", "%5e");
            }

            if (aUrl.indexOf("{") > 0) {

                StringUtils.replaceAll(aUrl, "{", "%7b");
            }

            if (aUrl.indexOf("|") > 0) {

                StringUtils.replaceAll(aUrl, "|", "%7c");
            }

            if (aUrl.indexOf("}") > 0) {

                StringUtils.replaceAll(aUrl, "}", "%7d");
            }

            if (aUrl.indexOf("~") > 0) {

                StringUtils.replaceAll(aUrl, "~", "%7e");
            }

        }

        return aUrl;
    }

    public static StringBuilder decodeHtmlEntities(StringBuilder aBuffer) {

        // The span from an ampersand to the next semicolon, both included, is looked up whole in
        // entityMap, so unknown or overlong spans such as &a b; are left alone.
        int ampPosition = aBuffer.indexOf("&");
        int semicolonPosition = aBuffer.indexOf(";", ampPosition);

        while (ampPosition > -1 && semicolonPosition > -1) {

            String entity = aBuffer.substring(ampPosition, semicolonPosition + 1);
            String decodedValue = (String) entityMap.get(entity);

            if (decodedValue != null && decodedValue.length() > 0) {

                // Every occurrence of the entity is replaced at once, not only this one.
                StringUtils.replaceAll(aBuffer, entity, decodedValue);
            }

            // Scanning resumes one past the old ampersand, so a character decoded into that spot,
            // even another ampersand, is not decoded again.
            ampPosition = aBuffer.indexOf("&", ampPosition + 1);
            semicolonPosition = aBuffer.indexOf(";", ampPosition);

        }
        return aBuffer;
    }

    /**
     * Called by normalizeUrl; it mutates aUrl and throws MalformedURLException instead of
     * returning when the result lacks an http or https prefix or a dot.
     */
    public static StringBuilder prepareUrl(StringBuilder aUrl) throws MalformedURLException {

        decodePercentEncoding(aUrl);

        if (aUrl.indexOf("http/") == 0) {

            StringUtils.replaceFirst(aUrl, "http/", "http://");
        } else if (aUrl.indexOf("https/") == 0) {

            StringUtils.replaceFirst(aUrl, "https/", "https://");
        }

        else if (aUrl.indexOf("http://") == 0
                || aUrl.indexOf("https://") == 0
                || aUrl.indexOf("http:\\") == 0
                || aUrl.indexOf("https:\\") == 0) {
            // Fully formed.
        }

        else {
            // Set default as HTTP.

            aUrl.insert(0, "http://");
        }

        if ((aUrl.indexOf("http://") == 0
                || aUrl.indexOf("https://") == 0)
                && aUrl.indexOf(".") > 0) {

            return aUrl;
        } else {

            throw new MalformedURLException("Invalid URL");
        }
    }

    /**
     * Removes quote characters and stores the last kind found in the slot.
     */
    public static StringBuilder stripQuotes(StringBuilder buffer, ValueHolder quote) {

        // Removal goes in three passes, backslash-escaped quotes, then double quotes, then single
        // quotes, and out keeps the kind removed last, so text holding both double and single
        // quotes reports the single quote.
        String out = "";

        int quoteStart = buffer.indexOf("\\\"");

        if (quoteStart > -1) {
            StringUtils.replaceAll(buffer, "\\\"", "");
            out = "\\\"";
        }

        quoteStart = buffer.indexOf("\"");

        if (quoteStart > -1) {
            StringUtils.replaceAll(buffer, "\"", "");
            out = "\"";
        }

        quoteStart = buffer.indexOf("'");
        // The body runs at most once because of the break; the single call already removes every
        // single quote.
        while (quoteStart > -1) {

            StringUtils.replaceAll(buffer, "'", "");
            out = "'";
            break;
        }

        // Out quote to slot.
        if (quote != null) {
            quote.setValue(out);
        }

        // Trimming happens after removal, so whitespace that sat inside the quotes is cut too: ' a
        // ' becomes a.
        StringUtils.trimInPlace(buffer);

        return buffer;
    }

    /**
     * Surrounds the buffer with the quote stored in the slot, if any.
     */
    public static StringBuilder reapplyQuotes(ValueHolder quote, StringBuilder buffer) {

        // The holder must contain a String; stripQuotes stores an empty string when no quote was
        // found, which makes this a no-op. The same mark goes on both ends, so mixed quotes come
        // back as a matching pair.
        String quoteMark = (String) quote.getValue();

        if (quoteMark.length() > 0) {

            buffer.insert(0, quoteMark);
            buffer.insert(buffer.length(), quoteMark);
        }

        return buffer;
    }

    /**
     * Tells whether the buffer may be treated as a link.
     */
    public static boolean isLinkCandidate(StringBuilder buffer, boolean reject) {

        // Lower case and trim.
        String link = buffer.toString().toLowerCase().trim();

        if (nullWord.equals(link)) {

            return false;
        } else if (link.indexOf("file://") == 0) {

            return false;
        }

        if (reject) {
            int i = 0;
            // Rejects script member access such as this.href found anywhere in the lowercased
            // text, not only at its start.
            if (((i = link.indexOf("this")) >= 0)
                    && link.startsWith(".", i + 4)) {
                return false;
            }
            // Reject function calls.
            if (link.indexOf("()") >= 0) {
                return false;
            } // Reject "'param1','param2'" with individually quoted params.
            // This count and the checks below use the caller's buffer, not the lowercased copy; a
            // link wrapped in single quotes, as 'a.html', already counts two and is rejected.
            if (StringUtils.countToken(buffer, "'") >= 2) {
                return false;
            }

            // Reject a "+" that is not inside the query.
            int plusPosition = 0;

            // A plus is allowed only after a question mark: p?q=a+b passes, while a+b.html and
            // a+b?q do not.
            if ((plusPosition = buffer.indexOf("+"))
                    > -1) {
                if (((i = buffer.indexOf("?")) == -1)
                        || plusPosition < i) {
                    return false;
                }
            }
            // Reject \" quoted links.
            if (buffer.indexOf("\\\"") == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Ensure we are online.
     */
    public static boolean checkConnection(StringBuilder anHttp) {

        final String CONNECTION_ERROR = new String("Connection to Internet not available");

        // Only http addresses are checked.
        if (!emptyString.equals(anHttp) && anHttp.indexOf("http") != 0) {

            // Text that does not start with http reports success without any lookup.
            return true;
        }

        try {

            if (anHttp.length() > 0) {
                // Everything after the scheme, including any path or query, is handed to the
                // resolver.
                String urlPart = anHttp.substring(anHttp.indexOf("https") == 0 ? 8 : 7);
                InetAddress.getByName(urlPart);
            } else {
                InetAddress.getByName("www.microsoft.com");
            }

        } catch (Exception e) {
            // Any failure of the first lookup is retried against a second fixed host; only when
            // that also fails is the error shown and false returned.
            try {
                InetAddress.getByName("www.google.com");

            } catch (Exception ne) {

                Dialogs.showError(CONNECTION_ERROR);

                printException(ne);

                return false;

            } catch (ExceptionInInitializerError ne) {

                Dialogs.showError(CONNECTION_ERROR);

                printException(ne);

                return false;
            }
        } catch (ExceptionInInitializerError e) {

            // ExceptionInInitializerError is an Error, not an Exception, so it needs its own
            // handler to be reported the same way.
            Dialogs.showError(CONNECTION_ERROR);

            printException(e);

            return false;
        }

        return true;
    }

    private static void initSslContext() {

        // Called from the static initializer; when the check fails the context stays null.
        if (!checkConnection(emptyString)) {

            return;
        }

        try {

            // Default trust managers verify the server certificates.
            sslContext = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered; the SecureRandom seeds the
            // handshakes made with this context.
            sslContext.init(null, null, new SecureRandom());

        } catch (Exception e) {
            printException(e);

        } catch (ExceptionInInitializerError e) {

            printException(e);
        }
    }

    public static byte[] toNullTerminatedBytes(String text) {

        // One extra slot holds the zero terminator; each char is narrowed to its low eight bits,
        // so only characters up to 255 keep their value. Example: ab gives 97, 98, 0.
        byte[] bytes = new byte[text.length() + 1];

        for (int i = 0; i < text.length(); i++) {

            bytes[i] = (byte) text.charAt(i);
        }

        bytes[text.length()] = 0;

        return bytes;
    }

    public static String fromNullTerminatedBytes(byte[] bytes) {

        StringBuilder sb = new StringBuilder();

        // The last byte is taken as the terminator and skipped without checking that it is zero or
        // stopping at an earlier zero; an empty array yields an empty string.
        for (int i = 0; i < bytes.length - 1; i++) {
            try {

                // Masking with 0xFF turns negative bytes into chars 128 to 255, the inverse of the
                // narrowing in toNullTerminatedBytes.
                sb.append((char) (bytes[i] & 0xFF));
            } catch (Exception e) {
                printException(e);
            }

        }

        return sb.toString();
    }

    public static StringBuilder removeBlacklistedTerms(StringBuilder aPage) {

        // Each element of forbiddenChars must be a String; each is removed wherever it occurs, in
        // enumeration order, and double quotes are removed last.
        Enumeration forbidden = forbiddenChars.elements();

        while (forbidden.hasMoreElements()) {

            StringUtils.replaceAll(aPage, (String) forbidden.nextElement(), "");
        }

        StringUtils.replaceAll(aPage, "\"", "");

        return aPage;
    }

    /**
     * Returns a copy of the url reduced to the part selected by partType.
     */
    public static StringBuilder extractPart(StringBuilder url, int partType) {

        // Works on a copy, so the caller's url is not changed; an unknown partType returns that
        // copy as is.
        StringBuilder part = new StringBuilder(url);

        int marker = 7;

        int secondSlash = 0;
        int lastDelimeterPosition = 0;
        int questionPosition = 0;

        if (url.indexOf("https") == 0) {
            marker = 8;
        }
        switch (partType) {

            case 1: { // Without protocol and without the first slash.

                part.delete(0, marker);

                secondSlash = part.indexOf("/");
                if (secondSlash > 0) {
                    part.delete(secondSlash,
                            secondSlash + 1);
                }
                break;
            }

            case 2: { // Without the slash after the host.
                secondSlash = part.indexOf("/", marker);
                if (secondSlash > 0) {
                    part.delete(secondSlash,
                            secondSlash + 1);
                }
                break;
            }

            case 3: { // Without the first seven characters.

                // The cut is seven characters whatever the scheme, unlike the cases that use
                // marker.
                part.delete(0, 7);

                break;
            }

            case 4: { // Without parameters.

                questionPosition = part.indexOf("?");

                if (questionPosition > -1) {
                    part.delete(questionPosition,
                            part.length());
                }
                break;
            }

            case 5: { // Without protocol.

                part.delete(0, marker);
                break;
            }

            case 6: { // Without protocol and without a trailing slash.
                lastDelimeterPosition = part.lastIndexOf("/");
                if (lastDelimeterPosition + 1 == part.length()) {

                    part.delete(lastDelimeterPosition,
                            part.length()); // Exclusive
                    part.delete(0, marker);
                    break;
                }
                part.delete(0, marker);
                break;
            }

            case 7: { // Host after the first eleven characters.

                part.delete(0, 11);

                secondSlash = part.indexOf("/");
                if (secondSlash > 0) {

                    part.delete(secondSlash, part.length());
                }
                break;
            }

            case 8: { // Host name.
                part.delete(0, marker);

                secondSlash = part.indexOf("/");
                if (secondSlash > 0) {

                    part.delete(secondSlash, part.length());
                }
                break;
            }

            case 9: { // Entire host url with slash.
                secondSlash = part.indexOf("/", marker);
                if (secondSlash > 0) {
                    part.delete(secondSlash + 1,
                            part.length());
                }
                break;
            }

            case 10: { // Entire host url without slash.
                secondSlash = part.indexOf("/", marker);
                if (secondSlash > 0) {

                    part.delete(secondSlash,
                            part.length()); // Exclusive
                }
                break;
            }

            case 11: { // Host url and the first path segment.

                secondSlash = part.indexOf("/", part.indexOf("/", marker) + 1);
                if (secondSlash > 0) {

                    part.delete(secondSlash,
                            part.length()); // Exclusive
                }
                break;
            }

            default:
                break;
        }

        return part;
    }

    public static StringBuilder removePart(
            StringBuilder url,
            StringBuilder base,
            int partType) {

        int partPos = 0;
        // part comes from base, not url; each occurrence is deleted in place and the search
        // restarts from the start, so text joined by a deletion is removed as well.
        StringBuilder part = extractPart(base, partType);

        while ((partPos = url.indexOf(part.toString())) > -1) {

            url.delete(partPos, partPos + part.length());
        }
        return url;
    }

    /**
     * Cuts the last url out of the buffer and returns it normalized, or null.
     */
    static public StringBuilder extractUrl(StringBuilder aBuffer, int scope) {

        StringBuilder url = null;
        int start;

        // Whatever the scope, the buffer is cut from the match onward, so repeated calls take urls
        // from the end of the buffer backward.
        switch (scope) {
            case 2: {
                // Text after the last space, taken as a host.
                start = aBuffer.lastIndexOf(" ");

                if (start > -1) {
                    url = new StringBuilder("http://");
                    url.append(aBuffer.substring(start + 1));
                }

                break;
            }
            case 3: {
                // Last "http" up to the next space.
                start = aBuffer.lastIndexOf("http");

                if (start > -1) {
                    url = new StringBuilder(aBuffer.substring(start));
                    int spaceIndex = url.indexOf(" ");

                    if (spaceIndex > -1) {
                        url.delete(spaceIndex, url.length());
                    }
                }

                break;
            }
            case 4: {
                // Last "www" up to the next space.
                start = aBuffer.lastIndexOf("www");

                if (start > -1) {
                    url = new StringBuilder("http://");
                    url.append(aBuffer.substring(start));
                    int spaceIndex = url.indexOf(" ");

                    if (spaceIndex > -1) {
                        url.delete(spaceIndex, url.length());
                    }
                }

                break;
            }
            default: {
                // Everything from the last "http".
                start = aBuffer.lastIndexOf("http");
                if (start > -1) {

                    url = new StringBuilder(aBuffer.substring(start));
                }

                break;
            }
        }

        if (start > -1) {

            // Clear entry for next time.
            aBuffer.delete(start, aBuffer.length());
        }
        if (url != null) {

            // null comes back both when nothing matched and when the cut text is not a valid url,
            // and in the second case the buffer has still been shortened.
            url = normalizeUrl(url);
        }

        return url;
    }

    /**
     * Returns the normalized url found from the last http in aBuffer on, or aBuffer itself when
     * index is negative or normalization fails.
     */
    static public StringBuilder extractLastUrl(StringBuilder aBuffer, int index) {

        // index only acts as a switch; its value is not used otherwise.
        if (index > -1) {

            // A copy is worked on so the caller's buffer is returned untouched whenever
            // normalization fails.
            StringBuilder copy = new StringBuilder(aBuffer);
            // Keep the part from the last "http" on.
            copy.delete(0, copy.lastIndexOf("http"));
            ValueHolder quote = new ValueHolder(" ");
            // The quote kind is discarded; quotes are stripped only so they do not reach the url
            // check.
            stripQuotes(copy, quote);
            StringBuilder normalized = normalizeUrl(copy);
            if (normalized != null) {
                return normalized;
            }
        }
        return aBuffer;
    }
}
