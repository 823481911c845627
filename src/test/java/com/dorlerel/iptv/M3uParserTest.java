/*
 * Pins M3uParser's line rules: how an #EXTINF attribute string splits into a duration, quoted
 * attributes and a trailing title, and how durations and raw lines are cleaned.
 */
package com.dorlerel.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorlerel.iptv.parser.M3uParser;

import java.util.Map;

import org.junit.Test;

/** The line rules that PlaylistLoadTask rests on. */
public class M3uParserTest {

    @Test
    public void extinfAttributesDurationAndTitle() {
        // The comma inside quotes stays in tvg-name, and the title is the trimmed text after the
        // last unquoted comma, so ",Canal, Um " gives Um rather than "Canal, Um".
        Map<String, String> a = M3uParser.parseAttributes("-1 tvg-name=\"a,b\" group-title=\"News\",Canal, Um ");
        assertEquals("-1", M3uParser.getValue(a, "duration"));
        assertEquals("Um", M3uParser.getValue(a, "channel_name"));
        assertEquals("a,b", M3uParser.getValue(a, "tvg-name"));
        assertEquals("News", M3uParser.getValue(a, "group-title"));
        // A string with no leading number yields no duration key at all, so getValue gives null.
        assertNull(M3uParser.getValue(M3uParser.parseAttributes("name=\"Minha\""), "duration"));
    }

    @Test
    public void durationAndNormalizeEdges() {
        assertEquals(120, M3uParser.parseDuration("120"));
        assertEquals(-1, M3uParser.parseDuration("abc"));
        assertEquals(-1, M3uParser.parseDuration(null));
        assertNull(M3uParser.normalize(null));
        assertEquals("#EXTM3U", M3uParser.normalize("  #EXTM3U \t"));
    }
}
