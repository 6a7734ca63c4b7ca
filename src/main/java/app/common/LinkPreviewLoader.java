/*
 * Finds the first URL in a piece of text, downloads that page on a background thread and reads a
 * title, description, site name and image from its meta tags for a preview. fetch stores the
 * callback, gives each request a fresh LinkPreviewData, cancels any earlier task and runs a
 * PreviewTask on a new pool. The task calls loadPreview, which relies on extractUrls,
 * extractCharset, parseMetaTags and extractHost. The listener gets onFinish before the background
 * work starts and onResult with the data after it ends.
 */
package app.common;

import android.os.AsyncTask;
import android.text.TextUtils;

import logging.Logger;
import app.R;
import config.ConfigReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class to handle url matchers from a string and produce metatags ready for presenting
 * such descriptions, title etc
 */
public class LinkPreviewLoader {

    private static final String logTag = "LinkPreviewLoader";
    private LinkPreviewData linkData;
    private PreviewTask currentTask;
    private LoadCallback listener;

    private final String httpPrefix = "http://";
    private final String httpsPrefix = "https://";
    private final String wwwPrefix = "www.";

    /**
     * Every pool that fetch creates is handed this same queue, so queued work is shared across
     * them.
     */
    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    private final static int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Gives 2 to 4 core threads: with 8 processors min(7, 4) = 4, and with 2 processors max(2, 1)
     * = 2.
     */
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    /**
     * With 8 processors this is 17.
     */
    private static final int maxPoolSize = cpuCount * 2 + 1;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private String extractHost(String url){
        if (url.startsWith(httpPrefix)) {
            url = url.substring(httpPrefix.length());
        } else if (url.startsWith(httpsPrefix)) {
            url = url.substring(httpsPrefix.length());
        }

        String host = "";
        for (int i = 0; i < url.length(); i++) {
            if (url.charAt(i) == '/') {
                break;
            }
            host += url.charAt(i);
        }
        return host;
    }

    /**
     * Collapses every run of whitespace, line breaks included, into one space and trims the ends;
     * null or empty input gives "", so callers can compare the result without a null check.
     */
    static String normalizeText(String input) {
        return TextUtils.isEmpty(input) ? "" : input.replaceAll("\\s+", " ").replace("\n", " ").replace("\r", " ").trim();
    }

    /**
     * Reads the charset parameter of a Content-Type value, so "text/html; charset=ISO-8859-1"
     * gives ISO-8859-1. The last charset token wins, and a missing header or parameter falls back
     * to UTF-8.
     */
    private String extractCharset(String contentType) {

        String encoding = "";

        if (!TextUtils.isEmpty(contentType)) {
            String tokens[] = contentType.split(";");
            for (String token : tokens) {
                token = token.trim();
                if (token.toLowerCase().startsWith("charset=")) {
                    encoding = token.substring("charset=".length());
                }
            }
        }

        if ("".equals(encoding)) {
            encoding = "UTF-8";
        }

        return encoding;
    }

