package com.ibm.jvm.j9.dump.saxhandler;

import com.ibm.jvm.j9.dump.command.CommandPlugin;
import com.ibm.jvm.j9.dump.commandconsole.Console;
import com.ibm.jvm.j9.dump.commandconsole.J9JVMConsole;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UTFDataFormatException;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * GenericSaxHandler is a class that provides a generic 
 * SAX (Simple API for XML) parsing of a formatted xml
 * file.  For each element (tag) in the file a method matching
 * that tagname with "El" appended is invoked on the user's
 * object "handoff" passed in here.  The method has
 * the prototype:
 * <p>
 *    void <foo>El(Attributes a, Boolean torf) throws Exception;
 * <p>
 * Where <foo> is the element name "foo".
 * <p>
 * true or false is passed in "torf" indicating the beginning
 * of the element or end of the element respectively.  The
 * method can be used for performing actions such as allocating 
 * or freeing memory or opening/flushing/closing output streams, 
 * etc.
 * <p>
 * The actual node attribute contents can be obtained by accessing
 * them from the Attributes parameter.
 *  
 *
 */

public class GenericSaxHandler extends DefaultHandler {
        
  /**
   * All state is static, so it is shared by every instance. Each new parse replaces userHandler
   * and clears the fatal error flag, while methodTable keeps its entries for the life of the class.
   */
  static private int level = 0;
  static private Locator documentLocator;
  static private Object userHandler;  
  static private Class userHandlerClass;
  static private HashMap methodTable = new HashMap();
  
  static private String errorString;
  static private boolean bInErrorElement;
  static private StringBuffer gpfSb;
  static private boolean bInGpfElement;
  static private boolean bFatalParseError = false;
  
  /**
   * Constructor:
   * 
   * @param inputFile the input formatted xml file to 
   * 					parse
   * @param handoff object to call methods on
   * @param plugin plugin notified of parsing progress, may be null
   * @throws SAXException
   */
  public GenericSaxHandler(File inputFile, Object handoff, Object plugin) 
  		throws SAXException, FileNotFoundException {
    super();
    if (inputFile == null) {
      throw new SAXException("null input file"); 
    }
    
    DefaultHandler handler = this;
    bFatalParseError = false;
    userHandler = handoff;
    userHandlerClass = userHandler.getClass();    
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setValidating(false);
    // do not resolve external entities or load external DTDs
    try {
      // These features share one try block, so if one is unsupported, the features after it are
      // not set.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception featureException) {
      // parser does not support these features; continue with its defaults
    }
    
    try {
      // Parse the input xml file
      SAXParser saxParser = factory.newSAXParser();
      
      // add reporting to console on what I am doing (in case large XML file)
      if (plugin != null) {
        // plugin is typed as Object. Only a CommandPlugin receives progress messages, and any
        // other object is ignored.
        if (plugin instanceof CommandPlugin) {
          CommandPlugin cp = (CommandPlugin)plugin;
          cp.notifyObservers("  XML parsing started for file " + inputFile.getName());
        }
      }
      
      // parse the XML file
      saxParser.parse(inputFile, handler);
      
      if (plugin != null) {
        if (plugin instanceof CommandPlugin) {
          CommandPlugin cp = (CommandPlugin)plugin;
          cp.notifyObservers("  XML parsing completed.");
        }
      }

    } catch (SAXParseException e) {
      // A parse error alone does not make the constructor throw. Only the fatalError callback sets
      // the flag checked after the finally block.
      Console.reportError("SaxParseException caught",null);
    } catch (FileNotFoundException fnfe) {
    	// rethrow the FileNotFoundException
    	throw fnfe;
    } catch (UTFDataFormatException UTFe) {
    	StringBuffer sb = new StringBuffer("UTFDataFormatException caught\n");
    	sb.append("\tmessage:" + UTFe.getMessage() + "\n");
    	sb.append("\tDamaged xml.");
    	
      Console.reportError(sb.toString(),null);
      bFatalParseError = true;
    } catch (Exception t) {
      Console.reportError("Unexpected error caught while attempting to parse xml", t);        
    } finally {
      // Classes are re-indexed even when parsing fails or FileNotFoundException is rethrown.
      J9JVMConsole.reIndexClasses();
    }
    // This is thrown only after reIndexClasses has run.
    if (bFatalParseError) throw new SAXException("Fatal Error");
    
    
  }
  
  /**
   * Receive an object for locating the
   * origin of SAX document events.
   * 
   */
  public void setDocumentLocator(Locator locator) {
    documentLocator = locator;
  }
  
  /**
   * Document handling
   */
  public void processingInstruction(String target, String data) throws SAXException {}
  
