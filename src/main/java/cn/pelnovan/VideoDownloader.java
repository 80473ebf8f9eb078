/*
 * Downloads one video into a folder, choosing an M3U8 segment path or an FLV byte-range path from
 * the URL suffix. The caller builds the object and calls download(), which submits a worker to the
 * caller's pool. The worker enqueues all requests on an OkHttp client, marks the state
 * DOWNLOADING, and polls the client's dispatcher once a second to report progress until no calls
 * remain. pauseDownload cancels the client's calls, shuts down its executor and cancels the
 * worker; startDownload, valid only from PAUSE, builds a new client and reuses the stored manager
 * and byte counter.
 */
package cn.pelnovan;

import cn.pelnovan.common.CommonRequest;
import cn.pelnovan.common.DownloadManager;
import cn.pelnovan.flv.FlvDownloadCallBack;
import cn.pelnovan.flv.FlvDownloadManager;
import cn.pelnovan.flv.FlvFileManager;
import cn.pelnovan.m3u8.JoinVideoThread;
import cn.pelnovan.m3u8.M3U8DownloadCallBack;
import cn.pelnovan.m3u8.M3U8DownloadManager;
import cn.pelnovan.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoDownloader {

    /**
     * In the shown code, READY is the only state from which download() starts work and PAUSE the
     * only one startDownload() accepts; no method leaves FAIL or SUCCESS.
     */
    public enum VideoState {
        DOWNLOAD_READY, DOWNLOADING, DOWNLOAD_SUCCESS, DOWNLOAD_FAIL, DOWNLOAD_PAUSE
    }

    // 下载线程池，由调用方传入
    private ExecutorService threadPool;

    // 当前的下载状态。通过synchronized保证读是同步的。
    private volatile VideoState currentState = VideoState.DOWNLOAD_READY;

    // 视频保存的地址
    private String videoPath;

    // 视频的名称
    private String videoName;

    // 下载视频的管理器。在暂停和重新下载的时候，需要记住用的下载管理器
    private DownloadManager downloadManager;

    // 正在下载的视频地址
    private String videoUrl;

    // 连接视频的client,每次暂停后重新开始的时候需要重新赋值
    private OkHttpClient client;

    // 记录当前下载的长度，在暂停之后需要记住当前下载的长度，下次继续下载。
    private final AtomicLong downloadLength = new AtomicLong();

    // 代理，暂停后重新创建client时使用
    private final Proxy proxy;

    // M3U8视频中的合并视频线程，只有在下载进行中的时候才有用
    private JoinVideoThread joinThread = null;
    // 正在下载的视频任务，只有在下载进行中的时候才有用
    private Future<?> downloadingFuture = null;

    // 回调方法类，在不同的状态调用不同的方法来处理消息
    private VideoCallBack callBack;

    /**
     * If the folder is missing and cannot be created, the state becomes FAIL, the error is
     * reported and the constructor returns before storing the URL, client, pool or callback.
     */
    public VideoDownloader(String videoUrl, String videoPath, String videoName, VideoCallBack callBack,
                           Proxy proxy, ExecutorService threadPool) {
        this.proxy = proxy;
        File file = new File(videoPath);
        if (!file.exists()) {
            boolean makeResult = file.mkdirs();
            if (!makeResult) {
                currentState = VideoState.DOWNLOAD_FAIL;
                callBack.downloadError("文件夹创建失败");
                return;
            }
        }
        this.videoUrl = videoUrl;
        // The same AtomicLong is handed to every client built for this object, so a resumed client
        // keeps adding to the earlier total.
        this.client = Utils.getClient(proxy, downloadLength);
        this.videoPath = videoPath;
        this.videoName = videoName;
        this.threadPool = threadPool;
        this.callBack = callBack;
    }

    // 获取当前下载状态
    public synchronized VideoState getCurrentState() {
        return currentState;
    }

    // 停止下载：与暂停一样取消所有请求，之后不能再继续下载
    public void stopDownload() {
        // Pausing first cancels everything; overwriting the state with FAIL then makes
        // startDownload return null, so a stopped download cannot be resumed.
        pauseDownload();
        currentState = VideoState.DOWNLOAD_FAIL;
    }

    // 暂停下载：取消所有请求，并打断下载线程和合并线程。
    public void pauseDownload() {
        // 当前已下载的长度
        long pauseLength = downloadLength.get();

        // 如果当前状态是下载进行中，则修改，否则忽略
        if (currentState == VideoState.DOWNLOADING) {
            currentState = VideoState.DOWNLOAD_PAUSE;
        }

        System.out.println("清空请求");
        // Once all calls are cancelled, the worker's polling loop sees zero queued and running
        // calls and ends.
        client.dispatcher().cancelAll();  // 取消所有等待和正在运行的请求
        // The client's executor cannot run new calls after this, so startDownload must build a
        // fresh client before resuming.
        client.dispatcher().executorService().shutdownNow(); // 关闭线程池

        if (downloadingFuture != null) {
            System.out.println("关闭下载线程");
            // Passing true interrupts the worker if it is running, for example during its
            // one-second sleep; the M3U8 worker returns on that interrupt.
            downloadingFuture.cancel(true);
        }

        if (joinThread != null) {
            System.out.println("！！！！！打断合并线程");
            joinThread.setStop(true);
        }

        // Writes back the value read on entry, dropping any change made to the counter while the
        // calls were being cancelled.
        downloadLength.set(pauseLength);
    }

    // 开始下载任务
    public Future<?> startDownload() {
        // Any other state returns null, including READY; a first start must go through download().
        if (currentState == VideoState.DOWNLOAD_PAUSE) {
            client = Utils.getClient(proxy, downloadLength);
            currentState = VideoState.DOWNLOAD_READY;
            return download();
        }
        return null;
    }

    // 提交下载任务，需要判断是m3u8类型还是flv类型，然后进行分类处理
    public Future<?> download() {
        // The suffix test is exact, so a URL such as "a.m3u8?x=1" does not end with ".m3u8" and
        // takes the FLV path.
        if (currentState == VideoState.DOWNLOAD_READY) {
            if (videoUrl.endsWith(".m3u8")) {
                // The future is kept so pauseDownload can cancel this worker.
                downloadingFuture = threadPool.submit(this::downloadM3U8);
                return downloadingFuture;
            } else {
                downloadingFuture = threadPool.submit(this::downloadFlv);
                return downloadingFuture;
            }
        } else {
            return null;
        }
    }

    // M3U8的下载逻辑实现。
    private void downloadM3U8() {
        URL videoURL = null;
        try {
            // The parsed URL is used only for its host, which feeds the referer header.
            videoURL = new URL(videoUrl);
        } catch (MalformedURLException e) {
            currentState = VideoState.DOWNLOAD_FAIL;
            callBack.downloadError("网址格式错误");
            return;
        }

        Request request = new Request.Builder().url(videoUrl).header("referer", "https://" + videoURL.getHost())
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.75 Safari/537.36 Edg/86.0.622.38").build();
        List<String> videoList = new ArrayList<>();
        // try-with-resources closes the playlist response; if the call throws, videoList stays
        // empty and the check below reports the failure.
        try (Response response = client.newCall(request).execute()) {
            if (response.body() == null) {
                currentState = VideoState.DOWNLOAD_FAIL;
                callBack.downloadError("M3U8文件下载失败");
                return;
            }
            String m3u8 = response.body().string();
            videoList = Utils.getVideoList(request.url().url(), m3u8);
        } catch (IOException e) {

        }

        if (videoList.isEmpty()) {
            currentState = VideoState.DOWNLOAD_FAIL;
            callBack.downloadError("下载M3U8文件失败");
            return;
        }

        // 准备资源，m3u8下载管理和回调
        Map<String, String> headers = new HashMap<>();
        headers.put("referer", "https://" + videoURL.getHost());
        headers.put("Connection", "close");
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.75 Safari/537.36 Edg/86.0.622.38");
        // The manager is kept across pause and resume, so a resumed run reuses it rather than
        // building one from the newly fetched playlist.
        if (downloadManager == null)
            downloadManager = new M3U8DownloadManager(videoList, headers);

        // 准备一个合并视频的线程.
        joinThread = new JoinVideoThread((M3U8DownloadManager) downloadManager, videoPath, videoList.size(), videoName);
        // The join task runs on the caller's pool alongside this worker, which later blocks on its
        // future.
        Future<?> joinFuture = threadPool.submit(joinThread);
        // The counter starts at 1 and is shared with every segment callback; progress is this
        // value divided by the segment count, e.g. 51 of 100 segments gives 51%.
        AtomicInteger downloadedNum = new AtomicInteger(1);

        // 将下载请求下发到okhttp中。
        for (CommonRequest newRequest : downloadManager.getRequest()) {
            // A request without an Integer "index" is never enqueued.
            if (!(newRequest.getOneExtraData("index") instanceof Integer)) {
                continue;
            }
            int index = (int) newRequest.getOneExtraData("index");
            M3U8DownloadCallBack segmentCallBack = new M3U8DownloadCallBack(videoPath, index, downloadedNum, (M3U8DownloadManager) downloadManager);
            client.newCall(newRequest.getRequest()).enqueue(segmentCallBack);
        }
        currentState = VideoState.DOWNLOADING;
        // Polls until the dispatcher has nothing queued or running, which happens both on
        // completion and after cancelAll.
        while (client.dispatcher().queuedCallsCount() > 0 || client.dispatcher().runningCallsCount() > 0) {
            try {
                if (currentState == VideoState.DOWNLOAD_PAUSE) {
                    // 如果是暂停状态，那么线程池会直接关闭，进入到这部分的时候直接返回即可
                    return;
                }
                long currentDownload = downloadLength.get();
                double currentPercent = downloadedNum.get() / (double)videoList.size() * 100;
                callBack.process(currentPercent, currentDownload);

                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // 暂停时被打断，直接返回，不再碰client
                return;
            }
        }
        try {
            joinFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            // 暂停时被打断，或合并失败，都不报告成功
            return;
        }
        // Success is reported only if the state is still DOWNLOADING, so a stop (FAIL) or pause
        // (PAUSE) during the join reports nothing.
        client.dispatcher().executorService().shutdown();
        if (currentState == VideoState.DOWNLOADING) {
            currentState = VideoState.DOWNLOAD_SUCCESS;
            callBack.downloadSuccess();
        }
    }

    // flv下载实现逻辑
    private void downloadFlv() {
        // The first request asks for the whole range just to read the body's content length, which
        // sizes the split and the progress.
        Request request = new Request.Builder()
                .url(videoUrl)
                .header("RANGE", "bytes=0-")
                .build();
        long length = 0;
        int splitSize = 20;

        try (Response response = client.newCall(request).execute()) {
            length = response.body().contentLength();
        } catch (IOException | NullPointerException e) {
            currentState = VideoState.DOWNLOAD_FAIL;
            this.callBack.downloadError("下载文件错误");
            return;
        }
        // Reused on resume, like the M3U8 manager.
        if (downloadManager == null) {
            downloadManager = new FlvDownloadManager(videoUrl, length, splitSize);
        }

        for (CommonRequest newRequest : downloadManager.getRequest()) {
            // 为每个请求都建立单独的文件管理类
            FlvFileManager flvFileManager = new FlvFileManager(videoPath, videoName, length);
            // Both values must be stored as Long; a missing key or another type throws here and
            // ends the worker.
            long start = (long) newRequest.getOneExtraData("start");
            long end = (long) newRequest.getOneExtraData("end");
            client.newCall(newRequest.getRequest()).enqueue(new FlvDownloadCallBack(flvFileManager, client,
                    start, end, (FlvDownloadManager) downloadManager));
        }
        currentState = VideoState.DOWNLOADING;
        while (client.dispatcher().queuedCallsCount() > 0 || client.dispatcher().runningCallsCount() > 0) {
            if (currentState == VideoState.DOWNLOAD_PAUSE)
                return;
            long currentDownload = downloadLength.get();
            // Progress is bytes counted over content length, e.g. 5,000,000 of 20,000,000 gives
            // 25%.
            callBack.process(currentDownload / (double)length * 100, currentDownload);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        // 暂停或停止时请求被取消，循环也会结束，此时不报告成功
        if (currentState != VideoState.DOWNLOADING)
            return;
        currentState = VideoState.DOWNLOAD_SUCCESS;
        callBack.downloadSuccess();
        client.dispatcher().executorService().shutdown();
    }
}
