/*
 * Logs at debug level each outgoing message, incoming message and chain event, and always passes
 * it on unchanged. In GrizzlyEndpoint's chain it sits after LineBreakFilter, so reads are logged
 * as decoded lines, and writes are logged before LineBreakFilter turns them into bytes.
 */
package org.pelmeren.inabox.grizzly.filters;

import java.io.IOException;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.FilterChainEvent;
import org.glassfish.grizzly.filterchain.NextAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerFilter extends BaseFilter
{
  public final static Logger logger = LoggerFactory.getLogger("inabox.LoggerFilter");

  @Override
  public NextAction handleWrite(FilterChainContext ctx) throws IOException
  {
    Object msg = ctx.getMessage();
    logger.debug("outgoing: " + msg);
    return ctx.getInvokeAction();
  }

  @Override
  public NextAction handleRead(FilterChainContext ctx) throws IOException
  {
    Object msg = ctx.getMessage();
    logger.debug("incoming: " + msg);
    return ctx.getInvokeAction();
  }

  @Override
  public NextAction handleEvent(FilterChainContext ctx, FilterChainEvent event) throws IOException
  {
    logger.debug("Saw event " + event);
    return ctx.getInvokeAction();
  }
}
