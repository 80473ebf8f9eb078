/*
 * Holds a target path and the full video length, and writes chunks at given offsets through a
 * RandomAccessFile that is opened lazily. Each write seeks first, so ranges can arrive in any
 * order.
 */
package cn.pelnovan.flv;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes one range of the video file at its positions through a file handle of its own.
 */
public class FlvFileManager implements Closeable {

    private final File file;

    private final long length;

    // 第一次写入时打开，关闭后再写入会重新打开
    private RandomAccessFile randomAccessFile;

    public FlvFileManager(String videoPath, String videoName, long length) {
        this.file = new File(videoPath, videoName);
        this.length = length;
    }

    // 已有的文件不会被清空，继续下载时写入其中
    public void write(long position, byte[] data, int count) throws IOException {
        if (randomAccessFile == null) {
            randomAccessFile = new RandomAccessFile(file, "rw");
            // Fixing the size up front means a write at any offset lands inside a file of the
            // final length.
            randomAccessFile.setLength(length);
        }
        randomAccessFile.seek(position);
        randomAccessFile.write(data, 0, count);
    }

    @Override
    public void close() throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.close();
            // Cleared so that the next write opens a new handle.
            randomAccessFile = null;
        }
    }
}
