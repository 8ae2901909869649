/*
 * Reads binary input through a buffer that holds one record at a time. fill(n) pulls exactly n
 * bytes from the wrapped stream and replaces the buffer, and every read, peek, mark and reset then
 * works on that buffer through a single cursor. The typed readers combine successive read() calls,
 * which Java evaluates left to right, into unsigned 16- and 32-bit values in either byte order.
 * The static toShort and toLong helpers decode the same layouts straight from an array. Callers
 * are expected to fill before reading, because available() counts only what is left in the current
 * buffer.
 */
package com.velvator.ipacket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class ByteInputStream extends InputStream {
	/**
	 * Wrapped stream; fill draws from it and close closes it.
	 */
	private InputStream in;
	/**
	 * Cursor into bytes; fill sets it back to 0.
	 */
	private int position = 0;
	/**
	 * Cursor saved by mark and restored by reset; fill also clears it to 0.
	 */
	private int resetPosition = 0;
	/**
	 * Current buffer; while it is null, available() reports 0 and every checked read throws.
	 */
	private byte[] bytes = null;
	
	public ByteInputStream (InputStream in) {
		this.in = in;
	}
	
	public ByteInputStream (InputStream in, int bufferSize) {
		this.in = in;
	}
	
	public ByteInputStream(byte[] bytes) {
		if (bytes != null) {
			in = new ByteArrayInputStream(bytes);
			// Keeping the array makes its contents readable at once, without a fill.
			this.bytes = bytes;
			try {
				System.err.println("ByteInputStream in.available = " + in.available());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public ByteInputStream(byte[] bytes, int offset, int len) {
		in = new ByteArrayInputStream(bytes, offset, len);
	}
	
    /**
     * Masks each byte to 8 bits, so the result is always 0..65535; bytes 0x12 0x34 give 0x1234
     * big-endian and 0x3412 little-endian.
     */
    public int readShort(ByteOrder order) throws IOException {
    	if (available() < 2)  {
    		throw new IOException("Not enough bytes available to read a short: " + available());
    	}
    	if (order == ByteOrder.BIG_ENDIAN) {
    		return read() << 8 & 0xff00 | read() & 0xff;
    	} else {
    		return read() & 0xff | read() << 8 & 0xff00;
    	}
    }

    /**
     * Reads a single byte: big-endian places it in the high half (0x12 becomes 0x1200),
     * little-endian returns it unchanged.
     */
    public int readShortFromByte(ByteOrder order) throws IOException {
    	if (available() < 1)  {
    		throw new IOException("Not enough bytes available to read a short.");
    	}
    	if (order == ByteOrder.BIG_ENDIAN) {
    		return read() << 8 & 0xff00;
    	} else {
    		return read() & 0xff;
    	}
    }

    /**
     * Always big-endian.
     */
    public int readShort() throws IOException {
    	if (available() < 2)  {
    		throw new IOException("Not enough bytes available to read a short: " + available());
    	}
   		return read() << 8 & 0xff00 | read() & 0xff;
    }

    public int readShortFromByte() throws IOException {
    	if (available() < 1)  {
    		throw new IOException("Not enough bytes available to read a short.");
    	}
   		return read() << 8 & 0xff00;
    }

    /**
     * Does not check bounds and needs offset+1 inside the array; for {0xAB,0xCD} it gives 0xABCD
     * (43981) big-endian and 0xCDAB little-endian.
     */
    public static int toShort(byte[] bytes, int offset, ByteOrder order) {
    	if (order == ByteOrder.BIG_ENDIAN) {
    		return bytes[offset] << 8 & 0xff00 | bytes[offset +1] & 0xff;
    	} else {
    		return bytes[offset] & 0xff | bytes[offset +1] << 8 & 0xff00;
    	}
    }

    /**
     * Keeps the low 32 bits as an int, so values above 0x7FFFFFFF turn negative: 0xFFFFFFFF comes
     * back as -1.
     */
    public int readInt(ByteOrder order) throws IOException {
    	return (int)(readLong(order) & 0xffffffffL);
    }

    public int readInt() throws IOException {
    	return (int)(readLong() & 0xffffffffL);
    }

    /**
     * Returns the same four bytes as a long, always 0..4294967295.
     */
    public long readUnsignedInt(ByteOrder order) throws IOException {
    	return readLong(order);
    }

    public long readUnsignedInt() throws IOException {
    	return readLong();
    }

    /**
     * The top byte is masked with a long, so 0xFF at that position yields 0xFF000000 rather than a
     * negative int; bytes 12 34 56 78 give 0x12345678 big-endian and 0x78563412 little-endian.
     */
    public long readLong(ByteOrder order) throws IOException {
    	if (available() < 4)  {
    		throw new IOException("Not enough bytes available to read an integer.");
    	}
    	long value = 0;
    	if (order == ByteOrder.BIG_ENDIAN) {
    		value = read() << 24 & 0xff000000L | read() << 16 & 0xff0000 | read() << 8 & 0xff00 | read() & 0xff;
    	} else {
    		value = read() & 0xff | read() << 8 & 0xff00 | read() << 16 & 0xff0000 | read() << 24 & 0xff000000L;
    	}
    	return value & 0xffffffffL;
    }

    public long readLong() throws IOException {
    	if (available() < 4)  {
    		throw new IOException("Not enough bytes available to read an integer.");
    	}
		long value = read() << 24 & 0xff000000L | read() << 16 & 0xff0000 | read() << 8 & 0xff00 | read() & 0xff;
    	return value & 0xffffffffL;
    }

    /**
     * Array form of readLong(order) with the same masking; needs offset+3 inside the array.
     */
    public static long toLong(byte[] bytes, int offset, ByteOrder order) {
    	long value = 0;
    	if (order == ByteOrder.BIG_ENDIAN) {
    		value =  bytes[offset] << 24 & 0xff000000L | bytes[offset+1] << 16 & 0xff0000 | bytes[offset+2] << 8 & 0xff00 | bytes[offset+3] & 0xff;
    	} else {
    		value = bytes[offset] & 0xff | bytes[offset+1] << 8 & 0xff00 | bytes[offset+2] << 16 & 0xff0000 | bytes[offset+3] << 24 & 0xff000000L;
    	}
    	return value & 0xffffffffL;
    }


    public float readFloat() {
    	return 0.0f;
    }

    public double readDouble() {
    	return 0.0;
    }

    public int readByte() throws IOException {
    	return read();
    }

    /**
     * Fails before reading anything, so a short buffer leaves the cursor where it was; zero length
     * returns an empty array.
     */
    public byte[] readBytes(int len) throws IOException {
    	if (len < 0) {
    		throw new IOException("Invalid number of bytes to read: " + len);
    	}
    	if (available() < len)  {
    		throw new IOException("Only " + available() + " bytes available, can't read " + len + " bytes, starting at " + position);
    	}
    	byte[] bytes = new byte[len];
    	for (int i=0; i<len; i++) {
    		bytes[i] = (byte)read();
    	}
    	return bytes;
    }
    
    @Override
    public int read() throws IOException {
    	if (available() < 1)  {
    		throw new IOException("Not enough bytes available to read one bytes.");
    	}
    	// Masking turns signed bytes into 0..255, as InputStream requires.
    	return bytes[position++] & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
    	// Unlike InputStream's contract, it throws instead of returning a partial count when the
    	// buffer holds fewer bytes than b.
    	if (available() < b.length)  {
    		throw new IOException("Only " + available() + " bytes available, can't read " + b.length + " bytes, starting at " + position);
    	}
    	for (int i=0; i<b.length; i++) {
    		b[i] = (byte)read();
    	}
    	return b.length;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
    	// Returns -1 only when bytes were asked for and none are left; len 0 returns 0, and a
    	// larger len is cut to what remains.
    	if (len > 0 && available() == 0) {
    		return -1;
    	}
    	len = Math.min(len, available());
    	for (int i=0; i<len; i++) {
    		b[off + i] = (byte)read();
    	}
    	return len;
    }

    @Override
    public long skip(long n) throws IOException {
    	// Moves the cursor inside the current buffer, with n cast to int.
    	position += (int)n;
    	return n;
    }
    
    @Override
    public int available() throws IOException {
    	// Counts only the unread part of the current buffer, never what the wrapped stream still
    	// holds.
    	return bytes == null ? 0 : bytes.length-position;
    }

    @Override
    public void close() throws IOException {
    	in.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
    	// readlimit is ignored; the mark is just a cursor index and stays valid until the next
    	// fill.
    	resetPosition = position;
    }

    @Override
    public synchronized void reset() throws IOException {
    	position = resetPosition;
    }

    @Override
    public boolean markSupported() {
    	return true;
    }
    
    public final int fill(int nbytes) throws IOException {
    	// A negative count returns 0 and leaves the buffer untouched.
    	if (nbytes < 0) {
    		return 0;
    	}
    	// Reads until nbytes are in or the stream ends, as available() may count fewer than will
    	// come; at the end a stream that can reset keeps the bytes it gave for a later look.
    	in.mark(nbytes);
    	byte[] b = in.readNBytes(nbytes);
    	// On a short read the old buffer and cursor stay in place; for example fill(16) with 10
    	// bytes left returns -1.
    	if (b.length < nbytes) {
    		if (in.markSupported()) {
    			in.reset();
    		}
    		return -1;
    	}
    	// A successful fill discards whatever was left unread in the previous buffer.
    	position = 0;
    	resetPosition = 0;
    	bytes = b;
    	return nbytes;
     }
    
    /**
     * Copies len bytes from the cursor without moving it, which lets a caller keep a raw copy and
     * then parse the same bytes.
     */
    public final byte[] readAhead(int len) throws IOException {
    	if (len < 0) {
    		throw new IOException("Invalid number of bytes to read ahead: " + len);
    	}
    	if (bytes == null || bytes.length - position < len) {
    		throw new IOException("not enough bytes to read ahead: " + position + "," + len + ", " + (bytes == null ? 0 : bytes.length));
    	}
    	byte[] b = new byte[len];
    	for (int i=0; i<len; i++) {
    		b[i] = bytes[i+position];
    	}
    	return b;
    }
    
    /**
     * Same peek as above, copied into b from offset on, with no length checks, so the array access
     * throws when the buffer, cursor or target is out of range.
     */
    public final void readAhead(byte[] b, int offset, int len) throws IOException {
    	for (int i=0; i<len; i++) {
    		b[i+offset] = bytes[i+position];
    	}
    }
    
    public final int position() {
    	return position;
    }
    
}
