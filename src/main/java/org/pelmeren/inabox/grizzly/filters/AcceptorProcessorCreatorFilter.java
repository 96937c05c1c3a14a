/*
 * Server-side last filter: gives each accepted connection its own line processor and feeds it
 * incoming lines. On accept, it logs the connection and notifies downstream with an
 * AcceptCompleteEvent. When a ConnectionReadyEvent arrives, it asks the acceptor for a processor
 * bound to a GrizzlyResponseHandler on that connection and stores it as a connection attribute.
 * Each read looks up that attribute and passes the decoded line to it. On close, it waits for the
 * connection to close.
 */
package org.pelmeren.inabox.grizzly.filters;

import java.io.IOException;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.Grizzly;
import org.glassfish.grizzly.attributes.Attribute;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.FilterChainEvent;
import org.glassfish.grizzly.filterchain.NextAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.pelmeren.exceptions.CantHappenException;
import org.pelmeren.inabox.grizzly.AcceptorProcessor;
import org.pelmeren.inabox.grizzly.LineProcessor;
import org.pelmeren.inabox.grizzly.events.AcceptCompleteEvent;
import org.pelmeren.inabox.grizzly.events.ConnectionReadyEvent;

public class AcceptorProcessorCreatorFilter extends BaseFilter
{
  public static final Logger logger = LoggerFactory.getLogger("inabox.Grizzly");

  /**
   * One stored value per connection, keyed by this class's name, so connections do not share
   * processors.
   */
  private final Attribute<LineProcessor> lineProcessor = 
    Grizzly.DEFAULT_ATTRIBUTE_BUILDER.createAttribute(AcceptorProcessorCreatorFilter.class.getName());
  private AcceptorProcessor acceptor;

  public AcceptorProcessorCreatorFilter(AcceptorProcessor acceptor)
  {
    this.acceptor = acceptor;
  }

  @Override
  public NextAction handleAccept(FilterChainContext ctx) throws IOException
  {
    logger.info("Accepting connection from " + ctx.getConnection().getPeerAddress() + " on " + ctx.getConnection().getLocalAddress());
    ctx.notifyDownstream(new AcceptCompleteEvent());
    return super.handleAccept(ctx);
  }

  @Override
  public NextAction handleRead(FilterChainContext ctx) throws IOException
  {
    // The message is already a String, because LineBreakFilter earlier in the chain turns buffers
    // into lines; stopping here ends read processing for this line.
    LineProcessor proc = lineProcessor.get(ctx.getConnection());
    proc.process((String) ctx.getMessage());
    return ctx.getStopAction();
  }

  @Override
  public NextAction handleClose(FilterChainContext ctx) throws IOException
  {
    logger.debug("Connection closed: from " + ctx.getConnection().getPeerAddress() + " on " + ctx.getConnection().getLocalAddress());
    try
    {
      // Waits for the close to complete and reports any failure as an IOException.
      ctx.getConnection().close().get();
    }
    catch (Exception ex)
    {
      throw new IOException(ex);
    }
    return ctx.getStopAction();
  }

  @Override
  public NextAction handleEvent(FilterChainContext ctx, FilterChainEvent event) throws IOException
  {
    // Other events pass on unchanged through the invoke action.
    if (event instanceof ConnectionReadyEvent)
      onConnectionReady(ctx.getConnection());
      
    return ctx.getInvokeAction();
  }

  public void onConnectionReady(Connection<?> conn) 
  {
    logger.info("Opening accepted connection from " + conn.getPeerAddress() + " on " + conn.getLocalAddress());
    LineProcessor proc = acceptor.connect(new GrizzlyResponseHandler(conn));
    // A null processor would leave reads with nothing to call, so it is rejected at once.
    if (proc == null)
      throw new CantHappenException("the acceptor returned a null connection");
    lineProcessor.set(conn, proc);
  }
}
