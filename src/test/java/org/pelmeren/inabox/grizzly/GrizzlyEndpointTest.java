/*
 * JUnit tests that run real Grizzly endpoints against plain JDK sockets. They check line
 * splitting, keeping clients apart, replies, stopping, and both in-band and immediate TLS.
 * Endpoints built through start are recorded and stopped after each test. Servers are reached with
 * connect, while client tests open a ServerSocket whose far end is played by serve on its own
 * thread. Received lines go into blocking queues read with a ten-second poll, so a missing line
 * shows as null rather than a hang, and the rule caps each test at a minute.
 */
package org.pelmeren.inabox.grizzly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.pelmeren.inabox.grizzly.actors.GrizzlyBuilder;
import org.pelmeren.inabox.grizzly.actors.GrizzlyEndpoint;
import org.pelmeren.inabox.grizzly.actors.Role;
import org.pelmeren.inabox.grizzly.filters.ReplyLineProcessor;

public class GrizzlyEndpointTest
{
  @Rule
  public final Timeout timeout = Timeout.seconds(60);

  private final List<GrizzlyEndpoint> endpoints = new ArrayList<>();
  /**
   * Built for each test instance and used both by the endpoints' engine configurators and by the
   * JDK sockets, so the two sides trust each other.
   */
  private final SSLContext tls = tlsContext();

  /** Holds and trusts the self-signed certificate for localhost. */
  static SSLContext tlsContext()
  {
    SSLContextConfigurator config = new SSLContextConfigurator();
    // The same PKCS12 file serves as both key store and trust store.
    String store = GrizzlyEndpointTest.class.getResource("/localhost.p12").getFile();
    config.setKeyStoreFile(store);
    config.setKeyStorePass("changeit");
    config.setTrustStoreFile(store);
    config.setTrustStorePass("changeit");
    return config.createSSLContext(true);
  }

  @After
  public void stopAll()
  {
    // Covers only endpoints created through start; those built directly are stopped by their own
    // test.
    for (GrizzlyEndpoint e : endpoints)
      e.stop();
  }

  GrizzlyEndpoint start(GrizzlyBuilder builder) throws Exception
  {
    GrizzlyEndpoint endpoint = builder.build();
    endpoints.add(endpoint);
    return endpoint;
  }

  /**
   * Echoes each line with an "echo " prefix, and answers STARTTLS with a 220 line before switching
   * that connection to TLS.
   */
  GrizzlyEndpoint tlsEchoServer(boolean alwaysSSL) throws Exception
  {
    return start(new GrizzlyBuilder(Role.SERVER).alwaysSSL(alwaysSSL).sslConfig(new SSLEngineConfigurator(tls))
        .acceptorProcessor(handler -> line ->
        {
          // The reply goes out before enterTLSMode, so the 220 line travels in plain text and only
          // later traffic is encrypted.
          handler.process(line.equals("STARTTLS") ? "220 go ahead" : "echo " + line);
          if (line.equals("STARTTLS"))
            handler.enterTLSMode();
        }));
  }

  static int port(GrizzlyEndpoint server)
  {
    return Integer.parseInt(server.uri().replaceAll(".*:", ""));
  }

  static Socket connect(GrizzlyEndpoint server) throws IOException
  {
    Socket s = new Socket("localhost", port(server));
    // A ten-second read timeout makes a missing reply fail instead of blocking until the rule
    // fires.
    s.setSoTimeout(10000);
    return s;
  }

