// Stand-in plumbing: the far end of an RFCOMM (Bluetooth SPP) socket, for the card reader and
// printer stand-ins that replace devices that cannot be had here. Not a device itself.
package stubs.reader;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Joins one socket made by {@link StandInBluetoothDevice} to a {@link Peer}, through the input
 * feeder and output sink of Robolectric's ShadowBluetoothSocket. One daemon thread per link reads
 * what the app writes, runs the peer and writes its replies, so the pipes always see the same
 * live writer thread. The thread ends when the app closes the socket or {@link #drop()} is called;
 * a read of the app after that fails as a lost link does.
 */
final class SocketLink implements Runnable {

    /** The device side of the link. All calls come on the link thread. */
    interface Peer {
        void onConnected(SocketLink link);

        void onBytes(SocketLink link, byte[] data);

        /** Called about every few milliseconds, for timed events. */
        void onIdle(SocketLink link, long nowMillis);

        void onClosed(SocketLink link);
    }

    private static final long CONNECT_WAIT_MILLIS = 120000;
    private static final long DRAIN_WAIT_MILLIS = 2000;

    private final BluetoothSocket socket;
    private final Peer peer;
    private final PipedOutputStream toApp;
    private final PipedInputStream fromApp;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
    private volatile boolean dropped;
    private volatile boolean closed;
    private Thread thread;

    SocketLink(BluetoothSocket socket, Peer peer) {
        this.socket = socket;
        this.peer = peer;
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        this.toApp = shadow.getInputStreamFeeder();
        this.fromApp = shadow.getOutputStreamSink();
    }

    void start(String name) {
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    BluetoothSocket getSocket() {
        return socket;
    }

    boolean isOpen() {
        return !closed && !dropped;
    }

    /** Runs the task on the link thread. */
    void post(Runnable task) {
        tasks.add(task);
    }

    /** Ends the link as a lost connection would: the app's next read fails. */
    void drop() {
        dropped = true;
    }

    /**
     * Writes bytes to the app and waits (up to 2 s) until the app has read them, so that each read
     * of the app starts at a frame boundary. Link thread only.
     */
    void write(byte[] bytes) {
        if (!isOpen()) {
            return;
        }
        try {
            toApp.write(bytes);
            toApp.flush();
        } catch (IOException e) {
            // the app's reader is gone; nothing to deliver to
            return;
        }
        InputStream appIn;
        try {
            appIn = socket.getInputStream();
        } catch (IOException e) {
            return;
        }
        long until = System.currentTimeMillis() + DRAIN_WAIT_MILLIS;
        try {
            while (appIn.available() > 0 && System.currentTimeMillis() < until && isOpen()) {
                Thread.sleep(1);
            }
        } catch (IOException e) {
            // ignore: nothing more to wait for
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            long giveUp = System.currentTimeMillis() + CONNECT_WAIT_MILLIS;
            while (!socket.isConnected()) {
                if (dropped || System.currentTimeMillis() > giveUp) {
                    return;
                }
                Thread.sleep(2);
            }
            peer.onConnected(this);
            byte[] buffer = new byte[4096];
            while (!dropped && socket.isConnected()) {
                boolean busy = false;
                Runnable task;
                while ((task = tasks.poll()) != null) {
                    task.run();
                    busy = true;
                }
                int available = fromApp.available();
                if (available > 0) {
                    int count = fromApp.read(buffer, 0, Math.min(available, buffer.length));
                    // An app write waiting for room in the pipe goes on now, not after its 1 s wait.
                    synchronized (fromApp) {
                        fromApp.notifyAll();
                    }
                    if (count > 0) {
                        byte[] data = new byte[count];
                        System.arraycopy(buffer, 0, data, 0, count);
                        peer.onBytes(this, data);
                        busy = true;
                    }
                }
                peer.onIdle(this, System.currentTimeMillis());
                if (!busy) {
                    Thread.sleep(2);
                }
            }
            // What the app wrote before it closed the socket still reaches the device (no replies).
            closed = true;
            int left;
            while (!dropped && (left = fromApp.available()) > 0) {
                int count = fromApp.read(buffer, 0, Math.min(left, buffer.length));
                if (count > 0) {
                    peer.onBytes(this, Arrays.copyOf(buffer, count));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the pipe broke; the link is over
        } finally {
            closed = true;
            peer.onClosed(this);
        }
    }
}
