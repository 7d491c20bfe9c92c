/*
 * Reads shape files stored as XML property lists with a streaming SAX parser and turns them into
 * Point lists. FastHandler keeps the parse state in flags: each dict element starts a new Point, a
 * key whose text is "type" sends the next integer into that Point's type, and a key "points" makes
 * the following data text be collected. At the next element end that text is Base64-decoded into
 * little-endian floats. fastLoadInfoFromQuestion returns the list for one question's file, while
 * fastLoadInfoFromActivity fills each shape of an activity in turn.
 */
package com.alvovan.lib.repository.model.loader;

import android.util.Base64;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.Shape;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PointsFastLoadFromXml
{

    /**
     * Parses the file at the question's shape path. On any I/O, parser configuration or SAX
     * failure the stack trace is printed and null is returned instead of a partial list.
     */
    public List<Point> fastLoadInfoFromQuestion(Question question)
    {
        List<Point> points = new ArrayList<>();
        try 
        {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

            SAXParser saxParser = saxParserFactory.newSAXParser();
            File input = new File(question.getShapePath());

            // parse blocks until the whole document has been read, so the list is complete when it
            // returns.
            saxParser.parse(input, new FastHandler(points));
            return points;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Sets points on each shape from that shape's own file. The try wraps the whole loop, so the
     * first failing file stops it: earlier shapes keep their new points, and the failing one and
     * later ones are left untouched.
     */
    public void fastLoadInfoFromActivity(ActivityType activity)
    {
        // An activity with no shape list is left unchanged.
        if (activity.getShapes() == null) return;
        try {
            for (final Shape shape : activity.getShapes() ) {
                // A fresh list for each shape, so each shape only gets the points from its own
                // file.
                ArrayList<Point> points = new ArrayList<Point>();
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

                SAXParser saxParser = saxParserFactory.newSAXParser();
                File input = new File(shape.getFilePath());
                saxParser.parse(input, new FastHandler(points));
                shape.setPoints(points);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * SAX callback handler that appends to the caller's list. It expects a dict element to open
     * before any type or data value, since every value is written to the last Point in the list.
     */
    public final class FastHandler extends DefaultHandler {
        private List<Point> points;
        /**
         * Each is set by the start tag of its element and cleared once its text is used or a new
         * key starts. isNextType and isNextData remember which key was last seen, and currentData
         * buffers Base64 text across characters calls.
         */
        boolean isKey = false;
        boolean isData = false;
        boolean isInteger = false;
        boolean isNextType = false;
        boolean isNextData = false;
        String currentData = null;
        
        public FastHandler(List<Point> points) {
            super();
            this.points = points;
        }

        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes) throws SAXException {   
            if (qName.equalsIgnoreCase("dict")) {
                //new point object
                points.add(new Point());
            } else if (qName.equalsIgnoreCase("key")) {
                // A new key clears the pending data and integer flags, so a value is only taken
                // when it follows a key.
                isKey = true;
                isData = false;
                isInteger = false;
            } else if (qName.equalsIgnoreCase("data")) {
                isData = true;
            } else if (qName.equalsIgnoreCase("integer")) {
                isInteger = true;
            }

        }

        
        /**
         * Called at every end tag. Whenever text has been buffered it tries to decode it, so the
         * point is filled when the data element closes.
         */
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            
            if (currentData != null) {
                // Line breaks and tabs from the XML layout are removed from the buffered text
                // before decoding.
                currentData = currentData.replaceAll("\n", "");
                currentData = currentData.replaceAll("\t", "");

                byte []decodedData = null;
                try {
                    // Invalid Base64 only prints a trace; decodedData stays null and the point is
                    // left as it was.
                    decodedData = Base64.decode(currentData, Base64.DEFAULT);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }

                // Eight bytes hold one position: bytes 0 to 3 are x and bytes 4 to 7 are y, read
                // as little-endian floats.
                if ((decodedData != null) && (decodedData.length == 8)) {
                    //data tag
                    ByteBuffer bb = ByteBuffer.wrap(decodedData, 0, 8);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    float x = bb.getFloat();
                    float y = bb.getFloat();

                    points.get(points.size()-1).setX(x);
                    points.get(points.size()-1).setY(y);

                    // Clearing the buffer and both flags ends this value, so later end tags do not
                    // decode it again. A decoded length other than 8 or 24 leaves the buffer in
                    // place.
                    currentData = null;
                    isData = false;
                    isNextData = false;
                } else if ((decodedData!= null) && (decodedData.length == 24)) {
                    //data tag
                    ByteBuffer bb = ByteBuffer.wrap(decodedData, 0, 24);
                    // Twenty-four bytes hold six little-endian floats at offsets 0, 4, 8, 12, 16
                    // and 20: the position, then the first and second control points.
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    float x = bb.getFloat();
                    float y = bb.getFloat();
                    float CP1x = bb.getFloat();
                    float CP1y = bb.getFloat();
                    float CP2x = bb.getFloat();
                    float CP2y = bb.getFloat();

                    Point point = points.get(points.size()-1);
                    point.setX(x);
                    point.setY(y);
                    point.setCP1X(CP1x);
                    point.setCP1Y(CP1y);
                    point.setCP2X(CP2x);
                    point.setCP2Y(CP2y);


                    currentData = null;
                    isData = false;
                    isNextData = false;
                }
            }
        }

        /**
         * Can be called several times for one text node, which is why data text is appended to
         * currentData rather than replacing it.
         */
        public void characters(char ch[], int start, int length)
                throws SAXException {
            if (isKey) {
                String text = new String(ch, start, length);
                //looking for interesting keys
                if (text.equalsIgnoreCase("type")) {
                    // The key text only sets the flags; the value itself arrives in the next
                    // integer or data element.
                    isNextType = true;
                } else if (text.equalsIgnoreCase("points")) {
                    isNextData = true;
                }
                isKey = false;
            } else {
                //check interesting keys
                if (isData && isNextData) {
                    String text = new String(ch, start, length);

                    if (currentData == null) {
                        currentData = text;
                    } else {
                        currentData += text;
                    }
                }

                // The type is parsed from this chunk alone and the flags are cleared at once, so
                // only the first integer after a type key is used.
                if (isInteger && isNextType) {
                    //get type of point
                    String text = new String(ch, start, length);
                    points.get(points.size()-1).setType(Integer.parseInt(text));
                    isInteger = false;
                    isNextType = false;
                }
            }

        }
    }

}
