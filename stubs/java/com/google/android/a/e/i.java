package com.google.android.a.e;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Stand-in for the old ExoPlayer 1.x DASH manifest parser (shortened name), kept small: it reads
 * the MPD's duration and the BaseURL of each Representation (resolved through the BaseURLs of the
 * MPD, Period and AdaptationSet), audio ones apart, text ones left out.
 */
public class i implements com.google.android.a.i.g.Parser<h> {

    private static final Pattern DURATION = Pattern.compile("T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?$");

    @Override
    public h parse(InputStream in) throws IOException {
        Element mpd;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            mpd = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Bad DASH manifest", e);
        }
        if (!"MPD".equals(mpd.getLocalName()))
            throw new IOException("Not a DASH manifest: " + mpd.getLocalName());
        List<String> streams = new ArrayList<String>();
        List<String> audioStreams = new ArrayList<String>();
        walk(mpd, "", "", streams, audioStreams);
        return new e(streams, audioStreams, durationMs(mpd.getAttribute("mediaPresentationDuration")));
    }

    private static void walk(Element element, String base, String kind, List<String> streams, List<String> audioStreams) {
        kind += " " + element.getAttribute("contentType") + " " + element.getAttribute("mimeType");
        String baseUrl = null;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element && "BaseURL".equals(child.getLocalName()))
                baseUrl = child.getTextContent().trim();
        if (baseUrl != null)
            base = base.isEmpty() ? baseUrl : URI.create(base).resolve(baseUrl).toString();
        if ("Representation".equals(element.getLocalName())) {
            // A Representation without its own BaseURL child, for example one using
            // SegmentTemplate, is dropped here, unlike the library parser, which builds its
            // segments.
            if (baseUrl != null && !kind.contains("text"))
                (kind.contains("audio") ? audioStreams : streams).add(base);
            return;
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element && child.getLocalName().matches("Period|AdaptationSet|Representation"))
                walk((Element) child, base, kind, streams, audioStreams);
    }

    /**
     * Days, months or years before T are ignored here, unlike the library, which counts them.
     */
    private static long durationMs(String duration) {
        Matcher matcher = DURATION.matcher(duration);
        if (duration.isEmpty() || !matcher.find())
            return -1;
        double seconds = 0;
        for (int group = 1; group <= 3; group++)
            if (matcher.group(group) != null)
                seconds += Double.parseDouble(matcher.group(group)) * (group == 1 ? 3600 : group == 2 ? 60 : 1);
        return Math.round(seconds * 1000);
    }
}
