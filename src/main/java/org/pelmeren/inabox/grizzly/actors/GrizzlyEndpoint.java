/*
 * Builds a Grizzly TCP filter chain and runs it either as an outbound client connection or as a
 * listening server, depending on the builder's role. Both roles share the chain of transport,
 * runtime SSL, line splitting and logging filters, followed by a role-specific last filter. For a
 * client, that filter sends incoming lines through a WaitForConnection buffer to the builder's
 * processor. For a server, it creates a processor for each accepted connection. The constructor
 * does all the setup: a client is connected before it returns, and a server is bound and
 * listening, with its latch counted down.
 */
package org.pelmeren.inabox.grizzly.actors;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.pelmeren.exceptions.NotImplementedException;
import org.pelmeren.exceptions.WrappedException;
import org.pelmeren.inabox.grizzly.ResponseHandler;
import org.pelmeren.inabox.grizzly.filters.AcceptorProcessorCreatorFilter;
import org.pelmeren.inabox.grizzly.filters.ClientLineHandler;
import org.pelmeren.inabox.grizzly.filters.GrizzlyResponseHandler;
import org.pelmeren.inabox.grizzly.filters.LineBreakFilter;
import org.pelmeren.inabox.grizzly.filters.LoggerFilter;
import org.pelmeren.inabox.grizzly.filters.ReplyLineProcessor;
import org.pelmeren.inabox.grizzly.filters.RuntimeSSLFilter;

public class GrizzlyEndpoint implements ResponseHandler
{
  /**
   * Holds lines that arrive before connect has finished, then replays them in arrival order to the
   * wrapped processor. process and haveConnection lock the same instance, so no line can be
   * delivered between the drain and the flag being set.
   */
  public class WaitForConnection implements ReplyLineProcessor
  {
    private final ReplyLineProcessor processor;
    private final List<String> queue = new ArrayList<>();
    private boolean haveConnection;
    
    public WaitForConnection(ReplyLineProcessor processor)
    {
      this.processor = processor;
    }
    
    @Override
    public synchronized void process(String msg)
    {
      // Until haveConnection has run, lines are queued rather than delivered.
      if (haveConnection)
        processor.process(msg);
      else
        queue.add(msg);
    }

    @Override
    public void setSender(ResponseHandler replier)
    {
      // The wrapped processor receives its sender directly in the endpoint constructor, so this
      // path is not used there.
      throw new NotImplementedException();
    }
    
    public synchronized void haveConnection()
    {
      // Removes from the front, so queued lines reach the processor in the order they arrived.
      while (queue.size() > 0)
        processor.process(queue.remove(0));
      
      haveConnection = true;
    }

  }


  public static final Logger logger = LoggerFactory.getLogger("inabox.Grizzly");

  private TCPNIOTransport transport;
  private Connection<?> connection;
  private final FilterChainBuilder filterChainBuilder;
  private final RuntimeSSLFilter sslFilter;
  private final Role role;
  /**
   * Not final, because start replaces a non-positive port with one the OS picked.
   */
  private int port;
  
  public GrizzlyEndpoint(GrizzlyBuilder builder) throws Exception
  {
    this.role = builder.role;
    this.port = builder.port;
    // Reads pass through the filters in the order added, and writes pass through them in reverse.
    // So outgoing strings reach LineBreakFilter before SSL and the transport, and incoming bytes
    // are split into lines before the last handler sees them.
    filterChainBuilder = FilterChainBuilder.stateless();
    filterChainBuilder.add(new TransportFilter());
    sslFilter = new RuntimeSSLFilter(builder.alwaysSSL, builder.role, builder.sslConfig, builder.host, builder.port);
    filterChainBuilder.add(sslFilter);
    filterChainBuilder.add(new LineBreakFilter(builder.addBreaks));
    filterChainBuilder.add(new LoggerFilter());

    if (builder.role == Role.CLIENT)
    {
      // Replies from the processor go out through this endpoint's process method, which writes on
      // the client connection.
      builder.processor.setSender(this);
      WaitForConnection connectionWaiter = new WaitForConnection(builder.processor); 
      filterChainBuilder.add(new ClientLineHandler(connectionWaiter));
      // Blocks until the TCP connection is established, so a client endpoint is connected once
      // construction returns.
      connect(builder.host, builder.port, connectionWaiter);
    }
    else
    {
      filterChainBuilder.add(new AcceptorProcessorCreatorFilter(builder.acceptorProcessor));
      start(builder.latch);
    }
  }

