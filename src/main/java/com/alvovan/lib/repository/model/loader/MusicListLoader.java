/*
 * Reads a plist of background music entries into MusicFile objects in one SAX pass. Each dict
 * start appends a fresh MusicFile, and a name or filePath key arms a flag. The text of the string
 * that follows is collected across characters calls. The next end tag stores that text, stripped
 * of newlines and tabs, as the title or path of the most recently added entry. Parse and I/O
 * errors are printed, and whatever was collected before the failure is still returned.
 */
package com.alvovan.lib.repository.model.loader;

import com.alvovan.lib.repository.model.BackgroundMusic;
import com.alvovan.lib.repository.model.BackgroundMusic.MusicFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MusicListLoader {

	private static final String NAME_KEY = "name";
	private static final String FILE_PATH_KEY = "filePath";
	
	/**
	 * Always returns the list it created, never null; after a failure that list may be empty or
	 * hold partly filled entries.
	 */
	public static List<MusicFile> fastLoadMusicInfo(File file) {
		List<MusicFile> musicFile = new ArrayList<BackgroundMusic.MusicFile>();
		SAXParserFactory factory;
		try {
			factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(file, new FastHandler(musicFile));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return musicFile;
	}

	public static final class FastHandler extends DefaultHandler {
		boolean isKey = false;
		boolean isString = false;

		boolean isNextName = false;
		boolean isNextFilePath = false;

		String currentData = null;
		private List<MusicFile> musicFile;

		public FastHandler(List<MusicFile> musicFile) {
			this.musicFile = musicFile;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

			// Every dict at any depth adds an entry, including a dict that only wraps others.
			if (qName.equalsIgnoreCase("dict")) {
				musicFile.add(new MusicFile());
			} else if (qName.equalsIgnoreCase("key")) {
				isKey = true;
				isString = false;
			} else if (qName.equalsIgnoreCase("string")) {
				isString = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			// Runs on any end tag, normally the closing string. For example, a tab, then My Song,
			// then a newline becomes My Song; spaces are kept.
			if (currentData != null) {
				currentData = currentData.replaceAll("\n", "");
				currentData = currentData.replaceAll("\t", "");

				if (isNextName) {
					// Values go to the last MusicFile, so a name or filePath key must come after a
					// dict has opened.
					musicFile.get(musicFile.size() - 1).setTitle(currentData);
					currentData = null;
					isNextName = false;
				}
				if (isNextFilePath) {
					musicFile.get(musicFile.size() - 1).setPath(currentData);
					currentData = null;
					isNextFilePath = false;
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {

			if (isKey) {
				String key = new String(ch, start, length);
				if (key.equalsIgnoreCase(NAME_KEY)) {
					isNextName = true;
				} else if (key.equalsIgnoreCase(FILE_PATH_KEY)) {
					isNextFilePath = true;
				}
				isKey = false;

			} else {
				if ((isString && isNextName) || (isString && isNextFilePath)) {
					String data = new String(ch, start, length);
					// The parser may split one string's text over several calls, so chunks are
					// appended until the end tag stores them.
					if(currentData==null){
						currentData = data;
					} else{
						currentData += data;
					}
				} 
			}
		}
	}

}
