/*
 * Wraps a buffered stream and forwards reads, skips, mark, reset and close unchanged. Only
 * available differs: it returns the fixed limit set at construction.
 */
package image.source;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream
{
	private final InputStream wrapped;
	private final int limit;
	
	/**
	 * Because the constructor takes a BufferedInputStream, mark and reset are backed by a stream
	 * that supports them.
	 */
	public LimitedInputStream(BufferedInputStream wrapped, int limit)
	{
		this.wrapped = wrapped;
		this.limit = limit;
	}
	
	/**
	 * Returns the constructor's limit every time, no matter how many bytes have been read or what
	 * the wrapped stream still holds.
	 */
	@Override
	public int available()
	{
		return this.limit;
	}
	
	@Override
	public void close() throws IOException
	{
		this.wrapped.close();
	}
	
	@Override
	public void mark(int readLimit)
	{
		this.wrapped.mark(readLimit);
	}
	
	@Override
	public boolean markSupported()
	{
		return this.wrapped.markSupported();
	}
	
	@Override
	public int read() throws IOException
	{
		return this.wrapped.read();
	}
	
	@Override
	public void reset() throws IOException
	{
		this.wrapped.reset();
	}
	
	@Override
	public long skip(long byteCount) throws IOException
	{
		return this.wrapped.skip(byteCount);
	}
	
	@Override
	public int read(byte[] buffer) throws IOException
	{
		return this.wrapped.read(buffer);
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
	{
		return this.wrapped.read(buffer, byteOffset, byteCount);
	}
}
