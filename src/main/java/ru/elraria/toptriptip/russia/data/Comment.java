/*
 * Plain holder for one comment with public mutable fields: the author's display name and image
 * URL, the text, a timestamp string, two flags, a client id and positive and negative counts.
 */
package ru.elraria.toptriptip.russia.data;

public class Comment {

    public String displayName;
    public String imageURL;
    public int id;
    public String marked_as;
    public String content;
    public boolean isComplainted;
    public boolean isRepying;
    public String timeStamp;
    public int clientId;
    public int positiveCount;
    public int negativeCount;

}
