/*
 * Checks how getVideoList resolves URIs and handles lines, using a playlist that mixes blank
 * lines, CRLF endings and a tag placed between #EXTINF and its URI.
 */
package cn.pelnovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void getVideoListResolvesSegmentsInPlaylistOrder() throws Exception {
        URL playlist = new URL("http://host/path/video.m3u8?token=1");
        // Mixes \n and \r\n endings and has a blank line and #EXT-X-BYTERANGE between the second
        // #EXTINF and /root/b.ts.
        String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n\n#EXTINF:10,\na.ts\n"
                + "#EXTINF:10,\r\n#EXT-X-BYTERANGE:100\r\n\r\n/root/b.ts\r\n"
                + "#EXTINF:9.5,\nhttp://cdn/c.ts\n#EXT-X-ENDLIST\n";
        // The playlist's query string is not carried into the resolved segment URLs.
        assertEquals(Arrays.asList("http://host/path/a.ts", "http://host/root/b.ts", "http://cdn/c.ts"),
                Utils.getVideoList(playlist, m3u8));
        // 没有分片的文本，例如错误页面
        assertTrue(Utils.getVideoList(playlist, "<html>not found</html>\nvideo.ts\n").isEmpty());
    }
}
