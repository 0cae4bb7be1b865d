/*
 * Finds an article's large images off the main thread and hands their URLs to a listener.
 * getImages starts an AsyncTask whose background step fetches the page and runs boilerpipe's
 * ImageExtractor over the ArticleExtractor result. Its post step runs on the main thread: it
 * sorts, normalises and filters the images, then calls ImagesListener.onReady. The task is
 * returned so the caller can cancel it.
 */
package mobi.ixlarel.headlines.extractor;

import android.os.AsyncTask;

import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.Image;
import de.l3s.boilerpipe.extractors.ArticleExtractor;
import de.l3s.boilerpipe.extractors.CommonExtractors;
import de.l3s.boilerpipe.sax.ImageExtractor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.SAXException;

public class Boilerpipe {

    public interface ImagesListener {
        void onReady(List<String> images);
    }

    public static AsyncTask getImages(String url, ImagesListener listener) {
        AsyncTask<String, Void, List<Image>> task = new AsyncTask<String, Void, List<Image>>() {

            @Override
            protected List<Image> doInBackground(String... params) {

                // Starts empty, so a bad URL or a fetch or parse error still yields an empty list,
                // and the listener then gets no URLs.
                List<Image> imageList = new ArrayList<>();
                try {

                    ArticleExtractor articleExtractor = CommonExtractors.ARTICLE_EXTRACTOR;
                    imageList = ImageExtractor.INSTANCE.process(new URL(params[0]), articleExtractor);

                } catch (BoilerpipeProcessingException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return imageList;
            }

            @Override
            protected void onPostExecute(List<Image> imageList) {
                super.onPostExecute(imageList);

                if (isCancelled()) {
                    return;
                }

                // Sorts by Image's own natural ordering, so the listener receives the URLs in that
                // order.
                Collections.sort(imageList);

                List<String> images = new ArrayList<>();

                for (Image image : imageList) {
                    String src = image.getSrc();
                    if (src.startsWith("//")) {
                        src = "https:" + src;
                    }
                    // Images with no width, or a width that is not a plain decimal integer such as
                    // "100%", are skipped.
                    if (!images.contains(src) && image.getWidth() != null && image.getWidth().matches("\\d{1,9}") && Integer.valueOf(image.getWidth()) > 200) {
                        // A width of "640" passes while "200" fails, since the test is strictly
                        // greater than 200; the 1 to 9 digit pattern keeps Integer.valueOf within
                        // int range.
                        images.add(src);
                    }
                }
                listener.onReady(images);
            }
        };

        task.execute(url);
        return task;
    }
}
