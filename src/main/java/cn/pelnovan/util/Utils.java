/*
 * Holds two static helpers. One builds a client whose interceptor wraps every response body in a
 * counting source, so bytes are added to a shared counter as callers read them. The other pulls
 * the segment URIs out of playlist text.
 */
package cn.pelnovan.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Builds the OkHttp client that counts downloaded bytes, and reads the segment list of an M3U8 playlist.
 */
public class Utils {

    // 响应体读到的字节数都累加到downloadLength中
    public static OkHttpClient getClient(Proxy proxy, AtomicLong downloadLength) {
        return new OkHttpClient.Builder().proxy(proxy).addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            ResponseBody body = response.body();
            // A response with no body passes through uncounted.
            if (body == null) {
                return response;
            }
            ForwardingSource countingSource = new ForwardingSource(body.source()) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // Only positive reads count; the -1 returned at end of stream would lower the
                    // total.
                    if (read > 0) {
                        downloadLength.addAndGet(read);
                    }
                    return read;
                }
            };
            // The content type and length are kept, so callers still see the body's type and size.
            return response.newBuilder()
                    .body(ResponseBody.create(Okio.buffer(countingSource), body.contentType(), body.contentLength()))
                    .build();
        }).build();
    }

    // 按顺序返回每个#EXTINF之后的分片地址
    public static List<String> getVideoList(URL playlistUrl, String m3u8) throws MalformedURLException {
        List<String> videoList = new ArrayList<>();
        boolean segmentNext = false;
        // Splitting on \n and then trimming also handles \r\n line endings.
        for (String line : m3u8.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                segmentNext = true;
            } else if (segmentNext && !line.isEmpty() && !line.startsWith("#")) {
                // Blank lines and tags between #EXTINF and its URI are passed over, and the first
                // other line is taken. It is resolved against the playlist URL: a.ts is resolved
                // next to the playlist, /b.ts from the host root, and absolute URLs are kept.
                videoList.add(new URL(playlistUrl, line).toString());
                segmentNext = false;
            }
        }
        return videoList;
    }
}
