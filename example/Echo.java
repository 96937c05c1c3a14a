/*
 * Starts a server whose acceptor gives each connection a processor that answers a line with "echo:
 * " plus that line. It then starts a client aimed at the server's port, which prints each reply
 * and counts down a latch sized to the argument count. Main sends every argument, waits up to ten
 * seconds for the replies, then stops the client before the server.
 */
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.pelmeren.inabox.grizzly.ResponseHandler;
import org.pelmeren.inabox.grizzly.actors.GrizzlyBuilder;
import org.pelmeren.inabox.grizzly.actors.GrizzlyEndpoint;
import org.pelmeren.inabox.grizzly.actors.Role;
import org.pelmeren.inabox.grizzly.filters.ReplyLineProcessor;

/** Starts an echo server on a free port, sends it the given lines from a client and prints the replies. */
public class Echo
{
  public static void main(String[] args) throws Exception
  {
    GrizzlyEndpoint server = new GrizzlyBuilder(Role.SERVER)
        .acceptorProcessor(replies -> line -> replies.process("echo: " + line))
        .build();

    // One count per argument. With no arguments the latch starts at zero, so await returns at
    // once.
    CountDownLatch pending = new CountDownLatch(args.length);
    GrizzlyEndpoint client = new GrizzlyBuilder(Role.CLIENT)
        .port(URI.create(server.uri()).getPort())
        .processor(new ReplyLineProcessor()
        {
          @Override
          public void process(String reply)
          {
            System.out.println(reply);
            pending.countDown();
          }

          // The sender is never used; replies only go to standard output.
          @Override
          public void setSender(ResponseHandler sender)
          {
          }
        })
        .build();

    for (String line : args)
      client.process(line);
    // await returns false on timeout, and getCount tells how many replies never came.
    if (!pending.await(10, TimeUnit.SECONDS))
      System.out.println("timed out waiting for " + pending.getCount() + " replies");

    client.stop();
    server.stop();
  }
}
