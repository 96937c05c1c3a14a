/*
 * Client-side last filter: each decoded line read from the connection is logged and handed to the
 * processor. Processing of that read then stops, so nothing further in the chain sees it.
 */
package org.pelmeren.inabox.grizzly.filters;

import java.io.IOException;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.pelmeren.inabox.grizzly.LineProcessor;

public class ClientLineHandler extends BaseFilter
{
  public static final Logger logger = LoggerFactory.getLogger("inabox.Grizzly");

  private LineProcessor msgHandler;

  /**
   * Takes a ReplyLineProcessor but only ever calls its process method.
   */
  public ClientLineHandler(ReplyLineProcessor msgHandler)
  {
    this.msgHandler = msgHandler;
  }

  @Override
  public NextAction handleRead(FilterChainContext ctx) throws IOException
  {
    String msg = (String) ctx.getMessage();
    logger.debug("client received msg = " + msg);
    msgHandler.process(msg);

    return ctx.getStopAction();
  }
}
