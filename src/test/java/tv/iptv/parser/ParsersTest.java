/*
 * Runs the twelve API parsers over small JSON replies to check what they share: reading an error
 * object among unknown keys, returning null for the whole reply when a JSON null stands where a
 * value is read, and keeping defaults for absent keys. The remaining tests follow parsed values
 * through to the model getters the screens read. ALL and the replies array in
 * aJsonNullDropsTheReply are matched by index, so their order has to agree.
 */
package tv.iptv.parser;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.stream.JsonReader;

import tv.iptv.model.*;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private static JsonReader json(String text) {
        // Single quotes become double quotes so the JSON can be written inside Java strings
        // without escapes; as a result no test text can hold an apostrophe.
        return new JsonReader(new StringReader(text.replace('\'', '"')));
    }

    /**
     * A generic array cannot be created directly, so a raw Function array is filled and each
     * method reference is cast to give it a target type; GenresParser needs a lambda because its
     * parse is called on an instance.
     */
    @SuppressWarnings("unchecked")
    private static final Function<JsonReader, ApiResponse>[] ALL = new Function[] {
            (Function<JsonReader, ApiResponse>) ResponseParser::parse,
            (Function<JsonReader, ApiResponse>) ApiMessageParser::parse,
            (Function<JsonReader, ApiResponse>) SimpleMessageParser::parse,
            (Function<JsonReader, ApiResponse>) ChannelParser::parse,
            (Function<JsonReader, ApiResponse>) EpgParser::parse,
            (Function<JsonReader, ApiResponse>) ProgramListParser::parse,
            (Function<JsonReader, ApiResponse>) r -> new GenresParser().parse(r),
            (Function<JsonReader, ApiResponse>) GroupParser::parse,
            (Function<JsonReader, ApiResponse>) MessageParser::parse,
            (Function<JsonReader, ApiResponse>) StreamInfoParser::parse,
            (Function<JsonReader, ApiResponse>) FilmParser::parse,
            (Function<JsonReader, ApiResponse>) VodListParser::parse };

    @Test
    public void everyParserReadsTheErrorObject() {
        for (Function<JsonReader, ApiResponse> parser : ALL) {
            // The error object comes after a key holding a mixed array and carries an extra nested
            // key, so each parser has to skip unknown values both before and inside it.
            ApiResponse r = parser.apply(json("{'x':[1,{}],'error':{'message':'Session expired','code':12,'more':{}}}"));
            assertEquals(12, r.getError().getCode());
            assertEquals("Session expired", r.getError().getMessage());
        }
    }

    @Test
    public void aJsonNullDropsTheReply() {
        String[] replies = {"{'servertime':null}", "{'message':{'text':null}}", "{'message':null}", "{'url':null}",
                "{'epg':[{'cid':null}]}", "{'epg':[{'progname':null}]}", "{'genres':[{'name':null}]}",
                "{'groups':[{'channels':[{'id':1,'name':null}]}]}", "{'message':[{'title':null}]}",
                "{'sid':null}", "{'film':{'pass_protect':null}}", "{'rows':[{'id':1,'poster':null}]}"};
        // replies[i] belongs to ALL[i]: a new parser needs a reply at the same index. Passing the
        // reply as the assertion message shows which one failed.
        for (int i = 0; i < ALL.length; i++)
            assertNull(replies[i], ALL[i].apply(json(replies[i])));
    }

    @Test
    public void filmFieldsToleratePerFieldNulls() {
        // Inside a film a null field falls back to its default and the reply survives, unlike the
        // film-level pass_protect null above, which drops the whole reply; the key is read as
        // spelled, "lenght".
        Film film = FilmParser.parse(json("{'film':{'id':5,'name':null,'description':null,'lenght':null,"
                + "'videos':[{'id':null,'title':'Part 1'}]}}")).getFilm();
        assertEquals(5, film.getId());
        assertNull(film.getDescription());
        // A null video id reads as 0, while the video title reaches getName.
        assertEquals(0, film.getVideos().get(0).getId());
        assertEquals("Part 1", film.getVideos().get(0).getName());
        // A null videos value leaves the list null, not empty.
        assertNull(FilmParser.parse(json("{'film':{'videos':null}}")).getFilm().getVideos());
    }

    @Test
    public void absentKeysKeepTheirDefaults() {
        ApiResponse base = ResponseParser.parse(json("{}"));
        // An empty object gives 0 for both the server time and the messages count, and no error.
        assertEquals(0, base.getServerTime());
        assertEquals(0, base.getMessages());
        assertNull(base.getError());
        assertNull(ApiMessageParser.parse(json("{}")).getResult());
        assertNull(SimpleMessageParser.parse(json("{}")).getResult().getMessage());
        assertNull(ChannelParser.parse(json("{}")).getUrl());
        ChannelList epg = EpgParser.parse(json("{'epg':[{'cid':3}]}"));
        // Here a missing messages count reads as -1, unlike the 0 of the base response; FilmParser
        // and VodListParser below give -1 as well.
        assertEquals(-1, epg.getMessages());
        assertNull(epg.getChannels().get(0).getPrograms());
        assertNull(ProgramListParser.parse(json("{}")).getPrograms());
        assertNull(new GenresParser().parse(json("{}")).getGenres());
        MessagesResponse messages = MessageParser.parse(json("{}"));
        assertNull(messages.getMessageList());
        assertNull(messages.getCount());
        assertNull(StreamInfoParser.parse(json("{}")).getCatalog());
        assertEquals(-1, FilmParser.parse(json("{}")).getMessages());
        VodListResponse vod = VodListParser.parse(json("{}"));
        assertNull(vod.getItems());
        assertEquals(-1, vod.getMessages());
        // A group without a channels key keeps a null list, and a channel given only an id gets
        // 336 archive hours, no protection and no programme title.
        ChannelGroupList groups = GroupParser.parse(json("{'groups':[{'id':1},{'id':2,'channels':[{'id':42}]}]}"));
        assertNull(groups.getGroups().get(0).getChannels());
        Channel ch = groups.getGroups().get(1).getChannels().get(0);
        assertEquals(336, ch.getArchiveHours());
        assertFalse(ch.isProtected());
        assertNull(ch.getProgramTitle());
    }

    @Test
    public void valuesReachTheGettersTheScreensRead() {
        // The trailing unknown key holds a nested object with an array, which the channel parser
        // must skip.
        Channel ch = GroupParser.parse(json("{'messages':2,'groups':[{'id':7,'name':'News','channels':[{'id':42,"
                + "'channel_number':105,'name':'One','archive_hours':72,'timeshift':3,'protected':2,"
                + "'epg_progname':'Headlines','epg_start':1000,'epg_end':2000,'unknown':{'a':[1]}}]}]}"))
                .getGroups().get(0).getChannels().get(0);
        assertEquals(105, ch.getNumber());
        assertEquals("One", ch.getName());
        assertEquals(72, ch.getArchiveHours());
        assertEquals(3, ch.getTimeshift());
        // A protected value of 2 still reads as false.
        assertFalse(ch.isProtected());
        assertEquals("Headlines", ch.getProgramTitle());
        assertEquals(1000, ch.getStartTime());
        assertEquals(2000, ch.getEndTime());
        // The logo URL is built from the channel id alone, as /img/ico/<id>.png on some host.
        assertTrue(ch.getLogoUrl(), ch.getLogoUrl().matches("http://[^/]+/img/ico/42\\.png"));

        Program p = ProgramListParser.parse(json("{'epg':[{'ut_start':100,'ut_stop':200,'progname':'News','t_start':'10:00'}]}"))
                .getPrograms().get(0);
        assertEquals("News", p.getTitle());
        assertEquals(100, p.getStart());
        assertEquals(200, p.getEnd());
        // The channel's nested epg object becomes a programme list of one.
        ChannelEpg now = EpgParser.parse(json("{'epg':[{'cid':9,'epg':{'epg_start':5,'epg_end':6,'epg_progname':'Now'}}]}"))
                .getChannels().get(0);
        assertEquals(9, now.getChannelId());
        assertEquals("Now", now.getPrograms().get(0).getTitle());

        Video v = FilmParser.parse(json("{'film':{'id':5,'pass_protect':2,'videos':[{'id':51,'title':'Part 1','format':'HD',"
                + "'width':1920}]}}")).getFilm().getVideos().get(0);
        assertEquals(51, v.getId());
        // The video's "format" key is what getQuality returns.
        assertEquals("HD", v.getQuality());
        VodListResponse list = VodListParser.parse(json("{'total':31,'page':2,'rows':[{'id':8,'name':'Film','name_orig':'Orig',"
                + "'poster':'p.jpg','rate_imdb':7.5,'year':2010,'pass_protect':1}]}"));
        assertEquals(31, list.getTotal());
        assertEquals(2, list.getPage());
        VodItem item = list.getItems().get(0);
        assertEquals("Orig", item.getOriginalName());
        assertEquals("p.jpg", item.getPosterUrl());
        // The numeric rate_imdb and year come back as strings.
        assertEquals("7.5", item.getImdbRating());
        assertEquals("2010", item.getYear());

        MessagesResponse m = MessageParser.parse(json("{'count':{'all':3,'new':1},'message':[{'id':77,'title':'Hi','body':'Text'}]}"));
        assertEquals(1, m.getCount().getNew());
        assertEquals(77, m.getMessageList().get(0).getId());
        assertEquals("Text", m.getMessageList().get(0).getBody());
        assertEquals("Saved", ApiMessageParser.parse(json("{'message':{'text':'Saved','code':1}}")).getResult().getMessage());

        // Besides the session object, the parser stores sid_name and sid in UserSession's static
        // session parameters, so they stay visible outside this reply.
        UserSession s = StreamInfoParser.parse(json("{'sid_name':'SID','sid':'abc','servertime':1700000000,'settings':{"
                + "'stream_server':{'value':'10.0.0.2','list':[{'ip':'10.0.0.1','descr':'East'},{'ip':'10.0.0.2','descr':'West'}]},"
                + "'bitrate':{'value':'1500','list':['900','1500']}}}"));
        assertEquals("SID", s.getSidName());
        assertEquals("abc", s.getSid());
        assertEquals(1700000000L, s.getServerTime());
        assertEquals("SID", UserSession.getSessionParams().get("sid_name"));
        assertEquals("abc", UserSession.getSessionParams().get("sid"));
        // Stream server entries are objects whose ip becomes the value and descr the name, while
        // bitrate entries are plain strings; the vod setting is absent and its response stays
        // null.
        ChannelOptions servers = s.getCatalog().getProgramResponse().getOptions();
        assertEquals("10.0.0.2", servers.getCurrent());
        assertEquals("West", servers.getValues()[1].getName());
        assertEquals("10.0.0.1", servers.getValues()[0].getValue());
        assertArrayEquals(new String[] {"900", "1500"}, s.getCatalog().getPlaylistResponse().getOptions().getValues());
        assertNull(s.getCatalog().getVodResponse());
    }
}
