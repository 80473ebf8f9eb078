/*
 * Checks FlvDownloadManager's range splitting and its resume through getRequest. It reads each
 * request's start and end extras and checks that the RANGE header matches them. Cases cover a
 * length that is not a multiple of splitSize, a length smaller than splitSize, and progress
 * recorded for two of four ranges.
 */
package cn.pelnovan.flv;

import static org.junit.Assert.assertEquals;

import cn.pelnovan.common.CommonRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FlvDownloadManagerTest {

    private static final String URL = "http://localhost/video.flv";

    // 每个请求的"start-end"，同时检查RANGE头与之一致
    private static List<String> ranges(FlvDownloadManager manager) {
        List<String> ranges = new ArrayList<>();
        for (CommonRequest request : manager.getRequest()) {
            // The extras hold boxed long values, hence the Long casts.
            String range = (Long) request.getOneExtraData("start") + "-" + (Long) request.getOneExtraData("end");
            assertEquals("bytes=" + range, request.getRequest().header("RANGE"));
            ranges.add(range);
        }
        return ranges;
    }

    @Test
    public void splitsEveryByteOnceAndResumesWhereEachRangeGot() {
        // 长度不是splitSize的倍数：各段长度相差不超过1，首尾相接，覆盖每个字节一次
        assertEquals(Arrays.asList("0-4", "5-10", "11-16", "17-22"), ranges(new FlvDownloadManager(URL, 23, 4)));

        // 长度小于splitSize：每个字节一段
        assertEquals(Arrays.asList("0-0", "1-1", "2-2"), ranges(new FlvDownloadManager(URL, 3, 20)));

        // 继续下载：已完成的段不再请求，下载了一部分的段从下载到的位置开始
        FlvDownloadManager manager = new FlvDownloadManager(URL, 100, 4);
        // Length 100 in 4 gives ends 24, 49, 74, 99. Position 25 is past end 24, so the first
        // range is dropped, and position 30 makes the second range start at 30.
        manager.setPosition(24, 25);
        manager.setPosition(49, 30);
        assertEquals(Arrays.asList("30-49", "50-74", "75-99"), ranges(manager));
    }
}
