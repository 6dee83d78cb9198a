/*
 * Runs one of several manual checks, chosen by the first command-line argument. Two checks change
 * a map while iterating its values. The others load the Expresso configuration and take
 * connections from the shared DBConnectionPool, either from the main thread or from Tester
 * threads. The multi-threaded checks start their threads while holding the fSync monitor, so no
 * Tester body runs until the starting method leaves its synchronized block. Any exception from a
 * check is printed and reported as Failed; otherwise OK is printed.
 */
package test;

import com.jcorporate.expresso.core.db.DBConnection;
import com.jcorporate.expresso.core.db.DBConnectionPool;
import com.jcorporate.expresso.core.misc.ConfigManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Test
{
  public static void main(String[] args)
  {
    // The argument check sits outside the try, so a missing task escapes main as an exception
    // instead of being reported as Failed.
    if (args.length < 1)
    {
      throw new RuntimeException("Usage: Test <task>");
    }

    String task = args[0];

    try
    {
      if (task.equals("hash"))
      {
        testHash();
      }
      else if (task.equals("map"))
      {
        testMap();
      }
      else if (task.equals("clean"))
      {
        testClean();
      }
      else if (task.equals("multi"))
      {
        testMulti();
      }
      else if (task.equals("stress"))
      {
        testStress();
      }
      else
      {
        // An unknown task name is thrown inside the try and therefore ends with the Failed
        // message.
        throw new RuntimeException("invalid task: " + task);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.print("\nFailed! ********************");
      return;
    }
    System.out.print("\nOK! ********************");
  }

  public static void testMap()
  {
    Map m = new HashMap();

    for (int i = 0; i < 3; i++)
    {
      String k = "" + i + "k";
      Object v = "" + i + "v";

      new Object();

      m.put(k, v);
    }

    int i = 0;
    // Iterating a copy lets the loop body put and remove entries in m without touching the
    // collection being iterated; the copy holds only the three entries present when the loop
    // starts.
    for (Iterator itr = new HashMap(m).values().iterator(); itr.hasNext();)
    {
      m.put("x", "y");

      Object x = itr.next();

      System.out.println(x);

      if (x.equals("2v"))
      {
        System.out.println("call remove");

        m.remove("" + i + "k");
      }

      i++;
    }
  }

  public static void testHash()
  {
    Hashtable m = new Hashtable();

    for (int i = 0; i < 3; i++)
    {
      String k = "" + i + "k";
      Object v = new Object();

      // Each new Object is stored twice, under itself and under a string key such as "0k1", giving
      // six entries before the loop.
      m.put(v, v);
      m.put(k + "1", v);
    }

    int i = 0;
    // Unlike testMap, this iterator runs over the live values view, so the put just below changes
    // the table before each next() call.
    for (Iterator itr = m.values().iterator(); itr.hasNext();)
    {
      m.put("x", "y");

      Object x = itr.next();

      System.out.println(x);

      if (x.equals("2v"))
      {
        System.out.println("call remove");

        itr.remove();
      }

      i++;
    }
  }

  public static void testClean() throws Exception
  {
    ConfigManager.load(fConfDir);
    ConfigManager.dbInitialize();

    DBConnectionPool pool = DBConnectionPool.getInstance();

    int cnt = 3;
    Exception failure = null;
    DBConnection[] cons = new DBConnection[cnt];
    for (int i = 0; i < cnt; i++)
    {
      cons[i] = pool.getConnection();

      DBConnection con = cons[i];
      try
      {
        con.execute("select count(*) from usr");
      }
      catch (Exception e)
      {
        e.printStackTrace();
        failure = e;
      }
    }

    // Clean runs after all three queries have been attempted, so it is reached even when a query
    // failed; only the last failure is rethrown.
    pool.clean();
    if (failure != null)
    {
      throw failure;
    }
  }

  public static void testMulti() throws Exception
  {
    // Holding fSync while starting the threads keeps every Tester blocked at the start of run
    // until this block exits.
    synchronized (fSync)
    {
      ConfigManager.load(fConfDir);
      ConfigManager.dbInitialize();

      DBConnectionPool pool = DBConnectionPool.getInstance();

      // These threads are not joined, so main may print its result while they are still running.
      for (int i = 0; i < 10; i++)
      {
        Tester t1 = new Tester("open");
        t1.start();
      }

      for (int i = 0; i < 2; i++)
      {
      }

      fSync.notifyAll();
    }
  }

  public static void testStress() throws Exception
  {
    List list = new LinkedList();

    synchronized (fSync)
    {
      ConfigManager.load(fConfDir);
      ConfigManager.dbInitialize();

      // Five rounds of two threads give ten Testers, alternating the nested products query and the
      // usr count.
      for (int i = 0; i < 5; i++)
      {
        Tester t1 = new Tester("stress1");
        list.add(t1);
        t1.start();
        
        Tester t2 = new Tester("stress2");
        list.add(t2);
        t2.start();
      }

      fSync.notifyAll();
    }
    
    Exception failure = null;
    // join waits for each thread in start order and makes its fError visible here; when several
    // fail, the last one in the list is rethrown.
    for (Iterator itr = list.iterator(); itr.hasNext();)
    {
      Tester t = (Tester) itr.next();
      
      prtln("main", "joining " + t.getName() + "...");
      t.join();
      prtln("main", "joining " + t.getName() + " done");
      if (t.fError != null)
      {
        failure = t.fError;
      }
    }
    if (failure != null)
    {
      throw failure;
    }
  }
  
  static void prtln(String tag, String s)
  {
    System.out.println(tag + "-" + s);
  }


  /**
   * The expresso.conf system property, when set, replaces the built-in configuration directory.
   */
  static String fConfDir = System.getProperty("expresso.conf", "D:/work/acme/dev/expresso_v4.0/conf");
  // shared lock: tester threads wait on it until the main thread has started them all
  static String fSync = "xxx";

  /**
   * Worker thread whose fType picks the branch of runAux; an exception is stored in fError for the
   * joining thread instead of escaping run.
   */
  static class Tester extends Thread
  {
    String fType = "open";
    Exception fError;

    Tester(String type)
    {
      fType = type;
    }

    public void run()
    {
      // Because all of runAux runs while holding fSync, Testers execute one after another and
      // their queries never overlap.
      synchronized (fSync)
      {
        try
        {
          runAux();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          fError = e;
        }
      }
    }

    public void runAux() throws Exception
    {
      if ("open".equals(fType))
      {
        for (int i = 0; i < 1; i++)
        {
          System.out.println("open");

          DBConnectionPool pool = DBConnectionPool.getInstance();
          
          int cnt = 1;
          DBConnection[] cons = new DBConnection[cnt];
          // the inner loop advances the outer counter
          for (int j = 0; i < cnt; i++)
          {
            cons[j] = pool.getConnection();
  
            DBConnection con = cons[j];
            con.execute("select count(*) from usr");
          }
        }
      }
      else if ("stress1".equals(fType))
      {
        prtln("1", "get con ...");
        
        DBConnectionPool pool = DBConnectionPool.getInstance();
        DBConnection con = pool.getConnection();
        
        prtln("1", "execute ...");
        
        // This statement nests two subqueries over products, a heavier query than the single usr
        // count run by stress2.
        con.execute("select count(*) from products where prod in (select prod from products where prod in (select prod from products))");
        prtln("1", "done");
      }
      else if ("stress2".equals(fType))
      {
        prtln("2", "get con ...");
        
        DBConnectionPool pool = DBConnectionPool.getInstance();
        DBConnection con = pool.getConnection();
        
        prtln("2", "execute ...");
        
        con.execute("select count(*) from usr");
        prtln("2", "done");
      }
      else
      {
        for (int i = 0; i < 0; i++)
        {
          System.out.println("clean");

          DBConnectionPool pool = DBConnectionPool.getInstance();
          pool.clean();
        }
      }
    }
  }
}
