/*
 * Serves in-memory input streams through URLs. Callers register a stream under an id with
 * putStream. A connection whose URL's last path segment equals that id then returns that stream.
 */
package seltevo.billing.common.protocol.mstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryStreamUrlConnection extends URLConnection {

    private InputStream stream;
    /**
     * Shared by all connections; an entry stays until deleteStream removes it, and every
     * connection for the same id gets the same stream object.
     */
    private static Map<String, InputStream> streams = Collections.synchronizedMap(new HashMap<String, java.io.InputStream>());

    public static void putStream(String id, InputStream stream) {
        streams.put(id, stream);
    }

    public static void deleteStream(String id) {
        streams.remove(id);
    }

    public MemoryStreamUrlConnection(URL url) {
        super(url);
        String path = url.getPath();
        // the last path segment is the stream id
        String id = path.substring(path.lastIndexOf('/') + 1);
        // The lookup happens here, not in connect. A stream registered after the connection is
        // built is not seen, and an unknown id makes getInputStream return null.
        stream = streams.get(id);
    }

    @Override
    public void connect() throws IOException {

    }

    @Override
    public InputStream getInputStream() throws IOException {
        return stream;
    }

}
