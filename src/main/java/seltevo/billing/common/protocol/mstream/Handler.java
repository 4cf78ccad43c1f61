package seltevo.billing.common.protocol.mstream;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Named Handler in package mstream so URL can find it for the mstream scheme.
 */
public class Handler extends URLStreamHandler {
    public Handler() {
    }

    /**
     * Returns a new instance of MemoryStreamUrlConnection for the
     * specified URL.
     */
    @Override
    public URLConnection openConnection(URL u) throws IOException {
        return new MemoryStreamUrlConnection(u);
    }
}
