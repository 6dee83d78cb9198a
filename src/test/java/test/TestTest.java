/*
 * Runs test.Test.main once per task name ("hash", "map", "clean", "multi", "stress", an unknown
 * name and none) and checks what it writes to standard output and error. Before each test, both
 * streams are swapped for in-memory buffers and the configuration directory is reset to "conf".
 * After each test the original streams come back, so every assertion reads only that test's text.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestTest
{
  @Rule
  public TemporaryFolder fTemp = new TemporaryFolder();

  /**
   * These are read when the instance is built, before capture swaps the streams, so restore gets
   * the real console streams back.
   */
  PrintStream fOut = System.out;
  PrintStream fErr = System.err;
  ByteArrayOutputStream fOutBytes = new ByteArrayOutputStream();
  ByteArrayOutputStream fErrBytes = new ByteArrayOutputStream();

  @Before
  public void capture()
  {
    // The static field is reset here because cleanReportsEachSqlErrorAndFails points it at a
    // temporary folder, and that setting would otherwise carry into later tests.
    test.Test.fConfDir = "conf";
    // Autoflush makes each println reach the buffer at once.
    System.setOut(new PrintStream(fOutBytes, true));
    System.setErr(new PrintStream(fErrBytes, true));
  }

  @After
  public void restore()
  {
    System.setOut(fOut);
    System.setErr(fErr);
  }

  List<String> outLines()
  {
    // This splits on "\n" only, so a "\r\n" line ending would leave a "\r" at the end of each
    // line.
    return Arrays.asList(fOutBytes.toString().split("\n"));
  }

  static int count(ByteArrayOutputStream bytes, String text)
  {
    // Quoting makes the text literal, and limit -1 keeps trailing empty pieces, so the occurrence
    // count is pieces minus one: "a-x-x" split on "x" gives "a-", "-" and "", which is 3 pieces
    // and a count of 2.
    return bytes.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
  }

  @Test
  public void hashFailsOnTheFailFastIterator()
  {
    test.Test.main(new String[] {"hash"});
    assertTrue(fErrBytes.toString().contains("java.util.ConcurrentModificationException"));
    assertTrue(fOutBytes.toString().endsWith("Failed! ********************"));
  }

  @Test
  public void mapWalksACopyAndRemovesByPosition()
  {
    test.Test.main(new String[] {"map"});
    assertEquals(Arrays.asList("2v", "call remove", "1v", "0v", "", "OK! ********************"), outLines());
  }

  @Test
  public void unknownOrMissingTask()
  {
    test.Test.main(new String[] {"nope"});
    assertTrue(fErrBytes.toString().contains("invalid task: nope"));
    assertTrue(fOutBytes.toString().endsWith("Failed! ********************"));
    try
    {
      test.Test.main(new String[0]);
      throw new AssertionError("no usage error");
    }
    catch (RuntimeException e)
    {
      assertEquals("Usage: Test <task>", e.getMessage());
    }
  }

  @Test
  public void cleanQueriesAndCleansThePool()
  {
    test.Test.main(new String[] {"clean"});
    assertEquals("", fErrBytes.toString());
    assertTrue(fOutBytes.toString().endsWith("OK! ********************"));
  }

  @Test
  public void cleanReportsEachSqlErrorAndFails() throws Exception
  {
    File dir = fTemp.getRoot();
    // This in-memory H2 database has no tables, so every query on USR fails.
    Files.writeString(new File(dir, "db.properties").toPath(), "url=jdbc:h2:mem:empty\n");
    test.Test.fConfDir = dir.getPath();
    test.Test.main(new String[] {"clean"});
    // three queries fail, and main prints the last failure again
    assertEquals(4, count(fErrBytes, "Table \"USR\" not found"));
    assertTrue(fOutBytes.toString().endsWith("Failed! ********************"));
  }

  @Test
  public void multiOpensTenConnections() throws Exception
  {
    test.Test.main(new String[] {"multi"});
    List<Thread> testers = new ArrayList<>();
    // Any Tester thread still alive is joined, so all its output is in the buffer before counting.
    for (Thread t : Thread.getAllStackTraces().keySet())
    {
      if (t instanceof test.Test.Tester)
      {
        testers.add(t);
      }
    }
    for (Thread t : testers)
    {
      t.join();
    }
    assertEquals(10, count(fOutBytes, "open"));
    assertEquals("", fErrBytes.toString());
  }

  @Test
  public void stressJoinsAllTesters()
  {
    test.Test.main(new String[] {"stress"});
    assertEquals(5, count(fOutBytes, "1-done"));
    assertEquals(5, count(fOutBytes, "2-done"));
    assertTrue(fOutBytes.toString().endsWith("OK! ********************"));
    assertEquals("", fErrBytes.toString());
  }
}
