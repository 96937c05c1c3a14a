/*
 * Converts between strings and bytes at the line level. On write, ByteBuffers pass unchanged;
 * strings get CRLF appended when line breaks are on, unless wrapped in SuppressLineBreaks; every
 * result goes on as a ByteBufferWrapper. On read with line breaks off, the whole buffer becomes
 * one string. With line breaks on, each pass extracts one CRLF-terminated line and returns the
 * rest for another pass, while an incomplete line is held until more bytes arrive.
 */
package org.pelmeren.inabox.grizzly.filters;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.memory.ByteBufferWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineBreakFilter extends BaseFilter
{
  public static final Logger logger = LoggerFactory.getLogger("inabox.Grizzly");

  private boolean lineBreaks;
  
  public LineBreakFilter(boolean lineBreaks)
  {
    this.lineBreaks = lineBreaks;
  }

  @Override
  public NextAction handleWrite(FilterChainContext ctx) throws IOException
  {
    Object msg = ctx.getMessage();
    boolean sendCRLF = lineBreaks;
    ByteBuffer bb;
    if (msg instanceof ByteBuffer)
      bb = (ByteBuffer)msg;
    else
    {
      if (msg instanceof SuppressLineBreaks)
      {
        msg = ((SuppressLineBreaks)msg).getMessage();
        sendCRLF = false;
      }
      String send = (String)msg;
      
      logger.debug("Sending " + send);
      if (sendCRLF)
        send += "\r\n";
      // Uses the platform default charset, as does decoding on read.
      bb = ByteBuffer.wrap(send.getBytes());
    }
    ctx.setMessage(new ByteBufferWrapper(bb));
    return ctx.getInvokeAction();
  }
  
  @Override
  public NextAction handleRead(FilterChainContext ctx) throws IOException
  {
    try
    {
      Object msg = ctx.getMessage();
      if (msg instanceof Buffer)
      {
        Buffer buf = (Buffer) msg;

        // Without line breaks, the whole buffer becomes one string however many lines it holds.
        if (!lineBreaks)
        {
          byte [] bs = new byte[buf.remaining()];
          buf.get(bs);
          ctx.setMessage(new String(bs));
          return ctx.getInvokeAction();
        }
        
        // Start of the line being scanned; the buffer is rewound here both to extract the line and
        // when no CRLF is found.
        int pos = buf.position();
        // the scan always restarts at pos, so no CR from an earlier scan counts
        boolean seenCR = false;
        while(buf.hasRemaining())
        {
          byte b = buf.get();
          if (b == '\r')
          {
            seenCR = true;
            continue;
          }
          
          // Only LF directly after CR ends a line; a lone LF or any other byte clears seenCR.
          if (!seenCR || b != '\n')
          {
            seenCR = false;
            continue;
          }
  
          // For "ab\r\ncd" starting at 0, reading the LF leaves position 4, so end is 2, bs is
          // "ab", and position returns to 4, leaving "cd".
          int end = buf.position() - 2;
          buf.position(pos);
    
          byte[] bs = new byte[end - pos];
          buf.get(bs);
          buf.position(buf.position() + 2);
    
          String str = new String(bs);
          
          ctx.setMessage(str);
    
          // Passing the remainder makes the chain run again on it, so each remaining line is
          // delivered in turn.
          if (buf.hasRemaining()) 
            return ctx.getInvokeAction(buf);
          
          return ctx.getInvokeAction();
        }
        
        // No CRLF yet: the unread bytes are kept as the remainder and joined with the next data
        // that arrives.
        buf.position(pos);
        return ctx.getStopAction(buf);
      }

      // A message that is not a Buffer goes no further.
      return ctx.getStopAction();
    }
    catch (Exception ex)
    {
      logger.error("Exception breaking into lines", ex);
      // IOExceptions are rethrown; any other exception is only logged and ends processing of this
      // message.
      if (ex instanceof IOException)
        throw (IOException)ex;
      
      return ctx.getStopAction();
    }
  }

}