    /**
     * Every key is seeded with "" so later get calls never return null. A tag only overwrites a
     * key when its content is non-empty, and tags are handled in page order, so the last non-empty
     * match for a key wins.
     */
    private HashMap<String, String> parseMetaTags(String html) {
        HashMap<String, String> tagList = new HashMap<>();

        tagList.put("url", "");
        tagList.put("title", "");
        tagList.put("description", "");
        tagList.put("image", "");
        tagList.put("site_name", "");

        // Captures the text inside each <meta ...> tag, in the order the tags appear.
        List<String> metaTags = RegexUtils.extractAllGroups(html, "<meta(.*?)>", 1);

        for (String metaTag : metaTags) {
            // check for og tags
            String tagLowerCase = metaTag.toLowerCase();
            // With this config flag on, plain name= tags are read as well. Because tags are
            // handled in page order, a name= tag and an og: tag for the same key compete, and
            // whichever comes later in the page wins.
            if (ConfigReader.getBoolean(R.bool.link_preview_to_use_more_than_og_tags)) {
                if (tagLowerCase.contains("name=\"url\"") || tagLowerCase.contains("name='url'")) {

                    putIfNotEmpty(tagList, "url", extractMetaContent(metaTag));

                } else if (tagLowerCase.contains("name=\"title\"") || tagLowerCase.contains("name='title'")) {

                    putIfNotEmpty(tagList, "title", extractMetaContent(metaTag));
                } else if (tagLowerCase.contains("name=\"description\"") || tagLowerCase.contains("name='description'")) {

                    putIfNotEmpty(tagList, "description", extractMetaContent(metaTag));
                } else if (tagLowerCase.contains("name=\"image\"") || tagLowerCase.contains("name='image'")) {

                    putIfNotEmpty(tagList, "image", extractMetaContent(metaTag));
                } else if (tagLowerCase.contains("name=\"site_name\"") || tagLowerCase.contains("name='site_name'")) {

                    putIfNotEmpty(tagList, "site_name", extractMetaContent(metaTag));
                }
            }
            // Attributes are matched on the lowercased tag with double or single quotes, but
            // extractMetaContent only reads a double-quoted content value.
            if (tagLowerCase.contains("property=\"og:url\"") || tagLowerCase.contains("property='og:url'")) {

                putIfNotEmpty(tagList, "url", extractMetaContent(metaTag));
                // A tag is counted for at most one og property, so the remaining checks are
                // skipped.
                continue;
            }

            if (tagLowerCase.contains("property=\"og:title\"") || tagLowerCase.contains("property='og:title'")) {

                putIfNotEmpty(tagList, "title", extractMetaContent(metaTag));
                continue;
            }

            if (tagLowerCase.contains("property=\"og:description\"") || tagLowerCase.contains("property='og:description'")) {

                putIfNotEmpty(tagList, "description", extractMetaContent(metaTag));
                continue;
            }

            if (tagLowerCase.contains("property=\"og:image\"") || tagLowerCase.contains("property='og:image'")) {

                putIfNotEmpty(tagList, "image", extractMetaContent(metaTag));
                continue;
            }

            if (tagLowerCase.contains("property=\"og:site_name\"") || tagLowerCase.contains("property='og:site_name'")) {

                putIfNotEmpty(tagList, "site_name", extractMetaContent(metaTag));
            }
        }


        return tagList;
    }

    private ArrayList<String> extractUrls(String text, int from) {

        ArrayList<String> urls = new ArrayList<>();

        if (text == null) {
            Logger.warn(logTag, "matches: given text is null");
            return urls;
        }

        // Invisible characters are removed first so they do not end up inside a URL part.
        String normalised = text.replaceAll("\u200b", "");
        normalised = normalised.replaceAll("\u200c", "");
        normalised = normalised.replaceAll("\u200c", "");
        normalised = normalised.replaceAll("\ufeff", "");

        String[] parts = normalised.split("\\s+");

        for (String part : parts) {
            if (part.startsWith(wwwPrefix)) {
                part = httpsPrefix + part;
            }
            try {
                URL url = new URL(part);
                urls.add(url.toString());
            } catch (Exception e) {
                Logger.error(logTag, "ERROR: " + e);
            }
            if (from == 1 && urls.size() > 0) {
                break;
            }
        }

        return urls;
    }

    /**
     * Returns the first double-quoted content value, so content="Hello" gives Hello.
     */
    private String extractMetaContent(String tag) {
        return RegexUtils.extractGroup(tag, "content=\"(.*?)\"", 1);
    }

    /**
     * A null or empty value leaves the seeded "" in place.
     */
    private void putIfNotEmpty(HashMap<String, String> map, String key, String value) {
        if (value != null && value.length() > 0) {
            map.put(key, value);
        }
    }

    /**
     * Each call replaces linkData and cancels the previous task. A cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so it does not report to the listener, and one still
     * running fills its own data, not the new one.
     */
    public void fetch(LoadCallback listener, String web) {
        this.listener = listener;
        // The new PreviewTask copies this field when it is constructed, so the field must be
        // assigned before the task is created below.
        this.linkData = new LinkPreviewData();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        currentTask = new PreviewTask();

        // A new pool is made on every call, with a 2-second keep-alive, and every such pool takes
        // work from the shared workQueue.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                2,
                keepAliveUnit,
                workQueue);

