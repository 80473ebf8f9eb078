/*
 * Builds a VideoDownloader with no proxy and a two-thread pool, prints progress and the result
 * from the callbacks, and blocks on the returned Future until the download ends. The process exits
 * with 1 if downloadError was called, else 0.
 */
package cn.pelnovan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads one video as a caller would: java DownloadExample URL FOLDER NAME.
 */
public class DownloadExample {

    public static void main(String[] args) throws Exception {
        // 至少两个线程：下载线程和合并线程
        ExecutorService threadPool = Executors.newFixedThreadPool(2);
        // A one-element array, so the anonymous callback can set the flag.
        boolean[] failed = {false};
        VideoDownloader downloader = new VideoDownloader(args[0], args[1], args[2], new VideoCallBack() {
            @Override
            public void process(double currentPercent, long currentTotalDownload) {
                System.out.printf("进度 %.1f%%，已下载 %d 字节%n", currentPercent, currentTotalDownload);
            }

            @Override
            public void downloadError(String errInfo) {
                failed[0] = true;
                System.out.println("下载失败：" + errInfo);
            }

            @Override
            public void downloadSuccess() {
                System.out.println("下载成功");
            }
        }, null, threadPool);
        Future<?> future = downloader.download();
        // download() can return null, for example when the folder could not be created, and then
        // there is nothing to wait for.
        if (future != null) {
            future.get();
        }
        // shutdown lets the pool's threads end before the exit.
        threadPool.shutdown();
        System.out.println("状态：" + downloader.getCurrentState());
        System.exit(failed[0] ? 1 : 0);
    }
}
