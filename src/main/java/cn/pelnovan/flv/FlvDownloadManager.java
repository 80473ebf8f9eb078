/*
 * Divides a length into at most splitSize contiguous inclusive ranges and builds a Range request
 * for each range that is not finished. It takes progress reports keyed by a range's end.
 * getRequest and setPosition are synchronized because download callbacks update positions from
 * OkHttp threads while a resume may be building requests.
 */
package cn.pelnovan.flv;

import cn.pelnovan.common.CommonRequest;
import cn.pelnovan.common.DownloadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Request;

/**
 * Splits a file into byte ranges and keeps how far each range got, so a resume asks only for what is missing.
 */
public class FlvDownloadManager implements DownloadManager {

    private final String videoUrl;

    // 每一段的结束位置（包含），从小到大
    private final long[] ends;

    // 每一段下一个要下载的位置，暂停后从这里继续
    private final long[] positions;

    public FlvDownloadManager(String videoUrl, long length, int splitSize) {
        this.videoUrl = videoUrl;
        // There are never more ranges than bytes, so each range has at least one byte and all ends
        // are distinct; a length of 0 or less gives no ranges.
        int count = (int) Math.max(0, Math.min(splitSize, length));
        ends = new long[count];
        positions = new long[count];
        for (int i = 0; i < count; i++) {
            // Integer division spreads the remainder: length 23 in 4 ranges gives starts 0, 5, 11,
            // 17 and ends 4, 10, 16, 22.
            positions[i] = length * i / count;
            ends[i] = length * (i + 1) / count - 1;
        }
    }

    @Override
    public synchronized List<CommonRequest> getRequest() {
        List<CommonRequest> requests = new ArrayList<>();
        for (int i = 0; i < ends.length; i++) {
            // 已完成的段不再请求
            if (positions[i] > ends[i]) {
                continue;
            }
            Request request = new Request.Builder()
                    .url(videoUrl)
                    .header("RANGE", "bytes=" + positions[i] + "-" + ends[i])
                    .build();
            requests.add(CommonRequest.wrapRequest(request, "start", positions[i], "end", ends[i]));
        }
        return requests;
    }

    public synchronized void setPosition(long end, long position) {
        // Binary search works because ends ascend; end must exactly match one of them, since a
        // missing value gives a negative index.
        positions[Arrays.binarySearch(ends, end)] = position;
    }
}
