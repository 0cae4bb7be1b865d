/*
 * Holds one entity found in text: the matched text, its name, its type and a wiki link, all set
 * once by the constructor and read through getters.
 */
package mobi.ixlarel.headlines.object;

public class TextEntity
{
    String _text;
    String _name;
    String _type;
    String _wikiUrl;

    public String getText() { return _text; }
    public String getName() { return _name; }
    public String getWikiUrl() { return _wikiUrl; }
    public String getType() { return _type; }

    public TextEntity(String text, String name, String type, String wikiUrl)
    {
        _text = text;
        _name = name;
        _type = type;
        _wikiUrl = wikiUrl;
    }
}
