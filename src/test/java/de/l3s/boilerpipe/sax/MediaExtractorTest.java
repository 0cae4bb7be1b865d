/*
 * Checks MediaExtractor against one fixed news page, given both as an HTML string and as a URL
 * served by TestSupport.serve. The page has images and iframes in the navigation, in the body,
 * inside a script string, inside noscript and in the footer. The expected list keeps only the body
 * image and the two embedded videos, in page order. A second test plugs in an extractor whose
 * process always throws and expects a null result instead of an exception.
 */
package de.l3s.boilerpipe.sax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.Image;
import de.l3s.boilerpipe.document.Media;
import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.document.Video;
import de.l3s.boilerpipe.extractors.ArticleExtractor;
import de.l3s.boilerpipe.extractors.ExtractorBase;

import mobi.ixlarel.headlines.TestSupport;

import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaExtractorTest {

    private static final String PAGE = "<html><head><title>Storm</title><script>var s = '<img src=\"http://m/script.png\">';</script></head><body>"
            + "<div><a href='/'>Home</a> <img src='http://m/logo.png'> <a href='/w'>World</a></div><div>"
            + "<p>A storm moved over the coast on Monday night, bringing strong winds, heavy rain and high waves to towns along the shore.</p>"
            + "<img src='http://m/one.png' width='400'><iframe src='https://www.youtube.com/embed/abc123'></iframe>"
            + "<noscript><img src='http://m/noscript.png'></noscript>"
            + "<p>Emergency crews cleared fallen trees from main roads overnight, and most power lines were repaired by the next morning.</p>"
            + "<iframe src='https://player.vimeo.com/video/98765'></iframe>"
            + "<p>The weather service expects calmer conditions for the rest of the week, with sunshine returning by Thursday afternoon.</p>"
            + "</div><div>Copyright 2026 <img src='http://m/footer.png'></div></body></html>";

    private static List<String> urls(List<Media> media) {
        List<String> urls = new ArrayList<>();
        for (Media item : media) {
            // Maps each Media to the one URL the assertion compares: the source of an Image,
            // otherwise the origin URL of a Video. Any other Media subtype would fail the cast.
            urls.add(item instanceof Image ? ((Image) item).getSrc() : ((Video) item).getOriginUrl());
        }
        return urls;
    }

    @Test
    public void findsTheContentPartsImagesAndVideosInPageOrder() throws Exception {
        // The embed iframes are expected back as watch-page URLs. The YouTube embed id abc123
        // becomes a watch?v=abc123 URL, and the Vimeo player path becomes a plain vimeo.com path.
        List<String> expected = Arrays.asList("http://m/one.png", "http://www.youtube.com/watch?v=abc123", "http://vimeo.com/98765");

        assertEquals(expected, urls(MediaExtractor.INSTANCE.process(PAGE, ArticleExtractor.INSTANCE)));
        // The same page served over HTTP must give the same list, so the URL and string entry
        // points are held to one result.
        String base = TestSupport.serve(Collections.singletonMap("/storm", PAGE));
        assertEquals(expected, urls(MediaExtractor.INSTANCE.process(new URL(base + "/storm"), ArticleExtractor.INSTANCE)));
    }

    @Test
    public void extractorFailureGivesNull() {
        // The anonymous extractor fails on every document, and the assertion expects process to
        // turn that failure into a null return.
        assertNull(MediaExtractor.INSTANCE.process(PAGE, new ExtractorBase() {
            @Override
            public boolean process(TextDocument doc) throws BoilerpipeProcessingException {
                throw new BoilerpipeProcessingException("cannot classify");
            }
        }));
    }
}
