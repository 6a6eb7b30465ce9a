package com.pritarex.hawksounds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page (7.html) of the server behind a live stream URL. An unusable page gives
 * TrackInfoResult.empty(), and the stream URL is reported to onBadHtml before onTrackInfo.
 */
final class StreamInfoTask extends InfoTask<String> {
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 5000;

    // Set in doInBackground and read in onPostExecute.
    private String url;

    StreamInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfoResult doInBackground(String... params) {
        url = params[0];
        TrackInfoResult result = null;
        HttpURLConnection connection = null;
        try {
            // Only the scheme, host and port of the stream URL are kept.
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // The server answers with the page rather than the audio only to browsers.
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = parse(read(connection.getInputStream()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result != null ? result : TrackInfoResult.empty();
    }

    @Override
    protected void onPostExecute(TrackInfoResult result) {
        if (result == TrackInfoResult.empty()) {
            listener.onBadHtml(url);
        }
        super.onPostExecute(result);
    }

    /**
     * The page body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE inside html and body tags. The song title may contain commas. Null when
     * the page has fewer than seven fields or a number does not parse.
     */
    static TrackInfoResult parse(String html) {
        if (html == null) {
            return null;
        }
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int serverStatus = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            return new TrackInfoResult(serverStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate, fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
        }
        return builder.toString();
    }
}
