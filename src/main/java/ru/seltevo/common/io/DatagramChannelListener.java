/*
 * Receives UDP datagrams on a non-blocking DatagramChannel and hands each one, with the sender's
 * address, to the overridable onPacket. The constructor opens the channel, the selector and a
 * direct receive buffer. init() then configures the socket, binds it and registers it for reads,
 * and it must be called before run(). run() loops on the selector until shutdown() closes it,
 * while select(timeout) does a single polling pass for callers that drive the loop themselves.
 * Packets are sliced out of one shared direct buffer, which is replaced when its free tail gets
 * too small.
 */
package ru.seltevo.common.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

/**
 * Класс DatagramChannelListener реализует неблокирующий вызов UDP сокета.<br>
 * Пример использования:
 * <pre><code>
 * public class MyDatagramChannelListener extends DatagramChannelListener{
 * 	public MyDatagramChannelListener(int port, int byteBufferCapacity){
 *      super(port, byteBufferCapacity);
 * 	}
 *  &#064;Override
 *  public void onPacket(SocketAddress address, ByteBuffer buffer) {
 *		// .......
 * 	}
 * }
 * 
 * MyDatagramChannelListener dcl = new MyDatagramChannelListener(10000, 0xffff);
 * dcl.init();
 * Thread t = new Thread(dcl);
 * t.start();
 * 
 * //ByteBuffer byteBuffer =&lt;...&gt;
 * InetSocketAddress address = new InetSocketAddress("localhost", 10000);
 * dcl.send(address, byteBuffer);
 * 
 * </code>
 * </pre>
 **/
public class DatagramChannelListener implements Runnable {

    private static final Logger logger = Logger.getLogger(DatagramChannelListener.class);

    protected final String host;
    protected final int port;
    protected final DatagramChannel channel;
    protected final Selector selector;
    /**
     * Shared receive buffer. Each packet is appended after the previous one and exposed as a
     * slice, so the buffer's position marks where the next packet starts.
     */
    protected ByteBuffer directByteBuffer;
    /**
     * Minimum free space, 65535 bytes, that must remain in the buffer before a receive. Less free
     * space than this makes the code allocate a fresh buffer.
     */
    protected int maxPacketSize = 0xffff;
    /**
     * Size used when the receive buffer is reallocated; the constructor raises it to at least
     * 0x60000 (393216) bytes.
     */
    protected int byteBufferCapacity;
    private final int receiveBufferSize;
    /**
     * Set by init(); run() refuses to start while it is false.
     */
    protected boolean inited = false;

    public DatagramChannelListener(int port, int byteBufferCapacity) {
        this(port, byteBufferCapacity, 0);
    }

    /**
     * Если port &lt; 0, то сокет открывается без порта.
     */
    public DatagramChannelListener(int port, int byteBufferCapacity, int receiveBufferSize) {
        this(null, port, byteBufferCapacity, receiveBufferSize);
    }

    /**
     * @param host
     *            ip адрес или доменное имя. Если host == null или пустой
     *            строке, сокет открывается на все адреса.
     * @param port
     *            Если port &lt; 0, то сокет открывается без порта.
     * @param byteBufferCapacity
     * @param receiveBufferSize
     *            размер буфера на прием пакетов. Если &lt;= 5k, то не
     *            используется.
     */
    public DatagramChannelListener(String host, int port, int byteBufferCapacity, int receiveBufferSize) {
        // A blank host is normalized to null, so openSocket binds to the wildcard address.
        this.host = Utils.isBlankString(host) ? null : host;
        this.port = port;
        this.byteBufferCapacity = Math.max(byteBufferCapacity, 0x60000);
        this.receiveBufferSize = receiveBufferSize;
        DatagramChannel channel;
        Selector selector;
        ByteBuffer directByteBuffer;
        try {
            // Only opens resources here, while binding and registration wait for init(). A failure
            // at this point surfaces as a RuntimeException from the constructor.
            channel = DatagramChannel.open();
            selector = Selector.open();
            directByteBuffer = ByteBuffer.allocateDirect(byteBufferCapacity);
        } catch (Exception e) {
            selector = null;
            channel = null;
            directByteBuffer = null;
            e.printStackTrace();
            throw new RuntimeException("Error init " + this.getClass().getSimpleName());
        }
        this.channel = channel;
        this.selector = selector;
        this.directByteBuffer = directByteBuffer;
    }

