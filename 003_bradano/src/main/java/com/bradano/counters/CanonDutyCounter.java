package com.bradano.counters;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorDevice;
import com.bradano.core.MonitorUtils;
import com.bradano.e.scheduler.OperatingSystem;

/**
 * Canon duty counts read over the network through the external, Windows-only
 * {@code CanonDutyCounters.exe} tool.<br/>
 *
 */
public class CanonDutyCounter extends BaseCounter
{
  private int timeoutSeconds;
  private int maxLines;
  private static final HashMap countTypeMap;
  private static final Logger log = LoggerFactory.getLogger(CanonDutyCounter.class);

  static
  {
    countTypeMap = new HashMap();
    // mapping of Canon counter codes to count codes
    countTypeMap.put(0x3CD, 30002);
    countTypeMap.put(0x3CB, 530400);
    countTypeMap.put(0x3CC, 530402);
  }

  /**
   * find() matches anywhere in the model string, so "TM-300" inside a longer name qualifies. An
   * optional G follows the hyphen, then 1 to 5 digits.
   */
  private static final Pattern modelPattern = Pattern.compile( "(GP|PRO|TA|TM|TX|TZ)-G?\\d{1,5}" );

  /**
   * Check if the specified device belongs to the supported Canon models for this collector.<br/>
   * Supported models: {@code GP/PRO/TA/TM/TX/TZ} series<br/>
   * @param device Monitor ID device.
   * @return {@code true} if available for use, {@code false} otherwise.
   */
  public static boolean isAvailable(MonitorDevice device)
  {
    // All checks must hold: a matching model, a valid MAC address, Windows, and the executable
    // present.
    boolean valid = false;
    final String model = device.type;
    if((model != null) && !model.isEmpty() && !model.isBlank() &&
       CanonDutyCounter.modelPattern.matcher( model ).find())
    {
      if(MonitorUtils.isMacAddress( device.macAddress ))
      {
        if(OperatingSystem.isWindows())
        {
          // executable is expected at a fixed path relative to the working directory
          final File exeFile = new File(".\\canon\\CanonDutyCounters.exe");
          if(exeFile.exists() && exeFile.isFile())
          {
            valid = true;
          }
          else
          {
            CanonDutyCounter.log.trace("Canon duty counters executable not found at: {}", exeFile.getAbsolutePath());
          }
        }
        else
        {
          CanonDutyCounter.log.trace("Unsupported operating system for canon duty counters {}", OperatingSystem.getOsName());
        }
      }
      else
      {
        CanonDutyCounter.log.trace("Invalid mac address for canon duty count read {} on device {}",
                                    device.macAddress, device.internalId );
      }
    }
    else
    {
      CanonDutyCounter.log.trace("Unsupported model for canon duty counts {} device {}", model, device.internalId );
    }
    return valid;
  }

  /**
   * Constructor.
   * @param licenceManager Type Licence manager.
   * @param timeoutSeconds Time limited length to respect when executing 3rd part Canon duty count collector.
   * @param maxLines Maximum allowed lines to read from the 3rd-part collector output.
   */
  public CanonDutyCounter(LicenceManager licenceManager, int timeoutSeconds, int maxLines)
  {
    super(licenceManager);
    // The timeout bounds waitFor, which runs while output is being read. maxLines counts
    // every line read, including empty ones.
    this.timeoutSeconds = timeoutSeconds;
    this.maxLines = maxLines;
  }

  /**
   * Executes Canon 3rd-party duty counter software and parses the output, storing the duty counts if available.<br/>
   * Empty map is returned in case of error, response is invalid or no count values available.
   * @param device The device to count.
   * @param statement Database statement to use if count is valid.
   * @return Map of count code and count values (expect empty map for no response or exception).
   */
  public final Map readCounters(MonitorDevice device, Statement statement)
  {
    // An empty map is returned on any failure. The returned map can hold codes that storeCounters
    // does not save.
    Map collectedCounters = Collections.emptyMap();

    final ProcessBuilder pb = new ProcessBuilder();
    // Stderr is merged into stdout so only one stream needs draining, and the tool cannot block on
    // a full error pipe.
    pb.redirectErrorStream(true);

    // IPv6 addresses are passed with -s, all others with -i.
    final String ipFlag = MonitorUtils.isIpv6Address( device.ipAddress ) ? "-s" : "-i";
    // Requires a non-null macAddress, as isAvailable checks. The password is derived from it.
    final String password = device.macAddress.toLowerCase() + "-counter";

    // The password is masked here and must stay out of the logs.
    log.trace("Canon Duty Count command is: {} {} {} {} {} {} {}",
              ".\\canon\\CanonDutyCounters.exe", ipFlag, device.ipAddress, "-p", "****", "-t", "ACMEMONITOR");

    final ProcessBuilder processBuilder = pb.command( ".\\canon\\CanonDutyCounters.exe", ipFlag,
                                                      device.ipAddress, "-p", password, "-t", "ACMEMONITOR" );
    try
    {
      final Process process = processBuilder.start();
      // Important that we read the output stream WHILE waiting for the process to complete, otherwise deadlock.
      final CompletableFuture<List> pendingOutput =
          CompletableFuture.supplyAsync(() -> readOutput(process.getInputStream(), device));
      // Stays -1 on timeout, so output from a killed process is never parsed.
      int exitCode = -1;
      if(!process.waitFor(this.timeoutSeconds, TimeUnit.SECONDS))
      {
        log.trace("Canon Duty Count process timeout reached for device {}", device.internalId);
        process.destroyForcibly();
      }
      else
      {
        exitCode = process.exitValue();
      }
      final List outputList = pendingOutput.get();
      if(exitCode == 0)
      {
        log.trace("Exit code is 0, extracting response");
        collectedCounters = extractResponse(outputList, device);
        if(!collectedCounters.isEmpty())
        {
          storeCounters(collectedCounters, device, statement);
        }
        else
        {
          log.trace("No duty counts extracted.");
        }
      }
      else
      {
        if(MonitorUtils.debugLevel > 0)
        {
          log.error("Unexpected exit code from duty count process for device {} was {}", device.internalId, exitCode );
          log.error("Error response output from duty count process for device {} was {}", device.internalId, outputList);
        }
      }
    }
    catch(InterruptedException e)
    {
      Thread.currentThread().interrupt();
      log.trace("Interrupted waiting for duty counter process for device {}", device.internalId);
    }
    catch(Exception e)
    {
      if(MonitorUtils.debugLevel > 0)
      {
        log.error("Exception starting duty counter process for device {}", device.internalId, e);
      }
    }
    return collectedCounters;
  }

