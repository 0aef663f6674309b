/*
 * Static helpers for formatting dates, durations and byte sizes, reading resources and files,
 * validating addresses and building outgoing HTML mail from ConfigManager settings. createEmail
 * relies on buildSignature, and buildSignature relies on getLocalAddress and Revision, to add a
 * footer naming the host and version. The only shared mutable state is the temp-file counter,
 * which is guarded by the class lock.
 */
package com.braterio.logfaces.server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.commons.validator.routines.RegexValidator;
import org.apache.commons.validator.routines.UrlValidator;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;

@SuppressWarnings("rawtypes")
public class MiscUtils
{
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final long MINUTE_MILLIS = 60000L;
    public static final long HOUR_MILLIS   = MINUTE_MILLIS * 60;
    public static final long DAY_MILLIS    = HOUR_MILLIS * 24;
    public static final long WEEK_MILLIS   = DAY_MILLIS * 7;
    /**
     * Month and year use fixed lengths of 31 and 365 days, so they are upper bounds or
     * approximations, not calendar-exact.
     */
    public static final long MONTH_MILLIS  = DAY_MILLIS * 31;
    public static final long YEAR_MILLIS   = DAY_MILLIS * 365;
    
    public static final String LOG_LINE_PATTERN = "[%-5p] %d %-20C{1} | %m%n";
    
    /**
     * Starts at zero in each process, so the first temp id is 1 and names repeat across restarts.
     */
    private static long tempIdCounter = 0L;
    
    /**
     * Prints days as at least three digits and hours, minutes and seconds as two, colon-separated;
     * zero fields are still printed, and parsing reads at most three digits per field.
     */
    public static PeriodFormatter PERIOD_FORMATTER = 
      new PeriodFormatterBuilder()
          .printZeroAlways()
          .minimumPrintedDigits(3)
          .maximumParsedDigits(3)
          .appendDays()
          .appendSeparator(":")
          .minimumPrintedDigits(2)
          .appendHours()
          .appendSeparator(":")
          .appendMinutes()
          .appendSeparator(":")
          .appendSeconds()
          .toFormatter();
      
    public static String formatDate(Date date)
    {
        return formatDate(date.getTime(), "dd-MM-YYYY HH:mm:ss");
    }

    public static String formatDate(long time)
    {
        return formatDate(time, "dd-MM-YYYY HH:mm:ss");
    }
    
    /**
     * Any failure while building or formatting the date gives an empty string, not an exception.
     */
    public static String formatDate(long time, String mask)
    {
        try
        {
            DateTime dt = new DateTime(time);
            return dt.toString(mask);
        }
        catch(Exception e)
        {
            return "";
        }
    }
    
    public static String formatDuration(long millis)
    {
        // Normalizing to the day-time type folds the millis into days, hours, minutes and seconds;
        // leftover millis are dropped by the formatter. Example: 90061000 ms is 1 day 1 h 1 m 1 s
        // and prints as 001:01:01:01.
        Period p = new Period(millis).normalizedStandard(PeriodType.dayTime());
        return PERIOD_FORMATTER.print(p);
    }
    
    /**
     * Only Long and Date are understood; null and every other type, including Integer, yield 0.
     */
    public static long toMillis(Object value)
    {
        if (value == null)
            return 0L;

        if (value instanceof Long)
            return (Long) value;

        if (value instanceof Date)
            return ((Date) value).getTime();

        return 0L;
    }
    
