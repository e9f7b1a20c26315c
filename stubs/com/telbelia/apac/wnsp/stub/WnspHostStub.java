/*
 * Stand-in for the WNSP payment host; no real host can be had here. Written from what the
 * project's client code sends and expects: it frames as FrameLayer does, answers the
 * SecureConnection handshake (TlsSessionV11 / TlsSessionV12 key derivation), opens and checks every
 * secured frame, echoes WNSP requests with r = "000", answers SPDH messages after checking their
 * DUKPT MAC, and prints one line for each message it receives or sends.
 *
 * Settings (system properties): wnsp.port (1234), wnsp.bdk (0123456789ABCDEFFEDCBA9876543210);
 * TLS instead of plain TCP when javax.net.ssl.keyStore (and keyStorePassword) is given.
 */
package com.telbelia.apac.wnsp.stub;

import com.telbelia.apac.wnsp.TlsSession;
import com.telbelia.apac.wnsp.TlsSessionV11;
import com.telbelia.apac.wnsp.TlsSessionV12;
import com.telbelia.apac.wnsp.Utils;
import com.telbelia.apac.wnsp.common.Conversions;
import com.telbelia.apac.wnsp.common.HostResponseCode;
import com.telbelia.apac.wnsp.common.MacCalculator;
import com.telbelia.apac.wnsp.common.MacUtils;
import com.telbelia.apac.wnsp.protocol.Crc8;
import com.telbelia.apac.wnsp.protocol.Fid;
import com.telbelia.apac.wnsp.protocol.Message;
import com.telbelia.apac.wnsp.protocol.MessageType;
import com.telbelia.apac.wnsp.protocol.PackageSeparators;
import com.telbelia.apac.wnsp.protocol.Parser;
import com.telbelia.apac.wnsp.protocol.WnspBuilder;
import com.telbelia.apac.wnsp.protocol.WnspOrSpdhBody;
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhBuilder;
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhHeader;
import com.telbelia.apac.wnsp.protocol.spdh.proto.SpdhMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import utils.DUKPT;

public final class WnspHostStub implements AutoCloseable {

    public static final String DEFAULT_BDK = "0123456789ABCDEFFEDCBA9876543210";

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final String ESC = PackageSeparators.FidsSeparators.WNSP.fidSeparator;

    /** Every line printed, in order, so a caller can see what the host received. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    private final String bdk;
    private final ServerSocket server;
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final KeyPair rsa1024;
    private final KeyPair rsa2048;

    public WnspHostStub(int port, String bdk, ServerSocketFactory factory) throws IOException, GeneralSecurityException {
        this.bdk = bdk;
        // bound first: a terminal that connects while the keys are made waits in the backlog
        server = factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa1024 = generator.generateKeyPair();
        generator.initialize(2048);
        rsa2048 = generator.generateKeyPair();
        Thread acceptor = new Thread(this::acceptLoop, "wnsp-host-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        boolean tls = System.getProperty("javax.net.ssl.keyStore") != null;
        WnspHostStub stub = new WnspHostStub(Integer.getInteger("wnsp.port", 1234), System.getProperty("wnsp.bdk", DEFAULT_BDK),
                tls ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault());
        System.out.println("WNSP host stand-in listening on 127.0.0.1:" + stub.getPort() + (tls ? " (TLS)" : " (TCP)"));
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread worker = new Thread(() -> serve(socket), "wnsp-host-" + socket.getPort());
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    print("accept failed: " + e);
                }
            }
        }
    }

    private void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    private void serve(Socket socket) {
        try (socket) {
            new Connection(socket).run();
        } catch (EOFException e) {
            // the terminal went away
        } catch (IOException e) {
            if (!server.isClosed()) {
                print("connection closed: " + e);
            }
        }
    }

    /** One terminal's connection: its framing, handshake state and session keys. */
    private final class Connection {
        private final DataInputStream in;
        private final OutputStream out;
        private String terminalId = "";
        private MessageDigest digest;
        private byte[] clientMac, serverMac, clientKey, serverKey, clientIv, serverIv;

