import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HttpDownloaderTest {

    /**
     * Fetches from a server on this machine that answers once with the raw reply, whose body starts
     * with the filler character the client drops; last holds the last event.
     */
    static HttpDownloader fetch(String reply, int[] last) throws Exception {
        Emulator.start();
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = socket.accept()) {
                while (GameServer.readLine(client.getInputStream()).length() > 0) {
                    // the request is not needed
                }
                client.getOutputStream().write(reply.getBytes("UTF-8"));
            } catch (IOException e) {
                // the fetch reports it
            }
        }).start();
        HttpDownloader download = new HttpDownloader();
        download.setListener((type, detail) -> last[0] = type);
        download.fetch("http://127.0.0.1:" + socket.getLocalPort() + "/");
        socket.close();
        return download;
    }

    @Test
    public void aBodyWithoutADeclaredLengthIsReadToItsEnd() throws Exception {
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < 300; i++) {
            body.append("line ").append(i).append('\n');
        }
        int[] last = {-1};
        HttpDownloader download = fetch("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n\n" + body, last);
        assertEquals(HttpDownloader.STATUS_DONE, last[0]);
        assertEquals(body.toString().trim(), download.getText());
    }

    @Test
    public void aStatusOtherThanOkWithAnEmptyBodyIsAnError() throws Exception {
        int[] last = {-1};
        HttpDownloader download = fetch("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n", last);
        assertEquals(HttpDownloader.STATUS_ERROR, last[0]);
    }
}
