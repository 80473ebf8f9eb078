/*
 * Receives per-second progress, an error message on failure, or success from VideoDownloader's
 * background download worker.
 */
package cn.pelnovan;

public interface VideoCallBack {
    // 下载进度回调，下载过程中每秒回调一次。处理你自己的业务和UI回调等。
    void process(double currentPercent, long currentTotalDownload);

    // 下载失败的回调，会显示失败原因
    void downloadError(String errInfo);

    // 下载成功回调
    // 若下载被暂停，则downloadSuccess不会被回调
    void downloadSuccess();
}
