/*
 * Collects images and embedded video iframes that appear alongside the main text of an HTML page,
 * given a TextDocument whose blocks a boilerpipe extractor has already marked as content. An
 * Implementation first merges the text-element indexes of every content block into one BitSet,
 * then re-parses the same HTML with a NekoHTML SAX parser. Each text event advances a counter that
 * is looked up in that BitSet. Media seen in start tags are held in a buffer and only move to the
 * result when a later text event is content, so doc and the parsed HTML must describe the same
 * page.
 */
package de.l3s.boilerpipe.sax;

import de.l3s.boilerpipe.BoilerpipeExtractor;
import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.Image;
import de.l3s.boilerpipe.document.Media;
import de.l3s.boilerpipe.document.TextBlock;
import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.document.VimeoVideo;
import de.l3s.boilerpipe.document.YoutubeVideo;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.parsers.AbstractSAXParser;
import org.cyberneko.html.HTMLConfiguration;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public final class MediaExtractor {

	/**
	 * Counts nesting depth rather than setting a flag, so nested ignorable elements such as a
	 * SCRIPT inside a NOSCRIPT only end skipping when the outermost one closes.
	 */
	private static final TagAction TA_IGNORABLE_ELEMENT = new TagAction() {
		@Override
		void beforeStart(final Implementation instance, final String localName) {
			instance.inIgnorableElement++;
		}

		@Override
		void afterEnd(final Implementation instance, final String localName) {
			instance.inIgnorableElement--;
		}
	};
	public static final MediaExtractor INSTANCE = new MediaExtractor();
	/**
	 * Keys are upper case, so a lookup matches only when the parser reports element names in upper
	 * case. The static block below fills this map after it is declared, so it is non-null by then.
	 */
	private static Map<String, TagAction> TAG_ACTIONS = new HashMap<String, TagAction>();

	public static MediaExtractor getInstance() {
		return INSTANCE;
	}

	static {
		TAG_ACTIONS.put("STYLE", TA_IGNORABLE_ELEMENT);
		TAG_ACTIONS.put("SCRIPT", TA_IGNORABLE_ELEMENT);
		TAG_ACTIONS.put("OPTION", TA_IGNORABLE_ELEMENT);
		TAG_ACTIONS.put("NOSCRIPT", TA_IGNORABLE_ELEMENT);
		TAG_ACTIONS.put("EMBED", TA_IGNORABLE_ELEMENT);
		TAG_ACTIONS.put("APPLET", TA_IGNORABLE_ELEMENT);
		TAG_ACTIONS.put("LINK", TA_IGNORABLE_ELEMENT);
		TAG_ACTIONS.put("HEAD", TA_IGNORABLE_ELEMENT);

	}

	public List<Media> process(TextDocument doc, String html) throws BoilerpipeProcessingException {

		return process(doc, new InputSource(new StringReader(html)));

	}

	/**
	 * A fresh Implementation per call keeps the counter, the BitSet and the buffers from carrying
	 * over between documents.
	 */
	public List<Media> process(TextDocument doc, InputSource is) throws BoilerpipeProcessingException {

		final Implementation instance = new Implementation();

		instance.process(doc, is);

		return instance.linksHighlight;
	}

	/**
	 * Acts as its own SAX content handler. Its state is built for one parse, and process must be
	 * called only once per instance.
	 */
	private final class Implementation extends

	AbstractSAXParser implements ContentHandler {

		/**
		 * Media confirmed next to content text. This list is what process returns.
		 */
		List<Media> linksHighlight = new ArrayList<Media>();
		/**
		 * Media found while the last meaningful text was content. They wait here until the next
		 * content text event confirms them.
		 */
		private List<Media> linksBuffer = new ArrayList<Media>();
		private int inIgnorableElement = 0;
		/**
		 * Running count of text events, used as the bit index into contentBitSet.
		 */
		private int characterElementIdx = 0;
		private final BitSet contentBitSet = new BitSet();
		private boolean inHighlight = false;

		Implementation() {
			// NekoHTML's configuration lets the Xerces SAX parser read malformed real-world HTML.
			// setContentHandler routes its callbacks to this object's methods.
			super(new HTMLConfiguration());
			setContentHandler(this);
		}

		void process(TextDocument doc, InputSource is) throws BoilerpipeProcessingException {
			for (final TextBlock block : doc.getTextBlocks()) {
				if (block.isContent()) {
					final BitSet containedTextElements = block.getContainedTextElements();
					// Blocks without element indexes add nothing to the mask and are skipped.
					if (containedTextElements == null) {
						continue;
					}

					// OR-ing gives one mask of every text element that belongs to any content
					// block.
					contentBitSet.or(containedTextElements);
				}
			}

			try {
				this.parse(is);
			} catch (SAXException e) {
				throw new BoilerpipeProcessingException(e);
			} catch (IOException e) {
				throw new BoilerpipeProcessingException(e);
			}
		}

		@Override
		public void startElement(final String uri, final String localName, final String arg2, final Attributes atts) throws SAXException {

			final TagAction ta = TAG_ACTIONS.get(localName);

			if (ta != null) {
				// beforeStart runs before the skip check, so the ignorable element's own start tag
				// is already counted as ignorable and skipped.
				ta.beforeStart(this, localName);
			}
			try {

				// skip everything inside ignorable elements
				if (this.inIgnorableElement != 0) {
					return;
				}
				if (inHighlight && "IFRAME".equalsIgnoreCase(localName)) {
					final String src = atts.getValue("src");
					final String url = src == null ? null : src.replaceAll("\\\\\"", "");
					if (url != null && url.length() > 0) {
						if (url != null && url.length() > 0 && url.contains("youtube.com/embed/")) {
							try {
								URL url2 = new URL(url);
								String[] patharray = url2.getPath().split("/");
								// The last path segment is taken as the video id. For
								// /embed/abc123 the split gives ["", "embed", "abc123"], so the id
								// is "abc123". Trailing empty segments are dropped by split, so
								// /embed/abc123/ gives the same id.
								String vidId = patharray[patharray.length - 1];

								String watchUrl = "http://www.youtube.com/watch?v=" + vidId;
								// A malformed URL makes the constructor throw, so the iframe is
								// dropped without failing the parse.
								linksBuffer.add(new YoutubeVideo(watchUrl, url));
							} catch (MalformedURLException ignored) {
							}
						}
						if (url != null && url.length() > 0 && url.contains("player.vimeo.com")) {
							try {
								URL url2 = new URL(url);
								String[] patharray = url2.getPath().split("/");
								String vidId = patharray[patharray.length - 1];

								String watchUrl = "http://vimeo.com/" + vidId;
								linksBuffer.add(new VimeoVideo(watchUrl, url));
							} catch (MalformedURLException ignored) {
							}
						}
					}
				}

				if (inHighlight && "IMG".equalsIgnoreCase(localName)) {
					final String url = atts.getValue("src");
					try {
						if (url != null && url.length() > 0) {
							// Constructed only to validate the syntax. A URISyntaxException drops
							// the image, and width, height and alt may each be null.
							new URI(url);
							linksBuffer.add(new Image(url, atts.getValue("width"), atts.getValue("height"), atts.getValue("alt")));
						}
					} catch (URISyntaxException ignored) {
					}
				}

			} finally {
				if (ta != null) {
					// In finally, so the after-hook runs even on the early return for ignorable
					// elements.
					ta.afterStart(this, localName);
				}
			}

		}

		@Override
		public void endElement(final String uri, final String localName, final String arg2) throws SAXException {

			final TagAction ta = TAG_ACTIONS.get(localName);

			if (ta != null) {
				ta.beforeEnd(this, localName);
			}

			if (ta != null) {
				// For ignorable elements this decrements the depth, so text after the closing tag
				// is handled again.
				ta.afterEnd(this, localName);
			}

		}

		@Override
		public void characters(final char[] ch, int start, int length) throws SAXException {

			// The counter is pre-incremented and advanced before any early return, so the first
			// text event reads bit 1. Skipped and whitespace events still consume an index.
			boolean isContent = contentBitSet.get(++this.characterElementIdx);

			// whatever is inside an ignorable (number of) elements...
			if (this.inIgnorableElement != 0) {
				return;
			}

			// Non-content text that is empty or only whitespace returns before touching
			// inHighlight. Blank gaps between a content block and an image therefore do not break
			// the highlight.
			if (!isContent) {
				// only white spaces or content
				if (length == 0) {
					return;
				}
				boolean onlyWhiteSpace = true;
				for (int i = start; i < start + length; i++) {
					if (!Character.isWhitespace(ch[i])) {
						onlyWhiteSpace = false;
						break;
					}
				}
				if (onlyWhiteSpace) {
					return;
				}
			}

			// Any other text decides the state. Trace: content text sets it true, an IMG is
			// buffered, and the next content text flushes it. If non-content text comes first, the
			// image stays buffered until some later content text arrives.
			inHighlight = isContent;

			if (inHighlight) {
				linksHighlight.addAll(linksBuffer);
				linksBuffer.clear();
			}

		}

		@Override
		public void endDocument() throws SAXException {
			// nothing to do
		}

		@Override
		public void endPrefixMapping(final String prefix) throws SAXException {
			// nothing to do
		}

		@Override
		public void ignorableWhitespace(final char[] arg0, final int arg1, final int arg2) throws SAXException {
			// nothing to do
		}

		@Override
		public void processingInstruction(final String arg0, final String arg1) throws SAXException {
			// nothing to do
		}

		@Override
		public void setDocumentLocator(final Locator arg0) {
			// nothing to do
		}

		@Override
		public void skippedEntity(final String arg0) throws SAXException {
			// nothing to do
		}

		@Override
		public void startDocument() throws SAXException {
			// nothing to do
		}

		@Override
		public void startPrefixMapping(final String arg0, final String arg1) throws SAXException {
			// nothing to do
		}

	}

	private abstract static class TagAction {

		/** Invoked before the start tag is processed */
		void beforeStart(final Implementation instance, final String localName) {
			// do nothing
		}

		/** Invoked after the start tag is processed */
		void afterStart(final Implementation instance, final String localName) {
			// do nothing
		}

		/** Invoked before the end tag is processed */
		void beforeEnd(final Implementation instance, final String localName) {
			// do nothing
		}

		/** Invoked after the end tag is processed */
		void afterEnd(final Implementation instance, final String localName) {
			// do nothing
		}

	}

	/**
	 * The extractor must run before process(doc, ...), because the content mask is built from the
	 * blocks' isContent flags. Each parse gets its own InputSource from htmlDoc.
	 */
	public List<Media> process(URL url, BoilerpipeExtractor extractor) throws IOException, BoilerpipeProcessingException, SAXException {
		HTMLDocument htmlDoc = HTMLFetcher.fetch(url);

		TextDocument doc = new BoilerpipeSAXInput(htmlDoc.toInputSource()).getTextDocument();
		extractor.process(doc);

		return process(doc, htmlDoc.toInputSource());
	}

	/**
	 * Every failure, including parse and extraction errors, yields null rather than an empty list,
	 * so callers must check for null.
	 */
	public List<Media> process(String html, BoilerpipeExtractor extractor) {

		HTMLDocument htmlDoc = new HTMLDocument(html);
		List<Media> media = new ArrayList<Media>();

		try {
			TextDocument doc = new BoilerpipeSAXInput(htmlDoc.toInputSource()).getTextDocument();
			extractor.process(doc);

			media = process(doc, htmlDoc.toInputSource());
		} catch (Exception e) {
			return null;
		}

		return media;
	}

}
