/*
 * Handles the response for the segment at index. It streams the body into that segment's temp
 * file, increments the shared downloadedNum and marks the index finished, which the join thread
 * waits for. A write error deletes the partial file. Unless the call was canceled, the segment is
 * still counted and marked finished so the join moves past it.
 */
package cn.pelnovan.m3u8;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Saves one M3U8 segment to its own file, counts it and tells the manager.
 */
public class M3U8DownloadCallBack implements Callback {

    private final String videoPath;

    private final int index;

    private final AtomicInteger downloadedNum;

    private final M3U8DownloadManager manager;

    public M3U8DownloadCallBack(String videoPath, int index, AtomicInteger downloadedNum, M3U8DownloadManager manager) {
        this.videoPath = videoPath;
        this.index = index;
        this.downloadedNum = downloadedNum;
        this.manager = manager;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // 暂停取消的请求不保存；其他失败跳过该分片，下载仍能结束
        if (!call.isCanceled()) {
            // Marked finished without being counted in downloadedNum.
            manager.setFinished(index);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // 继续下载时，已结束的分片不再保存
        if (manager.isFinished(index)) {
            response.close();
            // Counted even though nothing is saved, so the count of a resumed run still covers
            // this segment.
            downloadedNum.incrementAndGet();
            return;
        }
        File file = manager.getSegmentFile(videoPath, index);
        try (Response r = response; BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            if (!r.isSuccessful()) {
                throw new IOException("分片下载失败：" + r.code());
            }
            sink.writeAll(r.body().source());
        } catch (IOException e) {
            // Leaves no partial file for the join thread to append.
            file.delete();
            if (call.isCanceled()) {
                // Neither counted nor marked, so the segment is downloaded again on resume.
                return;
            }
        }
        downloadedNum.incrementAndGet();
        manager.setFinished(index);
    }
}
