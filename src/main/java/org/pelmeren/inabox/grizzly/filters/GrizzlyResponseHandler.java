/*
 * Writes replies onto one Grizzly connection through its filter chain, and can switch that
 * connection to TLS. Plain strings go out as lines. SuppressLineBreaks wrappers tell
 * LineBreakFilter to add no CRLF. Streams are sent as raw ByteBuffers, which LineBreakFilter
 * passes through unchanged.
 */
package org.pelmeren.inabox.grizzly.filters;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.IOEvent;
import org.glassfish.grizzly.filterchain.FilterChain;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.pelmeren.inabox.grizzly.ResponseHandler;
import org.pelmeren.inabox.grizzly.events.SwitchToSSLEvent;

public class GrizzlyResponseHandler implements ResponseHandler
{
  private final Connection<?> connection;

  public GrizzlyResponseHandler(Connection<?> connection)
  {
    this.connection = connection;
  }

  @Override
  public void process(String msg)
  {
    connection.write(msg);
  }

  @Override
  public void processNoLineBreak(String msg)
  {
    connection.write(new SuppressLineBreaks(msg));
  }

  @Override
  public void processStream(InputStream stream) throws IOException
  {
    try
    {
      int cnt = 0;
      byte [] bs = new byte[1000];
      // Reads in chunks of up to 1000 bytes and copies each one, because bs is reused on the next
      // read. A 2500-byte stream is written as 1000, 1000 and 500 bytes.
      while ((cnt = stream.read(bs)) != -1) 
        connection.write(ByteBuffer.wrap(Arrays.copyOf(bs, cnt)));
    }
    finally
    {
      // The stream is closed even if a write fails, and errors from close are ignored.
      try { stream.close(); } catch (IOException ex) { }
    }
  }

  @Override
  public void enterTLSMode()
  {
    moveToTLS(connection);
  }

  public static void moveToTLS(Connection<?> conn)
  {
    // Starts the context past the last filter of the write chain, so the downstream notification
    // passes through every filter, including RuntimeSSLFilter.
    final FilterChain processor = (FilterChain) conn.obtainProcessor(IOEvent.WRITE);
    FilterChainContext ctx = processor.obtainFilterChainContext(conn);
    ctx.setFilterIdx(processor.size());
    ctx.notifyDownstream(new SwitchToSSLEvent());
  }

  @Override
  public void close()
  {
    connection.closeSilently();
  }

}
