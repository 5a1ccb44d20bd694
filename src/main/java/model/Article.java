/*
 * Holds one feed item as the parser reads it and as the list and article screens show it: title,
 * content HTML, image URL, MP3 URL, YouTube video id and link. Every field starts null and stays
 * null when the item lacks it, as ParsingRulesTest checks for url, image and mp3.
 */
package model;

public class Article {
    private String title;
    private String content;
    private String image;
    private String mp3;
    private String youtubeId;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMp3() {
        return mp3;
    }

    public void setMp3(String mp3) {
        this.mp3 = mp3;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
