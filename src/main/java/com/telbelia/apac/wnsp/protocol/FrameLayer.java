/*
 * Wraps each Message in a binary frame on a SocketLink and unwraps frames read back from it,
 * checking the framing bytes and a CRC-8. A frame is STX, one type byte, a two-byte little-endian
 * data length, the data, the CRC and ETX. The CRC covers the type, both length bytes and the data,
 * so send and recv must compute it over the same byte sequence. open must run before send or recv,
 * and close sends a DISCONNECT frame before closing the link.
 */
package com.telbelia.apac.wnsp.protocol;

import com.telbelia.apac.wnsp.Utils;
import com.telbelia.apac.wnsp.common.Conversions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FrameLayer {

	private static final Logger LOGGER = LoggerFactory.getLogger(FrameLayer.class);

	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;

	private final SocketLink link;

	public FrameLayer(SocketLink link) {
		this.link = link;
	}

	public void open() throws IOException {
		link.open();
	}

	public void setTimeout(long timeout) throws IOException {
		link.setTimeout(timeout);
	}

	/**
	 * Sends a DISCONNECT frame with empty data over the still-open link first; if that send
	 * throws, the IOException propagates and link.close() is not reached.
	 */
	public void close() throws IOException {
		if (link != null) {
			Message message = new Message(MessageType.DISCONNECT, new byte[]{});
			send(message);

			link.close();
		}
	}

	public void send(Message request) throws IOException {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("send\n" + Utils.hexDump(request.getData()));
		}
		int len = request.getData().length;

		ByteArrayOutputStream crcData = new ByteArrayOutputStream();
		crcData.write(request.getType().toByte());
		// The length goes low byte first: 300 bytes of data gives 0x2C then 0x01, and only lengths
		// up to 65535 fit in the two bytes.
		crcData.write(len & 0x00FF);
		crcData.write((len >> 8) & 0xFF);
		crcData.write(request.getData());

		byte crc = Crc8.compute(crcData.toByteArray());

		OutputStream out = link.getOutputStream();

		// The whole frame is built in memory and handed to the stream in one write before the
		// flush.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(STX);
		buffer.write(request.getType().toByte());
		buffer.write(len & 0x00FF);
		buffer.write((len >> 8) & 0xFF);
		buffer.write(request.getData());
		buffer.write(crc);
		buffer.write(ETX);

		out.write(buffer.toByteArray());

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("crc: " + Conversions.byte2hexString(crc));
		}
		out.flush();
	}

	private void readBuffer(InputStream is, byte[] buffer) throws IOException {
		int readTotal = 0;
		int read;
		// InputStream.read may return fewer bytes than asked, so this loops until the buffer is
		// full; a negative count means the stream ended and becomes an IOException. A zero-length
		// buffer returns at once.
		while (readTotal != buffer.length) {
			read = is.read(buffer, readTotal, buffer.length - readTotal);
			if (read < 0) {
				LOGGER.error("Unexpected end of input stream reached (expected length=" + buffer.length + " bytes read=" + readTotal + ")");
				throw new IOException("No data available in socket");
			}
			readTotal += read;
		}
	}

	private int toInt(byte b) {
		return (b & 0xFF);
	}

	public Message recv() throws IOException {
		InputStream in = link.getInputStream();

		byte[] bufferHeader = new byte[4];
		readBuffer(in, bufferHeader);

		int stx = toInt(bufferHeader[0]);
		if (stx != STX) {
			throw new IOException("STX expected but " + Conversions.byte2hexString(bufferHeader[0]) + " received on the beginning of the packet");
		}
		LOGGER.trace("message type: " + Conversions.byte2hexString(bufferHeader[1]));
		int type = toInt(bufferHeader[1]);
		// Rebuilds the little-endian length: header bytes 0x2C and 0x01 give 44 + 256 = 300 bytes
		// of data to read next.
		int expLen = toInt(bufferHeader[2]) + (toInt(bufferHeader[3]) << 8);

		LOGGER.trace("expecting " + expLen + " bytes of data");

		byte[] bufferData = new byte[expLen];
		readBuffer(in, bufferData);

		byte[] bufferFooter = new byte[2];
		readBuffer(in, bufferFooter);

		byte actCrc = bufferFooter[0];
		int etx = bufferFooter[1];

		if (ETX != etx) {
			throw new IOException("ETX expected but " + Conversions.byte2hexString((byte) etx) + " found");
		}

		// fill CRC data
		byte[] crcData = new byte[bufferData.length + 3];
		crcData[0] = (byte) type;
		crcData[1] = (byte) (expLen & 0x00FF);
		crcData[2] = (byte) ((expLen >> 8) & 0x00FF);
		System.arraycopy(bufferData, 0, crcData, 3, bufferData.length);

		byte expCrc = Crc8.compute(crcData);
		if (expCrc != actCrc) {
			throw new IOException("Incorrect CRC, expecting " + Conversions.byte2hexString(expCrc) + ", found " + Conversions.byte2hexString(actCrc));
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("recv\n" + Utils.hexDump(bufferData));
		}
		try {
			// fromByte throws IllegalArgumentException for a type byte no MessageType has; it is
			// wrapped so callers only handle IOException.
			return new Message(MessageType.fromByte((byte) type), bufferData);
		}
		catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

}
