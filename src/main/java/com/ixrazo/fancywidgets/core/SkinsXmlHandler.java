package com.ixrazo.fancywidgets.core;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the SAX element handler for the skins definition file.
 */

public final class SkinsXmlHandler extends DefaultHandler {

    /**
     * When set, the parsed skin definitions are also written back
     * as XML into {@link #output}.
     */
    boolean writeMode = false;

    /**
     * XML written while parsing when {@link #writeMode} is set.
     */
    StringBuilder output = new StringBuilder();

    /**
     * Set once the end of the document has been reached.
     */
    boolean documentEnded = false;

    /**
     * Holds the list of skin definitions collected while parsing.
     */
    SkinList skins = null;

    /**
     * Escapes the special characters of a value written into a
     * single-quoted XML attribute.
     *
     * @param str The string to escape
     * @return The escaped string, or an empty string for null.
     */
    private static String escapeAttribute(String str) {
        // null is written as an empty attribute value.
        if (str == null) {
            return "";
        }
        else {
            // '&' must be replaced first, or the entities added after it would be escaped again,
            // e.g. "<" would end up as "&amp;lt;".
            return str.replace("&", "&amp;")
                    .replace("'", "&apos;")
                    .replace("\"", "&quot;")
                    .replace(">", "&gt;")
                    .replace("<", "&lt;");
        }
    }

    /**
     * Marks the end of the document.
     */
    @Override
    public void endDocument() throws SAXException {
        documentEnded = true;
    }

    /**
     * Beginning of element (node) handler.
     *
     * <p>
     * Collects a skin definition from each skin node and, in write mode,
     * writes the node back into the output.
     *
     * @param namespaceURI Namespace as defined in the XML.
     * @param localName Local name of the node.
     * @param qName Qualified name of the node.
     * @param attrs Logical XML node attributes.
     *
     * @throws SAXException Actually not used.
     */
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes attrs) throws SAXException {
        String raw, v = null;
        // Matches on localName, which SAX fills only for a namespace-aware parser. Any element
        // other than the root is taken as a skin entry.
        if (localName.equals("fwskins")) {
            // retrieve the skin definition file format version
            v = attrs.getValue("version");
            if (v == null)
                v = "";
            else
                v = v.trim();
            if (writeMode) output.append("<" + localName + " version='" +
                    escapeAttribute(v) + "'>");
        } else {
            // Relies on startDocument having created skins; the index expression always selects
            // the entry just added.
            skins.entries.add(new SkinEntry());
            SkinEntry curSkin = skins.entries.get(skins.entries.size() - 1 < 0 ? 0 : skins.entries.size() - 1);
            if (writeMode) output.append("<" + localName);
            // skin title
            raw = attrs.getValue("n");
            if (raw == null)
                v = "";
            else
                v = raw.trim();
            curSkin.title = v;
            // Stored values are trimmed, but the raw, untrimmed value is written back.
            if (writeMode) output.append(" n='" + escapeAttribute(raw) + "'");
            // skin zip file
            raw = attrs.getValue("f");
            if (raw == null)
                v = "";
            else
                v = raw.trim();
            curSkin.code = v;
            if (writeMode) output.append(" f='" + escapeAttribute(raw) + "'");
            // skin thumbnail file
            raw = attrs.getValue("p");
            if (raw == null)
                v = "";
            else
                v = raw.trim();
            curSkin.thumbnail = v;
            if (writeMode) output.append(" p='" + escapeAttribute(raw) + "'");
            // skin last modification time
            v = attrs.getValue("t");
            if (v == null)
                v = "0";
            else
                v = v.trim();
            long t = 0;
            try {
                t = Long.parseLong(v);
            } catch (NumberFormatException nfe) {
                // keep 0
            }
            // A time in (0, now] is kept; missing, unparsable, zero or future times become now.
            // The output keeps the parsed t, e.g. "abc" is stored as now but written as '0'.
            curSkin.date = (t > 0 && t <= System.currentTimeMillis() ? t : System.currentTimeMillis());
            // if the XML does not store this properly, just mark the time
            // as the current time
            if (writeMode) output.append(" t='" + t + "'");
            // skin author
            raw = attrs.getValue("a");
            if (raw == null)
                v = "";
            else
                v = raw.trim();
            curSkin.author = v;
            if (writeMode) output.append(" a='" + escapeAttribute(raw) + "'");
            // skin description
            raw = attrs.getValue("d");
            if (raw == null)
                v = "";
            else
                v = raw.trim();
            curSkin.caption = v;
            if (writeMode) output.append(" d='" + escapeAttribute(raw) + "'");
            // skin author's website address
            raw = attrs.getValue("w");
            if (raw == null)
                v = "";
            else
                v = raw.trim();
            curSkin.authorUrl = v;
            if (writeMode) output.append(" w='" + escapeAttribute(raw) + "'");
            // skin author's email
            raw = attrs.getValue("e");
            if (raw == null)
                v = "";
            else {
                v = raw.trim();
            }
            curSkin.authorId = v;
            if (writeMode) output.append(" e='" + escapeAttribute(raw) + "'");
            // skin download count; negative values become 0
            v = attrs.getValue("c");
            if (v == null)
                v = "0";
            else
                v = v.trim();
            int c = 0;
            try {
                c = Integer.parseInt(v);
            } catch (NumberFormatException nfe) {
                // keep 0
            }
            // The output keeps the parsed value, e.g. "-3" is stored as 0 but written as '-3'.
            curSkin.downloads = (c >= 0 ? c : 0);
            if (writeMode) output.append(" c='" + c + "'");
            // free flag (y/n)
            v = attrs.getValue("r");
            if (v == null)
                v = "n";
            else
                v = v.trim();
            // Only "y", in either case, sets the flag; a missing value is written as 'n'.
            curSkin.free = v.equalsIgnoreCase("y");
            if (writeMode) output.append(" r='" + escapeAttribute(v) + "'");
            // featured flag (y/n)
            v = attrs.getValue("i");
            if (v == null)
                v = "n";
            else
                v = v.trim();
            curSkin.featured = v.equalsIgnoreCase("y");
            if (writeMode) output.append(" i='" + escapeAttribute(v) + "'");
            // finish the node
            if (writeMode) output.append(" />");
        }
    }

    /**
     * Element text is ignored.
     *
     * @param ch Node content.
     * @param start Start offset
     * @param length Node content length
     */
    @Override
    public void characters(char[] ch, int start, int length) {
    }

    /**
     * End of element (node) handler; in write mode closes the root node.
     *
     * @param namespaceURI Namespace as defined in the XML
     * @param localName Local name of the node
     * @param qName Qualified name of the node
     *
     * @throws SAXException Actually not used.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("fwskins")) {
            // Only the root needs a closing tag; skin nodes are written self-closing.
            if (writeMode) output.append("</" + localName + ">");
        }
    }

    /**
     * Document beginning handler.
     *
     * @throws SAXException Actually not used.
     */
    @Override
    public void startDocument() throws SAXException {
        // Resets the skin list and end flag but not output, so a second parse in write mode
        // appends another document.
        skins = new SkinList();
        documentEnded = false;
        // start the output document in write mode
        if (writeMode)
            output.append("<?xml version='1.0' encoding='utf-8'?>\r\n");
    }

}
