/*
 * Replacement for the Goose article extractor (not served): the extracted article.
 */
package me.angrybyte.goose;

public class Article {

    private final String _cleanedArticleText;

    Article(String cleanedArticleText) {
        _cleanedArticleText = cleanedArticleText;
    }

    /** The article's paragraphs separated by blank lines, or null when none was found. */
    public String getCleanedArticleText() {
        return _cleanedArticleText;
    }
}
