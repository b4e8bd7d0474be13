/*
 * Stand-in for the seeder's flow-monitoring ECU, a device that cannot be had here. It is not the
 * ECU's firmware: it answers the app's Wi-Fi (TCP) requests on this machine, and on a second port
 * the UART bytes of the USB accessory (bridged to a pty by socat), with live sensor records built
 * the way Wifi_Service and UsbAccessoryService decode them. Each channel's running count grows with
 * the seconds since counting started at that channel's own rate.
 *
 * Run alone:  java stubs/ecu/EcuStandIn.java [tcpPort [serialPort]]
 * Each line typed on its input restarts counting, as the ECU does after a power cycle.
 */
package ecu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EcuStandIn {
    public static final int DEFAULT_TCP_PORT = 61121;
    /** Record types in turn: 4 channels, 16 channels, and a one-channel type. */
    public static final int[] TYPES = {0x81, 0x82, 0x80};

    private final ServerSocket tcpServer;
    private ServerSocket serialServer;
    private volatile long countStart = System.currentTimeMillis();
    private volatile int served;
    private volatile boolean running = true;

    public EcuStandIn(int tcpPort) throws IOException {
        tcpServer = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serveTcp, "ecu-tcp");
        t.setDaemon(true);
        t.start();
    }

    /** Opens the serial side on a port (0 picks a free one) and returns that port. */
    public int serveSerial(int port) throws IOException {
        serialServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serialLoop, "ecu-serial");
        t.setDaemon(true);
        t.start();
        return serialServer.getLocalPort();
    }

    /** Starts every running count again from 0, as the ECU does after a restart. */
    public void restartCounting() {
        countStart = System.currentTimeMillis();
    }

    public void stop() throws IOException {
        running = false;
        tcpServer.close();
        if (serialServer != null) serialServer.close();
    }

    /** Pulses per second of a seed slot (sensor * 16 + channel), in thousandths. */
    public static int rateMilli(int slot) {
        return slot * 250;
    }

    /** Running count of a seed slot now. */
    public int count(int slot) {
        return (int) ((System.currentTimeMillis() - countStart) * rateMilli(slot) / 1_000_000L);
    }

    private void serveTcp() {
        while (running) {
            try (Socket s = tcpServer.accept()) {
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                byte[] req = in.readNBytes(6);
                // 0xF1 and its checksum, the input count + 1 twice, 1, 0.
                if (req.length == 6 && (req[0] & 0xFF) == 0xF1 && ((req[0] + req[1]) & 0xFF) == 0
                        && req[2] == req[3] && req[4] == 1 && req[5] == 0) {
                    served++;
                    OutputStream out = s.getOutputStream();
                    out.write(tcpFrame((req[2] & 0xFF) - 1));
                    out.flush();
                    try {
                        in.read();
                    } catch (IOException resetByApp) {
                        // The app closes with linger 0, which resets the connection.
                    }
                } else {
                    System.out.println("ECU stand-in: bad request dropped");
                }
            } catch (IOException e) {
                if (running) System.out.println("ECU stand-in: " + e);
            }
        }
    }

    private void serialLoop() {
        while (running) {
            try (Socket s = serialServer.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] setup = in.readNBytes(8);
                int baud = (setup[0] & 0xFF) | (setup[1] & 0xFF) << 8 | (setup[2] & 0xFF) << 16 | (setup[3] & 0xFF) << 24;
                System.out.println("ECU stand-in: UART set to " + baud + " baud");
                // A request: 'X', its length 12, 0, 0xFF, 'X', 0xFF, 10, 0xFF, the input count + 1
                // twice, 1, 0, and the sum of bytes 8 to 10.
                byte[] req = new byte[13];
                int have = 0;
                int b;
                while ((b = in.read()) >= 0) {
                    if (have == 0 && b != 'X') continue;    // not a frame's start
                    req[have++] = (byte) b;
                    if (have < req.length) continue;
                    have = 0;
                    if (req[1] == 12 && req[2] == 0 && (req[12] & 0xFF) == ((req[8] + req[9] + req[10]) & 0xFF)) {
                        served++;
                        byte[] reply = usbFrame((req[8] & 0xFF) - 1);
                        // Like the device, answer after the request's processing time and at the
                        // UART's pace (10 bits a byte at 500000 baud), not at once.
                        Thread.sleep(5 + reply.length / 50);
                        out.write(reply);
                        out.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                if (running) System.out.println("ECU stand-in: " + e);
            }
        }
    }

    private static void put16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    private static void put32(ByteArrayOutputStream b, int v) {
        put16(b, v);
        put16(b, v >> 16);
    }

    /** The sensor count byte and one record per sensor. */
    void sensorRecords(ByteArrayOutputStream b, int sensors) {
        sensors = Math.max(0, Math.min(sensors, 20));
        b.write(sensors);
        for (int i = 0; i < sensors; i++) {
            int type = TYPES[i % TYPES.length];
            b.write(2);     // software version
            b.write(1);     // hardware version
            b.write(type);
            int channels = type == 0x81 ? 4 : type == 0x82 ? 16 : 1;
            for (int c = 0; c < channels; c++) {
                put32(b, count(i * 16 + c));
                put32(b, rateMilli(i * 16 + c));
            }
            b.write(120);   // input volts, tenths
            b.write(30);    // temperature
            b.write(50);    // regulator volts, tenths
            put32(b, (int) ((System.currentTimeMillis() - countStart) / 1000));
            put32(b, served);
            put32(b, served);
            put32(b, served);
            put32(b, 0);
        }
    }

    /** The ECU diagnostics that both links carry after their own header. */
    private static void diagnostics(ByteArrayOutputStream b, int inVolt, int temp, boolean withVersion) {
        put16(b, inVolt);
        put16(b, temp);
        put16(b, 5000);     // regulator volts, thousandths
        if (withVersion) b.write(3);
        b.write(1);         // loop enable
        for (int k = 0; k < 6; k++) b.write(k < 4 ? 1 : 0);   // fwd/rev tx, fwd/rev rx, fwd/rev crc
        b.write(1);         // last forward
        b.write(1);         // last reverse
        b.write(0);         // loop sensor count
        b.write(0);         // data count
        b.write(0);         // comm delay
        b.write(0);         // overload
        put16(b, 250);      // loop amps
    }

    /** One 0x20 reply: type, total length, diagnostics, sensor records, transmit count. */
    public byte[] tcpFrame(int sensors) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x20);
        put16(b, 0);
        // Temperature goes with its +50 offset.
        diagnostics(b, 13200, 31 + 50, true);
        sensorRecords(b, sensors);
        put32(b, served);
        byte[] f = b.toByteArray();
        f[1] = (byte) f.length;
        f[2] = (byte) (f.length >> 8);
        return f;
    }

    /**
     * One USB reply: header byte, payload length, message id 0x58, inner size, sub-type 0x01, the
     * diagnostics, the sensor records and the sum of bytes 6 onwards as the last byte.
     */
    public byte[] usbFrame(int sensors) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x58);
        put16(b, 0);
        b.write(0x58);
        put16(b, 0);
        b.write(0x01);
        diagnostics(b, 13200, 31, false);
        sensorRecords(b, sensors);
        b.write(0);
        byte[] f = b.toByteArray();
        int size = f.length - 3;
        f[1] = f[4] = (byte) size;
        f[2] = f[5] = (byte) (size >> 8);
        int sum = 0;
        for (int i = 6; i < f.length - 1; i++) sum += f[i] & 0xFF;
        f[f.length - 1] = (byte) sum;
        return f;
    }

    public static void main(String[] args) throws Exception {
        int tcp = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_TCP_PORT;
        EcuStandIn ecu = new EcuStandIn(tcp);
        System.out.println("ECU stand-in on 127.0.0.1:" + tcp);
        if (args.length > 1) System.out.println("serial side on 127.0.0.1:" + ecu.serveSerial(Integer.parseInt(args[1])));
        java.io.BufferedReader input = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        while (input.readLine() != null) {
            ecu.restartCounting();
            System.out.println("ECU stand-in: counting restarted");
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
