/*
 * Sends a Hashtable to an HTTP service as a POST body in a tagged binary format and reads a
 * Hashtable back in the same format, all on a background thread. start builds the URL, serializes
 * the request, builds a Cookie header from the cookie jar entry for the base URL and launches run.
 * Callers then poll getState until it returns 2, when getResponse gives the table, or 3, for a
 * failure or a wait past 120 seconds. serialize and readTable mirror each other: a leading byte,
 * an entry count, then for each entry a key, a type tag and a payload, with nested tables stored
 * as length-prefixed byte blocks. saveCookies copies Set-Cookie values into a static jar that all
 * instances share.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Its state is 0 after start, 1 while waiting for the reply, 2 when done and 3 on failure or
 * timeout.
 */
public final class ServiceRequest
  implements Runnable
{
  /**
   * Static, so each call to start restarts the timeout clock that getState checks, for every
   * instance.
   */
  private static long startTime;
  /**
   * serialize picks a tag by exact class match against these constants. Only boxed arrays such as
   * Integer[] match tags 7 to 12; a primitive array such as int[] gets tag 16.
   */
  private static final Class byteClass = new Byte((byte)0).getClass();
  private static final Class integerClass = new Integer(0).getClass();
  private static final Class longClass = new Long(0L).getClass();
  private static final Class shortClass = new Short((short)0).getClass();
  private static final Class booleanClass = new Boolean(false).getClass();
  private static final Class stringClass = new String("").getClass();
  private static final Class byteArrayClass = new Byte[0].getClass();
  private static final Class integerArrayClass = new Integer[0].getClass();
  private static final Class longArrayClass = new Long[0].getClass();
  private static final Class shortArrayClass = new Short[0].getClass();
  private static final Class booleanArrayClass = new Boolean[0].getClass();
  private static final Class stringArrayClass = new String[0].getClass();
  private static final Class hashtableClass = new Hashtable().getClass();
  private static final Class vectorClass = new Vector().getClass();
  private HttpConnection connection = null;
  private DataOutputStream outputStream = null;
  private DataInputStream inputStream = null;
  private Hashtable response = null;
  private byte[] requestBody = null;
  private Thread thread;
  private int state;
  /**
   * Static, so the language from the most recently built instance is sent by every request.
   */
  private static String language;
  /**
   * Maps each base URL to its cookie table, shared by all instances.
   */
  private static Hashtable cookieJar = new Hashtable();
  /**
   * When the jar already has an entry this is that same table, so saveCookies updates the jar's
   * entry in place.
   */
  private Hashtable cookies;
  private String cookieHeader;
  private String baseUrl;
  private String url;

  public ServiceRequest(String language)
  {
    ServiceRequest.language = language;
  }

  public final void start(String base, String path, Hashtable request)
  {
    this.state = 0;
    url = base + "/services/adapter" + path;
    baseUrl = base;
    // serialize returns null on failure, and then run sends nothing, exactly as for a null
    // request.
    this.requestBody = request != null ? serialize(request) : null;
    this.cookies = null;
    this.cookies = (Hashtable)cookieJar.get(baseUrl);
    this.cookieHeader = "";
    if (this.cookies != null)
    {
      Enumeration keys = this.cookies.keys();
      while (keys.hasMoreElements())
      {
        Object key = keys.nextElement();
        // Every pair ends with ';', as in "sid=abc;lang=en;".
        this.cookieHeader = this.cookieHeader + (String)key + "=" + (String)this.cookies.get(key) + ";";
      }
    }
    else
    {
      this.cookies = new Hashtable();
    }
    this.thread = new Thread(this);
    this.thread.start();
    startTime = System.currentTimeMillis();
  }

  public final void run()
  {
    try
    {
      this.connection = ((HttpConnection)Connector.open(url));
    }
    catch (Exception e)
    {
      this.state = 3;
      return;
    }
    // With no body, run neither writes nor reads; it skips to state 2, and response is not read.
    if (this.requestBody != null)
    {
      try
      {
        this.connection.setRequestMethod("POST");
        this.connection.setRequestProperty("Accept-Language", language);
        if (this.cookieHeader.length() > 0)
          this.connection.setRequestProperty("Cookie", this.cookieHeader);
        this.connection.setRequestProperty("Content-Type", "application/octet-stream");
        this.connection.setRequestProperty("Content-Length", "" + this.requestBody.length);
        this.outputStream = this.connection.openDataOutputStream();
        this.outputStream.write(this.requestBody);
      }
      catch (Exception e)
      {
        this.state = 3;
        return;
      }
      try
      {
        // getState applies its timeout only while the state is 1.
        this.state = 1;
        this.inputStream = this.connection.openDataInputStream();
        // This blocks until the reply is read. It never throws and returns whatever entries it
        // managed to read.
        this.response = readTable(this.inputStream);
        // Close errors are ignored so that a reply already read still counts as success.
        try
        {
          if (this.outputStream != null)
            this.outputStream.close();
        }
        catch (Exception e)
        {
        }
        this.outputStream = null;
        try
        {
          if (this.inputStream != null)
            this.inputStream.close();
        }
        catch (Exception e)
        {
        }
        this.inputStream = null;
        // This must run before the connection is closed, because it reads the response headers
        // from it.
        saveCookies();
        try
        {
          if (this.connection != null)
            this.connection.close();
        }
        catch (Exception e)
        {
        }
        this.connection = null;
      }
      catch (InterruptedIOException e)
      {
        this.state = 3;
        return;
      }
      catch (Exception e)
      {
        this.state = 3;
        return;
      }
    }
    this.state = 2;
  }

  public static byte[] serialize(Hashtable table)
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);
    try
    {
      // readTable reads this leading byte and discards it.
      out.writeByte(1);
      out.writeInt(table.size());
      Enumeration keys = table.keys();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        out.writeUTF(key);
        Object value = table.get(key);
        int type = 0;
        Class valueClass = value.getClass();
        if (valueClass.equals(byteClass))
          type = 1;
        else if (valueClass.equals(integerClass))
          type = 2;
        else if (valueClass.equals(longClass))
          type = 3;
        else if (valueClass.equals(shortClass))
          type = 4;
        else if (valueClass.equals(booleanClass))
          type = 5;
        else if (valueClass.equals(stringClass))
          type = 6;
        else if (valueClass.equals(byteArrayClass))
          type = 7;
        else if (valueClass.equals(integerArrayClass))
          type = 8;
        else if (valueClass.equals(longArrayClass))
          type = 9;
        else if (valueClass.equals(shortArrayClass))
          type = 10;
        else if (valueClass.equals(booleanArrayClass))
          type = 11;
        else if (valueClass.equals(stringArrayClass))
          type = 12;
        else if (valueClass.equals(hashtableClass))
          type = 14;
        else if (valueClass.equals(vectorClass))
          type = 15;
        else
          type = 16;
        // The tag is written even for 16, which has no payload, so the reader gets no value for
        // that key.
        out.writeByte(type);
        switch (type)
        {
        case 0:
        case 13:
        default:
          break;
        case 1:
          out.writeByte(((Byte)value).byteValue());
          break;
        case 2:
          out.writeInt(((Integer)value).intValue());
          break;
        case 3:
          out.writeLong(((Long)value).longValue());
          break;
        case 4:
          out.writeShort(((Short)value).shortValue());
          break;
        case 5:
          out.writeBoolean(((Boolean)value).booleanValue());
          break;
        case 6:
          if (value == null)
            out.writeUTF("");
          else
            out.writeUTF((String)value);
          break;
        case 7:
          Byte[] byteValues = (Byte[])value;
          out.writeInt(byteValues.length);
          for (int k = 0; k < byteValues.length; k++)
            out.writeByte(byteValues[k].byteValue());
          break;
        case 8:
          Integer[] intValues = (Integer[])value;
          out.writeInt(intValues.length);
          for (int k = 0; k < intValues.length; k++)
            out.writeInt(intValues[k].intValue());
          break;
        case 9:
          Long[] longValues = (Long[])value;
          out.writeInt(longValues.length);
          for (int k = 0; k < longValues.length; k++)
            out.writeLong(longValues[k].longValue());
          break;
        case 10:
          Short[] shortValues = (Short[])value;
          out.writeInt(shortValues.length);
          for (int k = 0; k < shortValues.length; k++)
            out.writeShort(shortValues[k].shortValue());
          break;
        case 11:
          Boolean[] booleanValues = (Boolean[])value;
          out.writeInt(booleanValues.length);
          for (int k = 0; k < booleanValues.length; k++)
            out.writeBoolean(booleanValues[k].booleanValue());
          break;
        case 12:
          String[] stringValues = (String[])value;
          out.writeInt(stringValues.length);
          for (int k = 0; k < stringValues.length; k++)
            out.writeUTF(stringValues[k]);
          break;
        case 14:
          // A nested table is written as its serialized length followed by those bytes; an empty
          // nested table is 5 bytes (byte 1 and int 0), so this writes int 5 and then the 5 bytes.
          // readBytes reads it back the same way.
          byte[] nested = serialize((Hashtable)value);
          out.writeInt(nested.length);
          for (int k = 0; k < nested.length; k++)
            out.writeByte(nested[k]);
          break;
        case 15:
          Vector vector = (Vector)value;
          out.writeInt(vector.size());
          for (int k = 0; k < vector.size(); k++)
          {
            // Vector elements must be Hashtables; anything else throws a ClassCastException, which
            // the catch below turns into a null result.
            byte[] element = serialize((Hashtable)vector.elementAt(k));
            out.writeInt(element.length);
            for (int m = 0; m < element.length; m++)
              out.writeByte(element[m]);
          }
        }
      }
      out.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
    return byteStream.toByteArray();
  }

  public static Hashtable deserialize(byte[] data)
  {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
    DataInputStream in = new DataInputStream(byteStream);
    // Returns whatever entries were read before any error.
    return readTable(in);
  }

  private static Hashtable readTable(DataInputStream in)
  {
    Hashtable table = new Hashtable();
    try
    {
      // Discards the leading byte that serialize writes.
      in.readByte();
      int count = in.readInt();
      int j = 0;
      while (j < count)
      {
        String key = in.readUTF();
        byte type = in.readByte();
        Object value = null;
        // Tags 0, 13, 16 and unknown tags leave value null. Hashtable.put rejects a null value by
        // throwing, the catch below ends the read, and later entries are dropped.
        switch (type)
        {
        case 0:
        case 13:
        default:
          break;
        case 1:
          value = new Byte(in.readByte());
          break;
        case 2:
          value = new Integer(in.readInt());
          break;
        case 3:
          value = new Long(in.readLong());
          break;
        case 4:
          value = new Short(in.readShort());
          break;
        case 5:
          value = new Boolean(in.readBoolean());
          break;
        case 6:
          value = in.readUTF();
          break;
        case 7:
          // readLength throws on a negative count, which ends the read.
          int byteCount = readLength(in);
          Vector byteList = new Vector();
          for (int k = 0; k < byteCount; k++)
            byteList.addElement(new Byte(in.readByte()));
          Byte[] byteValues = new Byte[byteList.size()];
          byteList.copyInto(byteValues);
          value = byteValues;
          break;
        case 8:
          int intCount = readLength(in);
          Vector intList = new Vector();
          for (int k = 0; k < intCount; k++)
            intList.addElement(new Integer(in.readInt()));
          Integer[] intValues = new Integer[intList.size()];
          intList.copyInto(intValues);
          value = intValues;
          break;
        case 9:
          int longCount = readLength(in);
          Vector longList = new Vector();
          for (int k = 0; k < longCount; k++)
            longList.addElement(new Long(in.readLong()));
          Long[] longValues = new Long[longList.size()];
          longList.copyInto(longValues);
          value = longValues;
          break;
        case 10:
          int shortCount = readLength(in);
          Vector shortList = new Vector();
          for (int k = 0; k < shortCount; k++)
            shortList.addElement(new Short(in.readShort()));
          Short[] shortValues = new Short[shortList.size()];
          shortList.copyInto(shortValues);
          value = shortValues;
          break;
        case 11:
          int booleanCount = readLength(in);
          Vector booleanList = new Vector();
          for (int k = 0; k < booleanCount; k++)
            booleanList.addElement(new Boolean(in.readBoolean()));
          Boolean[] booleanValues = new Boolean[booleanList.size()];
          booleanList.copyInto(booleanValues);
          value = booleanValues;
          break;
        case 12:
          int stringCount = readLength(in);
          Vector stringList = new Vector();
          for (int k = 0; k < stringCount; k++)
            stringList.addElement(in.readUTF());
          String[] stringValues = new String[stringList.size()];
          stringList.copyInto(stringValues);
          value = stringValues;
          break;
        case 14:
          byte[] nested = readBytes(in);
          ByteArrayInputStream nestedBytes = new ByteArrayInputStream(nested);
          DataInputStream nestedIn = new DataInputStream(nestedBytes);
          // Each nested table is parsed from its own byte copy, so a short nested block cannot
          // read into the outer stream.
          value = readTable(nestedIn);
          break;
        case 15:
          // This count skips readLength; a negative size just gives an empty Vector because the
          // loop never runs.
          int size = in.readInt();
          value = new Vector();
          for (int k = 0; k < size; k++)
          {
            byte[] element = readBytes(in);
            ByteArrayInputStream elementBytes = new ByteArrayInputStream(element);
            DataInputStream elementIn = new DataInputStream(elementBytes);
            ((Vector)value).addElement(readTable(elementIn));
          }
        }
        table.put(key, value);
        j++;
      }
    }
    catch (Exception e)
    {
    }
    // Any read error, including running out of bytes, returns the entries put so far.
    return table;
  }

  private static int readLength(DataInputStream in) throws IOException
  {
    int length = in.readInt();
    if (length < 0)
      throw new IOException("Negative length");
    return length;
  }

  private static byte[] readBytes(DataInputStream in) throws IOException
  {
    // A negative length throws; the bytes are read one at a time, so a short stream throws at its
    // end.
    int length = readLength(in);
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    for (int k = 0; k < length; k++)
      buffer.write(in.readByte());
    return buffer.toByteArray();
  }

  private void saveCookies()
  {
    int i = 0;
    try
    {
      // A null key at index 0 moves the scan start to 1, so the loop does not stop before it
      // begins.
      if (this.connection.getHeaderFieldKey(0) == null)
        i = 1;
      // The scan stops at the first index whose key is null.
      while (this.connection.getHeaderFieldKey(i) != null)
      {
        String headerKey = this.connection.getHeaderFieldKey(i);
        String headerValue = this.connection.getHeaderField(i);
        // Lower-casing the name makes the match ignore case.
        if (headerKey.toLowerCase().equals("set-cookie"))
        {
          // Only the text before the first ';' is kept, so "sid=abc; Path=/" stores sid -> abc. A
          // pair without '=' is passed over.
          int end = headerValue.indexOf(";");
          if (end == -1)
            end = headerValue.length();
          String pair = headerValue.substring(0, end);
          int separator = pair.indexOf("=");
          if (separator != -1)
            this.cookies.put(pair.substring(0, separator), pair.substring(separator + 1));
        }
        i++;
      }
      // The jar is only written when some cookie exists. An entry already in the jar is the same
      // table as cookies, so it holds the new values either way.
      if (this.cookies.size() > 0)
        cookieJar.put(baseUrl, this.cookies);
    }
    catch (IOException e)
    {
    }
  }

  public final Hashtable getResponse()
  {
    // Gives null until run has finished with state 2.
    if (this.state == 2)
      return this.response;
    return null;
  }

  public final int getState()
  {
    // After more than 120000 ms in state 1, measured from the static startTime, the state becomes
    // 3. Dropping the thread reference does not stop the thread.
    if ((this.state == 1) && (System.currentTimeMillis() - startTime > 120000L))
    {
      this.thread = null;
      this.state = 3;
    }
    return this.state;
  }
}
