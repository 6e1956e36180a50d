// Stand-in for a Bluetooth receipt printer (Woosim / MPT-II / SGT class, ESC/POS over Bluetooth
// SPP), a device that cannot be had here. It sits behind the RFCOMM socket the printer classes
// open, on Robolectric's Bluetooth shadows, answers their status request and keeps what they print.
package stubs.reader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The printer stand-in. {@link #install(String)} adds a bonded printer; the SDK accepts names
 * containing "woosim" (status request ESC v, answered with ASCII '0' when ready) or "mpt-ii" /
 * "sgt". It takes ESC @ (initialise), GS v 0 (raster image bands), ESC d n (print and feed, which
 * ends an image), ESC v and DLE EOT n (status); any other byte is passed over.
 */
public final class PrinterStandIn {

    public static final String DEFAULT_NAME = "WOOSIM";
    public static final String DEFAULT_ADDRESS = "00:11:22:33:44:66";
    /** Major class imaging (0x600), printer (0x680). */
    public static final int BLUETOOTH_CLASS = 0x680;

    private static final long STALL_MILLIS = 1000;
    private static final List<PrinterStandIn> INSTALLED = new ArrayList<PrinterStandIn>();

    /** One printed image: the raster bands between an initialise and a feed, joined. */
    public static final class PrintedImage {
        private final int widthBytes;
        private final byte[] data;

        PrintedImage(int widthBytes, byte[] data) {
            this.widthBytes = widthBytes;
            this.data = data;
        }

        /** Width in dots (8 per byte). */
        public int getWidth() {
            return widthBytes * 8;
        }

        /** Number of printed dots. */
        public int countDark() {
            int n = 0;
            for (byte b : data) {
                n += Integer.bitCount(b & 0xFF);
            }
            return n;
        }
    }

    private final String name;
    private final String address;
    private boolean ready = true;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<PrintedImage> images = new ArrayList<PrintedImage>();
    private int statusRequests;
    private Link link;

    // image being built
    private int imageWidthBytes = -1;
    private int imageHeight;
    private final ByteArrayOutputStream imageData = new ByteArrayOutputStream();

    private PrinterStandIn(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public static PrinterStandIn install(String name) {
        return install(name, DEFAULT_ADDRESS);
    }

    /**
     * Adds a bonded printer with this name and address; sockets to it reach the returned
     * stand-in. For the SDK's printer list the upper-cased name must also be in the
     * "authorizedPrinterModels" user setting.
     */
    public static PrinterStandIn install(String name, String address) {
        StandInBluetoothDevice.forgetEarlierTests();
        ReaderStandIn.pairDevice(name, address, BLUETOOTH_CLASS);
        final PrinterStandIn printer = new PrinterStandIn(name, address);
        synchronized (PrinterStandIn.class) {
            INSTALLED.add(printer);
        }
        StandInBluetoothDevice.register(address, new StandInBluetoothDevice.PeerFactory() {
            @Override
            public SocketLink.Peer newPeer() {
                return printer.new Link();
            }

            @Override
            public String linkName() {
                return "printer-stand-in " + printer.address;
            }
        });
        return printer;
    }

    static void resetAll() {
        List<PrinterStandIn> all;
        synchronized (PrinterStandIn.class) {
            all = new ArrayList<PrinterStandIn>(INSTALLED);
            INSTALLED.clear();
        }
        for (PrinterStandIn printer : all) {
            printer.simulateLinkLoss();
        }
    }

    public String getName() {
        return name;
    }

    /** Whether the status reply says ready ('0') or not ('1'). */
    public synchronized PrinterStandIn setReady(boolean ready) {
        this.ready = ready;
        return this;
    }

    /** Every byte the printer received, in order. */
    public synchronized byte[] getReceivedBytes() {
        return received.toByteArray();
    }

    /** Images finished by a feed (ESC d) or by the next initialise, oldest first. */
    public synchronized List<PrintedImage> getImages() {
        return new ArrayList<PrintedImage>(images);
    }

    public synchronized int getStatusRequestCount() {
        return statusRequests;
    }

    public synchronized boolean isConnected() {
        return link != null;
    }

    /** Drops the open link as a lost connection: the app's next read fails. */
    public void simulateLinkLoss() {
        Link l;
        synchronized (this) {
            l = link;
            link = null;
        }
        if (l != null && l.socketLink != null) {
            l.socketLink.drop();
        }
    }

    private void finishImage() {
        if (imageWidthBytes > 0 && imageHeight > 0) {
            images.add(new PrintedImage(imageWidthBytes, imageData.toByteArray()));
        }
        imageWidthBytes = -1;
        imageHeight = 0;
        imageData.reset();
    }

    /** One socket's worth of parsing state. */
    private final class Link implements SocketLink.Peer {
        private SocketLink socketLink;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
        private long lastBytesAt;

        @Override
        public void onConnected(SocketLink socketLink) {
            this.socketLink = socketLink;
            synchronized (PrinterStandIn.this) {
                link = this;
            }
        }

        @Override
        public void onBytes(SocketLink socketLink, byte[] data) {
            synchronized (PrinterStandIn.this) {
                received.write(data, 0, data.length);
            }
            pending.write(data, 0, data.length);
            lastBytesAt = System.currentTimeMillis();
            parse(false);
            send();
        }

        @Override
        public void onIdle(SocketLink socketLink, long nowMillis) {
            if (pending.size() > 0 && nowMillis - lastBytesAt > STALL_MILLIS) {
                parse(true);
            }
            send();
        }

        @Override
        public void onClosed(SocketLink socketLink) {
            synchronized (PrinterStandIn.this) {
                if (link == this) {
                    link = null;
                }
                finishImage();
            }
        }

        private void send() {
            if (replies.size() > 0) {
                byte[] out = replies.toByteArray();
                replies.reset();
                socketLink.write(out);
            }
        }

        /** Takes whole commands off the buffer; with {@code stalled}, a cut-off command is passed over too. */
        private void parse(boolean stalled) {
            synchronized (PrinterStandIn.this) {
                byte[] buf = pending.toByteArray();
                int i = 0;
                while (i < buf.length) {
                    int b = buf[i] & 0xFF;
                    int left = buf.length - i;
                    if (b == 0x1B) {
                        if (left < 2) {
                            break;
                        }
                        int c = buf[i + 1] & 0xFF;
                        if (c == 0x40) {
                            finishImage();
                            i += 2;
                        } else if (c == 0x76) {
                            statusRequests++;
                            replies.write(ready ? '0' : '1');
                            i += 2;
                        } else if (c == 0x64) {
                            if (left < 3) {
                                break;
                            }
                            // On an ESC/POS printer ESC d n feeds n lines; here it only ends the
                            // current image.
                            finishImage();
                            i += 3;
                        } else {
                            // Other ESC commands are passed over one byte at a time, so their
                            // argument bytes are read as new commands; a real ESC/POS printer
                            // consumes the arguments of the commands it knows.
                            i += 1;
                        }
                    } else if (b == 0x1D && left >= 2 && (buf[i + 1] & 0xFF) == 0x76) {
                        if (left < 8) {
                            break;
                        }
                        // GS v 0 m xL xH yL yH: on an ESC/POS printer the mode byte m at i+3
                        // doubles width or height; this stub ignores it and does not check that
                        // i+2 is '0'.
                        int xBytes = (buf[i + 4] & 0xFF) | ((buf[i + 5] & 0xFF) << 8);
                        int rows = (buf[i + 6] & 0xFF) | ((buf[i + 7] & 0xFF) << 8);
                        int size = xBytes * rows;
                        if (left < 8 + size) {
                            break;
                        }
                        if (imageWidthBytes != -1 && imageWidthBytes != xBytes) {
                            finishImage();
                        }
                        imageWidthBytes = xBytes;
                        imageHeight += rows;
                        imageData.write(buf, i + 8, size);
                        i += 8 + size;
                    } else if (b == 0x10 && left >= 2 && (buf[i + 1] & 0xFF) == 0x04) {
                        if (left < 3) {
                            break;
                        }
                        // On an ESC/POS printer DLE EOT n answers a status byte of bit flags
                        // chosen by n; this stub answers ASCII '0' or '1' whatever n is.
                        statusRequests++;
                        replies.write(ready ? '0' : '1');
                        i += 3;
                    } else if (b == 0x1D && left < 2) {
                        break;
                    } else {
                        i += 1;
                    }
                }
                if (stalled) {
                    i = buf.length;
                }
                byte[] rest = Arrays.copyOfRange(buf, i, buf.length);
                pending.reset();
                pending.write(rest, 0, rest.length);
            }
        }
    }
}