        currentTask.executeOnExecutor(threadPoolExecutor, web);
        // The task still runs; the executor's thread then ends instead of waiting for more.
        threadPoolExecutor.shutdown();

    }

    /**
     * Runs on the background thread; data[0] is the text to scan, and only the first URL found is
     * fetched. The preview goes into linkData, the fetch's own.
     */
    public void loadPreview(String[] data, LinkPreviewData linkData) {

        ArrayList<String> matched = extractUrls(data[0], 0);

        HttpURLConnection connection = null;
        StringBuilder response = new StringBuilder();

        // A null argument is replaced with a local object so the steps below can fill it without
        // null checks.
        if (linkData == null) {
            linkData = new LinkPreviewData();
        }

        if (matched.size() > 0) {

            try {
                linkData.setUrl(normalizeText(matched.get(0)));

                URL pageUrl = new URL(linkData.getUrl());
                connection = (HttpURLConnection) pageUrl.openConnection();
                // Only connecting is limited to 1500 ms; no read timeout is set here.
                connection.setConnectTimeout(1500);
                connection.setRequestProperty("User-Agent", "Mozilla");

                // getContentType opens the connection, so the charset is known before the body
                // stream is wrapped.
                String encoding = extractCharset(connection.getContentType());
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), encoding));
                String line;
                // Lines are joined without separators, so text that was split across lines runs
                // together.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();

                if (TextUtils.isEmpty(response)) {
                    // An empty body is routed into the failure handling in the catch block below.
                    throw new IOException("the url is empty");
                }

                // if there is a head tag, then get the linkData only from the head,
                // otherwise let's try with everything

                if (response.indexOf("<head>") == -1) {
                    linkData.setHtml(normalizeText(response.toString()));
                } else {
                    // Takes the text from the first <head> to the end of the last </head>. The
                    // match is case-sensitive, so <HEAD> or <head lang=...> sends the page down
                    // the whole-page branch above.
                    linkData.setHtml(normalizeText(response.substring(response.indexOf("<head>"), response.lastIndexOf("</head>") + "</head>".length())));
                }

                // parse meta tags
                HashMap<String, String> meta = parseMetaTags(linkData.getHtml());
                linkData.setMeta(meta);

                // parseMetaTags seeds every key, so these values are non-null for the equals and
                // replaceAll calls below.
                linkData.setTitle(meta.get("title"));
                linkData.setDescription(meta.get("description"));
                linkData.setSiteName(meta.get("site_name"));

                // if there is no title, get the <title>
                if (linkData.getTitle().equals("")) {
                    // Group 2 is the text between the title tags, so <title>News</title> gives
                    // News.
                    String title = RegexUtils.extractGroup(linkData.getHtml(), "<title(.*?)>(.*?)</title>", 2);
                    if (!title.equals("")) {
                        linkData.setTitle(title);
                    }
                }

                // clean scripts from description fields
                linkData.setDescription(linkData.getDescription().replaceAll("<script(.*?)>(.*?)</script>", ""));

                // use the meta image if there is one
                if (!meta.get("image").equals("")) {
                    // Without a meta image, imageUrl keeps its "" default.
                    linkData.setImageUrl(meta.get("image"));
                }

                linkData.setSuccess(true);

            } catch (Exception e) {
                // Any failure, whether connecting, reading, an unknown charset or an empty body,
                // leaves success false and html "". The url already set stays, so the block after
                // the try still derives cleanUrl and the domain.
                linkData.setSuccess(false);
                linkData.setCleanUrl("");
                linkData.setHtml("");
                Logger.warn(logTag, "url error: " + e);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            // With no URL in the text, url becomes "" and the block below is skipped.
            linkData.setUrl("");
        }

        if (!TextUtils.isEmpty(linkData.getUrl())) {
            String[] tokens = linkData.getUrl().split("&");
            linkData.setCleanUrl(tokens[0]);
            linkData.setDomain(extractHost(linkData.getUrl()));
            linkData.setDescription(linkData.getDescription());
            linkData.setSiteName(linkData.getSiteName());
        }
    }

    /**
     * Carries the data object of the fetch that created it, runs loadPreview off the main thread
     * and reports through the loader's listener field as it is at callback time.
     */
    public class PreviewTask extends AsyncTask<String, Void, Void> {

        // The data of the fetch that made this task.
        private final LinkPreviewData linkData = LinkPreviewLoader.this.linkData;

        PreviewTask() {}

        @Override
        protected Void doInBackground(String... data) {

            loadPreview(data, linkData);

            return null;
        }

        public boolean isEmptyPreview() {
            // Also true when no URL was found, because the html is then still null and
            // normalizeText turns it into "".
            return !linkData.isSuccess() && normalizeText(linkData.getHtml()).equals("");
        }

        @Override
        protected void onPostExecute(Void result) {
            if (listener != null) {
                listener.onResult(linkData, isEmptyPreview());
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // onFinish fires before the background work starts, not after it.
            if (listener != null) {
                listener.onFinish();
            }
            super.onPreExecute();
        }

    }
}
