package de.evmevik.survey;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** InputStream mit XOR-Entschlüsselung */
public class XorInputStream extends FilterInputStream {

	/**
	 * Every byte is XORed with the same key. Applying it twice gives the input back.
	 */
	private byte key = 0;

	/** neue Instanz */
	public XorInputStream(InputStream backend, byte key) {

		super(backend);
		this.key = key;

	}

	/** einzelnes Zeichen lesen */
	@Override
	public int read() throws IOException {

		int dataByte = this.in.read();
		if (dataByte < 0) {
			return dataByte;
		} else {
			byte encrypted = (byte) dataByte;
			// Masking to 0 to 255 keeps a decoded byte from looking like the end-of-stream value
			// -1.
			return (encrypted ^ this.key) & 0xFF;
		}

	}

	/** Block lesen */
	@Override
	public int read(byte buffer[], int startOffset, int length) throws IOException {

		// allocate a new buffer for reading the encrypted data
		byte encryptedBuffer[] = new byte[length];

		// read the encrypted data from the stream
		int count = this.in.read(encryptedBuffer);

		// just step over the read bytes and decrypt into the given buffer
		for (int n = 0; n < count; ++n) {
			// At end of stream, count is -1. The loop does not run and -1 is returned.
			buffer[startOffset + n] = (byte) (encryptedBuffer[n] ^ this.key);
		}

		return count;

	}

}
