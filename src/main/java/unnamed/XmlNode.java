package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a small XML document: its attributes and its child elements. Reads elements,
 * attributes with quoted values and empty-element tags; skips the declaration, comments and text.
 */
public class XmlNode {
  private Hashtable attributes = new Hashtable();
  private Vector children = new Vector();

  /**
   * Makes this node the document's root element.
   */
  public void parse(Reader reader) throws IOException {
    StringBuffer document = new StringBuffer();
    int c;
    while ((c = reader.read()) != -1) {
      document.append((char) c);
    }
    String xml = document.toString();
    parseElement(xml, nextTag(xml, 0));
  }

  public Vector getChildren() {
    return children;
  }

  public String getAttribute(String name) {
    return (String) attributes.get(name);
  }

  // Reads the element whose start tag begins at 'at' and returns the index just past its end.
  private int parseElement(String xml, int at) {
    int end = xml.indexOf('>', at);
    int position = at + 1;
    while (position < end && xml.charAt(position) > ' ' && xml.charAt(position) != '/') {
      position++;
    }
    int equals;
    while ((equals = xml.indexOf('=', position)) >= 0 && equals < end) {
      int open = equals + 1;
      while (xml.charAt(open) <= ' ') {
        open++;
      }
      int close = xml.indexOf(xml.charAt(open), open + 1);
      attributes.put(xml.substring(position, equals).trim(), xml.substring(open + 1, close));
      position = close + 1;
      // a quoted value may hold '>', so the tag's end is looked for after it
      end = xml.indexOf('>', position);
    }
    if (xml.charAt(end - 1) == '/') {
      return end + 1;
    }
    int next = nextTag(xml, end + 1);
    while (!xml.startsWith("</", next)) {
      XmlNode child = new XmlNode();
      children.addElement(child);
      next = nextTag(xml, child.parseElement(xml, next));
    }
    return xml.indexOf('>', next) + 1;
  }

  // Index of the next start or end tag from 'from', past text, comments and declarations.
  private static int nextTag(String xml, int from) {
    int at = xml.indexOf('<', from);
    while (xml.startsWith("<!", at) || xml.startsWith("<?", at)) {
      at = xml.indexOf('<', xml.startsWith("<!--", at) ? xml.indexOf("-->", at) : xml.indexOf('>', at));
    }
    return at;
  }
}
