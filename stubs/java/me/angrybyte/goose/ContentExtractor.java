/*
 * Replacement for the Goose article extractor (not served): fetches the page with jsoup and takes
 * as the article the element whose paragraphs hold the most text.
 */
package me.angrybyte.goose;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ContentExtractor {

    private final Configuration _config;

    public ContentExtractor(Configuration config) {
        _config = config;
    }

    /** Never null; on a fetch error or a page without paragraphs the text is null. */
    public Article extractContent(String url, boolean processImages) {
        try {
            Map<Element, Integer> textLengths = new HashMap<>();
            Element best = null;
            for (Element paragraph : Jsoup.connect(url).get().select("p")) {
                Element parent = paragraph.parent();
                int length = textLengths.getOrDefault(parent, 0) + paragraph.text().length();
                textLengths.put(parent, length);
                if (best == null || length > textLengths.get(best)) {
                    best = parent;
                }
            }
            if (best == null) {
                return new Article(null);
            }
            StringBuilder text = new StringBuilder();
            for (Element paragraph : best.select("> p")) {
                if (!paragraph.text().trim().isEmpty()) {
                    text.append(text.length() > 0 ? "\n\n" : "").append(paragraph.text().trim());
                }
            }
            return new Article(text.toString());
        } catch (IOException e) {
            return new Article(null);
        }
    }
}