  private void storeCounters(Map counts, MonitorDevice device, Statement statement)
  {
    // Only codes in countTypeMap with positive values are saved, all with type CANDC. Example:
    // line "973,15234" saves 15234 under 30002.
    final HashMap oldCounts = this.loadCountsByType(device, statement);
    
    final Set cmSet = CanonDutyCounter.countTypeMap.entrySet();
    int code;
    int count;
    String type;
    
    for(Map.Entry pair : (Set<Map.Entry>)cmSet)
    {
      count = (Integer)counts.getOrDefault( pair.getKey(), 0 );
      if(count <= 0)
      {
        continue;
      }
      code = (Integer)pair.getValue();
      type = "CANDC";
      this.saveCount(device.internalId, code, count, oldCounts, statement, type);
    }

    oldCounts.clear();
  }

  private List readOutput(final InputStream response, MonitorDevice device)
  {
    log.trace("Starting canon duty counter console read at {}", System.currentTimeMillis());
    String line;
    final List output = new ArrayList();
    // Closing the reader closes the process output. Lines beyond maxLines are left unread.
    try(BufferedReader reader = new BufferedReader(new InputStreamReader(response)))
    {
      for(int l = 0; l < this.maxLines; ++l)
      {
        if((line = reader.readLine()) == null)
        {
          break;
        }
        // Empty lines are dropped, so the token and data lines hold only non-empty output.
        if(!line.isEmpty())
        {
          log.trace("Read canon duty counter console output line {}", line);
          output.add(line);
        }
      }
    }
    catch(IOException e)
    {
      log.error("Unable to read duty counter outputstream for device {}", device.internalId, e);
    }
    log.trace("Finished canon duty counter console read at {}", System.currentTimeMillis());

    return output;
  }
  
  private static Map extractResponse(List output, MonitorDevice device)
  {
    Map counts = Collections.emptyMap();

    if(output.isEmpty())
    {
      if(MonitorUtils.debugLevel > 0)
      {
        log.error("Duty counter response for device {} was empty", device.internalId);
      }
      return counts;
    }

    // Tokens must match a whole line exactly, and the first occurrence of each is used. An end
    // token before the start token gives an empty result.
    final int startIndex = output.indexOf("---COUNTERSTART---");
    if(startIndex >= 0)
    {
      final int endIndex = output.indexOf("---COUNTEREND---");
      if(endIndex > 0)
      {
        // Expect start and end tokens requiring at least 1 line containing data between two tokens.
        if(output.size() > 2)
        {
          counts = parseCounters(output, startIndex, endIndex, device);
          if(!counts.isEmpty())
          {
            log.trace("Extracted {} duty counters for device {}", counts.size(), device.internalId);
          }
        }
        else
        {
          if(MonitorUtils.debugLevel > 0)
          {
            log.error("Duty counter response for device {} had both tokens, but was missing data {}", device.internalId,
                       output);
          }
        }
      }
      else
      {
        if(MonitorUtils.debugLevel > 0)
        {
          log.error("Duty counter response for device {} was missing the end token {}", device.internalId, output);
        }
      }
    }
    else
    {
      if(MonitorUtils.debugLevel > 0)
      {
        log.error("Duty counter response for device {} was missing tokens {}", device.internalId, output);
      }
    }
    return counts;
  }

  /**
   * All or nothing: one malformed line discards the whole response. For a repeated code, the later
   * line wins.
   */
  private static Map parseCounters(List output, int startIndex, int endIndex, MonitorDevice device)
  {
    String countType;
    String countValue;
    boolean valid = true;
    final Map parsed = new HashMap();

    for(int l = (startIndex + 1); l < endIndex; ++l)
    {
      final String line = (String)output.get(l);
      // The limit of 2 keeps further commas in the value. "973,15,2" gives "15,2", which fails
      // parseInt and rejects the response. Spaces around either number also fail.
      final String[] parts = line.split(",", 2);

      if(parts.length == 2)
      {
        try
        {
          countType = parts[0];
          countValue = parts[1];
          final int key = Integer.parseInt(countType);
          final int value = Integer.parseInt(countValue);
          log.trace("Adding canon count code {} value {}", key, value);
          parsed.put(key, value);
        }
        catch(NumberFormatException nfe)
        {
          if(MonitorUtils.debugLevel > 0)
          {
            log.error("Unable to extract duty counter code {} or value {} for device {} ignoring this line",
                       parts[0], parts[1], device.internalId );
          }
          valid = false;
        }
      }
      else
      {
        if(MonitorUtils.debugLevel > 0)
        {
          log.error("Invalid line in duty counter response for device {} ignoring {}", device.internalId, line );
        }
        valid = false;
      }
    }

    if(valid)
    {
      return parsed;
    }

    return Collections.emptyMap();
  }
}
