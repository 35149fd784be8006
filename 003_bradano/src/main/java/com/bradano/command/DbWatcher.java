/*
 * Polls the db_message table on a background thread and passes each selected row's id and trimmed
 * request text to a RequestHandler, together with a second LicenceManager connection. Construction
 * first deletes every row whose msg_answered does not match 'R'. After that, run() loops about
 * every ten seconds and selects rows matching 'N'. Once per day, during the 02:00 local hour, it
 * widens the query to every row not matching 'Y'. Exceptions are logged and the loop keeps going.
 */
package com.bradano.command;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbWatcher extends Thread implements Runnable
{
  private boolean     running       = true;
  private LicenceManager database      = null;
  private Statement   statement     = null;
  private int         debugLevel    = 1;

  private RequestHandler dbHandler = null;

  /**
   * Created lazily on the first pass that gets a statement, then reused for every processRequest
   * call, while database only supplies the polling statement.
   */
  private LicenceManager       pollConnection = null;

  private static final Logger log = LoggerFactory.getLogger(DbWatcher.class);

  public DbWatcher()
  {
    super("WatchDB");
    log.info("Starting WatchDB");
    database = new LicenceManager();
    debugLevel = database.getWebinfInt("xmpp_debug_level", 1);
    dbHandler = new RequestHandler(debugLevel);
    try
    {
      int processed = 0;
      Statement stmt = database.getStatement();

      // Remove unanswered messages that are not repeating ('R')
      if ((processed = stmt.executeUpdate("DELETE FROM db_message WHERE msg_answered NOT LIKE 'R'")) > 0)
        MonitorUtils.logMonitorMessage(database,"WATCHDB INFO 30: " + processed + " unanswered nonrepeating messages deleted");
    }
    catch (Exception ex)
    {
      log.error("Error deleting from db_message", ex);
    }
  }

  @Override
  public void run()
  {
    // Day count of the last nightly pass that finished without an exception; starting at 0 makes
    // the first pass in any 02:00 hour a nightly one.
    int            lastPollDay    = 0;
    GregorianCalendar   pollCalendar   = null;
    ResultSet      rs             = null;

    while (running)
    {
      try
      {
        if (running == false)
        {
          try
          {
            sleep(120000);
          }
          catch (Exception ex) { }
          continue;
        }

        // Figure out if we have ran a "daily" check yet
        boolean         nightlyCheck = false;

        if (pollCalendar == null)
          pollCalendar = new GregorianCalendar();
        else
          pollCalendar.setTimeInMillis(System.currentTimeMillis());

        // If it's 2:00am, check for a new day (tick over to a new day)
        if (pollCalendar.get(Calendar.HOUR_OF_DAY) == 2)
        {
          // Whole days since the epoch in UTC, e.g. 172,800,000 ms gives 2. The 10-second loop
          // visits the 02:00 hour many times, and lastPollDay keeps later passes that day from
          // repeating a completed nightly pass.
          int dayNumber   = (int)(pollCalendar.getTimeInMillis()/(1000*60*60*24));
          if (dayNumber > lastPollDay)
          {
            nightlyCheck= true;
          }
        }

        statement = database.getStatement();
        debugLevel = database.getWebinfInt("xmpp_debug_level", 1);

        if (dbHandler == null)
          dbHandler = new RequestHandler(debugLevel);

        if (statement == null)
        {
          log.info("Failure to connect to database, WatchDB will try again");
          // This path skips the sleep at the bottom of the loop, so retries still come every ten
          // seconds.
          sleep(10000);
          continue;
        }

        if (pollConnection == null)
          pollConnection = new LicenceManager();

        if (nightlyCheck)
        {
          /*
           * We have not checked (or completed a check)
           * for today, so check for any daily requests
           */
          rs = statement.executeQuery("SELECT row_id,msg_request FROM db_message WHERE msg_answered NOT LIKE 'Y'");
        }
        else
        {
          // We just need to check for non-daily events
          rs = statement.executeQuery("SELECT row_id,msg_request FROM db_message WHERE msg_answered LIKE 'N'");
        }

        while (rs.next() == true)
        {
          int index = rs.getInt(1);
          // A null msg_request throws here; the outer catch logs it and drops the rest of this
          // result set until the next pass.
          String request = rs.getString(2).trim();

          dbHandler.processRequest(pollConnection,index,request);
        }

        if (nightlyCheck)
          lastPollDay = (int)(pollCalendar.getTimeInMillis()/(1000*60*60*24));
      }
      catch (Exception ex)
      {
        log.error("Error running WatchDB loop", ex);
      }
      try
      {
        sleep(10000);
      }
      catch (Exception ex) { }
    }

    running = false;
  }
}
