// Small working replacement for asynchttp's HttpConnection, which no registry serves: downloads a
// URL into a file on its own thread, then sends 2 (succeeded) or 1 (failed, the exception as obj).
package edu.gvsu.masl.asynchttp;

import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class HttpConnection {
    private final Handler handler;

    public HttpConnection(Handler handler) {
        this.handler = handler;
    }

    public void file(String url, String path) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
                handler.sendMessage(Message.obtain(handler, 2));
            } catch (Exception e) {
                handler.sendMessage(Message.obtain(handler, 1, e));
            }
        }).start();
    }
}
