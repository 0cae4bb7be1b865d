/*
 * Holds one video's id, title and thumbnail URL, set once by the constructor; the video list uses
 * the id for de-duplication and for the watch link.
 */
package mobi.ixlarel.headlines.object;

public class Video
{
    private String _videoId;
    private String _title;
    private String _imgUrl;

    public String getVideoId() { return _videoId; }
    public String getTitle() { return _title; }
    public String getImageUrl() { return _imgUrl; }

    public Video(String videoId, String title, String imgUrl)
    {
        _videoId = videoId;
        _title = title;
        _imgUrl = imgUrl;
    }
}
