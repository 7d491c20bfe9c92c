/*
 * Builds a video info query string with two streams, itag 22 and 17, in fmt_list and
 * url_encoded_fmt_stream_map, and checks which stream URL YoutubeUtils.findStreamUrl returns.
 */
package com.alvovan.lib.utils.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.net.URLEncoder;

/** Which stream of a video info page YoutubeUtils plays. */
public class YoutubeStreamTest {

    @Test
    public void streamOfTheWantedFormatOrTheBestLowerOne() throws Exception {
        // Each stream URL is encoded twice, once in its entry and again with the whole map, so the
        // query inside the hd URL must come back intact.
        String info = "status=ok&fmt_list=" + enc("22/1280x720/9/0/115,17/176x144/99/1/0")
                + "&url_encoded_fmt_stream_map=" + enc("itag=22&url=" + enc("http://v.example/hd?a=1&b=2")
                + ",itag=17&url=" + enc("http://v.example/low"));
        assertEquals("http://v.example/hd?a=1&b=2", YoutubeUtils.findStreamUrl(info, "22", true));
        // Format 18 is not listed: with true, the lower itag 17 is returned; with false, the
        // result is null.
        assertEquals("http://v.example/low", YoutubeUtils.findStreamUrl(info, "18", true));
        assertNull(YoutubeUtils.findStreamUrl(info, "18", false));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
