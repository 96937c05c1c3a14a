/*
 * Grizzly SSL filter that keeps a connection in plain text until TLS is started on it. Reads and
 * writes pass straight through while the connection has no SSL engine. A SwitchToSSLEvent starts a
 * handshake. An AcceptCompleteEvent first runs a handshake when alwaysSSL is set, and otherwise
 * fires a ConnectionReadyEvent upstream at once. doHandshake starts a handshake and blocks until
 * it finishes.
 */
package org.pelmeren.inabox.grizzly.filters;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLEngine;

import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.EmptyCompletionHandler;
import org.glassfish.grizzly.filterchain.FilterChain;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.FilterChainEvent;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.impl.FutureImpl;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.ssl.SSLFilter;
import org.glassfish.grizzly.ssl.SSLUtils;
import org.glassfish.grizzly.utils.Futures;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.pelmeren.inabox.grizzly.actors.Role;
import org.pelmeren.inabox.grizzly.events.AcceptCompleteEvent;
import org.pelmeren.inabox.grizzly.events.ConnectionReadyEvent;
import org.pelmeren.inabox.grizzly.events.SwitchToSSLEvent;

public class RuntimeSSLFilter extends SSLFilter
{
  public static final Logger logger = LoggerFactory.getLogger("inabox.Grizzly");

  private final boolean alwaysSSL;
  private final Role role;
  private final SSLEngineConfigurator roleConfig;
  private final InetSocketAddress peer;

  public RuntimeSSLFilter(boolean alwaysSSL, Role role, SSLEngineConfigurator sslConfig, String host, int port)
  {
    // Both superclass configs get the shared configurator, but the handshakes below use roleConfig
    // instead.
    super(sslConfig, sslConfig);
    this.alwaysSSL = alwaysSSL;
    this.role = role;
    // A copy, so setting the mode leaves the shared configurator unchanged; client mode follows
    // the role. A null config leaves this null too.
    this.roleConfig = sslConfig == null ? null : sslConfig.copy().setClientMode(role == Role.CLIENT);
    // Unresolved, so no name lookup happens here; the address is only handed to the handshake as
    // the peer.
    this.peer = InetSocketAddress.createUnresolved(host, port);
  }

  public boolean isAlwaysSSL()
  {
    return alwaysSSL;
  }

  @Override
  public void onAdded(FilterChain filterChain)
  {
    // keep the plain TransportFilter: a connection only speaks TLS once it is switched
  }

  @Override
  public NextAction handleRead(FilterChainContext ctx) throws IOException
  {
    // No engine means TLS has not been started on this connection, so the data moves on unchanged.
    if (SSLUtils.getSSLEngine(ctx.getConnection()) == null)
      return ctx.getInvokeAction();
    return super.handleRead(ctx);
  }

  @Override
  public NextAction handleWrite(FilterChainContext ctx) throws IOException
  {
    if (SSLUtils.getSSLEngine(ctx.getConnection()) == null)
      return ctx.getInvokeAction();
    return super.handleWrite(ctx);
  }

  @Override
  public NextAction handleEvent(FilterChainContext ctx, FilterChainEvent event) throws IOException
  {
    final Connection<?> conn = ctx.getConnection();
    if (event instanceof SwitchToSSLEvent)
      startTLS(conn, null);
    else if (event instanceof AcceptCompleteEvent && alwaysSSL)
      startTLS(conn, new EmptyCompletionHandler<SSLEngine>()
      {
        @Override
        public void completed(SSLEngine engine)
        {
          // Readiness is announced only once the handshake completes. The failed callback of
          // EmptyCompletionHandler does nothing, so a failed handshake never announces readiness.
          connectionReady(conn);
        }
      });
    else if (event instanceof AcceptCompleteEvent)
      connectionReady(conn);
    else
      return super.handleEvent(ctx, event);
    // Events handled above stop here instead of travelling further along the chain.
    return ctx.getStopAction();
  }

  public void doHandshake(Connection<?> conn) throws Exception
  {
    // get blocks until the handshake completes, and throws if the handshake failed.
    FutureImpl<SSLEngine> done = Futures.createSafeFuture();
    startTLS(conn, Futures.toCompletionHandler(done));
    done.get();
  }

  private void startTLS(Connection<?> conn, CompletionHandler<SSLEngine> onDone) throws IOException
  {
    logger.debug(role + ": switching " + conn + " to TLS");
    // Hands the role-specific config copy and the peer address to the handshake.
    handshake(conn, onDone, peer, roleConfig);
  }

  /**
   * Casts the connection's processor to FilterChain and fires the ready event upstream with no
   * completion handler.
   */
  private static void connectionReady(Connection<?> conn)
  {
    ((FilterChain) conn.getProcessor()).fireEventUpstream(conn, new ConnectionReadyEvent(), null);
  }
}
