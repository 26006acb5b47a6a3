package quarivia;

import java.net.Socket;

/**
 * The API server: commands one a line, notifications back.
 */
public class WpApi {
    PhoneCore core;

    public WpApi(PhoneCore core) {
        this.core = core;
    }

    void startServer(int type) {
    }

    void startTcpClient() {
    }

    void startTcpUdp() {
    }

    void handleClient(AsyncTaskThread task, int index, Socket socket) {
    }
}