    public static String formatBytes(final long bytes)
    {
        return formatBytes(bytes, true);
    }
    /*
     * returns formatted string like 1.0 MiB or 994.1 kB
     */
    public static String formatBytes(long bytes, boolean si)
    {
        // The exponent is the floor of the log of bytes in the chosen base and picks the prefix
        // letter. Example: 1500000 in SI gives exp 2, 'M', "1.5 MB"; 2048 in binary gives exp 1,
        // "Ki", "2.0 KiB".
        int unit = si ? 1000 : 1024;
        
        if (bytes < unit)
            return bytes + " B";
        
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes/Math.pow(unit, exp), pre);
    }

    /**
     * Reads the whole classpath resource one char at a time with the platform charset; any
     * failure, including a missing resource, returns "???".
     */
    public static String readRevisionResource()
    {
        try
        {
            // read to string
            InputStream is = MiscUtils.class.getResourceAsStream("/revision");
            Reader r = new InputStreamReader(is);
            StringWriter sw = new StringWriter();
            int chunk = -1;
            while ((chunk = r.read()) >= 0)
            {
                sw.write(chunk);
            }

            r.close();
            sw.close();
            return sw.toString();
        }
        catch(Exception e)
        {
            return "???";
        }
    }

    /**
     * Names are built from the process-wide counter under the class lock, so concurrent callers
     * get distinct file names within one run.
     */
    public synchronized static File tempFile()
    {
        return new File(EnvironmentPaths.getTempDir() + File.separator + nextTempId() + ".tmp");
    }

    public synchronized static long nextTempId()
    {
        return ++tempIdCounter;
    }

    /**
     * Strings of three chars or fewer, and those within maxLength, are returned unchanged;
     * otherwise the result is exactly maxLength long with "..." at the end. Example: a 15-char
     * string with maxLength 10 keeps 7 chars plus "...".
     */
    public static String abbreviate(String s, int maxLength)
    {
        if (s == null) return "";
        if (s.length() <= 3) return s;
        if (s.length() <= maxLength) return s;
        return s.substring(0, maxLength - 3) + "...";
    }
    
    public static String formatFloat(String format, float f)
    {
        // NaN and infinite values give an empty string instead of "NaN" or "Infinity".
        if (Float.isInfinite(f) || Float.isNaN(f))
            return "";
        
        return String.format(format, f);
    }

    public static String readFileLines(String fileName, int maxLines)
    {
        String NL = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try
        {
            File file = new File(fileName);
            br = new BufferedReader(new FileReader(file));
            String line = null;
            int lineCount = 0;
            // The counter is checked after each readLine, so at most maxLines lines are appended;
            // read errors are swallowed and whatever was read so far is returned.
            while((line = br.readLine()) != null && lineCount++ < maxLines)
            {
                sb.append(line).append(NL);
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            try{ br.close(); }
            catch(Exception e) { e.printStackTrace(); }
        }
        return sb.toString();
    }

    public static String readFileChars(File file, long chars)
    {
        String NL = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(file));
            String line = null;
            // Stops before a line that would bring the buffered length to chars; separators are
            // not counted in the check. Example: chars 100, buffer 90, next line of 12 chars stops
            // the read.
            while((line = br.readLine()) != null && sb.length() + line.length() < chars)
            {
                sb.append(line).append(NL);
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            try{ br.close(); }
            catch(Exception e) { e.printStackTrace(); }
        }
        return sb.toString();
    }

    public static void sleep(long interval)
    {
        try
        {
            Thread.sleep(interval);
        }
        catch(InterruptedException e)
        {
            // Restores the interrupt flag so callers can still see the interruption after the
            // early return.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * If the local address lookup fails, the footer falls back to the message and version only,
     * without host details.
     */
    public static String buildSignature(final String message)
    {
        try
        {
            final InetAddress address = getLocalAddress();
            return String.format("%s%n%n---%nlogFaces server  %n%s (%s)  %nv%s",
                                 (message != null ? message : ""),
                                 address.getHostAddress(),
                                 address.getHostName(),
                                 Revision.getRevision());
        }
        catch (final Exception e)
        {
            return String.format("%s%n%n---%nlogFaces server%nv%s",
                                 (message != null ? message : ""),
                                 Revision.getRevision());
        }
    }
    
    /*
     *  returns this machine IP address used for network communication
     */
    public static InetAddress getLocalAddress() throws UnknownHostException
    {
        DatagramSocket s = null;
        try
        {
            s = new DatagramSocket();
            // Connecting a datagram socket sends no packet; it only makes the OS choose the local
            // interface it would route through, and that interface's address is returned.
            s.connect(InetAddress.getByName("8.8.8.8"), 10002);
            return s.getLocalAddress();
        } 
        catch(Exception e)
        {
            // Falls back to the host's own name lookup, which can itself throw
            // UnknownHostException to the caller.
            return InetAddress.getLocalHost();
        }
        finally
        {
            if (s != null)
                s.close();
        }
    }

    /**
     * Blank input gives false; otherwise entries split on ',' or ';' are checked in turn, and the
     * first invalid one throws IllegalArgumentException naming it.
     */
    public static boolean validateEmails(final String emails)
    {
        if (StringUtils.isNotBlank(emails))
        {
            final EmailValidator ev = EmailValidator.getInstance();
            for (final String email : StringUtils.split(emails, ",;"))
            {
                if (!ev.isValid(email)) throw new IllegalArgumentException(email + " is not a valid email address");
            }
            return true;
        }
        return false;
    }

    public static boolean isValidUrl(final String urlString)
    {
        // The regex is used as the authority validator: a host of letters, digits, hyphens and
        // dots, an optional port, then anything else, with local host names allowed.
        final RegexValidator regex = new RegexValidator("^([\\p{Alnum}\\-\\.]*)(:\\d*)?(.*)?");
        final UrlValidator validator = new UrlValidator(regex, UrlValidator.ALLOW_LOCAL_URLS);
        return validator.isValid(urlString);
    }
    
    public static boolean isGzip(byte[] data)
    {
        if (data == null || data.length < 2)
        {
            return false;
        }
        else
        {
            // Compares the first two bytes with the gzip magic header; arrays shorter than two
            // bytes are never gzip.
            return data[0] == (byte) 0x1f && data[1] == (byte) 0x8b;
        }
    }
    
    public static HtmlEmail createEmail(final String subject, 
                                        final String body, 
                                        final String recipients, 
                                        final Priority priority) throws EmailException
    {
        final HtmlEmail email = new HtmlEmail();
        final ConfigManager cfg = ConfigManager.getInstance();
        // Authentication is set only when both account and password are non-empty, so an
        // unauthenticated server can be used by leaving either blank.
        if (cfg.getEmailAccount().length() > 0 && cfg.getEmailPassword().length() > 0)
            email.setAuthentication(cfg.getEmailAccount(), cfg.getEmailPassword());
        
        email.setHostName(cfg.getEmailServer());
        email.setSmtpPort(cfg.getEmailPort());
        email.setFrom(cfg.getEmailFrom(), "logFaces server");
        email.setSubject(StringUtils.abbreviate(subject, 80));
        // The plain-text body with signature is always set, so clients that cannot show the
        // optional HTML part still get the message.
        email.setTextMsg(buildSignature(body));

        if (cfg.isEmailHtml())
            MailRenderer.getInstance().populateEmail(body, email);

        final String security = cfg.getEmailSecurity();
        // Matching ignores case; STARTTLS upgrades a plain connection, while ssl modes connect
        // encrypted from the start, and any other value leaves the connection unencrypted.
        if (security.equalsIgnoreCase("starttls") || security.equalsIgnoreCase("tls"))
        {
            email.setStartTLSEnabled(true);
        }
        else if (security.equalsIgnoreCase("ssl") || security.equalsIgnoreCase("ssl/tls"))
        {
            email.setSSLOnConnect(true);
        }

        email.addHeader("X-Priority", priority.getCode());

        // add recipients
        final String[] to = StringUtils.split(StringUtils.remove(recipients, ' '), ",; ");
        for (final String sendTo : to)
        {
            email.addTo(sendTo);
        }

        return email;
    }
    
}
