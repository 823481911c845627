/*
 * Static helpers turn an M3U line into a map of its key="value" attributes, plus the duration and
 * title of an #EXTINF line. An instance holds the one entry being read until flush passes it to a
 * ParseListener. getInstance returns a new parser on each call, so each read keeps its own pending
 * entry.
 */
package com.dorlerel.iptv.parser;

import com.dorlerel.iptv.models.ChannelInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The line rules of an M3U playlist. The reading loop lives in MainActivity.PlaylistLoadTask; an
 * instance only holds the entry that is being read.
 */
public class M3uParser {

    /**
     * A key is a run without blanks, '=', quotes or commas, and a value ends at its first inner
     * quote.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=\",]+)=\"([^\"]*)\"");

    public ChannelInfo currentChannel;

    public static M3uParser getInstance() {
        return new M3uParser();
    }

    public static String normalize(String line) {
        return line == null ? null : line.trim();
    }

    /**
     * Reads the key="value" pairs of a line. The text of an #EXTINF line starts with the duration
     * ("duration") and ends with the title after the last comma outside quotes ("channel_name").
     */
    public static Map<String, String> parseAttributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        boolean quoted = false;
        int lastComma = -1;
        // Quotes toggle a flag so that commas inside values are skipped. In -1 tvg-name="A, B"
        // group-title="N",Canal 1 the last counted comma is the one before Canal 1, which becomes
        // channel_name, and duration is "-1". An unbalanced quote hides every later comma.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                lastComma = i;
            }
        }
        if (lastComma >= 0) {
            attributes.put("channel_name", text.substring(lastComma + 1).trim());
            text = text.substring(0, lastComma);
        }
        // Splits on one blank. A line starting with a blank gives an empty first token and no
        // duration, and a first token containing '=' is an attribute. Pairs are read afterwards,
        // so a key literally named duration or channel_name overwrites the derived value.
        String first = text.split("\\s", 2)[0];
        if (!first.isEmpty() && !first.contains("=")) {
            attributes.put("duration", first);
        }
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            attributes.put(m.group(1), m.group(2));
        }
        return attributes;
    }

    public static String getValue(Map<String, String> attributes, String key) {
        return attributes.get(key);
    }

    /**
     * A null or non-numeric value gives -1, the same as a parsed "-1".
     */
    public static int parseDuration(String duration) {
        try {
            return Integer.parseInt(duration);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Hands the pending entry to the listener once and clears it.
     */
    public void flush(ParseListener listener) {
        if (currentChannel != null) {
            listener.onChannel(currentChannel);
            currentChannel = null;
        }
    }
}
