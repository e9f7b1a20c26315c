/*
 * Sets up an encrypted channel over a FrameLayer, then exchanges encrypted payloads with the host.
 * connect picks a TLS session by application version, sends a CONNECT message with service id,
 * client random, encrypted premaster secret and version, and checks the reply; a NAK supplies a
 * temporary RSA key and the handshake is tried once more. send encrypts and waits for ACK, and
 * recv checks the type, acknowledges and decrypts; both use the session created by connect, so
 * connect must come first.
 */
package com.telbelia.apac.wnsp.protocol;

import com.telbelia.apac.wnsp.TlsSession;
import com.telbelia.apac.wnsp.TlsSessionV11;
import com.telbelia.apac.wnsp.TlsSessionV12;
import com.telbelia.apac.wnsp.Utils;
import com.telbelia.apac.wnsp.common.Conversions;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecureConnection implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecureConnection.class);

    public static final String DEFAULT_CONNECTION_NAME_FOR_UPDATE = "UPDATE.2";
    public static final String DEFAULT_CONNECTION_NAME_FOR_SERVICE = "SERVICE";
    public static final String DEFAULT_CONNECTION_NAME_FOR_PMG = "PMG.4-01";

    private final FrameLayer link;
    private final HostTerminalContext hostTerminalContext;

    /**
     * Null until connect runs, and replaced by each connect call.
     */
    private TlsSession tlsSession;

    public SecureConnection(FrameLayer link, HostTerminalContext hostTerminalContext) {
        this.link = link;
        this.hostTerminalContext = hostTerminalContext;
    }

    public void connect(String serviceId) throws IOException {
        try {
            // An application version of exactly "12" selects the TLS 1.2 session; any other value
            // selects the 1.1 one.
            if (hostTerminalContext.getApplicationVersion().equals("12")) {
                tlsSession = new TlsSessionV12();
            } else {
                tlsSession = new TlsSessionV11();
            }

            // At most two attempts: a NAK on the first installs the host key and loops to rebuild
            // and resend the connect message, a NAK on the second throws. Every path out of the
            // loop returns or throws.
            for (int i = 0; i < 2; i++) {
                String service = ((serviceId != null) ? serviceId : "");
                sendMessage(prepareConnectMessagePrivate(service));

                Message connectResponse = recvMessage();

                if (connectResponse.getType() == MessageType.ACK) {
                    processConnectAck(connectResponse);
                    return;
                }

                if (connectResponse.getType() == MessageType.NAK) {
                    if (i == 1) {
                        throw new IOException("Cannot establish secure connection");
                    }
                    processConnectNak(connectResponse);
                } else {
                    throw new IOException("Unexpected host response " + connectResponse.getType());
                }
            }

        } catch (IOException e) {
            // Any IOException, from the handshake or the link, closes the frame layer, which first
            // tries to send DISCONNECT, and is rethrown.
            LOGGER.error("Connection failed", e);
            link.close();
            throw e;
        }
    }

    public void disconnect() throws IOException {
        link.close();
    }

    @Override
    public void close() throws Exception {
        disconnect();
    }

    public void send(byte[] data, MessageType messageType) throws IOException {
        LOGGER.debug("send: [req. message type: " + messageType + ", data: " + data + "]");
        try {
            // Security failures while encrypting are rethrown unchecked, so callers see a
            // RuntimeException rather than an IOException.
            link.send(new Message(messageType, tlsSession.encrypt(data)));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }

        Message msg = recvMessage();

        LOGGER.debug("send: [req. message type: " + messageType + ", resp. message type: " + msg.getType() + "]");

        // The host must answer each payload with ACK; any other type, such as NAK, fails the send
        // after the data already went out.
        if (msg.getType() != MessageType.ACK) {
            throw new IOException("Host returns " + msg.getType() + " while terminal expecting ACK");
        }
    }

    public byte[] recv(MessageType expectedResponseMessageType) throws IOException {
        Message msg = recvMessage();
        if (msg.getType() != expectedResponseMessageType) {
            throw new IOException(
                    "Expected message type: " + expectedResponseMessageType + ", but received: " + msg.getType());
        }

        // The ACK goes out before decryption, so the host is acknowledged even if decrypting the
        // payload then fails.
        Message ack = new Message(MessageType.ACK, new byte[]{});
        sendMessage(ack);

        try {
            return tlsSession.decrypt(msg.getData());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private void sendMessage(Message request) throws IOException {
        link.send(request);
    }

    private Message recvMessage() throws IOException {
        return link.recv();
    }

    /*
     * 1. ServiceID [s] 2. ClientRandom [r] 3. PremasterSecret [p] 4. ApplicationVersion [v]
     */
    private Message prepareConnectMessagePrivate(String service) {
        // Fields s, r, p and v in that order; a null serviceId has already become an empty s
        // field, and the client random is sent as hex.
        WnspOrSpdhBody wnspMessage = new WnspOrSpdhBody();
        wnspMessage.addFid(new Fid('s', service));
        wnspMessage.addFid(new Fid('r', Conversions.byte2hexString(tlsSession.getClientRandom())));
        wnspMessage.addFid(new Fid('p', tlsSession.getPreMasterSecretEncryptedAndEncoded()));
        wnspMessage.addFid(new Fid('v', hostTerminalContext.getApplicationVersion()));

        String fids = WnspBuilder.build(wnspMessage);

        // The terminal id leads as a non-field token, the same leading token parsePmg skips; the
        // whole message is encoded as US-ASCII.
        String pmgMessage = hostTerminalContext.getTerminalId() + PackageSeparators.FidsSeparators.WNSP.fidSeparator
                + fids;

        LOGGER.debug("Building connect message for service " + service + ": " + pmgMessage);
        return new Message(MessageType.CONNECT, pmgMessage.getBytes(StandardCharsets.US_ASCII));
    }

    private void processConnectAck(Message connectResponse) throws IOException {

        WnspOrSpdhBody rsp;

        try {
            // new String without a charset decodes with the platform default; the response must
            // open with a non-field token, since parsePmg discards the first one.
            rsp = Parser.parsePmg(new String(connectResponse.getData()));
        } catch (Parser.ParseException e) {
            LOGGER.error("Failed message: {}", connectResponse.toStringAndHex());
            throw new IOException("Cannot parse connection response", e);
        }

        LOGGER.debug("ACK response: " + rsp.toString());

        Fid r = rsp.getFid('r');

        if (r == null) {
            throw new IOException("Missing mandatory FID r");
        }
        tlsSession.setServerRandom(r.getData());

        Fid f = rsp.getFid('f');

        if (f == null) {
            throw new IOException("Missing mandatory FID f");
        }
        String finishMessage;
        try {
            // Field f holds hex ciphertext that must decrypt to exactly "server finished"; any
            // other text, or a decryption error, fails the handshake.
            finishMessage = Utils
                    .byteArrayToString(tlsSession.decrypt(Conversions.hexString2bytes(f.getData())));
            LOGGER.debug("finish message: " + finishMessage);
            if (!finishMessage.equals("server finished")) {
                throw new IOException("Incorrect finish message " + finishMessage);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void processConnectNak(Message connectResponse) throws IOException {

        WnspOrSpdhBody rsp;
        try {
            rsp = Parser.parsePmg(new String(connectResponse.getData()));
        } catch (Parser.ParseException e) {
            LOGGER.error("Failed message: {}", connectResponse.toStringAndHex());
            throw new IOException("Cannot parse connection response", e);
        }

        LOGGER.debug("NAK response: " + rsp.toString());

        // k: RSAPublicKey
        Fid fk = rsp.getFid('k');

        if (fk == null) {
            LOGGER.error("Failed message: {}", connectResponse.toStringAndHex());
            throw new IOException("k FID not found");
        }
        try {
            // Field k carries the temporary RSA key; an invalid key spec becomes an IOException,
            // so connect closes the link.
            setTemporaryKey(fk.getData());
        } catch (InvalidKeySpecException e) {
            throw new IOException("Cannot set RSA temporary public key", e);
        }
    }

    private void setTemporaryKey(String data) throws InvalidKeySpecException {
        LOGGER.debug("Temporary RSA key received: " + data);

        BigInteger modulus = null;

        // TLS 1.2 sends the key in Base64 and the first 256 decoded bytes are the unsigned
        // modulus, a 2048-bit key, with shorter input zero-padded at the end by Arrays.copyOf.
        // Otherwise the first 256 hex characters are the modulus, 128 bytes or 1024 bits, and
        // shorter text throws StringIndexOutOfBoundsException.
        if (tlsSession.getTlsVersion().equals(TlsSession.TLS_VERSION.V_1_2)) {
            byte[] bytes = Base64.getDecoder().decode(data);

            // modulus is taken from the first 256 decoded bytes
            modulus = new BigInteger(1, Arrays.copyOf(bytes, 256));
        } else {
            modulus = Conversions.hexString2bigInt(data.substring(0, 256));
        }

        // The public exponent is fixed at 0x010001, which is 65537.
        BigInteger pubExp = Conversions.hexString2bigInt("010001");

        try {
            LOGGER.debug("Try set \nmodulus: {} \npubExp:{}", modulus,pubExp);
            tlsSession.setPublicKey((RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(modulus, pubExp)));
        } catch (NoSuchAlgorithmException e) {
            // This should never happen
            throw new RuntimeException(e);
        }
    }
}
