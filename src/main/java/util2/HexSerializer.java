/*
 * Turns a Serializable object into Java serialization bytes and then into a string of letters, and
 * reverses the process. serialize feeds bytesToHex, and deserialize goes through hexToBytes. A
 * null object becomes an empty string, and an empty or null string becomes null.
 */
package util2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

// Serializes objects to strings where each 4-bit nibble is written as a letter from 'a' to 'p'
public class HexSerializer {

  public static byte[] hexToBytes(String hex) {
    byte[] buf = new byte[hex.length() / 2];
    for (int i = 0; i < hex.length(); i += 2) {
      char c = hex.charAt(i);
      // Each pair of letters rebuilds one byte, with the first giving the high nibble and the
      // second the low one; for example "bc" gives (1 << 4) + 2 = 0x12. An odd-length string makes
      // charAt(i + 1) throw on the last pass.
      buf[i / 2] = (byte) ((c - 'a') << 4);
      c = hex.charAt(i + 1);
      buf[i / 2] += (c - 'a');
    }
    return buf;
  }

  public static Object deserialize(String str) throws IOException, ClassNotFoundException {
    if (str == null || str.length() == 0) {
      return null;
    }
    ByteArrayInputStream byteStream = new ByteArrayInputStream(hexToBytes(str));
    ObjectInputStream objStream = new ObjectInputStream(byteStream);
    return objStream.readObject();
  }

  public static String bytesToHex(byte[] buf) {
    StringBuffer strbuf = new StringBuffer();
    for (int i = 0; i < buf.length; i++) {
      // The & 0xF masks the sign-extended shift, so a negative byte such as 0xF3 yields 'p' and
      // then 'd'.
      strbuf.append((char) ('a' + ((buf[i] >> 4) & 0xF)));
      strbuf.append((char) ('a' + (buf[i] & 0xF)));
    }
    return strbuf.toString();
  }

  public static String serialize(Serializable obj) throws IOException {
    if (obj == null) {
      return "";
    }
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
    objectOutputStream.writeObject(obj);
    // Closing flushes the object stream, so the byte array holds the whole object before it is
    // encoded.
    objectOutputStream.close();
    return bytesToHex(byteArrayOutputStream.toByteArray());
  }
}
