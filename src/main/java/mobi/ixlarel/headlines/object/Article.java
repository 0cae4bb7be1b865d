/*
 * Turns one article's JSON into display-ready fields, all computed once in the constructor. The
 * title loses a trailing source name via removeSuffixSource, and the description is repaired or
 * blanked by convertCharsetWhenNeeded. The content loses its trailing character-count marker, and
 * the publish time becomes a relative elapsed string. A parse failure is only printed, leaving
 * that field and every later one unset; loadImage later uses the stored context to fetch the image
 * URL into a view.
 */
package mobi.ixlarel.headlines.object;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import mobi.ixlarel.library.core.util.DateTime;

import org.json.JSONException;
import org.json.JSONObject;

public class Article
{
    /**
     * Tried in this order; the first one that splits the title decides the result, so a hyphen
     * wins over any separator listed after it.
     */
    String[] titleSeparators = {"-", "–", "｜", "|", "│"};

    private Context _context;
    private String _title;
    private String _desc;
    private String _brief;
    private int _briefTotalChars;
    private String _url;
    private String _imgUrl;
    private String _elapsed;

    private String _jsonString;

    public String getTitle() { return _title; }
    public String getJsonString() { return _jsonString; }
    public String getDesc() { return _desc; }
    public String getBrief() { return _brief; }
    public int getBriefTotalChars() { return _briefTotalChars; }
    public String getUrl() { return _url; }
    public String getImageUrl() { return _imgUrl; }
    public String getElapsed() { return _elapsed; }

    public Article(Context context, String json)
    {
        _context = context;
        // The raw JSON is kept as given, so getJsonString returns it even when parsing below
        // fails.
        _jsonString = json;

        try
        {
            JSONObject article = new JSONObject(_jsonString);
            _title = removeSuffixSource(article.getString("title"));
            // A null description becomes an empty string before charset repair, so _desc is set
            // whenever this line runs.
            String desc = article.isNull("description")? "" : article.getString("description");
            _desc = convertCharsetWhenNeeded(desc);

            _brief = article.getString("content");
            if (_brief.endsWith(" chars]"))
            {
                // For content such as "abcdef [+12 chars]", "[+" is at index 7, so the count read
                // between it and " chars]" is 12. The brief becomes the first four characters,
                // "abcd", because the three characters before the marker are dropped as well.
                _briefTotalChars = Integer.valueOf(_brief.substring(_brief.lastIndexOf("[+") + 2, _brief.lastIndexOf(" chars]")));
                _brief = _brief.substring(0, _brief.lastIndexOf("[+")-3);
            }

            _url = article.getString("url");

            if (!article.isNull("urlToImage"))
            {
                _imgUrl = article.getString("urlToImage");
                _imgUrl = _imgUrl.startsWith("/") ? "http:" + _imgUrl : _imgUrl;
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);   // Z means GMT
            // The trailing Z is a literal in the pattern, so the zone is set to UTC before
            // parsing. The result is then reformatted in the device zone and read back with
            // DateTime.toDate, and the elapsed time is measured against now with one-second
            // resolution and abbreviated units.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = simpleDateFormat.parse(article.getString("publishedAt"));
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            String publishedAt = simpleDateFormat.format(date);
            Date publishedDate = DateTime.toDate(publishedAt, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            _elapsed = DateUtils.getRelativeTimeSpanString(publishedDate.getTime(), new Date().getTime(), 1000, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    public String removeSuffixSource(String title)
    {
        for (String splitter : titleSeparators)
        {
            if (title.contains(splitter))
            {
                // Quoting makes "|" split literally instead of acting as a regex alternation.
                String[] parts = title.split(Pattern.quote(splitter));
                // A title that only ends with the separator splits into one part, since trailing
                // empty strings are dropped, and the next separator is tried.
                if (parts.length>1)
                {
                    boolean keepAll = false;
                    for (int i=1; i<parts.length; i++)
                    {
                        if (parts[0].length()<parts[i].length())
                        {
                            keepAll = true;
                            break;
                        }
                    }

                    // With "Storm hits coast - Daily News", no later part is longer than the
                    // first, so "Storm hits coast " is returned with its trailing space kept. If
                    // any later part is longer, two parts keep the whole title, and three or more
                    // drop only the last part, rejoined with the bare separator.
                    if (keepAll)
                        return parts.length == 2?title:TextUtils.join(splitter, Arrays.copyOfRange(parts, 0, parts.length-1));
                    else
                        return parts[0];
                }
            }
        }
        return title;
    }

    public void loadImage(ImageView view)
    {
        Glide.with(_context).load(_imgUrl).into(view);
    }

    public static String convertCharsetWhenNeeded(String text)
    {
        try
        {
            int len = text.length();
            int len_a = text.replace("å", "").length();
            // Six or more "å" characters are taken as UTF-8 text that was decoded as Windows-1252;
            // encoding back to those bytes and decoding them as UTF-8 restores it. Five or fewer
            // leave the text alone.
            if (len - len_a > 5)
                return new String(text.getBytes("Windows-1252"), "UTF-8");

            int len_replacement = text.replace("\uFFFD", "").length();
            // More than five U+FFFD replacement characters make the text count as unrecoverable,
            // so an empty string is returned; this count is taken on the original text.
            if (len - len_replacement > 5)
                return "";
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return text;
    }
}