  public void connect(String host, int port, WaitForConnection connectionWaiter) throws Exception
  {
    logger.debug("Starting outbound sender transport to " +
                 host + ":" + port);

    // Each call builds and starts a fresh transport with its own copy of the chain.
    transport = TCPNIOTransportBuilder.newInstance().build();
    transport.setProcessor(filterChainBuilder.build());
    transport.start();
    
    logger.debug(role + ": attempting connection to " + host + ":" + port);
    // get() waits for the connect future, and a failed connect comes out of this method as an
    // exception.
    connection = transport.connect(host, port).get();
    // When SSL is always on, the handshake is started before the lines queued by the waiter are
    // released.
    if (sslFilter.isAlwaysSSL())
      sslFilter.doHandshake(connection);
    connectionWaiter.haveConnection();
    logger.debug(role + ": successfully connected ... " + connection);
  }
  
  public Connection<?> getConnection()
  {
    return connection;
  }

  @Override
  public void process(String msg) 
  {
    logger.debug(role + ": sending " + msg + " on " + connection);
    // The string travels down the chain, where LineBreakFilter may append CRLF and
    // RuntimeSSLFilter may encrypt it.
    connection.write(msg);
  }

  @Override
  public void enterTLSMode()
  {
    GrizzlyResponseHandler.moveToTLS(getConnection());
  }

  @Override
  public void processNoLineBreak(String msg)
  {
    throw new NotImplementedException();
  }

  @Override
  public void processStream(InputStream stream) throws IOException
  {
    throw new NotImplementedException();
  }

  @Override
  public void close()
  {
    try
    {
      // A server endpoint never sets connection, so close does nothing there; a client waits for
      // the close to finish.
      if (connection != null)
        connection.close().get();
    }
    catch (InterruptedException | ExecutionException e)
    {
      throw WrappedException.wrap(e);
    }
  }

  public void start(CountDownLatch latch) throws IOException
  {
    transport = TCPNIOTransportBuilder.newInstance().build();
    if (port <= 0)
    {
      ServerSocket ss = new ServerSocket();
      ss.bind(new InetSocketAddress("0.0.0.0", 0));
      port = ss.getLocalPort();
      ss.close();
    }
    logger.info("Starting transport for " + port);

    transport.setProcessor(filterChainBuilder.build());
    transport.bind("0.0.0.0", port);
    transport.start();
    
    // Counted down only after the transport has started, so a thread waiting on the latch can
    // connect straight away.
    if (latch != null)
      latch.countDown();
  }

  public void stop()
  {
    if (role == Role.CLIENT)
      stopClient();
    else
      stopAcceptor();
  }
  
  private void stopAcceptor()
  {
    logger.info("Stopping transport for " + port);
    try
    {
      // Waits at most one second; a timeout or any other failure is logged, not thrown.
      transport.shutdown().get(1, TimeUnit.SECONDS);
    }
    catch (Exception ex)
    {
      logger.error("Error shutting down transport", ex);
    }
    logger.info("Stopped transport for " + port);
  }
  
  private void stopClient()
  {
    logger.debug("Closing connection");
    try
    {
      // Waits for the connection to close; a failure is logged and shutdown still goes ahead.
      connection.close().get();
    }
    catch (Exception ex)
    {
      logger.error("Error closing connection ", ex);
    }
    
    logger.debug("Stopping outbound sender transport...");
    if (transport != null)
      transport.shutdown();
    logger.debug("Stopped oubound sender transport...");
  }

  public String uri()
  {
    // Uses the port after start may have replaced it, so an auto-chosen port is reported.
    return "http://localhost:" + port;
  }
}
