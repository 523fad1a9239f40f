package com.talnora.android.followme.Template;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page with named places, written {$NAME}, that values are assigned to.
 */
public class Template {
    private static final Pattern PLACE = Pattern.compile("\\{\\$([A-Z]+)\\}");
    private final String text;
    private final Map<String, String> values = new HashMap<String, String>();

    public Template(String text) {
        this.text = text;
    }

    /** Sets the value of the place NAME; a later assign replaces an earlier one. */
    public void assign(String name, String value) {
        values.put(name, value);
    }

    /** The page with each place replaced by its value, or by nothing where none is assigned. */
    public String render() {
        Matcher m = PLACE.matcher(text);
        StringBuilder page = new StringBuilder();
        while (m.find()) {
            String value = values.get(m.group(1));
            m.appendReplacement(page, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(page);
        return page.toString();
    }
}
