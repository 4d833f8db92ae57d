package io.summa.coligo.grid.utils;

public class UrlUtils {

    private UrlUtils() {
        //no-op
    }

    public static String getHostname(String url) {
        if (url.contains("//")) {
            String[] ipAndPort = url.split("//");
            if (ipAndPort.length > 1) {
                url = ipAndPort[1];
                if (url.contains("/")) {
                    url = url.substring(0, url.indexOf('/'));
                }
                if (url.contains(":")) {
                    ipAndPort = url.split(":");
                    if (ipAndPort.length > 0) {
                        url = ipAndPort[0];
                    }
                }
            }
        }
        return url;
    }

}
