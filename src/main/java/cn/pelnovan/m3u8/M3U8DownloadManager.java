/*
 * Builds one GET per playlist entry up front, each tagged with its index, and returns the same
 * list on every call. A resume therefore requests every segment again, and the callbacks drop the
 * ones already finished. finishedSet is a concurrent set because callbacks add to it from OkHttp
 * threads. joinedNum is read and written by the join thread under the manager's lock.
 */
package cn.pelnovan.m3u8;

import cn.pelnovan.common.CommonRequest;
import cn.pelnovan.common.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * Gives one request a segment and keeps which segments are finished and how far the join got, across resumes.
 */
public class M3U8DownloadManager implements DownloadManager {

    // 每个分片一个请求，按播放顺序排列
    private final List<CommonRequest> requests = new ArrayList<>();

    // 已结束的分片序号：已保存，或下载失败被跳过
    private final Set<Integer> finishedSet = ConcurrentHashMap.newKeySet();

    // 已合并的分片数，合并线程从这里继续
    private int joinedNum = 0;

    public M3U8DownloadManager(List<String> videoList, Map<String, String> headers) {
        for (int i = 0; i < videoList.size(); i++) {
            Request request = new Request.Builder().url(videoList.get(i)).headers(Headers.of(headers)).build();
            // The index extra ties a response back to its segment and temp file.
            requests.add(CommonRequest.wrapRequest(request, "index", i));
        }
    }

    @Override
    public List<CommonRequest> getRequest() {
        return requests;
    }

    // 分片保存的临时文件
    public File getSegmentFile(String videoPath, int index) {
        // For example, index 3 gives segment3.ts inside videoPath.
        return new File(videoPath, "segment" + index + ".ts");
    }

    public boolean isFinished(int index) {
        return finishedSet.contains(index);
    }

    public void setFinished(int index) {
        finishedSet.add(index);
    }

    public int getJoinedNum() {
        return joinedNum;
    }

    public void setJoinedNum(int joinedNum) {
        this.joinedNum = joinedNum;
    }
}
