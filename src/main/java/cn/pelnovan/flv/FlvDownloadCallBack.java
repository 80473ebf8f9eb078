/*
 * Downloads one inclusive byte range over OkHttp and writes each chunk at its own offset through
 * FlvFileManager. After every chunk it reports the next offset to FlvDownloadManager. If the call
 * fails or the body stops before end, it enqueues a new callback for the rest of the range,
 * starting at the first unwritten byte. That callback shares the same file manager, client and
 * download manager.
 */
package cn.pelnovan.flv;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * Writes one byte range of the file, records its progress in the manager and asks again for the rest on failure.
 */
public class FlvDownloadCallBack implements Callback {

    private final FlvFileManager fileManager;

    // 失败时用同一个client重新请求剩下的部分
    private final OkHttpClient client;

    private final long start;

    private final long end;

    private final FlvDownloadManager manager;

    public FlvDownloadCallBack(FlvFileManager fileManager, OkHttpClient client, long start, long end,
                               FlvDownloadManager manager) {
        this.fileManager = fileManager;
        this.client = client;
        this.start = start;
        this.end = end;
        this.manager = manager;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        retryFrom(call, start);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Holds the next byte to write; after the try it shows whether the range was completed and
        // where a retry must start.
        long position = start;
        // Closing fileManager releases its handle; a retry callback gets the same instance, and
        // its first write reopens the file.
        try (Response r = response; FlvFileManager file = fileManager) {
            if (!r.isSuccessful()) {
                throw new IOException("分段下载失败：" + r.code());
            }
            BufferedSource source = r.body().source();
            // 不支持Range的服务器返回整个文件，跳过本段之前的部分
            if (r.code() == 200) {
                // A plain 200 body begins at byte 0, so for start 5000 the first 5000 bytes are
                // dropped before anything is written.
                source.skip(start);
            }
            byte[] buffer = new byte[8192];
            int read;
            while (position <= end
                    && (read = source.read(buffer, 0, (int) Math.min(buffer.length, end - position + 1))) != -1) {
                file.write(position, buffer, read);
                position += read;
                // The manager finds the range by its end, so a resume asks only from this
                // position.
                manager.setPosition(end, position);
            }
        } catch (IOException e) {
            // 下面重新请求剩下的部分
        }
        // Reached when the body ended early or an exception broke the loop.
        if (position <= end) {
            retryFrom(call, position);
        }
    }

    // 暂停时请求被取消或线程池已关闭，不再请求
    private void retryFrom(Call call, long position) {
        if (call.isCanceled() || client.dispatcher().executorService().isShutdown()) {
            return;
        }
        // Keeps the URL and headers of the failed call and replaces only the range, e.g.
        // bytes=7000-9999 after bytes up to 6999 were written.
        Request request = call.request().newBuilder().header("RANGE", "bytes=" + position + "-" + end).build();
        client.newCall(request).enqueue(new FlvDownloadCallBack(fileManager, client, position, end, manager));
    }
}
