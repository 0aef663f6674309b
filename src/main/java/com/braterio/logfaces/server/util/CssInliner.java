package com.braterio.logfaces.server.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Copies stylesheet rules into the style attribute of every element they match.
 */
class CssInliner {

    final MailRenderer mailRenderer;

    CssInliner(MailRenderer mailRenderer) {
        this.mailRenderer = mailRenderer;
    }

    public static String inlineStyles(String html, String css) {

        Document doc = Jsoup.parse(html);

        // 1. Parse CSS Rules
        // split CSS into [Selector] {[Rules]}
        String[] rules = css.split("}");

        for (String rule : rules) {
            if (!rule.contains("{")) continue;

            String[] parts = rule.split("\\{", 2);
            if (parts.length < 2) continue;

            String selector = parts[0].trim();
            String declarations = parts[1].trim();

            if (selector.isEmpty() || declarations.isEmpty()) continue;

            // 2. Handle comma-separated selectors (e.g., "h1, h2")
            for (String s : selector.split(",")) {
                String sel = s.trim();
                Elements elements;
                try {
                    // Selectors jsoup cannot parse are skipped instead of failing the whole
                    // stylesheet.
                    elements = doc.select(sel);
                } catch (Exception e) {
                    continue; // skip selectors that can't be parsed
                }

                for (Element element : elements) {
                    // Rules are applied in file order. A later rule overrides an earlier one for
                    // the same property regardless of selector specificity.
                    mergeStyle(element, declarations);
                }
            }
        }

        // return the whole document html
        return doc.html();
    }

    /**
     * Inline style is parsed first, then the rule, so rule values win and first-seen property
     * order is kept. For example, "color: red" merged with "color: blue; margin: 0" gives "color:
     * blue; margin: 0;".
     */
    private static void mergeStyle(Element element, String newStyles) {

        // Map to store existing styles (Property -> Value)
        Map<String, String> styleMap = new LinkedHashMap<>();

        // 1. Parse existing inline styles first
        String existingStyle = element.attr("style");
        parseStyleInto(existingStyle, styleMap);

        // 2. Parse the new CSS rule and add to map
        parseStyleInto(newStyles, styleMap);

        // 3. Reconstruct the style string
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : styleMap.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("; ");
        }

        element.attr("style", sb.toString().trim());
    }

    private static void parseStyleInto(String styles, Map<String, String> targetMap) {

        if (styles == null) return;

        String[] decls = styles.split(";");
        for (String decl : decls) {
            // Split by the first colon only
            if (decl.contains(":")) {
                // The limit of 2 keeps colons inside values, as in "url(a:b)".
                String[] kv = decl.split(":", 2);
                String prop = kv[0].trim();
                String val = kv[1].trim();

                // later declarations overwrite earlier ones
                if (!prop.isEmpty() && !val.isEmpty()) {
                    targetMap.put(prop, val);
                }
            }
        }
    }

}
