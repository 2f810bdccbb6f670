/*
 * Loads one XML document and answers read queries on it. The source can be a stream, a GET URL, a
 * POST to an http address, text stored under a name in MANAGER.dbAdapter, or a resolved local
 * path. Every load path ends by setting document, root and currentNode, so queries depend on a
 * load that succeeded. Queries cover path lookups, child filtering by name and attribute, and
 * reading text and attributes. They also turn plist-style key/value elements and .aspx-style trees
 * into Hashtables and Object arrays. getNode and getNode2 move the shared currentNode as they
 * walk, and readers without a path argument read whatever node the last lookup left there.
 */
package fentero.ANDROID;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLPROP {
  /**
   * Document element; absolute paths ("/...") start their lookup here.
   */
  private Node root;
  /**
   * Cursor shared by getNode, getNode2 and the no-path readers; relative paths resolve from it, so
   * right after loading it equals root.
   */
  private Node currentNode;
  private Document document;
  /**
   * Name given to the last XmlProp load; getPlist uses it to build the "[source]" tag path, so it
   * stays null for objects built from a stream or URL.
   */
  private String source=null;
  /**
   * Filled by getNodeAttributes(Enumeration, String) with one entry per visited node and rendered
   * by showLog; it is never cleared.
   */
  private java.util.Vector log=new java.util.Vector();
  /**
   * Parses the given stream directly, with no name remapping or stored-data lookup, so source
   * stays null.
   */
  public XMLPROP(InputStream istreamx) throws Exception {
    DocumentBuilderFactory factory=DocumentBuilderFactory
      .newInstance();
    // Validation is off, so whitespace-only text nodes can still appear among children;
    // makePlistFromAspx skips "#text" nodes and makePlist only acts on named elements for this
    // reason.
    factory.setIgnoringElementContentWhitespace(true);
    factory.setValidating(false);
    DocumentBuilder builder=factory.newDocumentBuilder();
    document=builder.parse(istreamx);
    root=document.getDocumentElement();
    currentNode=root;
  }
  /**
   * No MANAGER.map remapping happens here, unlike the Hashtable constructors; XmlProp(filename)
   * loads with decrypt set to true.
   */
  public XMLPROP(String filename) throws Exception {
    XmlProp(filename);
  }
  public XMLPROP(String filename,Hashtable params) throws Exception {
    // MANAGER.map swaps a requested name for a mapped one; a name with no entry is used as given.
    if(MANAGER.map!=null&&MANAGER.map.get(filename)!=null) {
      filename=(String)MANAGER.map.get(filename);
    }
    if(params!=null) {
      // Flattens params into alternating key, value entries in Hashtable enumeration order, e.g.
      // {a=1, b=2} may become [a, 1, b, 2] or [b, 2, a, 1]. XmlProp(filename, Object[]) then posts
      // them only if filename contains "http".
      Enumeration e=params.keys();
      Vector keyValues=new Vector();
      while(e.hasMoreElements()) {
        String key=(String)e.nextElement();
        String value=(String)params.get(key);
        keyValues.add(key);
        keyValues.add(value);
      }
      XmlProp(filename,keyValues.toArray());
    }
    else {
      XmlProp(filename);
    }
  }
  public XMLPROP(String filename,Hashtable params,Bundle bundle) throws Exception {
    try {
      if(MANAGER.map!=null&&MANAGER.map.get(filename)!=null) {
        filename=(String)MANAGER.map.get(filename);
      }
      if(params!=null) {
        Enumeration e=params.keys();
        Vector keyValues=new Vector();
        while(e.hasMoreElements()) {
          String key=(String)e.nextElement();
          String value=(String)params.get(key);
          keyValues.add(key);
          // Values starting with "@" are looked up in the bundle
          if(value.indexOf("@")==0) {
            value=bundle.getString(value.substring(1));
          }
          keyValues.add(value);
        }
        XmlProp(filename,keyValues.toArray());
      }
      else {
        // With a null array XmlProp takes its non-POST branch, so this loads exactly like
        // XmlProp(filename).
        XmlProp(filename,null);
      }
    } catch(Exception e) {
      // The rethrown exception keeps only the cause's toString text, prefixed by filename and
      // params, so callers see which request failed but lose the original exception type.
      throw new Exception(filename+":"+params.toString()+":"+e.toString());
    }
  }
  /**
   * Same as the Bundle variant, but "@" values are looked up in values. If values is null the "@"
   * text is sent literally. A missing key gives null, which XmlProp(filename, Object[]) sends as
   * an empty value.
   */
  public XMLPROP(String filename,Hashtable params,Hashtable values) throws Exception {
    try {
      if(MANAGER.map!=null&&MANAGER.map.get(filename)!=null) {
        filename=(String)MANAGER.map.get(filename);
      }
      if(params!=null) {
        Enumeration e=params.keys();
        java.util.Vector keyValues=new java.util.Vector();
        while(e.hasMoreElements()) {
          String key=(String)e.nextElement();
          String value=(String)params.get(key);
          keyValues.add(key);
          if(value.indexOf("@")==0&&values!=null) {
            value=(String)values.get(value.substring(1));
          }
          keyValues.add(value);
        }
        XmlProp(filename,keyValues.toArray());
      }
      else {
        XmlProp(filename,null);
      }
    } catch(Exception e) {
      throw new Exception(filename+":"+params.toString()+":"+e.toString());
    }
  }
  /**
   * decrypt is passed on to MANAGER.resolvePath; the name is not remapped.
   */
  public XMLPROP(String filename,boolean decrypt) throws Exception {
    XmlProp(filename,decrypt);
  }
  /**
   * v must already hold alternating key, value entries. It is posted only when v is non-null and
   * the remapped filename contains "http" anywhere.
   */
  public XMLPROP(String filename,Object v[]) throws Exception {
    if(MANAGER.map!=null&&MANAGER.map.get(filename)!=null) {
      filename=(String)MANAGER.map.get(filename);
    }
    if(v!=null&&filename.indexOf("http")>=0) {
    	// POST requested
      XmlProp(filename,v);
    }
    else {
      XmlProp(filename);
    }
  }
  /**
   * Fetches the URL and parses the response body. The cast means a non-HTTP URL fails with
   * ClassCastException before anything is read. source stays null.
   */
  public XMLPROP(java.net.URL url) throws Exception {
    String urlen=new String();
    HttpURLConnection urlc=(HttpURLConnection)url.openConnection();
    java.io.InputStream istreamx=urlc.getInputStream();
    DocumentBuilderFactory factory=DocumentBuilderFactory
      .newInstance();
    factory.setIgnoringElementContentWhitespace(true);
    factory.setValidating(false);
    DocumentBuilder builder=factory.newDocumentBuilder();
    document=builder.parse(istreamx);
    root=document.getDocumentElement();
    currentNode=root;
  }
  public Node getRoot() {
    return root;
  }
  /**
   * Encodes a URL query part by part. When "?" occurs after position 0, everything up to and
   * including "?" and each "name=" are copied as is, and only the values (up to the next "&") go
   * through URLEncoder with the "euckr" charset. Example: "p?x=a b&y=c" gives "p?x=a+b&y=c".
   * Strings without "?", or starting with it, are encoded whole as UTF-8, so "=" becomes %3D.
   */
  public String urlEncode(String strx) throws Exception {
    int pos=0;
    int pos2=0;
    String temp=new String();
    pos=strx.indexOf("?");
    String encoded="";
    if(pos>0) {
      encoded=strx.substring(0,pos+1);
      temp=strx.substring(pos+1,strx.length());
      pos=temp.indexOf("=");
      // pos is the next "=" in the remaining text. A trailing part after "&" with no "=" ends the
      // loop and is dropped, e.g. "p?x=1&flag" gives "p?x=1&".
      while(pos>=0) {
        encoded+=temp.substring(0,pos+1);
        temp=temp.substring(pos+1,temp.length());
        pos2=temp.indexOf("&");
        if(pos2>=0) {
          encoded+=URLEncoder.encode(temp.substring(0,pos2),"euckr");
          encoded+="&";
          temp=temp.substring(pos2+1,temp.length());
          pos=temp.indexOf("=");
        }
        else {
          encoded+=URLEncoder.encode(temp,"euckr");
          temp="";
          pos=-1;
        }
      }
      return encoded;
    }
    return URLEncoder.encode(strx,"utf-8");
  }
  /**
   * Builds one table mapping each child's name to its concatenated direct text. A later child with
   * the same name overwrites an earlier one. Whitespace text nodes add a "#text" entry whose value
   * is "", because text nodes have no children for getNodeValue to read.
   */
  public Hashtable parseRecord(Node node) throws Exception {
    try {
      String value;
      Hashtable ht=new Hashtable();
      NodeList nodeList=node.getChildNodes();
      int j=nodeList.getLength();
      for(int i=0;i<j;++i) {
        String name=nodeList.item(i).getNodeName();
        value=getNodeValue(nodeList.item(i));
        if(value==null) {
          value="";
        }
        ht.put(name,value);
      }
      return ht;
    } catch(Exception e) {
      throw new Exception("parseRecord:"+e.toString());
    }
  }
  public Object[] getRecordList(String basepath,String nodefilter) throws Exception {
    int i;
    try {
      Node node=getNode(basepath,root);
      if(nodefilter==null) {
        nodefilter="";
      }
      NodeList nodeList=null;
      Vector v=new Vector();
      nodeList=node.getChildNodes();
      int pos0=nodefilter.indexOf("[");
      if(pos0<0) {
        for(i=0;i<nodeList.getLength();++i) {
          if(nodefilter.length()==0||nodeList.item(i).getNodeName().equals(nodefilter)) {
            v.add(parseRecord(nodeList.item(i)));
          }
        }
      }
      else {
        int pos1=nodefilter.indexOf("]",pos0);
        if(pos1>0) {
          String nodex=nodefilter.substring(0,pos0);
          String idValuePairx=nodefilter.substring(pos0+1,pos1);
          for(i=0;i<nodeList.getLength();++i) {
            if(nodeList.item(i).getNodeName().equals(nodex)||nodex.length()==0) {
              if(testNode(nodeList.item(i),idValuePairx)) {
                v.add(parseRecord(nodeList.item(i)));
              }
            }
          }
        }
      }
      Object ar[]=v.toArray();
      return ar;
    } catch(Exception e) {
      throw new Exception("getRecordList:"+e.toString());
    }
  }
  /**
   * Returns the tr Node objects under /tabledata/resultlist, unparsed.
   */
  public Enumeration parseTableData() {
    return getNodeList("/tabledata/resultlist","tr");
  }
  /**
   * Converts a plist array element into Java objects. string becomes a String, or parsed JSON when
   * it starts with "#{" or "#["; real becomes Double; integer becomes Integer (decimal only); dict
   * goes through makePlist; array recurses. Any other child, including whitespace text, is
   * skipped. j counts the filled slots.
   */
  public Object[] makeArray(Node nodeParent,String nodeName) throws Exception {
    NodeList nodelist=nodeParent.getChildNodes();
    String value=null;
    Object rec[]=new Object[nodelist.getLength()];
    int i=0;
    int j=0;
    for(i=0;i<nodelist.getLength();++i) {
      String nodeNamex=nodelist.item(i).getNodeName();
      if(nodeNamex.equals("string")) {
        value=getNodeValue(nodelist.item(i));
        if(value.indexOf("#{")==0) {
          // substring(1) drops only the "#", leaving text that begins with "{" for the JSON
          // parser.
          JSONObject json = new JSONObject(value.substring(1));
          Hashtable h = MANAGER.parseJSON(json);
          rec[j]=h;
          ++j;
        }
        else if(value.indexOf("#[")==0) {
          JSONArray array=new JSONArray(value.substring(1));
          Object v[] = MANAGER.parseJSONArray(array);
          rec[j]=v;
          ++j;
        }
        else {
          rec[j]=value;
          ++j;
        }
      }
      else if(nodeNamex.equals("real")) {
        value=getNodeValue(nodelist.item(i));
        rec[j]= new Double(Double.parseDouble(value));
        ++j;
      }
      else if(nodeNamex.equals("dict")) {
        // The tag path uses index i over all children, whitespace nodes included, so the second
        // real element may be tagged "name.3".
        rec[j]=makePlist(nodelist.item(i),nodeName+"."+i);
        ++j;
      }
      else if(nodeNamex.equals("integer")) {
        value=getNodeValue(nodelist.item(i));
        rec[j]=new Integer(Integer.parseInt(value));
        ++j;
      }
      else if(nodeNamex.equals("array")) {
        rec[j]=makeArray(nodelist.item(i),nodeName+"."+i);
        ++j;
      }
    }
    // rec was sized for every child, so it is trimmed to j. Example: [#text, string "a", #text,
    // integer "3", #text] leaves j=2 and returns ["a", 3].
    Object recx[]=new Object[j];
    for(i=0;i<j;++i) {
      recx[i]=rec[i];
    }
    return recx;
  }
  /**
   * Converts the root's dict child into a table, tagged "plist" or "[source]". The path "dict" is
   * relative, so it is searched under currentNode, which equals root only if no lookup has moved
   * it since loading.
   */
  public Hashtable getPlist() throws Exception {
    String pathName="plist";
    if(source!=null) {
      pathName="["+source+"]";
    }
    Hashtable plist=makePlist(getNode("dict",root),pathName);
    // If root has no dict child, getNode returns root itself. makePlist then finds no key elements
    // and order is "", so the tr records under /tabledata/resultlist are stored as "tabledata"
    // instead. Any failure in this fallback is ignored and the table is returned as built.
    try {
      if(((String)plist.get("order")).length()==0) {
        Object recordList[]=getRecordList("/tabledata/resultlist","tr");
        if(recordList!=null) {
          plist.put("tabledata",recordList);
        }
        plist.put("order","tabledata");
      }
    } catch(Exception e) {
    }
    return plist;
  }
  public Hashtable getPlistFromAspx() throws Exception {
    Hashtable hash=null;
    // Relative path, so "diffgr:diffgram" is looked for among currentNode's children, not
    // necessarily root's.
    Node node=getNode2("diffgr:diffgram",root);
    if(node!=null) {
      hash=makePlistFromAspx(node);
    }
    else {
      // Without that node, the result is a single-entry table {"value": trimmed root text}, which
      // is also logged as XML.
      hash=new Hashtable();
      hash.put("value",getNodeValue(root).trim());
      MANAGER.log("SIMPLE ASPX:"+MANAGER.plistToXml(hash));
    }
    return hash;
  }
  /**
   * Maps each root child's name to its direct text and lists the names in "order" with a trailing
   * comma, e.g. "a,b,". Whitespace text nodes appear as "#text" entries with "". A repeated name
   * keeps the last value but is listed again in order.
   */
  public Hashtable getPair() {
    String childname;
    String order="";
    Node node;
    Hashtable plist=new Hashtable();
    NodeList nodelist=root.getChildNodes();
    for(int i=0;i<nodelist.getLength();++i) {
      node=nodelist.item(i);
      childname=node.getNodeName();
      plist.put(childname,getNodeValue(node));
      order+=childname+",";
    }
    plist.put("order",order);
    return plist;
  }
  /**
   * Converts an element tree into nested tables. An element with non-empty trimmed text becomes a
   * String; an element without text recurses. Repeated names are gathered in a Vector. Example:
   * <r><a>1</a><a>2</a><b><c>x</c></b></r> gives {a: [1, 2], b: {c: x}}. Returns null only for a
   * null node.
   */
  public Hashtable makePlistFromAspx(Node nodeParent) throws Exception {
    if(nodeParent!=null) {
      Hashtable plist=new Hashtable();
      String childName;
      String childValue=null;
      Node nodeChild=nodeParent.getFirstChild();
      while(nodeChild!=null) {
        String step="00";
        try {
          childName=nodeChild.getNodeName();
          // Skips text siblings; if only text remains, nodeChild becomes null and the outer loop
          // ends after this pass.
          while(childName!=null&&childName.equals("#text")) {
            nodeChild=nodeChild.getNextSibling();
            if(nodeChild==null) {
              break;
            }
            childName=nodeChild.getNodeName();
          }
          step="01";
          if(nodeChild!=null) {
            step="01a";
            // Only direct text children count. An element holding just child elements yields
            // whitespace that trims to "" and so takes the recursive branch. An element with both
            // text and children keeps the text and ignores the children.
            childValue=getNodeValue(nodeChild);
            if(childValue!=null) {
              childValue=childValue.trim();
            }
            if(childValue!=null&&childValue.length()>0) {
              step="02";
              Object objectx=plist.get(childName);
              if(objectx==null) {
                plist.put(childName,childValue);
              }
              else {
                if(MANAGER.isKindOfClass(objectx,"Vector")) {
                  Vector v=(Vector)objectx;
                  v.add(childValue);
                  plist.put(childName,v);
                }
                else {
                  Vector v=new Vector();
                  v.add(objectx);
                  v.add(childValue);
                  plist.put(childName,v);
                }
              }
            }
            else {
              step="03 a "+nodeChild.getNodeName();
              Hashtable hashSub=makePlistFromAspx(nodeChild);
              step="04";
              // A subtree that produced no entries is dropped, so empty elements leave no key.
              if(hashSub!=null&&hashSub.size()>0&&childName!=null&&childName.length()>0) {
                Object objectx=plist.get(childName);
                if(objectx==null) {
                  plist.put(childName,hashSub);
                }
                else {
                  if(MANAGER.isKindOfClass(objectx,"Vector")) {
                    Vector v=(Vector)objectx;
                    v.add(hashSub);
                    plist.put(childName,v);
                  }
                  else {
                    Vector v=new Vector();
                    v.add(objectx);
                    v.add(hashSub);
                    plist.put(childName,v);
                  }
                }
              }
            }
          }
        }
        catch(Exception e2) {
          // step shows how far this child got. Logging and moving on means one bad child does not
          // abort the rest of the table.
          MANAGER.log("Parse exception:"+step+":"+nodeChild.getNodeName()+":"+e2.toString());
        }
        if(nodeChild!=null) {
          nodeChild=nodeChild.getNextSibling();
        }
      }
      // Repeated elements collected in vectors are returned as arrays
      Enumeration enumx=plist.keys();
      // Only existing keys get new values, so the key set being enumerated does not change while
      // it is walked.
      while(enumx.hasMoreElements()) {
        Object key=enumx.nextElement();
        Object obj=plist.get(key);
        if(MANAGER.isKindOfClass(obj,"Vector")) {
          plist.put(key,((Vector)obj).toArray());
        }
      }
      return plist;      
    }
    return null;
  }
  /**
   * Reads a plist dict: each key element names an entry, and the next typed sibling is its value.
   * nodeName is a dotted tag path, stored as "_tagId" when MANAGER.debug is 10000. order records
   * accepted keys in document order, comma-terminated. A literal "order" key in the dict is kept
   * instead of the computed one.
   */
  public Hashtable makePlist(Node nodeParent,String nodeName) throws Exception {
    if(nodeParent!=null) {
      Hashtable plist=new Hashtable();
      if(MANAGER.debug==10000) {
        plist.put("_tagId",nodeName);
      }
      String childname;
      String childvalue;
      Double realVal;
      Integer intVal;
      Long longVal;
      Hashtable hashx;
      Object objSub[];
      NodeList nodelist=nodeParent.getChildNodes();
      String order="";
      for(int i=0;i<nodelist.getLength();++i) {
        if((nodelist.item(i)).getNodeName().equals("key")) {
          childname=getNodeValue(nodelist.item(i));
          Node nodex=nodelist.item(i);
          boolean skip=false;
          // A key with attributes is read through its target attribute. It is kept if target
          // contains "android" or contains MANAGER.targetDevice, e.g. target="android,ios" is
          // kept, while target="ios" with a null targetDevice is skipped. A skipped key's value
          // element is then passed over by the outer loop, which only acts on key elements.
          if(nodex.hasAttributes()) {
            NamedNodeMap nodemap=nodex.getAttributes();
            nodex=nodemap.getNamedItem("target");
            String targetStr=nodex.getNodeValue();
            if(targetStr.indexOf("android")<0) {
              if(MANAGER.targetDevice==null||targetStr.indexOf(MANAGER.targetDevice)<0) {
            	// Not target
                skip=true;
              }
            }
          }
          if(!skip) {
            // The value is the next typed node after the key, before the next key
            while(i+1<nodelist.getLength()) {
              ++i;
              String nodeType=nodelist.item(i).getNodeName();
              if(nodeType!=null) {
                if(nodeType.equals("key")) {
                  --i;
                  break;
                }
                else if(nodeType.equals("string")) {
                  // Strings are trimmed here but kept raw in makeArray.
                  childvalue=getNodeValue(nodelist.item(i)).trim();
                  order+=childname+",";
                  if(childvalue.indexOf("#{")==0) {
                    JSONObject json = new JSONObject(childvalue.substring(1));
                    Hashtable h = MANAGER.parseJSON(json);
                    plist.put(childname,h);
                    break;
                  }
                  else if(childvalue.indexOf("#[")==0) {
                    java.lang.System.out.println("PARSEJSON "+childvalue.substring(1));
                    JSONArray array=new JSONArray(childvalue.substring(1));
                    objSub = MANAGER.parseJSONArray(array);
                    plist.put(childname,objSub);
                    break;
                  }
                  else {
                    plist.put(childname,childvalue);
                    break;
                  }
                }
                else if(nodeType.equals("real")) {
                  realVal=new Double(Double.parseDouble(getNodeValue(nodelist.item(i))));
                  order+=childname+",";
                  plist.put(childname,realVal);
                  break;
                }
                else if(nodeType.equals("dict")) {
                  hashx=makePlist(nodelist.item(i),nodeName+"."+childname);
                  order+=childname+",";
                  plist.put(childname,hashx);
                  break;
                }
                else if(nodeType.equals("integer")) {
                  childvalue=getNodeValue(nodelist.item(i)).trim();;
                  // Only a lowercase "0x" prefix selects base 16, e.g. "0x1F" gives 31. Values
                  // beyond the int range need a long element, since Integer.parseInt rejects them.
                  if(childvalue.indexOf("0x")==0) {
                	// Hexadecimal
                    intVal=new Integer(Integer.parseInt(childvalue
                                                        .substring(2).toUpperCase(),16));
                  }
                  else {
                    intVal=new Integer(Integer.parseInt(childvalue));
                  }
                  order+=childname+",";
                  plist.put(childname,intVal);
                  break;
                }
                else if(nodeType.equals("long")) {
                  childvalue=getNodeValue(nodelist.item(i)).trim();;
                  if(childvalue.indexOf("0x")==0) {
                	// Hexadecimal
                    longVal=new Long(Long.parseLong(childvalue.substring(2).toUpperCase(),16));
                  }
                  else {
                    longVal=new Long(Long.parseLong(childvalue));
                  }
                  order+=childname+",";
                  plist.put(childname,longVal);
                  break;
                }
                else if(nodeType.equals("array")) {
                  objSub=makeArray(nodelist.item(i),nodeName+"."+childname);
                  order+=childname+",";
                  plist.put(childname,objSub);
                  break;
                }
              }
            }
          }
        }
      }
      // Set after the loop so an explicit "order" key read from the document takes precedence.
      if(plist.get("order")==null) {
        plist.put("order",order);
      }
      return plist;      
    }
    return null;
  }
  /**
   * Joins log entries, each followed by "<br>", e.g. "node:a<br>node:b<br>"; an empty log gives
   * "".
   */
  public String showLog() {
    Enumeration enumx=log.elements();
    String out=new String();
    while(enumx.hasMoreElements()) {
      out+=(String)enumx.nextElement()+"<br>";
    }
    return out;
  }
  /**
   * Posts v as "<post_params>k1=v1&k2=v2&X=T</post_params>" with Content-Type text/xml, with each
   * key and value URL-encoded separately. Example: ["id", "7", "q", null] sends
   * "<post_params>id=7&q=&X=T</post_params>". v must hold pairs, so an odd length makes v[i+1]
   * throw. source keeps the name before MANAGER.resolvePostUrl rewrites it.
   */
  public void XmlProp(String filename,Object v[]) throws Exception {
    source=filename;
    if(v!=null&&filename.indexOf("http")>=0) {
      String encoded=new String();
      int i;
      filename=MANAGER.resolvePostUrl(filename);
      String strPost="<post_params>";
      if(v!=null) {
        for(i=0;i<v.length;++i) {
          // Nulls are replaced in the caller's own array, so after the call it holds "" where it
          // held null.
          if(v[i+1]==null) {
            v[i+1]="";
          }
          encoded=urlEncode((String)v[i]);
          strPost+=encoded+"=";
          encoded=urlEncode((String)v[i+1]);
          strPost+=encoded+"&";
          ++i;
        }
      }
      // X=T always closes the list, so the body never ends with a dangling "&".
      strPost+="X=T";
      strPost+="</post_params>";
  		StringBuffer b= new StringBuffer();
  		String strinfo =new String();
      HttpURLConnection urlc;
      java.net.URL u = new java.net.URL(filename);
      urlc=(HttpURLConnection)u.openConnection();
      urlc.setDoOutput(true);
      urlc.setRequestProperty("Content-Type","text/xml");
      // The writer uses the platform default charset, as does strinfo.getBytes below, so request
      // and re-parsed response share one encoding.
      java.io.OutputStreamWriter osw =new java.io.OutputStreamWriter(urlc.getOutputStream());
      osw.write(strPost);
      osw.flush();
  		// With doOutput set, HttpURLConnection sends this as a POST; asking for the input stream
  		// completes the request.
  		java.io.InputStream istream=urlc.getInputStream();
  		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(istream));
  		String readLine;
  		// readLine strips line endings, so each line is rejoined with "\n" before the text is
  		// parsed.
  		while((readLine=in.readLine())!=null)
  			b.append(readLine).append("\n");
  		in.close();
      strinfo=b.toString();
      ByteArrayInputStream istreamx = new ByteArrayInputStream(strinfo.getBytes());
      try {
        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(false);
        DocumentBuilder builder=factory.newDocumentBuilder();
        document=builder.parse(istreamx);
        root=document.getDocumentElement();
        currentNode=root;
        osw.close();
      } catch(Exception e) {
        // Prints the raw response so unparsable server output can be inspected, then rethrows.
        java.lang.System.out.println("XMLERRORDATA:"+b.toString());
        throw e;
      }
    }
    else {
      XmlProp(filename);
    }
  }
  /**
   * Loads with decrypt set to true.
   */
  public void XmlProp(String filename) throws Exception {
    XmlProp(filename,true);
  }
  /**
   * Tries sources in order: stored data under filename, then resolvePath's result fetched over
   * http(s), then a local stream from MANAGER.openInputStream, then FileInputStream, then stored
   * data under the resolved path. If every source fails, nothing is parsed and no exception is
   * thrown, so document and root keep their previous values (null for a new object).
   */
  public void XmlProp(String filename,boolean decrypt) throws Exception {
    try {
      InputStream istream=null;
      source=filename;
      String storedData=MANAGER.dbAdapter.getStoredData(filename);
      if(storedData!=null) {
        istream=new ByteArrayInputStream(storedData.getBytes());
        DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);
        factory.setValidating(false);
        DocumentBuilder builder=factory.newDocumentBuilder();
        document=builder.parse(istream);
        root=document.getDocumentElement();
        currentNode=root;
        istream.close();
        // At debug level 10000 the loaded text is also posted to MANAGER.debugServer.
        if(MANAGER.debug==10000) {
          MANAGER.postData(MANAGER.debugServer,storedData,filename);
        }
      }
      else {
        String path=MANAGER.resolvePath(filename,decrypt);
        if(path.indexOf("http://")>=0||path.indexOf("https://")>=0) {
          String urlen=new String();
          HttpURLConnection urlc=(HttpURLConnection)new java.net.URL(path).openConnection();
          istream=urlc.getInputStream();
          DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
          factory.setIgnoringElementContentWhitespace(true);
          factory.setValidating(false);
          DocumentBuilder builder=factory.newDocumentBuilder();
          document=builder.parse(istream);
          root=document.getDocumentElement();
          currentNode=root;
          if(MANAGER.debug==10000) {
            MANAGER.postData(MANAGER.debugServer,MANAGER.stringNamed(filename),filename);
          }
        }
        else {
          MANAGER.prepareLocalSource(filename);
          istream=MANAGER.openInputStream(path);
          if(istream==null) {
            // A failed file open is ignored so the stored-by-path fallback below still runs.
            try {
              istream=new FileInputStream(path);
            } catch(Exception e) {
              
            }
          }
          if(istream==null) {
            String storedByPath=MANAGER.dbAdapter.getStoredData(path);
            if(storedByPath!=null) {
              istream=new ByteArrayInputStream(storedByPath.getBytes());
            }
          }
          if(istream!=null) {
            DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(true);
            factory.setValidating(false);
            DocumentBuilder builder=factory.newDocumentBuilder();
            document=builder.parse(istream);
            root=document.getDocumentElement();
            currentNode=root;
            istream.close();
            if(MANAGER.debug==10000) {
              MANAGER.postData(MANAGER.debugServer,MANAGER.stringNamed(filename),filename);
            }
          }
        }
      }
    } catch(Exception e) {
      // Prints the error together with filename before rethrowing it unchanged.
      java.lang.System.out.println("PARSING ERROR=:"+e.toString()+":"+filename);
      throw e;
    }
  }
  /**
   * Returns the node found; getNode itself moves currentNode onto it. A path without a leading "/"
   * is resolved from the current cursor, not from root.
   */
  public Node setCurrentNode(String path) {
    Node nodeRet=getNode(path,root);
    return nodeRet;
  }
  /**
   * Walks a path one child name at a time. A leading "/" restarts at nodeStart; otherwise the walk
   * starts at currentNode and nodeStart is ignored. Example: "/a/b/c" from root finds a under
   * root, then b, then returns b's child c. If a middle segment is missing, the loop stops and the
   * final match cannot succeed, so the result is null.
   */
  public Node getNode2(String path,Node nodeStart) {
    Node node=null;
    int i;
    NodeList nodeList;
    if(path.indexOf("/")==0) {
      currentNode=nodeStart;
      path=path.substring(1);
    }
    Node nodeTemp=null;
    String childName;
    int pos0=path.indexOf("/");
    while(pos0>0) {
      childName=path.substring(0,pos0);
      nodeList=currentNode.getChildNodes();
      nodeTemp=null;
      for(i=0;i<nodeList.getLength();++i) {
        if(nodeList.item(i).getNodeName().equals(childName)) {
          nodeTemp=nodeList.item(i);
          break;
        }
      }
      if(nodeTemp!=null) {
        currentNode=nodeTemp;
        path=path.substring(pos0+1);
        pos0=path.indexOf("/");
      }
      else {
        // currentNode stays at the deepest segment that matched.
        node=null;
        pos0=-2;
      }
    }
    if(currentNode!=null) {
      nodeList=currentNode.getChildNodes();
      for(i=0;i<nodeList.getLength();++i) {
        if(nodeList.item(i).getNodeName().equals(path)) {
          node=nodeList.item(i);
          break;
        }
      }
    }
    return node;
  }
  /**
   * The first path segment names the start node itself, and each later segment names a child.
   * Example: "/tabledata/resultlist" from a tabledata root returns its resultlist child. A segment
   * matching no child leaves the lookup on the parent instead of failing, so "/tabledata/missing"
   * returns root, and "dict" with no such child returns currentNode.
   */
  public Node getNode(String path,Node nodeStart) {
    Node node=null;
    int i;
    NodeList nodeList;    
    if(path.indexOf("/")==0) {
      currentNode=nodeStart;
      path=path.substring(1);
    }
    Node nodeTemp=null;
    int pos0=path.indexOf("/");
    if(pos0>0) {
      String path2=path.substring(0,pos0);
      String path3=path.substring(pos0+1);
      node=currentNode;
      // Only the second segment is matched here; the recursion below handles the rest of the path.
      if(path3.length()>0) {
        int pos1=path3.indexOf("/");
        if(pos1>=0) {
          path3=path3.substring(0,pos1);
        }
        nodeList=node.getChildNodes();
        nodeTemp=node;
        for(i=0;i<nodeList.getLength();++i) {
          if(nodeList.item(i).getNodeName().equals(path3)) {
            nodeTemp=nodeList.item(i);
            break;
          }
        }
        node=nodeTemp;
      }
      else {
        if(path2.equals(nodeStart.getNodeName())) {
          node=nodeStart;
        }
        else {
          node=currentNode;
        }
      }
    }
    else {
      node=currentNode;
      if(node!=null) {
        nodeList=node.getChildNodes();
        for(i=0;i<nodeList.getLength();++i) {
          if(nodeList.item(i).getNodeName().equals(path)) {
            node=nodeList.item(i);
            break;
          }
        }
      }
    }
    // currentNode is updated at each level, so after the lookup it sits on the returned node,
    // which the no-path readers rely on.
    currentNode=node;
    if(node==null) {
      node=null;
    }
    else {
      // The remainder has no leading "/", so the recursive call continues from the currentNode
      // just set. Example: "a/b/c" recurses with "b/c", then "c".
      if(path.length()!=0&&pos0>=0) {
        String path2=path.substring(pos0+1);
        node=getNode(path2,node);   
      }
    }
    return node;
  }
  public boolean testNode(Node node,String filter) {
    boolean value=false;
    filter=replaceStr(filter,"@","");
    int pos=filter.indexOf("=");
    String field=filter.substring(0,pos).trim();
    String filterValue=filter.substring(pos+1).trim();
    String fieldValue=getNodeAttribute(node,field);
    if(fieldValue!=null&&filterValue.equals(fieldValue)) {
    	value=true;    
    } 
    return value;
  }
  /**
   * Same selection rules as getRecordList, but returns the matching Node objects.
   */
  public Enumeration getNodeList(String basepath,String nodefilter) {
    int i;
    Node node=getNode(basepath,root);
    if(nodefilter==null) {
      nodefilter="";
    }
    NodeList nodeList=null;
    java.util.Vector v=new java.util.Vector();
    nodeList=node.getChildNodes();
    int pos0=nodefilter.indexOf("[");
    if(pos0<0) {
      for(i=0;i<nodeList.getLength();++i) {
        if(nodefilter.length()==0||nodeList.item(i).getNodeName().equals(nodefilter)) {
          v.add(nodeList.item(i));
        }
      }
    }
    else {
      int pos1=nodefilter.indexOf("]",pos0);
      if(pos1>0) {
        String nodex=nodefilter.substring(0,pos0);
        String idValuePairx=nodefilter.substring(pos0+1,pos1);
        for(i=0;i<nodeList.getLength();++i) {
          if(nodeList.item(i).getNodeName().equals(nodex)||nodex.length()==0) {
            if(testNode(nodeList.item(i),idValuePairx)) {
              v.add(nodeList.item(i));
            }
          }
        }
      }
    }
    return v.elements();
  }
  /**
   * Returns the first match rather than all of them. An empty filter returns the basepath node
   * itself. A plain name with no match, a bracket filter with no match, or a "[" without "]"
   * returns null.
   */
  public Node getNode(String basepath,String nodefilter) {
    int i;
    Node node=getNode(basepath,root);
    if(nodefilter==null) {
      nodefilter="";
    }
    java.util.Vector v=new java.util.Vector();
    NodeList nodeList=node.getChildNodes();
    int pos0=nodefilter.indexOf("[");
    if(pos0<0) {
      if(nodefilter.length()>0) {
        for(i=0;i<nodeList.getLength();++i) {
          if(nodeList.item(i).getNodeName().equals(nodefilter)) {
            return nodeList.item(i);
          }
        }
        return null;
      }
    }
    else {
      int pos1=nodefilter.indexOf("]",pos0);
      if(pos1>0) {
        String nodex=nodefilter.substring(0,pos0);
        String idValuePairx=nodefilter.substring(pos0+1,pos1);
        for(i=0;i<nodeList.getLength();++i) {
          if(nodeList.item(i).getNodeName().equals(nodex)||nodex.length()==0) {
            if(testNode(nodeList.item(i),idValuePairx)) {
              return nodeList.item(i);
            }
          }
        }
      }
      node=null;
    }
    return node;
  }
  /**
   * Same path rules as getNode, but always starts from nodeStart and never reads or changes
   * currentNode; a leading "/" is only stripped. Unmatched segments also leave the lookup on the
   * parent.
   */
  public Node getTempNode(String path,Node nodeStart) {
    Node node=null;
    int i;
    NodeList nodeList;    
    if(path.indexOf("/")==0) {
      path=path.substring(1);
    }
    String path3;
    String path2;
    int pos0=path.indexOf("/");
    node=null;
    if(pos0>0) {
      path2=path.substring(0,pos0);
      path3=path.substring(pos0+1);
      if(path3.length()>0) {
        int pos1=path3.indexOf("/");
        if(pos1>=0) {
          path3=path3.substring(0,pos1);
        }
        nodeList=nodeStart.getChildNodes();
        node=nodeStart;
        for(i=0;i<nodeList.getLength();++i) {
          if(nodeList.item(i).getNodeName().equals(path3)) {
            node=nodeList.item(i);
            break;
          }
        }
      }
      else {
        if(path2.equals(nodeStart.getNodeName())) {
          node=nodeStart;
        }
        else {
          node=nodeStart;
        }
      }
    }
    else {
      // Just get a one immediate child
      node=nodeStart;
      if(node!=null) {
        nodeList=node.getChildNodes();
        for(i=0;i<nodeList.getLength();++i) {
          if(nodeList.item(i).getNodeName().equals(path)) {
            node=nodeList.item(i);
            break;
          }
        }
      }
    }
    if(node==null) {
      node=null;
    }
    else {
      // Nested nodes
      if(path.length()!=0&&pos0>=0) {
        path2=path.substring(pos0+1);
        node=getTempNode(path2,node);   
      }
    }
    return node;
  }
  /**
   * Concatenates the node values of direct children, so <a>x<b>y</b>z</a> gives "xz". Element
   * children have null values and are skipped. Returns null only when getNode returns null; since
   * unmatched paths fall back to a parent, a missing element can yield the parent's text.
   */
  public String getNodeValue(String path) {
    String value=new String();
    Node node;
    NodeList nodeList;
    int j;
    node=getNode(path,root);
    if(node!=null) {
      nodeList=node.getChildNodes();
      for(j=0;j<nodeList.getLength();++j) {
        if(nodeList.item(j).getNodeValue()!=null) {
          value+=nodeList.item(j).getNodeValue();
        }
      }
      return value;
    }
    return null;
  }
  /**
   * Both null and "" are replaced by valueDefault.
   */
  public String getValue(String path,String valueDefault) {
    String value=getNodeValue(path);
    if(value==null||value.length()==0) {
      value=valueDefault;
    }
    return value;
  }
  public String getValue(String path) {
    String value=getNodeValue(path);
    return value;
  }
  /**
   * Returns the text "NULL" for a null node rather than null, so callers can trim the result
   * safely, but a missing node reads as that word.
   */
  public String getNodeValue(Node node) {
    String value=new String();
    NodeList nodeList;
    int j;
    if(node!=null) {
      nodeList=node.getChildNodes();
      for(j=0;j<nodeList.getLength();++j) {
        if(nodeList.item(j).getNodeValue()!=null) {
          value+=nodeList.item(j).getNodeValue();
        }
      }
      return value;
    }
    return "NULL";
  }
  /**
   * Joins the text of every matching node with no separator, e.g. <tr>1</tr><tr>2</tr> gives "12".
   */
  public String getNodeValue(String basepath,String nodefilter) {
    String value=new String();
    Enumeration e;
    e=getNodeList(basepath,nodefilter);
    Node node;
    if(e!=null) {
      while(e.hasMoreElements()) {
          node=(Node)e.nextElement();
          value+=getNodeValue(node);
      }
      return value;
    }
    return null;
  }
  /**
   * One entry per matching node, in document order.
   */
  public Enumeration getNodeValues(String basepath,String nodefilter) {
    String value=new String();
    Enumeration e;
    e=getNodeList(basepath,nodefilter);
    Node node;
    java.util.Vector v=new java.util.Vector();
    if(e!=null) {
      while(e.hasMoreElements()) {
        node=(Node)e.nextElement();
        v.add(getNodeValue(node));
      }
      return v.elements();
    }
    return null;
  }
  /**
   * Uses the first node that matches the filter; no match gives null.
   */
  public String getNodeAttribute(String basepath,String nodefilter,String attributeName) {
    return getNodeAttribute(getNode(basepath,nodefilter),attributeName);
  }
  /**
   * An empty filter makes getNode return the basepath node itself, so the attribute is read from
   * that node.
   */
  public String getNodeAttribute(String basepath,String attributeName) {
    return getNodeAttribute(getNode(basepath,""),attributeName);
  }
  /**
   * A missing or empty attribute gives valueDefault, but an exception gives null rather than the
   * default.
   */
  public String getAttributeValue(String basepath,String attributeName,String valueDefault) {
    String s=null;
    try {
      s=getNodeAttribute(getNode(basepath,""),attributeName);
      if(s==null||s.length()==0) {
        s=valueDefault;
      }
    } catch(Exception e) {
      s=null;
    }
    return s;
  }
  public String getAttributeValue(String basepath,String attributeName) {
    return getNodeAttribute(getNode(basepath,""),attributeName);
  }
  public String getNodeAttribute(Node node,String keyAttribute) {
    String value=null;
    try {
      Node nodex;
      String key=null;
      int pos=keyAttribute.indexOf("@");
      if(pos<0) {
        key=keyAttribute;
        if(node!=null) {
          NamedNodeMap nodemap=node.getAttributes();
          if(nodemap!=null) {
            nodex= nodemap.getNamedItem(key);
            if(nodex!=null) {
              value=nodex.getNodeValue();
            }
          }
        }
      }
      else {
        // Only the part after "@" names the attribute
        key=keyAttribute.substring(0,pos);
        key=keyAttribute.substring(pos+1);
        pos=-1;
        String childName=new String();
        if(node!=null) {
          NamedNodeMap nodemap=node.getAttributes();
          if(nodemap!=null) {
            nodex= nodemap.getNamedItem(key);
            if(nodex!=null) {
              value=nodex.getNodeValue();
            }
          }
        }
      }
    } catch(Exception e) {
    }
    return value;
  }
  /**
   * One entry per child of currentNode, text nodes included (as null), so positions line up with
   * getChildNodes indices.
   */
  public Enumeration getNodeAttributes(String keyAttribute) {
    if(currentNode!=null) {
      NodeList nodelist= currentNode.getChildNodes();
      Vector vx=new Vector();
      String childName=new String();
      for(int i=0;i<nodelist.getLength();++i) {
        NamedNodeMap nodemap=nodelist.item(i).getAttributes();
        Node nodex= nodemap==null ? null : nodemap.getNamedItem(keyAttribute);
        vx.add(nodex==null ? null : nodex.getNodeValue());
      }
      return vx.elements();
    }
    return null;
  }
  /**
   * Reads from wherever the last lookup left currentNode; the value is returned as a new String
   * built by concatenation.
   */
  public String getNodeAttribute(String keyAttribute) {
    Node node=currentNode;
    String childName=new String();
    String value=null;
    if(node!=null) {
      NamedNodeMap nodemap=node.getAttributes();
      Node nodex= nodemap.getNamedItem(keyAttribute);
      if(nodex!=null) {
        childName+=nodex.getNodeValue();
        value=childName;
      }
    }
    return value;
  }
  /**
   * With an empty filter every child is visited, so text children contribute null entries.
   */
  public Enumeration getNodeAttributes(String basepath,String attributeName) {
    return getNodeAttributes(getNodeList(basepath,""),attributeName);
  }
  public Enumeration getNodeAttributes(String basepath,String nodefilter,String attributeName) {
    return getNodeAttributes(getNodeList(basepath,nodefilter),attributeName);
  }
  /**
   * Each visited node name is added to log before its attribute is read, so showLog lists the
   * nodes in visit order.
   */
  public Enumeration getNodeAttributes(Enumeration e,String attributeName) {
    Node node;
    java.util.Vector v=new java.util.Vector();
    String value=new String();
    while(e!=null&&e.hasMoreElements()) {
      node=(Node)e.nextElement();
      log.add("node:"+node.getNodeName());
      v.add(getNodeAttribute(node,attributeName));
    }
    return v.elements();
  }
  /**
   * Unlike getNodeValue(String), each direct child value is a separate entry instead of being
   * concatenated.
   */
  public Enumeration getNodeValues(String path) {
    int j;
    Node node=getNode(path,root);
    java.util.Vector v=new java.util.Vector();
    String value=new String();
    if(node!=null) {
      NodeList nodeList=node.getChildNodes();
      for(j=0;j<nodeList.getLength();++j) {
        if(nodeList.item(j).getNodeValue()!=null) {
          v.add(nodeList.item(j).getNodeValue());
        }
      }
      return v.elements();
    }
    return null;
  }
  /**
   * Reads the children of currentNode, so it depends on the last lookup.
   */
  public Enumeration getNodeValues() {
    Node node=currentNode;
    Vector v=new Vector();
    String value=new String();
    int j;
    if(node!=null) {
      NodeList nodeList=node.getChildNodes();
      for(j=0;j<nodeList.getLength();++j) {
        if(nodeList.item(j).getNodeValue()!=null) {
          v.add(nodeList.item(j).getNodeValue());
        }
      }
      return v.elements();
    }
    return null;
  }
  /**
   * Only element children are listed, so whitespace text nodes are left out (unlike getPair);
   * repeated names appear once per element.
   */
  public Enumeration getNodeNames(String path) {
    int j;
    Node node=getNode(path,root);
    java.util.Vector v=new java.util.Vector();
    String value=new String();
    if(node!=null) {
      NodeList nodeList=node.getChildNodes();
      for(j=0;j<nodeList.getLength();++j) {
        if(nodeList.item(j).getNodeType()==nodeList.item(j).ELEMENT_NODE) {
          v.add(nodeList.item(j).getNodeName());
        }
      }
      return v.elements();
    }
    return null;
  }
  /**
   * Same as above, but reads currentNode's children.
   */
  public Enumeration getNodeNames() {
    Node node=currentNode;
    java.util.Vector v=new java.util.Vector();
    String value=new String();
    int j;
    if(node!=null) {
      NodeList nodeList=node.getChildNodes();
      for(j=0;j<nodeList.getLength();++j) {
        if(nodeList.item(j).getNodeType()==nodeList.item(j).ELEMENT_NODE) {
          v.add(nodeList.item(j).getNodeName());
        }
      }
      return v.elements();
    }
    return null;
  }
  public String replaceStr(String strIn,String strPattern,String strReplaced) {
    String str;
    String str2=null;
    if(strIn==null) {
      str="";
    }
    else {
      // The buffer starts at twice the input length as a size guess; it still grows if
      // replacements make the text longer.
      StringBuffer buf=new StringBuffer(strIn.length()<<1);
      int idx0=0;
      int idx1=0;
      boolean done=false;
      while(idx0<strIn.length()&&!done) {
        if((idx1=strIn.indexOf(strPattern,idx0))==-1) {
          done=true;
        }
        else {
          str2=strIn.substring(idx0,idx1)+strReplaced;
          buf.append(str2);
          idx0=idx1+strPattern.length();
        }
      }
      // Appends whatever follows the last match, or the whole input when nothing matched.
      if(idx0<strIn.length()) {
        buf.append(strIn.substring(idx0));
      }
      str=buf.toString();
    }
    return str;
  }
}