  /**
   * start of document
   */
  public void startDocument() throws SAXException {
  }
    
  /**
   * end of document
   */
  public void endDocument() throws SAXException {
  }
  
  /**
   * start of an element
   */
  public void startElement(String namespaceURI, String localName,
                           String qualifiedName, Attributes attributes)
                           throws SAXException {
    
    String ename = getName(localName, qualifiedName);
    
    // The user method runs before level changes. For the root element, the start call sees level 0
    // and the end call sees level 1.
    passToUserMethod(ename, attributes, true);
    level++;      
  }
  
  /**
   * end of an element
   */
  public void endElement(String namespaceUri, String localName,
                         String qualifiedName) throws SAXException {        
    String ename = getName(localName, qualifiedName);
    
    passToUserMethod(ename, null, false);
    level--;    
  }
  
  /**
   * the element contents
   */
  public void characters(char[] buf, int offset, int len)
                          throws SAXException {
    // SAX may split text across several characters() calls, so both the error and the gpf text
    // are accumulated across calls.
    if (bInErrorElement ) errorString = (errorString == null) ? new String(buf, offset, len) : errorString + new String(buf, offset, len);
    if (bInGpfElement) {
    	if (gpfSb == null) {
    		gpfSb = new StringBuffer();
    		gpfSb.append(new String(buf, offset, len));
    	} else {
    		gpfSb.append(new String(buf, offset, len));
    	} 
    }
  }
  
  public void error(SAXParseException exception) throws SAXException {
    Console.reportError("SAXParseException error: ", exception);
  }
    
  public void warning(SAXParseException exception) throws SAXException {
    Console.reportError("SAXParseException warning: ", exception);
  }  

  public void fatalError (org.xml.sax.SAXParseException e)
          throws org.xml.sax.SAXException {
    Console.reportError("Fatal error encountered processing incoming xml.", null);
    bFatalParseError = true;
  }
  
  // private methods
  private String getName(String localName, String qualifiedName) {
        
    // Without namespace processing, parsers may pass an empty localName, so the qualified name is
    // used instead.
    if (localName == null || "".equals(localName)) return qualifiedName;
    return localName;
  }
  
  /**
   * Passes tag element and attribute data
   * into user-supplied method.
   * 
   * @param name - tagname
   * @param attributes
   * @param torf - true start of tag, false end of tag
   */  
  private void passToUserMethod(String name, Attributes attributes, boolean torf) {
    
    Method m = null; 
    
    // build user method call name
    String expandedName = name + "El";
    // The cache is keyed only by method name, not by handler class.
    m = (Method)methodTable.get(expandedName);
    
    
    // if this method is not in the table and we have previously
    // checked, then there is no point in re-searching
    if (m == null && methodTable.containsKey(expandedName)) return;
        
    // not in the table, just add it to the table and
    // call it.
    if (m == null) {
      try {
        // get the method from this object and store it
        // in the table (so we never miss again).
        
        Class [] parmTypes = {Attributes.class, Boolean.class};
        // getDeclaredMethod finds only methods declared on the handler's own class, not inherited
        // ones. The second parameter must be the Boolean wrapper type, not primitive boolean.
        m = userHandlerClass.getDeclaredMethod(expandedName, parmTypes);        
      } catch (Exception e) {
        Console.reportError("Warning:  \"" + name + "\" is an unknown tag and is being ignored", e);
      }
      
      // even if the method wasn't found, add it
      // to the table (if not found it will be null)
      methodTable.put(expandedName, m);
    }
    if (m != null) {
      try {      
        // An exception thrown by the user method is reported, and parsing continues with the next
        // event.
        m.invoke(userHandler, new Object[]{attributes, new Boolean(torf)});
      } catch (Exception e) {
        Console.reportError("Exception trying to invoke sax parsing for " + expandedName, e);
      }
    }    
  }  
  
  
  /**
   * Tag (element) level accessor
   * 
   * @return level
   */
  public static int getLevel() {
  	return level;
  }

  /**
   * Allows setting the external tag level
   * counter.
   * 
   * @param newLevel the level to be set
   */
  public static void setLevel(int newLevel) {
  	// Lets handler methods reset or adjust the shared depth counter.
  	level = newLevel;
  }
  
  public static void setBInErrorElement(boolean inErrorElement) {
    bInErrorElement = inErrorElement;
    // each error element starts its text afresh
    if (inErrorElement) errorString = null;
  }

  public static String getErrorString() {
  	return errorString;
  }
	public static void setBInGpfElement(boolean inGpfElement) {
    bInGpfElement = inGpfElement;
  }

  public static StringBuffer getGpfSb() {
		return gpfSb;
	}

}