  static String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    // Reads one byte at a time, so bytes after the newline stay in the stream for whoever reads
    // next, such as a TLS socket wrapped later.
    while ((b = in.read()) != '\n')
      if (b == -1)
        throw new IOException("closed after " + line);
      else
        line.write(b);
    // Strips one trailing carriage return, so "ok\r\n" yields "ok".
    return line.toString().replaceAll("\r$", "");
  }

  static String talk(Socket s, String line) throws IOException
  {
    s.getOutputStream().write((line + "\r\n").getBytes());
    return readLine(s.getInputStream());
  }

  static String poll(BlockingQueue<String> queue) throws InterruptedException
  {
    // Returns null if nothing is queued within ten seconds, which fails the assertEquals that
    // follows.
    return queue.poll(10, TimeUnit.SECONDS);
  }

  interface Peer
  {
    void talk(Socket s) throws Exception;
  }

  /** Plays the far end of one connection, as a plain JDK socket. */
  static void serve(ServerSocket listener, Peer peer)
  {
    // Runs on its own thread so the test can meanwhile build the client that connects here. A
    // failure in peer, including a failed assertion, does not fail the test directly; the test
    // notices through what it polls.
    new Thread(() ->
    {
      // Accepts a single connection, and the socket closes when peer returns.
      try (Socket s = listener.accept())
      {
        s.setSoTimeout(10000);
        peer.talk(s);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }).start();
  }

  /** A client that records the lines it receives. */
  static class Recorder implements ReplyLineProcessor
  {
    /**
     * A thread-safe queue, because process and the test's poll may run on different threads.
     */
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    ResponseHandler sender;

    @Override
    public void process(String msg)
    {
      lines.add(msg);
    }

    @Override
    public void setSender(ResponseHandler replier)
    {
      // Kept so that subclasses can send through the endpoint; one test checks that it is the
      // client itself.
      sender = replier;
    }
  }

  @Test
  public void serverDeliversEachLineAndSurvivesANullProcessor() throws Exception
  {
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    AtomicInteger accepted = new AtomicInteger();
    CountDownLatch listening = new CountDownLatch(1);
    GrizzlyEndpoint server = start(new GrizzlyBuilder(Role.SERVER).port(0).latch(listening)
        .acceptorProcessor(handler -> accepted.incrementAndGet() == 1 ? null : lines::add));
    // The latch must already be at zero when build returns.
    assertEquals(0, listening.getCount());

    try (Socket refused = connect(server))
    {
      // Waits up to 1000 × 10 ms for the first accept, so the next socket is counted second and
      // gets the queue.
      for (int wait = 0; accepted.get() == 0 && wait < 1000; wait++)
        Thread.sleep(10);
      try (Socket s = connect(server))
      {
        OutputStream out = s.getOutputStream();
        // The third line is split across two writes with a pause between them, so "thr" and "ee"
        // can arrive apart and must be joined before delivery.
        out.write("one\r\ntwo\r\nthr".getBytes());
        out.flush();
        Thread.sleep(200);
        out.write("ee\r\n".getBytes());
        assertEquals("one", poll(lines));
        assertEquals("two", poll(lines));
        assertEquals("three", poll(lines));
      }
    }
  }

  @Test
  public void serverKeepsLinesOfConcurrentClientsApart() throws Exception
  {
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    GrizzlyEndpoint server = start(new GrizzlyBuilder(Role.SERVER).acceptorProcessor(handler -> lines::add));
    // Four clients each write 20000 lines on their own thread, and 4 × 20000 = 80000 lines must
    // arrive whole.
    for (int c = 0; c < 4; c++)
    {
      Socket s = connect(server);
      new Thread(() ->
      {
        // Closing the output stream also closes the socket once the writes are done.
        try (OutputStream out = s.getOutputStream())
        {
          for (int i = 0; i < 20000; i++)
            out.write("0123456789\r\n".getBytes());
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }).start();
    }
    // Any interleaving inside a line would show up as something other than the ten digits.
    for (int i = 0; i < 80000; i++)
      assertEquals("0123456789", poll(lines));
  }

  @Test
  public void serverRepliesThroughItsResponseHandler() throws Exception
  {
    // 16 << 20 bytes is 16 MiB of seeded random data, large enough that the writes back up behind
    // the socket.
    byte[] stream = new byte[16 << 20];
    new Random(7).nextBytes(stream);
    GrizzlyEndpoint server = start(new GrizzlyBuilder(Role.SERVER).acceptorProcessor(handler -> line ->
    {
      handler.process("reply");
      handler.processNoLineBreak("bare");
      try
      {
        handler.processStream(new ByteArrayInputStream(stream));
      }
      catch (IOException ex)
      {
        throw new RuntimeException(ex);
      }
      // The client reads until end of stream, so every byte queued before this close must still
      // arrive.
      handler.close();
    }));

    try (Socket s = connect(server))
    {
      s.getOutputStream().write("go\r\n".getBytes());
      Thread.sleep(300); // let the writes queue up behind a full socket
      byte[] got = s.getInputStream().readAllBytes();
      // 11 bytes, because "reply\r\n" is 7 and "bare" is 4; process adds CRLF and
      // processNoLineBreak adds nothing.
      assertEquals("reply\r\nbare", new String(got, 0, 11));
      assertArrayEquals(stream, Arrays.copyOfRange(got, 11, got.length));
    }
  }

  @Test
  public void clientSendsLinesAndReceivesThemInOrder() throws Exception
  {
    Recorder recorder = new Recorder();
    try (ServerSocket listener = new ServerSocket(0))
    {
      serve(listener, s ->
      {
        // The far end speaks before the client sends ping, so hello must come before r1.
        s.getOutputStream().write("hello\r\n".getBytes());
        assertEquals("ping", readLine(s.getInputStream()));
        s.getOutputStream().write("r1\r\nr2\r\n".getBytes());
        // read returns -1 once the client closes, and that is queued so the test can wait for it.
        if (s.getInputStream().read() == -1)
          recorder.lines.add("closed");
      });
      GrizzlyEndpoint client = start(new GrizzlyBuilder(Role.CLIENT).port(listener.getLocalPort()).processor(recorder));
      // The client must have registered itself as the recorder's sender during build.
      assertSame(client, recorder.sender);
      client.process("ping");
      assertEquals("hello", poll(recorder.lines));
      assertEquals("r1", poll(recorder.lines));
      assertEquals("r2", poll(recorder.lines));
      client.close();
      assertEquals("closed", poll(recorder.lines));
    }
  }

  @Test
  public void withoutBreaksNothingIsAddedOrSplit() throws Exception
  {
    GrizzlyEndpoint server = start(new GrizzlyBuilder(Role.SERVER).addBreaks(false)
        .acceptorProcessor(handler -> handler::process));
    try (Socket s = connect(server))
    {
      // With breaks off, the input is not split on CRLF and no CRLF is added, so exactly these 4
      // bytes come back.
      s.getOutputStream().write("a\r\nb".getBytes());
      byte[] echo = new byte[4];
      // Loops because a single read may return fewer bytes than asked for.
      for (int n = 0; n < 4; )
        n += s.getInputStream().read(echo, n, 4 - n);
      assertEquals("a\r\nb", new String(echo));
    }
  }

  @Test
  public void stopEndsServerAndClient() throws Exception
  {
    try (ServerSocket listener = new ServerSocket(0))
    {
      // Built directly rather than through start, so stopAll does not stop it a second time.
      GrizzlyEndpoint client = new GrizzlyBuilder(Role.CLIENT).port(listener.getLocalPort()).processor(new Recorder()).build();
      try (Socket s = listener.accept())
      {
        client.stop();
        s.setSoTimeout(10000);
        // -1 shows that the client closed its end.
        assertEquals(-1, s.getInputStream().read());
      }
    }

    // Also built outside start. The loop below connects until a ConnectException shows that the
    // port is closed.
    GrizzlyEndpoint server = new GrizzlyBuilder(Role.SERVER).acceptorProcessor(handler -> line -> { }).build();
    server.stop();
    try
    {
      // the listening socket closes once its selector wakes up
      for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; Thread.sleep(50))
        connect(server).close();
      // Reached only if connecting kept succeeding for five seconds.
      fail("the stopped server went on accepting connections");
    }
    catch (ConnectException expected)
    {
    }
  }

  @Test
  public void serverSwitchesToTLSOnStartTLS() throws Exception
  {
    try (Socket plain = connect(tlsEchoServer(false)))
    {
      assertEquals("220 go ahead", talk(plain, "STARTTLS"));
      // Layers TLS over the same plain connection, acting as client, after the plain 220 reply.
      Socket secure = tls.getSocketFactory().createSocket(plain, "localhost", plain.getPort(), true);
      assertEquals("echo hello", talk(secure, "hello"));
    }
  }

  @Test
  public void clientSwitchesToTLSOnStartTLS() throws Exception
  {
    Recorder recorder = new Recorder()
    {
      @Override
      public void process(String msg)
      {
        super.process(msg);
        // On the 220 greeting the client switches to TLS and sends EHLO, which must then travel
        // encrypted.
        if (msg.startsWith("220"))
        {
          sender.enterTLSMode();
          sender.process("EHLO");
        }
      }
    };
    try (ServerSocket listener = new ServerSocket(0))
    {
      serve(listener, s ->
      {
        s.getOutputStream().write("220 ready\r\n".getBytes());
        // Server mode on the JDK side, because the endpoint plays the TLS client.
        SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), true);
        secure.setUseClientMode(false);
        // Answers 250 plus the line it received, so "250 EHLO" proves the line came through TLS.
        secure.getOutputStream().write(("250 " + readLine(secure.getInputStream()) + "\r\n").getBytes());
        // Waits for one more byte or end of stream, so the socket stays open until the client is
        // done.
        secure.getInputStream().read();
      });
      // No alwaysSSL, so the connection starts in plain text and only the 220 handler turns TLS
      // on.
      start(new GrizzlyBuilder(Role.CLIENT).port(listener.getLocalPort()).sslConfig(new SSLEngineConfigurator(tls))
          .processor(recorder));
      assertEquals("220 ready", poll(recorder.lines));
      assertEquals("250 EHLO", poll(recorder.lines));
    }
  }

  @Test
  public void alwaysSSLSpeaksTLSFromTheFirstByte() throws Exception
  {
    GrizzlyEndpoint server = tlsEchoServer(true);
    // The JDK client starts its handshake at once, with no plain greeting or STARTTLS first.
    try (Socket secure = tls.getSocketFactory().createSocket("localhost", port(server)))
    {
      assertEquals("echo hi", talk(secure, "hi"));
    }

    Recorder recorder = new Recorder();
    // A TLS server socket, so the client has to handshake as soon as it connects.
    try (ServerSocket listener = tls.getServerSocketFactory().createServerSocket(0))
    {
      serve(listener, s ->
      {
        assertEquals("ping", readLine(s.getInputStream()));
        s.getOutputStream().write("pong\r\n".getBytes());
        // Keeps the connection open until the client sends more or closes.
        s.getInputStream().read();
      });
      GrizzlyEndpoint client = start(new GrizzlyBuilder(Role.CLIENT).alwaysSSL(true).port(listener.getLocalPort())
          .sslConfig(new SSLEngineConfigurator(tls)).processor(recorder));
      client.process("ping");
      assertEquals("pong", poll(recorder.lines));
    }
  }
}
