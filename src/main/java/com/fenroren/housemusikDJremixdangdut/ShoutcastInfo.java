package com.fenroren.housemusikDJremixdangdut;

/**
 * The status of a Shoutcast-style stream server, as given by its /7.html page: a body of
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class ShoutcastInfo {
    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    /** 1 when the server is online, 0 when offline. */
    public int status;

    public int currentListeners;

    public int peakListeners;

    public int maxListeners;

    public int uniqueListeners;

    /** In kbit/s. */
    public int bitrate;

    private String songTitle = "";

    /** Never null; "" for none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared "no metadata" value; callers compare it by reference. */
    static ShoutcastInfo none() {
        return NONE;
    }

    /**
     * Parses the page; the song title is everything after the sixth comma, so it may hold commas.
     * A body without the seven fields gives none().
     */
    static ShoutcastInfo parse(String body) {
        if (body == null)
            return NONE;
        String text = body;
        int start = text.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            text = text.substring(start + "<body>".length());
            int end = text.toLowerCase().indexOf("</body>");
            if (end >= 0)
                text = text.substring(0, end);
        }
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return NONE;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return NONE;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
