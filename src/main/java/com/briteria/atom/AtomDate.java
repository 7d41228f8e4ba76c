/*
 * Parses a fixed-layout RFC 3339 timestamp string into numeric fields when it is constructed, and
 * can convert those fields to a java.util.Date. The original string is kept and re-emitted as
 * element content. The numeric fields, by contrast, feed the getters and toDate. The setters
 * change only those fields, so they affect toDate and the getters but never the serialized text.
 */
package com.briteria.atom;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * An RFC3339 timestamp
 *
 */
public class AtomDate extends AtomElement
{
  /**
   * Kept verbatim and written back by getContentString, so the output matches the input text
   * exactly rather than being rebuilt from the fields.
   */
  private String dateTime;

  private Integer year;
  private Integer month;
  private Integer mday;
  private Integer hour;
  private Integer minute;
  private Integer second;
  private Integer secfrac; // default will be set to 0
  private Integer offsetHour;
  private Integer offsetMinute;

  public AtomDate(String dateTime) throws AtomDateException
  {
    this.dateTime = dateTime;
    // Parsing runs in the constructor, so an AtomDate object never exists without every numeric
    // field set.
    parseTimestamp();
  }

  public Date toDate()
  {
    int hourOffset = offsetHour.intValue();
    int minuteOffset = offsetMinute.intValue();
    // The zone ID is built as GMT plus a sign, the hour, a colon and a two-digit minute. The sign
    // is negative if either offset part is negative. For example, offsets -2 and -30 give
    // "GMT-2:30", and offsets 5 and 0 give "GMT+5:00".
    String zone = "GMT" + (hourOffset < 0 || minuteOffset < 0 ? "-" : "+") + Math.abs(hourOffset) + ":"
                      + (Math.abs(minuteOffset) < 10 ? "0" : "") + Math.abs(minuteOffset);
    GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(zone));
    // clear() zeroes every calendar field, including milliseconds, so no part of the current time
    // leaks into the result.
    cal.clear();
    // Calendar months are zero-based, hence the minus one. For example, a parsed month 7 becomes
    // Calendar index 6, which is July.
    cal.set(year.intValue(),
            month.intValue() - 1,
            mday.intValue(),
            hour.intValue(),
            minute.intValue(),
            second.intValue());
    return cal.getTime();
  }

  /**
   * Parses the RFC3339 timestamp. This is extremely rudimentary.
   * The seconds fraction does not have to be present.
   * Trailing characters are _not_ verified; you might get garbage where
   * there shouldn't be.
   *
   * TODO: verify that there isn't any garbage where there
   * shouldn't be
   *
   * @throws AtomDateException if the timestring couldn't be
   * parsed to numbers or something's not where it should be
   */
  private void parseTimestamp() throws AtomDateException
  {
    try
    {
      // length of year is 4
      this.year = new Integer(this.dateTime.substring(0, 4));
      // Every field sits at a fixed index, so the input must be exactly YYYY-MM-DDTHH:MM:SS,
      // optionally followed by a fraction, and then an offset. For example,
      // "2005-07-31T12:29:29.123-02:30" yields 2005, 7, 31, 12, 29, 29, a fraction of 123, and
      // offsets -2 and -30.
      if (this.dateTime.charAt(4) != '-')
        throw new AtomDateException("Unexpected character found at index 4");
      this.month = new Integer(this.dateTime.substring(5, 7));
      if (this.dateTime.charAt(7) != '-')
        throw new AtomDateException("Unexpected character found at index 7");
      this.mday = new Integer(this.dateTime.substring(8, 10));
      if (this.dateTime.charAt(10) != 'T' && this.dateTime.charAt(10) != 't')
        throw new AtomDateException("Unexpected character found at index 10");
      this.hour = new Integer(this.dateTime.substring(11, 13));
      if (this.dateTime.charAt(13) != ':')
        throw new AtomDateException("Unexpected character found at index 13");
      this.minute = new Integer(this.dateTime.substring(14, 16));
      if (this.dateTime.charAt(16) != ':')
        throw new AtomDateException("Unexpected character found at index 16");
      this.second = new Integer(this.dateTime.substring(17, 19));
      // The fraction defaults to zero so that timestamps without a dot still have a value.
      this.secfrac = new Integer(0);
      int index = 19;
      // index tracks the next unread character. It stays at 19 when there is no fraction, so the
      // offset designator is read from that position.
      if (this.dateTime.charAt(19) == '.')
      {
        // parse secfrac
        index++;
        String sec = "";
        while (true)
        {
          // If the digits run to the end of the string, charAt throws IndexOutOfBoundsException,
          // which is turned into an AtomDateException below. A fraction must therefore be followed
          // by an offset.
          char digit = this.dateTime.charAt(index);
          if (digit == '0' ||
              digit == '1' ||
              digit == '2' ||
              digit == '3' ||
              digit == '4' ||
              digit == '5' ||
              digit == '6' ||
              digit == '7' ||
              digit == '8' ||
              digit == '9')
          {
            sec += digit;
            index++;
          }
          else
          {
            if (sec.length() < 1)
              throw new AtomDateException("Cannot find seconds fraction " +
                                          "after '.'");
            // The fraction is stored as the integer value of its digits. For example, ".5" gives
            // 5, ".500" gives 500, and ".05" gives 5.
            this.secfrac = new Integer(sec);
            break;
          }
        }

      }
      char offsetId = this.dateTime.charAt(index);
      if (offsetId == 'z' || offsetId == 'Z')
      {
        // Z or z means UTC, so both offset fields share one zero value.
        this.offsetHour = this.offsetMinute = new Integer(0);
      }
      else if (offsetId == '+' || offsetId == '-')
      {
        int sign;
        if (this.dateTime.charAt(index) == '-')
          sign = -1;
        else
          sign = 1;
        // The sign applies to both the hour and the minute. For example, "-02:30" stores -2 and
        // -30, and toDate relies on that when it builds the zone.
        int offsetHour = Integer.parseInt(this.dateTime.substring(index+1, index+3)) * sign;
        this.offsetHour = new Integer(offsetHour);
        index+=3;
        if (this.dateTime.charAt(index) != ':')
          throw new AtomDateException("Unexpected character found at index " +
                                      Integer.toString(index));
        index++;
        // The minute is read from the two characters after the colon. Anything beyond them is not
        // examined.
        this.offsetMinute = new Integer(Integer.parseInt(this.dateTime.substring(index, index+2)) * sign);
      }
      else
      {
        throw new AtomDateException("Unexpected character found at " +
                                    "index " + Integer.toString(index));
      }
    }
    catch (NumberFormatException e)
    {
      // Non-numeric text in any field, such as "20x5" for the year, ends up here as an
      // AtomDateException.
      throw new AtomDateException(e);
    }
    catch (IndexOutOfBoundsException e)
    {
      // A string too short for any fixed position ends up here, so every malformed input surfaces
      // as an AtomDateException.
      throw new AtomDateException(e);
    }
  }

  public int getHour()
  {
    return this.hour.intValue();
  }

  public void setHour(int hour)
  {
    this.hour = new Integer(hour);
  }

  public int getMday()
  {
    return this.mday.intValue();
  }

  public void setMday(int mday)
  {
    this.mday = new Integer(mday);
  }

  public int getMinute()
  {
    return this.minute.intValue();
  }

  public void setMinute(int minute)
  {
    this.minute = new Integer(minute);
  }

  public int getMonth()
  {
    return this.month.intValue();
  }

  public void setMonth(int month)
  {
    this.month = new Integer(month);
  }

  public int getOffsetHour()
  {
    return this.offsetHour.intValue();
  }

  public void setOffsetHour(int offsetHour)
  {
    this.offsetHour = new Integer(offsetHour);
  }

  public int getOffsetMinute()
  {
    return this.offsetMinute.intValue();
  }

  public void setOffsetMinute(int offsetMinute)
  {
    this.offsetMinute = new Integer(offsetMinute);
  }

  public int getSecfrac()
  {
    return this.secfrac.intValue();
  }

  public void setSecfrac(int secfrac)
  {
    this.secfrac = new Integer(secfrac);
  }

  public int getSecond()
  {
    return this.second.intValue();
  }

  public void setSecond(int second)
  {
    this.second = new Integer(second);
  }

  public int getYear()
  {
    return this.year.intValue();
  }

  public void setYear(int year)
  {
    this.year = new Integer(year);
  }

  /*
   * From AtomElement
   */
  public String getContentString()
  {
    // Escaping the raw string keeps characters such as & or < from breaking the surrounding
    // element.
    return escapeXml(this.dateTime);
  }

}
