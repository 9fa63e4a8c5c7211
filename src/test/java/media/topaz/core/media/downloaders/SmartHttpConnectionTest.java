/*
 * Checks that SmartHttpConnection delivers each byte exactly once when a read breaks midway. It
 * must reconnect and resume, even though the server ignores Range and sends the whole body again.
 */
package media.topaz.core.media.downloaders;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SmartHttpConnectionTest {
    @Test
    public void aBrokenReadResumesWhereItStoppedWhenTheServerIgnoresRange() throws Exception {
        byte[] content = new byte[1000];
        // Byte i is i mod 256, so bytes read at a wrong offset would not match.
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        // Port 0 picks a free loopback port; the server thread serves exactly two requests.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // answers every request with the whole body; the first connection breaks halfway
            Thread thread = new Thread(() -> {
                try {
                    for (int request = 0; request < 2; request++) {
                        Socket socket = server.accept();
                        BufferedReader headers = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        while (!headers.readLine().isEmpty()) ;
                        OutputStream out = socket.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        // The first answer stops after 500 of the promised 1000 bytes; the second
                        // sends all 1000.
                        out.write(content, 0, request == 0 ? 500 : 1000);
                        out.flush();
                        Thread.sleep(300);
                        // Linger with a timeout of 0 makes close reset the first connection, so
                        // the client sees a broken read rather than a clean end.
                        if (request == 0) socket.setSoLinger(true, 0);
                        socket.close();
                    }
                } catch (Exception ignored) {
                }
            });
            thread.start();

            SmartHttpConnection connection = new SmartHttpConnection("http://127.0.0.1:" + server.getLocalPort() + "/video");
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until -1; for the total to equal content, the second answer's first 500 bytes
            // must be skipped.
            for (int n; (n = connection.read(buffer)) != -1; ) read.write(buffer, 0, n);
            connection.close();
            assertArrayEquals(content, read.toByteArray());
        }
    }
}