    /**
     * Запуск
     */
    private void openSocket() {
        try {
            // Values of 5120 bytes or less leave the operating system's default receive buffer
            // size in place.
            if (receiveBufferSize > 5 * 1024) {
                channel.socket().setReceiveBufferSize(receiveBufferSize);
            }
            // With a negative port and no host, the socket is not bound here.
            if (port >= 0 || Utils.notBlankString(host)) {
                InetSocketAddress bindSocketAddress;
                if (Utils.isBlankString(host)) {
                    bindSocketAddress = new InetSocketAddress(port);
                    logger.info("Open socket [" + bindSocketAddress + "] (anyLocalAddress)");
                } else {
                    // A host given with a negative port binds to port 0, which lets the system
                    // pick a free port.
                    bindSocketAddress = new InetSocketAddress(host, port < 0 ? 0 : port);
                    logger.info("Open socket [" + bindSocketAddress + "]");
                }
                channel.socket().bind(bindSocketAddress);
            }
            channel.socket().setBroadcast(true);
            // The channel must be non-blocking before register, or registration with the selector
            // fails. Non-blocking mode also makes receive return null when no datagram is waiting.
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_READ);
            logger.info(this.getClass().getName() + " socket init ok.");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("Error init SocketListener on port=" + port, e);
        }
    }

    public void init() {
        openSocket();
        inited = true;
    }

    /**
     * Runs one selection pass, waiting up to timeout milliseconds (0 waits indefinitely, as in
     * Selector.select), and dispatches any ready packet. Returns the number of ready keys, or 0
     * after any exception, which is logged instead of thrown.
     */
    public int select(long timeout) {
        try {
            int count = selector.select(timeout);
            if (count > 0) {
                Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
                while (iter.hasNext()) {
                    SelectionKey selKey = iter.next();
                    // The key must be removed from the selected set, or it would stay selected and
                    // be handled again on the next pass.
                    iter.remove();
                    SelectableChannel chan = selKey.channel();
                    if (selKey.isReadable()) {
                        if (chan == channel) {
                            // Example: with 393216 bytes of capacity and position 340000, only
                            // 53216 bytes remain, which is below 65535. A new buffer is allocated,
                            // and slices handed out earlier keep referring to the old one.
                            if (directByteBuffer.capacity() - directByteBuffer.position() < maxPacketSize) {
                                directByteBuffer = ByteBuffer.allocateDirect(byteBufferCapacity);
                            }
                            // Marks where this packet starts, so reset can return there after
                            // receive advances the position.
                            directByteBuffer.mark();
                            SocketAddress socketAddress = channel.receive(directByteBuffer);
                            if (socketAddress != null) {
                                // Example: a mark at 100 and a 40-byte packet leave position 140.
                                // Setting limit 140 and calling reset give a 40-byte slice
                                // starting at 100. Position 140 and limit capacity are then
                                // restored, so the next packet is appended after this one.
                                directByteBuffer.limit(directByteBuffer.position());
                                directByteBuffer.reset();
                                ByteBuffer rb = directByteBuffer.slice();
                                directByteBuffer.position(directByteBuffer.limit());
                                directByteBuffer.limit(directByteBuffer.capacity());
                                onPacket(socketAddress, rb);
                            }
                        }
                    }
                }
            }
            return count;
        } catch (ClosedSelectorException e) {
            logger.info(this.getClass().getSimpleName() + " shutdown.");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    @Override
    public void run() {
        // A loop without init() would wait on a selector with no registered channel, so it is
        // rejected up front.
        if (!inited)
            throw new IllegalStateException("ChannelListener not inited");
        // errors other than closing the selector do not stop the listener
        while (true) {
            try {
                do {
                    // Blocks with no timeout. When shutdown() closes the selector, the next
                    // selector call throws ClosedSelectorException, which ends the loop.
                    // Exceptions thrown by onPacket are also caught below, so a failing handler
                    // only prints its stack trace and reception goes on.
                    selector.select();
                    Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
                    while (iter.hasNext()) {
                        SelectionKey selKey = iter.next();
                        iter.remove();
                        SelectableChannel chan = selKey.channel();
                        if (selKey.isReadable()) {
                            if (chan == channel) {
                                if (directByteBuffer.capacity() - directByteBuffer.position() < maxPacketSize) {
                                    directByteBuffer = ByteBuffer.allocateDirect(byteBufferCapacity);
                                }
                                directByteBuffer.mark();
                                SocketAddress socketAddress = channel.receive(directByteBuffer);
                                if (socketAddress != null) {
                                    directByteBuffer.limit(directByteBuffer.position());
                                    directByteBuffer.reset();
                                    ByteBuffer rb = directByteBuffer.slice();
                                    directByteBuffer.position(directByteBuffer.limit());
                                    directByteBuffer.limit(directByteBuffer.capacity());
                                    onPacket(socketAddress, rb);
                                }
                            }
                        }
                    }
                } while (true);
            } catch (ClosedSelectorException e) {
                logger.info(this.getClass().getSimpleName() + " [" + host + ":" + port + "] shutdown.");
                return;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closing the selector stops run() and select(); closing the channel afterwards releases the
     * port.
     */
    public void shutdown() {
        try {
            selector.close();
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * событие приема пакета. address buffer должны использоваться только внутри
     * текущего обработчика. Если buffer нужно использовать вне обработчика, то
     * копируем в локальное значение.
     */
    public void onPacket(SocketAddress address, ByteBuffer buffer) {
        // The default handler throws, so subclasses must override it. The buffer passed in is a
        // slice with position 0 and limit equal to the packet length.
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public void sendResponse(SocketAddress socketAddress, ByteBuffer reply) throws IOException {
        channel.send(reply, socketAddress);
    }

    /**
     * отправка данных в ответ на прием
     */
    public void send(SocketAddress socketAddress, ByteBuffer message) throws IOException {
        // Sends the bytes between message's position and limit as one datagram. DatagramChannel
        // supports a send running alongside a receive in another thread.
        channel.send(message, socketAddress);
    }

}
