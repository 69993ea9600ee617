package com.talnora.android.followme.Template;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTML template of named blocks, <!-- BEGIN: name --> ... <!-- END: name -->, nested and named
 * by dots (main, main.section, main.section.show). parse(block) fills the block's variables, such
 * as {TITLE}, with their assigned values and appends the result into its parent where the block
 * stands; out() gives the parsed main block.
 */
public class Template {
    private static final Pattern BLOCK = Pattern.compile("<!-- BEGIN: (\\w+) -->(.*?)<!-- END: \\1 -->", Pattern.DOTALL);
    private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.]+)\\}");

    private final Map<String, String> blocks = new HashMap<String, String>();
    private final Map<String, StringBuilder> parsed = new HashMap<String, StringBuilder>();
    private final Map<String, String> variables = new HashMap<String, String>();

    public Template(String text) {
        readBlocks(null, text);
    }

    /**
     * Stores each block of text under its full name, with a {full.name} mark where a sub-block
     * stands, and returns the text with such marks.
     */
    private String readBlocks(String parent, String text) {
        Matcher m = BLOCK.matcher(text);
        StringBuffer rest = new StringBuffer();
        while (m.find()) {
            String name = parent == null ? m.group(1) : parent + "." + m.group(1);
            blocks.put(name, readBlocks(name, m.group(2)));
            m.appendReplacement(rest, Matcher.quoteReplacement("{" + name + "}"));
        }
        m.appendTail(rest);
        return rest.toString();
    }

    public void assign(String name, String value) {
        variables.put(name, value);
    }

    public void parse(String block) {
        String text = blocks.get(block);
        if (text == null) {
            throw new IllegalArgumentException("No block " + block);
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (blocks.containsKey(name)) {
                // A parsed sub-block is taken into this one, and starts empty again
                StringBuilder sub = parsed.remove(name);
                value = sub != null ? sub.toString() : "";
            } else {
                value = variables.get(name);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : ""));
        }
        m.appendTail(out);
        if (!parsed.containsKey(block)) {
            parsed.put(block, new StringBuilder());
        }
        parsed.get(block).append(out);
    }

    public String out() {
        StringBuilder main = parsed.get("main");
        return main != null ? main.toString() : "";
    }
}
