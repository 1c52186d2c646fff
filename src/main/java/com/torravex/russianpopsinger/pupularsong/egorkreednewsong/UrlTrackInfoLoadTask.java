package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast page 7.html on the stream's own server. The
 * page body is one line: current listeners, status (1 online), peak listeners, max listeners,
 * unique listeners, bitrate and the song, which may itself contain commas.
 */
public class UrlTrackInfoLoadTask extends TrackInfoLoadTask<String> {

    public interface TrackListener {
        void onTrackInfoLoaded(TrackInfo info);

        void onError(String html, int errorCode);
    }

    // The server sends the stream instead of the page to clients that do not look like a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36";
    private static final int TIMEOUT_MILLIS = 5000;
    // The page is short; a server that answers with audio instead is not read on and on.
    private static final int MAX_PAGE_CHARS = 4096;

    public UrlTrackInfoLoadTask(OnTrackInfoLoadListener listener) {
        super(listener);
    }

    /**
     * A page the server sent that is not a status page reports the URL as invalid, so the
     * activity does not fetch it again. A failed connection or another answer than 200 reports
     * nothing, so the next try fetches again. Both give TrackInfo.empty().
     */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        String page = null;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                    "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                page = readPage(connection);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        TrackInfo info = page != null ? parse(page) : null;
        if (page != null && info == null) {
            listener.onInvalidPage(url);
        }
        return info != null ? info : TrackInfo.empty();
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /**
     * Returns null when the text, with its HTML tags stripped, is not seven comma-separated values
     * led by six numbers. For example "12,1,40,100,9,128,A, B" gives the song "A, B".
     */
    static TrackInfo parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.song = values[6].trim();
        return info;
    }
}