        Connection(Socket socket) throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void run() throws IOException {
            while (true) {
                Message request = recv();
                MessageType type = request.getType();
                if (type == MessageType.DISCONNECT && request.getData().length == 0) {
                    print("recv DISCONNECT tid=" + terminalId + " (plain), closing");
                    return;
                }
                if (type == MessageType.CONNECT) {
                    handshake(request.getData());
                    continue;
                }
                if (type == MessageType.ACK && request.getData().length == 0) {
                    continue;
                }
                byte[] data;
                try {
                    data = open(request.getData());
                } catch (GeneralSecurityException e) {
                    print("recv " + type + " tid=" + terminalId + " not opened (" + e.getMessage() + "), NAK");
                    send(new Message(MessageType.NAK, new byte[0]));
                    continue;
                }
                answer(type, new String(data, StandardCharsets.ISO_8859_1));
            }
        }

        /** Prints what was received, then acknowledges it. */
        private void received(String line) throws IOException {
            print(line);
            send(new Message(MessageType.ACK, new byte[0]));
        }

        private void answer(MessageType type, String text) throws IOException {
            switch (type) {
                case SERVICE_REQUEST:
                    echo(type, text, MessageType.SERVICE_RESPONSE);
                    break;
                case UPDATE_REQUEST:
                    echo(type, text, MessageType.UPDATE_RESPONSE);
                    break;
                case SYSTEM_REQUEST:
                    echo(type, text, MessageType.SYSTEM_RESPONSE);
                    break;
                case MESSAGE:
                    spdh(text);
                    break;
                case LOGDATA:
                    received("recv LOGDATA tid=" + terminalId + " " + logText(text));
                    break;
                default:
                    received("recv " + type + " tid=" + terminalId + " " + text(text));
            }
        }

        /** Answers with the request's fids and r = "000", or r = "999" when it holds none or does not parse. */
        private void echo(MessageType type, String text, MessageType responseType) throws IOException {
            WnspOrSpdhBody body;
            try {
                body = Parser.parsePmg(text);
            } catch (Parser.ParseException e) {
                body = new WnspOrSpdhBody();
            }
            received("recv " + type + " tid=" + terminalId + " " + describe(body));
            String rc = body.getFids().isEmpty() ? "999" : "000";
            body.addFid(new Fid('r', rc));
            sendSealed(responseType, WnspBuilder.build(body), describe(body));
        }

        /** Checks the SPDH MAC under the host's BDK and the request's KSN, and answers 000 or 898. */
        private void spdh(String text) throws IOException {
            SpdhMessage request;
            try {
                request = Parser.parseWithSPDH(text);
            } catch (Parser.ParseException e) {
                received("recv MESSAGE tid=" + terminalId + " not SPDH: " + e.getMessage());
                return;
            }
            received("recv MESSAGE tid=" + terminalId + " " + describe(request.getBody()));
            Fid ksnFid = request.getBody().getSubFid("6_T");
            String ksn = ksnFid == null ? "" : ksnFid.getData();
            MacCalculator mac = ksn.isEmpty() ? data -> new byte[4]
                    : data -> Conversions.hexString2bytes(new DUKPT(DUKPT.getIPEK(bdk, ksn)).getMAC(ksn, data));
            Fid g = request.getBody().getFid('G');
            boolean macOk = g != null && !ksn.isEmpty()
                    && MacUtils.computeMac(text.substring(1, 49), request.getBody(), mac, true).equals(g.getData());

            SpdhHeader h = request.getHeader();
            SpdhHeader header = new SpdhHeader.Builder()
                    .setDeviceType(h.getDeviceType())
                    .setTransmissionNumber(h.getTransmissionNumber())
                    .setTerminalId(h.getTerminalId())
                    .setStan(h.getStan())
                    .setDate(new Date())
                    .setMessageType(h.getMessageType())
                    .setMessageSubType(h.getMessageSubType())
                    .setTransactionCode(h.getTransactionCode())
                    .setProcessingFlags(h.getProcessingFlags())
                    .setResponseCode(macOk ? "000" : String.valueOf(HostResponseCode.WRONG_MAC))
                    .build();
            WnspOrSpdhBody body = new WnspOrSpdhBody();
            String response = new SpdhBuilder(mac).buildAsSpdh(new SpdhMessage(header, body));
            sendSealed(MessageType.RESPONSE, response, "rc=" + header.getResponseCode() + " " + describe(body));
        }

