/*
 * Exercises the text helpers of ScriptUtils: CSV splitting with named delimiters and quote
 * characters, quoting and separated strings, reading with an encoding, HTML and wiki escaping,
 * date formats, conversion-context reads, anchors, at-string translation and XSS checks. Tests
 * inherit page, settings, users and the info builder from PageHost, which makes a MacroInfo from
 * name-value pairs. Most assertions trace one input through one helper to its exact output.
 */
package org.ellaria.confluence.scriptutil;

import static org.ellaria.confluence.scriptutil.ScriptUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.*;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.pluginsettings.MapPluginSettingsFactory;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptUtilsTextTest extends PageHost {

    @Test
    void readsCsvFromTheMacroBody() throws Exception {
        MacroInfo info = info("delimiter", "pipe");
        // With pipe as the delimiter name, the quoted field keeps its inner bar, d keeps its
        // trailing newline, and the newline before the last bar yields an empty field ahead of e.
        assertEquals(List.of("a", "b|c", "d\n", "", "e"), csvDataAsList("a|\"b|c\"|d\n|e",
                info.getMacroParams().getString("delimiter", ","), DOUBLE_QUOTE, NEW_LINE));
    }

    @Test
    void splitsAndQuotes() throws Exception {
        // Spaces around a quoted field are dropped, so the single-quoted b,c is read as one value.
        assertEquals(List.of("a", "b,c", "d"), csvDataAsList("a, 'b,c' ,d", ",", '\'', '\n'));
        assertEquals(List.of("a", "b c"), csvDataAsList("a\t\"b c\"", "tab", '"', '\n'));
        // The names tab, blank and whitespace, a literal space, and a delimiter wrapped in single
        // quotes are all accepted; a run of blanks, or of tabs mixed with spaces, counts as one
        // separator.
        assertEquals(List.of("a", "b"), csvDataAsList("a   b", "blank", '"', '\n'));
        assertEquals(List.of("a", "b"), csvDataAsList("a   b", new String(" "), '"', '\n'));
        assertEquals(List.of("a", "b"), csvDataAsList("a \t b", "whitespace", '"', '\n'));
        assertEquals(List.of("a", "b"), csvDataAsList("a;b", "';'", '\'', '\n'));
        // quoteString doubles an inner quote and wraps the value; stripQuotes reverses that, but
        // returns a value with an undoubled inner quote unchanged.
        assertEquals("'a''b'", quoteString("a'b", '\''));
        assertEquals("a'b", stripQuotes("'a''b'", '\''));
        assertEquals("'a'b'", stripQuotes("'a'b'", '\''));
        assertEquals("a;b", toSeparatedString(List.of("a", "b"), ";"));
        assertEquals("\"a\";\"b\"", toSeparatedString(List.of("a", "b"), ";", '"'));
        assertEquals(List.of("a", "b"), fromSeparatedString("\"a\", b", ",", '"'));
        assertTrue(findInSeparatedString("b", "a,b", ",", '"'));
        // getMap splits entries on bars and names on the equals sign: names are trimmed and
        // lower-cased, @base_url@ is replaced by the host's base URL, an entry without equals gets
        // an empty value, and an entry with an empty name is dropped.
        assertEquals(Map.of("a", "http://h/x", "b", "2", "c", ""), getMap("A=@base_url@/x| b = 2|c|=d"));
        // Lone carriage returns become line breaks, while a CRLF pair is left as it is.
        assertArrayEquals(new String[] {"a", "b", "c"}, getLines(convertMacLineEnding("a\rb\rc")));
        assertEquals("a\r\nb", convertMacLineEnding("a\r\nb"));
    }

    @Test
    void readsWithEncodings(@TempDir File dir) throws Exception {
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', (byte) 0xC3, (byte) 0xA9};
        // Stream and file reading give the same text from the same bytes, and both UTF-8 and utf8
        // are accepted as names; an unknown name is reported with the trailing space kept in the
        // message.
        assertEquals("h\u00e9", getStreamAsString(new ByteArrayInputStream(bom), "UTF-8"));
        File file = new File(dir, "f.txt");
        Files.write(file.toPath(), bom);
        assertEquals("h\u00e9", getFileAsString(file, "utf8"));
        assertEquals("Invalid encoding: nope. ", assertThrows(MacroExecutionException.class,
                () -> getStreamAsString(new ByteArrayInputStream(bom), "nope")).getMessage());
    }

    @Test
    void escapesAndStrips() throws Exception {
        // Known entities, including the numeric apostrophe, are decoded, while the unknown &x; is
        // left as it is.
        assertEquals("<a> & '\" &x;", htmlDecode("&lt;a&gt; &amp; &#39;&quot; &x;"));
        assertEquals("a&amp;b", xmlEncodeAmpersand("a&b"));
        assertEquals("a&b", xmlDecodeAmpersand("a&amp;b"));
        assertEquals("a\\.b\\*\\(", escapeRegex("a.b*("));
        // A single wrapping paragraph is stripped after trimming; with two paragraphs the input
        // comes back untouched.
        assertEquals("a", stripFirstParagraphTags(" <p>a</p> "));
        assertEquals("<p>a</p><p>b</p>", stripFirstParagraphTags("<p>a</p><p>b</p>"));
        String page = "<html lang=\"en\"><head><title>t</title></head><body>b</body></html>";
        // With false, the html, head and body wrappers and the title with its text are removed;
        // with true, the title element is kept.
        assertEquals("b", removeSpecificHtmlTags(page, false));
        assertEquals("<title>t</title>b", removeSpecificHtmlTags(page, true));
        assertEquals("a\\|\\[b\\]\\{c\\}\\*\\#\\~\\!", ensureWikiValue("a|[b]{c}*#~!"));
        assertEquals("", ensureWikiValue(null));
        // With escaping on, a blank value becomes NBSP, angle brackets are escaped and newlines
        // become br tags; with escaping off, the markup is kept but the newline is still
        // converted.
        assertEquals(NBSP, handleHtmlValue(" ", true));
        assertEquals("&lt;a&gt;<br/>b", handleHtmlValue("<a>\nb", true));
        assertEquals("<a><br/>b", handleHtmlValue("<a>\nb", false));
        // Each type becomes a single-quoted upper-case entry: s gives S, an empty entry defaults
        // to S, the date type keeps its pattern, and the double-quoted part is unwrapped and
        // HTML-escaped.
        assertEquals("['S', 'FFMM/dd/yyyy', 'S', 'Ia&lt;b']", generateColumnTypesString("s,FFMM/dd/yyyy,,I\"a<b\""));
    }

    @Test
    void formatsDatesAndZones() throws Exception {
        // A blank pattern falls back to the default, a given pattern wins over the default, and a
        // pattern that fails to parse raises a MacroExecutionException.
        assertEquals("yyyy", ((java.text.SimpleDateFormat) getDateFormat(" ", "yyyy")).toPattern());
        assertEquals("MM", ((java.text.SimpleDateFormat) getDateFormat("MM", "yyyy")).toPattern());
        assertTrue(assertThrows(MacroExecutionException.class, () -> getDateFormat("bad", ""))
                .getMessage().startsWith("Invalid dateFormat pattern."));
        // Offsets are given in decimal hours: +05:30 is 330 minutes, or 5.5, and a whole offset
        // drops the fraction, so -02:00 gives -2.
        assertEquals("5.5", getTimeZoneOffsetHours(TimeZone.getInstance("GMT+05:30")));
        assertEquals("-2", getTimeZoneOffsetHours(TimeZone.getInstance("GMT-02:00")));
    }

    @Test
    void readsTheConversionContext() {
        MacroInfo info = info();
        ConversionContext context = info.getConversionContext();
        // getUniqueId counts calls per key for the same info, so two calls with k give 1 and then
        // 2.
        assertEquals("1", getUniqueId("k", info));
        assertEquals("2", getUniqueId("k", info));
        assertFalse(isMobile(info) || isPreview(info));
        // Mobile is read from the output-device-type property and preview from the output type, so
        // setting both turns both checks true.
        context.setProperty("output-device-type", "mobile");
        context.setOutputType("preview");
        assertTrue(isMobile(info) && isPreview(info));
        assertNull(getCachePsuedoRequestParameters(info));
        context.setProperty("org.ellaria.confluence.cache.request_parameters", "a=1");
        assertEquals("a=1", getCachePsuedoRequestParameters(info));
        // A property that is not a string is not returned as pseudo request parameters.
        context.setProperty("p", 5);
        assertNull(getPsuedoRequestParameters(info, "p"));
        // The anchor joins the page title and the heading with spaces removed and the rest
        // URL-encoded, so the plus becomes %2B; a page without a title uses the space key, and an
        // empty heading gives an empty anchor.
        assertEquals("Home-My%2BHead", generateAnchor(new PageContext(page), " My+ Head"));
        assertEquals("DOC-a", generateAnchor(new PageContext(new Page(page.getSpace(), null)), "a"));
        assertEquals("", generateAnchor(new PageContext(page), ""));
    }

    @Test
    void translatesAtStrings() {
        ScriptMacro macro = new TestMacro(settings, new BootstrapManager(), new PageTemplateManager(),
                new SpaceManager(), new PageManager(), new PermissionManager(), new AttachmentManager(),
                new LocaleManager(), new I18NBeanFactory(), new XhtmlContent(), new MapPluginSettingsFactory(),
                users, new ClusterManager());
        // Strings starting with @ are looked up as i18n keys, falling back to the given default
        // when no text is found; a bare @ is kept, and null gives an empty string.
        assertEquals("Manage license", macro.getStringOrTranlation("@galdalin.license.manage.link.label"));
        assertEquals("d", macro.getStringOrTranlation("@default", "d"));
        assertEquals("@", macro.getStringOrTranlation("@"));
        assertEquals("", macro.getStringOrTranlation(null));
    }

    @Test
    void findsXssAndHidesSecrets() {
        // Each sample carries one kind of script vector: a script tag, an event handler, a
        // javascript link, an img or object source, or a background image; each must be flagged.
        for (String bad : new String[] {"<script>x</script>", "<b onclick=x>", "<a href='javascript:x'>",
                "<img src=x>", "<object data=x>", "<p style='background-image:url(x)'>", "<p background=x>"})
            assertTrue(isXssTagsExists(bad), bad);
        assertFalse(isXssTagsExists("<b class=c>ok</b>") || isXssTagsExists(null));
        assertTrue(hasXssContent("<p><script>x</script></p>"));
        assertFalse(hasXssContent("<p style=\"a\" class=\"c\">x</p>") || hasXssContent(""));
        // Cleaning drops the event attribute and the script element, and quotes the attribute that
        // remains.
        assertEquals("<b class=\"c\">x</b>", cleanXssInHtml("<b class=c onclick=y>x</b><script>y</script>"));
        Map<String, Object> source = new HashMap<>(Map.of("Password", "p", "user", "u", "token", ""));
        // Keys match ignoring case, so Password is masked; an empty value stays empty, and a null
        // map gives null.
        Map<String, Object> hidden = hideSensitiveData(source, Map.of("password", "***", "token", "***"));
        assertEquals(List.of("***", "u", ""), List.of(hidden.get("Password"), hidden.get("user"), hidden.get("token")));
        assertNull(hideSensitiveData(null, Map.of("a", "b")));
    }
}
