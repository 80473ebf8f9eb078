/*
 * Runs a polling loop that joins segments strictly by index. It waits until the segment at
 * joinedNum is finished, then appends that segment's file to the video, deletes it and advances
 * joinedNum. Progress is kept in M3U8DownloadManager, so a thread started after a resume continues
 * where the last one stopped. The loop ends when every index below size is handled, when stop is
 * set, or on interrupt.
 */
package cn.pelnovan.m3u8;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Appends the saved M3U8 segments in order into one video file, deleting each segment once appended.
 */
public class JoinVideoThread implements Runnable {

    private final M3U8DownloadManager manager;

    private final String videoPath;

    private final int size;

    private final String videoName;

    // 暂停时设为true，线程很快结束
    private volatile boolean stop = false;

    public JoinVideoThread(M3U8DownloadManager manager, String videoPath, int size, String videoName) {
        this.manager = manager;
        this.videoPath = videoPath;
        this.size = size;
        this.videoName = videoName;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    @Override
    public void run() {
        File video = new File(videoPath, videoName);
        while (!stop) {
            // 暂停后的旧线程与新线程不会合并同一个分片
            synchronized (manager) {
                // Reading and advancing joinedNum under the same lock means each index is joined
                // once.
                int index = manager.getJoinedNum();
                if (index >= size) {
                    return;
                }
                if (manager.isFinished(index)) {
                    File segment = manager.getSegmentFile(videoPath, index);
                    // 下载失败的分片没有文件，直接跳过
                    if (segment.exists()) {
                        // 第一个分片新建文件，之后的追加
                        try (BufferedSink sink = Okio.buffer(Okio.sink(video, index > 0));
                             Source source = Okio.source(segment)) {
                            sink.writeAll(source);
                        } catch (IOException e) {
                            // A copy error ends the thread with an unchecked exception, and
                            // joinedNum stays at this index.
                            throw new UncheckedIOException(e);
                        }
                        segment.delete();
                    }
                    // This is advanced even when no file exists, so a failed segment never blocks
                    // the join.
                    manager.setJoinedNum(index + 1);
                    continue;
                }
            }
            try {
                // The next segment is not finished yet; the loop checks again after 100 ms,
                // sleeping outside the lock.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