        private String logText(String text) {
            try {
                WnspOrSpdhBody body = Parser.parsePmg(text);
                Fid m = body.getFid('M');
                Fid d = body.getFid('D');
                if (m != null && "P".equals(m.getData()) && d != null) {
                    byte[] zipped = Base64.getDecoder().decode(d.getData());
                    try (GZIPInputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
                        d.setData(new String(gunzip.readAllBytes(), StandardCharsets.ISO_8859_1));
                    }
                }
                return describe(body);
            } catch (Parser.ParseException | IOException | IllegalArgumentException e) {
                return text(text);
            }
        }

        private String text(String text) {
            try {
                return describe(Parser.parsePmg(text));
            } catch (Parser.ParseException e) {
                return Utils.asciiDump(text.getBytes(StandardCharsets.ISO_8859_1));
            }
        }

        // --- handshake ---

        private void handshake(byte[] data) throws IOException {
            String text = new String(data, StandardCharsets.ISO_8859_1);
            int esc = text.indexOf(ESC);
            WnspOrSpdhBody body;
            try {
                if (esc < 0) {
                    throw new Parser.ParseException("no terminal id");
                }
                terminalId = text.substring(0, esc);
                body = Parser.parsePmg(text.substring(esc + 1));
            } catch (Parser.ParseException e) {
                print("recv CONNECT not parsed: " + e.getMessage());
                send(new Message(MessageType.NAK, new byte[0]));
                return;
            }
            print("recv CONNECT tid=" + terminalId + " " + describe(body));
            boolean v12 = body.getFid('v') != null && "12".equals(body.getFid('v').getData());
            TlsSession session = v12 ? new TlsSessionV12() : new TlsSessionV11();
            KeyPair keys = v12 ? rsa2048 : rsa1024;
            try {
                String p = body.getFid('p').getData();
                byte[] encrypted = v12 ? Base64.getDecoder().decode(p) : Conversions.hexString2bytes(p);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                byte[] preMaster = rsa.doFinal(encrypted);

                byte[] clientRandom = Conversions.hexString2bytes(body.getFid('r').getData());
                byte[] serverRandom = new byte[v12 ? 32 : 8];
                random.nextBytes(serverRandom);
                deriveKeys(session, v12 ? 64 : 20, preMaster, clientRandom, serverRandom);

                WnspOrSpdhBody ack = new WnspOrSpdhBody();
                ack.addFid(new Fid('r', Conversions.byte2hexString(serverRandom)));
                ack.addFid(new Fid('f', Conversions.byte2hexString(seal("server finished".getBytes(StandardCharsets.US_ASCII)))));
                send(new Message(MessageType.ACK, WnspBuilder.build(ack).getBytes(StandardCharsets.US_ASCII)));
                print("send ACK tid=" + terminalId + " " + describe(ack));
            } catch (GeneralSecurityException | RuntimeException e) {
                byte[] modulus = unsigned(((RSAPublicKey) keys.getPublic()).getModulus(), v12 ? 256 : 128);
                WnspOrSpdhBody nak = new WnspOrSpdhBody();
                nak.addFid(new Fid('k', v12 ? Base64.getEncoder().encodeToString(modulus) : Conversions.byte2hexString(modulus)));
                send(new Message(MessageType.NAK, WnspBuilder.build(nak).getBytes(StandardCharsets.US_ASCII)));
                print("send NAK tid=" + terminalId + " k=<RSA modulus, " + modulus.length * 8 + " bits>");
            }
        }

