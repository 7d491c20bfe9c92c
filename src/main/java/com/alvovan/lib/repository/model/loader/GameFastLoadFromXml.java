/*
 * Reads only the name, order and cover type of a game from its plist in one streaming SAX pass,
 * and stops early once all three are found. fastLoadInfoToGame creates the Game and hands it to
 * FastHandler, which writes values into it as parser events arrive. The handler tracks element
 * depth and looks only at elements three levels deep, the direct children of the top-level dict.
 * There, a key element arms a flag for the value element that follows, and that element's text is
 * stored on the Game. After all three values are set, the next end tag throws
 * BreakParsingException, which the caller treats as success.
 */
package com.alvovan.lib.repository.model.loader;

import com.alvovan.lib.repository.model.Game;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GameFastLoadFromXml {

	/**
	 * Returns the filled Game both when the parse reaches the end and when BreakParsingException
	 * cuts it short. Any other SAX failure, an I/O error or a parser setup failure is printed and
	 * yields null. A file that lacks some of the keys still returns a Game, with those fields left
	 * unset.
	 */
	public Game fastLoadInfoToGame(String path) {

		Game game = new Game(path);

		SAXParserFactory factory;
		try {
			factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new File(game.getPlistPath()), new FastHandler(game));
			return game;
		} catch (SAXException e) {
			if(e instanceof BreakParsingException){
				return game;
			}
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Used only as a stop signal to unwind out of parse; it carries no message or cause.
	 */
	public final class BreakParsingException extends SAXException {
		private static final long serialVersionUID = -3909827456429336636L;
	}

	public final class FastHandler extends DefaultHandler {
		boolean isKey = false;
		boolean isString = false;
		boolean isInteger = false;

		boolean isNextName = false;
		boolean isNextOrder = false;
		boolean isNextCoverType = false;

		boolean hasName = false;
		boolean hasOrder = false;
		boolean hasCoverType = false;
		int rootElementCounter = 0;
		private Game game;

		public FastHandler(Game game) {
			this.game = game;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// Depth counter: 1 is the document root, 2 its dict, and 3 that dict's key and value
			// elements. Nested arrays and dicts go deeper and are ignored, so keys inside photo
			// entries never match.
			rootElementCounter++;
			
			if (rootElementCounter != 3) {
				return;
			}
			
			if (qName.equalsIgnoreCase("key")) {
				isKey = true;
				isString = false;
				isInteger = false;
			} else if (qName.equalsIgnoreCase("string")) {
				isString = true;
			} else if (qName.equalsIgnoreCase("integer")) {
				isInteger = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// The check runs on the end tag after the last wanted value, before the depth is
			// lowered, and the exception propagates out of parse into fastLoadInfoToGame.
			if (hasName && hasOrder && hasCoverType) {
				throw new BreakParsingException();
			}
			
			rootElementCounter--;
			if (rootElementCounter != 2) {
				return;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {

			// Text events arrive while the counter still holds the depth of the enclosing element,
			// so 3 means text inside a key, string or integer of the top-level dict.
			if (rootElementCounter != 3) {
				return;
			}

			if (isKey) {
				String key = new String(ch, start, length);
				
				if (key.equalsIgnoreCase(PlistKeys.Album.NAME_KEY)) {
					isNextName = true;
				} else if (key.equalsIgnoreCase(PlistKeys.Album.ORDER_KEY)) {
					isNextOrder = true;
				} else if (key.equalsIgnoreCase(PlistKeys.Album.COVER_TYPE_KEY)) {
					isNextCoverType = true;
				}
				isKey = false;
				
			} else {

				// A value is taken only if its element type fits the armed key: name needs a
				// string, while order and coverType need an integer. Integer text goes through
				// Integer.parseInt, so it must be a plain decimal.
				if (isString && isNextName) {
					String name = new String(ch, start, length);
					game.setName(name);
					isString = false;
					isNextName = false;
					hasName = true;
				}

				if (isInteger && isNextOrder) {
					String orderStr = new String(ch, start, length);
					game.setOrder(Integer.parseInt(orderStr));
					isInteger = false;
					isNextOrder = false;
					hasOrder = true;
				}

				if (isInteger && isNextCoverType) {
					String coverStr = new String(ch, start, length);
					game.setCoverType(Integer.parseInt(coverStr));
					isInteger = false;
					isNextCoverType = false;
					hasCoverType = true;
				}
			}
		}
	}

}
