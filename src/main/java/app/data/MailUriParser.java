/*
 * Splits a mailto: URI into its percent-decoded recipient and its query fields, keeping a literal
 * plus sign rather than turning it into a space. parse is the only way to build one, and the
 * getters then read the stored parts.
 */
package app.data;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The recipient and the header fields of a mailto: URI
 */
public class MailUriParser {

    private static final String SCHEME = "mailto:";

    private final String to;

    private final Map<String, String> parameters = new HashMap<>();

    private MailUriParser(String to) {
        this.to = to;
    }

    /**
     * Returns the parts of mailtoUri, or null unless it is a mailto: URI.
     */
    public static MailUriParser parse(String mailtoUri) {
        // The scheme is matched without regard to case, so "MAILTO:" is accepted too.
        if (!mailtoUri.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
            return null;
        }

        String rest = mailtoUri.substring(SCHEME.length());
        int query = rest.indexOf('?');
        // Everything before the first '?' is the recipient; with no '?', the whole rest is the
        // recipient.
        MailUriParser parser = new MailUriParser(decode(query < 0 ? rest : rest.substring(0, query)));

        if (query >= 0) {
            for (String field : rest.substring(query + 1).split("&")) {
                int equals = field.indexOf('=');
                // Fields with no '=' or with an empty name are dropped, a repeated name keeps its
                // last value, and names stay case-sensitive.
                if (equals > 0) {
                    parser.parameters.put(decode(field.substring(0, equals)), decode(field.substring(equals + 1)));
                }
            }
        }

        return parser;
    }

    /**
     * Returns the decoded recipient, or null when empty.
     */
    public String getTo() {
        return to.isEmpty() ? null : to;
    }

    /**
     * Returns the decoded value of the header field name, or null when absent.
     */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Decodes percent escapes. A "+" stays a plus, as in an address such as "a+b@example.com".
     */
    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

}
