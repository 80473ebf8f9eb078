/*
 * Supplies the wrapped requests that a downloader enqueues for one video.
 */
package cn.pelnovan.common;

import java.util.List;

public interface DownloadManager {

    // 返回一个包装了OkHttp的Request对象的列表，用于下载视频
    List<CommonRequest> getRequest();
}
