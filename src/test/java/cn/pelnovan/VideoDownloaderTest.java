/*
 * Tests VideoDownloader end to end against a MockWebServer that serves random bytes from an
 * in-memory map. The server honors Range except on .mp4 paths and throttles every body, so pauses
 * land mid-transfer. Cases cover playlists with relative, root-relative and absolute segment URIs,
 * ranged downloads with and without Range support, reported failures, pause and resume, and stop.
 * Each test writes to a fresh temporary folder and records callback messages in a Recorder.
 * assertDownloaded compares the result with the served bytes.
 */
package cn.pelnovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.pelnovan.VideoDownloader.VideoState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoDownloaderTest {

    /**
     * As a rule, the server starts before each test and shuts down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    // 视频网站的文件：按路径提供，支持Range请求，每100毫秒只发送1KB
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * The pool is shut down after each test so that leftover tasks end.
     */
    private final ExecutorService threadPool = Executors.newFixedThreadPool(4);

    // 记录回调收到的消息
    private static class Recorder implements VideoCallBack {
        /**
         * Thread-safe holders, because the callbacks can arrive from other threads.
         */
        final List<String> errors = new CopyOnWriteArrayList<>();
        final AtomicInteger successes = new AtomicInteger();
        /**
         * The last total byte count passed to process; volatile because another thread writes it.
         */
        volatile long lastDownload;

        public void process(double currentPercent, long currentTotalDownload) {
            lastDownload = currentTotalDownload;
        }

        public void downloadError(String errInfo) {
            errors.add(errInfo);
        }

        public void downloadSuccess() {
            successes.incrementAndGet();
        }
    }

    private final Recorder recorder = new Recorder();

    {
        // Runs after the field initializers above it, so server already exists when its dispatcher
        // is set.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                byte[] body = files.get(request.getPath());
                if (body == null) {
                    return new MockResponse().setResponseCode(404);
                }
                MockResponse response = new MockResponse();
                // Header lookup ignores case, so the RANGE header the downloader sends is found
                // here.
                String range = request.getHeader("Range");
                // .mp4不支持Range
                if (range != null && !request.getPath().endsWith(".mp4")) {
                    String[] bounds = range.substring("bytes=".length()).split("-");
                    // An open range such as bytes=100- runs to the last byte.
                    int end = bounds.length > 1 ? Integer.parseInt(bounds[1]) : body.length - 1;
                    // For bytes=5-10 this copies bytes 5 through 10, six bytes, and the reply is
                    // 206.
                    body = Arrays.copyOfRange(body, Integer.parseInt(bounds[0]), end + 1);
                    response.setResponseCode(206);
                }
                // Sends 1024 bytes every 100 ms, so 10,000 bytes take about one second.
                return response.setBody(new Buffer().write(body)).throttleBody(1024, 100, TimeUnit.MILLISECONDS);
            }
        });
    }

    @After
    public void tearDown() {
        threadPool.shutdownNow();
    }

    /**
     * Random content makes any misplaced or missing byte fail the comparison.
     */
    private byte[] serve(String path, int size) {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        files.put(path, bytes);
        return bytes;
    }

    // 提供一个M3U8文件，分片地址依次是相对、根相对和绝对地址，返回分片按顺序拼接的内容
    private byte[] servePlaylist(int count, int size) throws Exception {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < count; i++) {
            joined.write(serve("/hls/s" + i + ".ts", size));
            // i % 3 picks the URI form: segments 0 and 3 are relative, 1 and 4 root-relative, 2
            // and 5 absolute.
            String[] uris = {"s" + i + ".ts", "/hls/s" + i + ".ts", server.url("/hls/s" + i + ".ts").toString()};
            playlist.append("#EXTINF:10,\n").append(uris[i % 3]).append('\n');
        }
        files.put("/hls/video.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes());
        return joined.toByteArray();
    }

    private VideoDownloader newDownloader(String url) {
        // Every test uses no proxy and the same folder and name, which assertDownloaded reads
        // back.
        return new VideoDownloader(url, new File(temp.getRoot(), "videos").getPath(), "video", recorder, null,
                threadPool);
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private void waitForDownloading(VideoDownloader downloader) throws InterruptedException {
        // Polls every 10 ms with no timeout.
        while (downloader.getCurrentState() != VideoState.DOWNLOADING) {
            Thread.sleep(10);
        }
    }

    private void assertDownloaded(byte[] expected, VideoDownloader downloader) throws Exception {
        // Exactly one success: a paused or resumed run must not report a second one.
        assertEquals(1, recorder.successes.get());
        assertEquals(VideoState.DOWNLOAD_SUCCESS, downloader.getCurrentState());
        // Progress must have been reported with some bytes.
        assertTrue(recorder.lastDownload > 0);
        File folder = new File(temp.getRoot(), "videos");
        assertArrayEquals(expected, Files.readAllBytes(new File(folder, "video").toPath()));
        // 分片文件合并后都已删除
        assertArrayEquals(new String[]{"video"}, folder.list());
    }

    @Test
    public void m3u8DownloadJoinsSegmentsInPlaylistOrder() throws Exception {
        // Six segments of 3000 bytes; the joined file must match them in playlist order.
        byte[] expected = servePlaylist(6, 3000);
        VideoDownloader downloader = newDownloader(url("/hls/video.m3u8"));
        downloader.download().get();
        assertDownloaded(expected, downloader);
    }

    private void assertError(String url, String error) throws Exception {
        recorder.errors.clear();
        VideoDownloader downloader = newDownloader(url);
        downloader.download().get();
        // Exactly one message, and it must be the expected one.
        assertEquals(Arrays.asList(error), recorder.errors);
        assertEquals(VideoState.DOWNLOAD_FAIL, downloader.getCurrentState());
    }

    @Test
    public void failuresAreReported() throws Exception {
        // A valid playlist with no #EXTINF, so it has no segments.
        files.put("/empty.m3u8", "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes());
        assertError(url("/missing.m3u8"), "下载M3U8文件失败");
        assertError(url("/empty.m3u8"), "下载M3U8文件失败");
        // This string cannot be parsed as a URL.
        assertError("not a url.m3u8", "网址格式错误");
        // 长度请求失败：端口上没有服务
        assertError("http://localhost:1/video.flv", "下载文件错误");
        assertEquals(0, recorder.successes.get());

        // 文件夹无法创建：父路径是一个文件
        recorder.errors.clear();
        // This fails in the constructor: the error is reported before download, and download then
        // returns null.
        VideoDownloader downloader = new VideoDownloader(url("/video.flv"), temp.newFile().getPath() + "/videos",
                "video", recorder, null, threadPool);
        assertEquals(Arrays.asList("文件夹创建失败"), recorder.errors);
        assertEquals(VideoState.DOWNLOAD_FAIL, downloader.getCurrentState());
        assertNull(downloader.download());
    }

    // 下载进行一段时间后暂停
    private void pauseMidway(VideoDownloader downloader) throws InterruptedException {
        waitForDownloading(downloader);
        // About 1.2 s of throttled transfer, so some data is saved before the pause.
        Thread.sleep(1200);
        downloader.pauseDownload();
        assertEquals(VideoState.DOWNLOAD_PAUSE, downloader.getCurrentState());
    }

    // 暂停后不报告成功；继续下载，再暂停并立刻继续，直到完成
    private void pauseThenResume(String url, byte[] expected) throws Exception {
        VideoDownloader downloader = newDownloader(url);
        downloader.download();
        pauseMidway(downloader);
        // Gives in-flight callbacks time to run; no success may appear while paused.
        Thread.sleep(1500);
        assertEquals(0, recorder.successes.get());
        assertEquals(VideoState.DOWNLOAD_PAUSE, downloader.getCurrentState());

        downloader.startDownload();
        pauseMidway(downloader);
        // Resumes right after the second pause and waits for the end.
        downloader.startDownload().get();
        assertDownloaded(expected, downloader);
    }

    @Test
    public void m3u8PauseThenResume() throws Exception {
        // Twelve segments of 10,000 bytes, about a second each at the throttled rate.
        pauseThenResume(url("/hls/video.m3u8"), servePlaylist(12, 10_000));
    }

    @Test
    public void rangedPauseThenResume() throws Exception {
        // 200,000 bytes served with Range support.
        pauseThenResume(url("/video.flv"), serve("/video.flv", 200_000));
    }

    @Test
    public void stopEndsTheDownloadForGood() throws Exception {
        serve("/video.flv", 200_000);
        VideoDownloader downloader = newDownloader(url("/video.flv"));
        downloader.download();
        waitForDownloading(downloader);
        downloader.stopDownload();
        Thread.sleep(1500);
        assertEquals(0, recorder.successes.get());
        // After stop, startDownload gives no Future and the state stays failed.
        assertNull(downloader.startDownload());
        assertEquals(VideoState.DOWNLOAD_FAIL, downloader.getCurrentState());
    }

    // 分段下载；下载前和下载中调用startDownload()都返回null，不影响下载
    @Test
    public void rangedDownloadWritesTheWholeFileWhateverStartDownloadSays() throws Exception {
        byte[] expected = serve("/video.flv", 100_000);
        VideoDownloader downloader = newDownloader(url("/video.flv"));
        // Before download, startDownload returns null and the state stays ready.
        assertNull(downloader.startDownload());
        assertEquals(VideoState.DOWNLOAD_READY, downloader.getCurrentState());

        Future<?> future = downloader.download();
        waitForDownloading(downloader);
        assertNull(downloader.startDownload());
        future.get();
        assertDownloaded(expected, downloader);
    }

    @Test
    public void rangedDownloadFromAServerWithoutRanges() throws Exception {
        // The .mp4 path ignores Range and answers 200 with the whole file, so each range must skip
        // to its own start.
        byte[] expected = serve("/video.mp4", 5_000);
        VideoDownloader downloader = newDownloader(url("/video.mp4"));
        downloader.download().get();
        assertDownloaded(expected, downloader);
    }
}
