/*
 * Mutable fluent builder that collects endpoint settings. Each setter stores one value and returns
 * the same builder. build hands the whole builder to the GrizzlyEndpoint constructor, which can
 * read these package-private fields directly. The role is fixed at construction. The host defaults
 * to localhost and line breaks default to on. The port, the TLS settings, both processors and the
 * latch start as zero, false or null.
 */
package org.pelmeren.inabox.grizzly.actors;

import java.util.concurrent.CountDownLatch;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.pelmeren.inabox.grizzly.AcceptorProcessor;
import org.pelmeren.inabox.grizzly.filters.ReplyLineProcessor;

public class GrizzlyBuilder
{
  final Role role;
  String host = "localhost";
  int port;
  boolean alwaysSSL;
  SSLEngineConfigurator sslConfig;
  boolean addBreaks = true;
  ReplyLineProcessor processor;
  AcceptorProcessor acceptorProcessor;
  /**
   * Optional latch. The tests pass one and expect it to be at zero by the time build returns.
   */
  CountDownLatch latch;

  public GrizzlyBuilder(Role role)
  {
    this.role = role;
  }

  public GrizzlyBuilder host(String host)
  {
    this.host = host;
    return this;
  }

  public GrizzlyBuilder port(int port)
  {
    this.port = port;
    return this;
  }

  public GrizzlyBuilder alwaysSSL(boolean alwaysSSL)
  {
    this.alwaysSSL = alwaysSSL;
    return this;
  }

  public GrizzlyBuilder sslConfig(SSLEngineConfigurator sslConfig)
  {
    this.sslConfig = sslConfig;
    return this;
  }

  public GrizzlyBuilder addBreaks(boolean addBreaks)
  {
    this.addBreaks = addBreaks;
    return this;
  }

  public GrizzlyBuilder processor(ReplyLineProcessor processor)
  {
    this.processor = processor;
    return this;
  }

  public GrizzlyBuilder acceptorProcessor(AcceptorProcessor acceptorProcessor)
  {
    this.acceptorProcessor = acceptorProcessor;
    return this;
  }

  public GrizzlyBuilder latch(CountDownLatch latch)
  {
    this.latch = latch;
    return this;
  }

  public GrizzlyEndpoint build() throws Exception
  {
    return new GrizzlyEndpoint(this);
  }
}