        /** The same master secret and key block as TlsSession.setServerRandom, seen from the host. */
        private void deriveKeys(TlsSession session, int macLength, byte[] preMaster, byte[] clientRandom, byte[] serverRandom)
                throws GeneralSecurityException {
            byte[] master = new byte[48];
            session.prf(master, preMaster, "master secret", Utils.concatArray(clientRandom, serverRandom));
            byte[] block = new byte[2 * macLength + 2 * 32 + 2 * 16];
            session.prf(block, master, "key expansion", Utils.concatArray(serverRandom, clientRandom));
            int at = 0;
            clientMac = Arrays.copyOfRange(block, at, at += macLength);
            serverMac = Arrays.copyOfRange(block, at, at += macLength);
            clientKey = Arrays.copyOfRange(block, at, at += 32);
            serverKey = Arrays.copyOfRange(block, at, at += 32);
            clientIv = Arrays.copyOfRange(block, at, at += 16);
            serverIv = Arrays.copyOfRange(block, at, at + 16);
            digest = session.getSHA();
        }

        // --- the session cipher ---

        private byte[] hash(byte[] macSecret, byte[] data) {
            digest.update(macSecret);
            digest.update(new byte[]{(byte) (data.length % 256), (byte) (data.length / 256)});
            return digest.digest(data);
        }

        private byte[] seal(byte[] data) throws GeneralSecurityException {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(serverKey, "AES"), new IvParameterSpec(serverIv));
            return aes.doFinal(Utils.concatArray(hash(serverMac, data), data));
        }

        private byte[] open(byte[] sealed) throws GeneralSecurityException {
            if (clientKey == null) {
                throw new GeneralSecurityException("no secure session");
            }
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clientKey, "AES"), new IvParameterSpec(clientIv));
            byte[] plain = aes.doFinal(sealed);
            int hashLength = digest.getDigestLength();
            if (plain.length < hashLength) {
                throw new GeneralSecurityException("frame shorter than its hash");
            }
            byte[] data = Arrays.copyOfRange(plain, hashLength, plain.length);
            if (!MessageDigest.isEqual(Arrays.copyOf(plain, hashLength), hash(clientMac, data))) {
                throw new GeneralSecurityException("bad hash");
            }
            return data;
        }

        private void sendSealed(MessageType type, String text, String description) throws IOException {
            try {
                send(new Message(type, seal(text.getBytes(StandardCharsets.ISO_8859_1))));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            print("send " + type + " tid=" + terminalId + " " + description);
            Message ack = recv();
            if (ack.getType() != MessageType.ACK) {
                print("expected ACK, got " + ack.getType());
            }
        }

        // --- framing: STX, type, 2-byte little-endian length, data, CRC-8, ETX ---

        private Message recv() throws IOException {
            int stx = in.readUnsignedByte();
            if (stx != STX) {
                throw new IOException("STX expected, got " + stx);
            }
            byte type = in.readByte();
            int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
            byte[] data = new byte[length];
            in.readFully(data);
            byte crc = in.readByte();
            if (in.readByte() != ETX) {
                throw new IOException("ETX expected");
            }
            if (crc != Crc8.compute(crcInput(type, data))) {
                throw new IOException("bad CRC");
            }
            return new Message(MessageType.fromByte(type), data);
        }

        private void send(Message message) throws IOException {
            byte[] crcInput = crcInput(message.getType().toByte(), message.getData());
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(STX);
            frame.write(crcInput);
            frame.write(Crc8.compute(crcInput));
            frame.write(ETX);
            out.write(frame.toByteArray());
            out.flush();
        }

        private byte[] crcInput(byte type, byte[] data) {
            ByteArrayOutputStream crcInput = new ByteArrayOutputStream();
            crcInput.write(type);
            crcInput.write(data.length & 0xFF);
            crcInput.write((data.length >> 8) & 0xFF);
            crcInput.writeBytes(data);
            return crcInput.toByteArray();
        }
    }

    /** The fids as text: name=data, composed ones as name[...]. */
    static String describe(WnspOrSpdhBody body) {
        StringBuilder sb = new StringBuilder();
        for (Fid fid : body.getFids()) {
            sb.append(sb.length() == 0 ? "" : " ").append(describe(fid));
        }
        return sb.toString();
    }

    private static String describe(Fid fid) {
        if (!fid.isComposed()) {
            return fid.getName() + "=" + fid.getData();
        }
        StringBuilder sb = new StringBuilder().append(fid.getName()).append('[');
        for (Fid sub : fid.getSubfids().values()) {
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : " ").append(describe(sub));
        }
        return sb.append(']').toString();
    }

    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        return Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
    }
}
