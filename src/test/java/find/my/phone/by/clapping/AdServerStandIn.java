package find.my.phone.by.clapping;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the ad server stand-in of stubs/adserver as its own process and points the JVM's HTTP
 * proxy at it, so the ad code reaches it under its own addresses.
 */
public final class AdServerStandIn {
    private static Process process;
    public static final File CLICK_LOG = new File("target/adserver-clicks.log");

    private AdServerStandIn() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (process != null && process.isAlive()) {
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CLICK_LOG.delete();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/adserver/AdServer.java", String.valueOf(port), CLICK_LOG.getPath())
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }
}
