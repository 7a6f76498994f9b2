/*
 * Tests how the macro loads data named by a parameter. The tested forms are "#name" from the
 * script folder, a global template name, "SPACE:template", "^file" on the current page,
 * "SPACE:Page^file", and "#" followed by a URL fetched over HTTP. Alongside them the tests cover
 * the refusals, page and attachment lookup, and existence checks. Each test builds a fresh
 * ScriptHost with f.txt attached to Page and h.txt attached to Home, and closes it afterwards.
 */
package org.ellaria.confluence.scriptutil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.ellaria.confluence.scriptutil.ScriptHost.refusal;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptMacroDataTest {
    /**
     * The loopback server sends "café" in ISO-8859-1, so this encoding is what makes it decode
     * correctly.
     */
    static final String ISO = "ISO-8859-1";
    @TempDir Path home;
    ScriptHost host;
    ScriptHost.Macro macro;
    ScriptHost.Job fromUrl = i -> macro.getDataAllowUrl(bean(i));
    ScriptHost.Job fromUrlOldForm = i -> macro.getDataAllowUrl(i, null, "data", false, host.pluginSettings, "wl");
    ScriptHost.Job viaProxy = i -> macro.getDataAllowUrlWithJVMProxy(bean(i), new I18nResolver());

    @BeforeEach
    void host() throws Exception {
        host = new ScriptHost(home);
        macro = host.macro;
        host.attachments.addAttachment(host.page, "f.txt", "text/plain", "F".getBytes(UTF_8));
        host.attachments.addAttachment(host.home, "h.txt", "text/plain", "H".getBytes(UTF_8));
    }

    @AfterEach
    void close() {
        host.close();
    }

    /**
     * getData reads the "data" macro parameter, so the value tried is passed under that name.
     */
    String data(String value) throws MacroExecutionException {
        return host.run(i -> macro.getData(i, null, "data"), "data", value);
    }

    /**
     * The bean's whitelist key "wl" and blacklist key "bl" are the keys the tests switch with
     * host.set.
     */
    ScriptLibCommonBean bean(MacroInfo info) {
        ScriptLibCommonBean bean = new ScriptLibCommonBean();
        bean.setMacroInfo(info);
        bean.setParameterName("data");
        bean.setPluginSettingsFactory(host.pluginSettings);
        bean.setConfigKey("wl");
        bean.setBlacklistConfigKey("bl");
        return bean;
    }

    /**
     * Wraps the body in a storage-format macro with a plain-text body. The tests show that the
     * body comes back as the data, for both "code" and "noformat".
     */
    static PageTemplate template(String name, String macro, String body) {
        return new PageTemplate(name, "<ac:structured-macro ac:name=\"" + macro + "\"><ac:plain-text-body>" + body
                + "</ac:plain-text-body></ac:structured-macro>");
    }

    @Test
    void loadsDataFromScriptFileTemplateAttachmentAndUrl() throws Exception {
        host.templates.addGlobalPageTemplate(template("T", "code", "G"));
        // "#a" finds script/a.txt because the macro adds ".txt" to a name without an extension.
        assertEquals("A", data("#a"));
        // A bare name with no prefix is looked up as a global template.
        assertEquals("G", data("T"));
        // "^f.txt" names an attachment on the current page, Page.
        assertEquals("F", data("^f.txt"));
        assertEquals("café", host.run(fromUrl, "data", "#" + host.serve() + "/x", "encoding", ISO));
    }

    @Test
    void loadsEachKindOfSource() throws Exception {
        host.templates.addPageTemplate(host.space, template("S", "noformat", "S1"));
        assertEquals("A", data("#a.txt"));
        assertEquals("S1", data("DOC:S"));
        // "DOC:Home^h.txt" names a page by space and title, then the attachment after "^".
        assertEquals("H", data("DOC:Home^h.txt"));
        String url = "#" + host.serve() + "/x";
        assertEquals("café", host.run(fromUrlOldForm, "data", url, "encoding", ISO));
        assertEquals("café", host.run(viaProxy, "data", url));
    }

    @Test
    void refusesPathsOutsideTheScriptFolderMissingFilesAndRefusedUrls() throws Exception {
        // A "#" path that climbs out of the script folder is refused by its exact message.
        assertEquals("The file name ../a.txt is not allowed: it must stay inside the script folder.",
                refusal(() -> data("#../a.txt")));
        assertEquals("File not found: nope", refusal(() -> data("#nope")));
        assertEquals("Global template not found: X", refusal(() -> data("X")));
        assertEquals("Template X not found in space DOC.", refusal(() -> data("DOC:X")));

        String url = "#" + host.serve() + "/x";
        // With the "bl" switch on, both URL forms are refused, and the null headers show that no
        // request reached the server.
        host.set("bl", "on");
        assertEquals("Error loading data from " + url.substring(1), refusal(() -> host.run(fromUrl, "data", url)));
        refusal(() -> host.run(viaProxy, "data", url));
        assertNull(host.headers);

        host.set("bl", "off");
        host.set("wl", "on");
        // With "wl" on and an OutboundWhitelist registered, the URL is refused as not allowed, and
        // again nothing is sent.
        ContainerManager.registerComponent("outboundWhitelist", new OutboundWhitelist());
        assertTrue(refusal(() -> host.run(fromUrl, "data", url)).contains("not from an allowed source"));
        refusal(() -> host.run(fromUrlOldForm, "data", url));
        assertNull(host.headers);
    }

    @Test
    void findsPagesAndAttachments() throws Exception {
        // "@home" resolves to the space's home page.
        assertEquals("Page Home h.txt", host.run(i -> macro.getPage("DOC:Page", host.context).getTitle() + " "
                + macro.getPage("@home", host.context).getTitle() + " "
                + macro.getAttachment("DOC:Home^h.txt", host.context).getFileName()));
    }

    @Test
    void resolvesSpecialPagesAndRefusesMissingOrHiddenOnes() throws Exception {
        // A bare title is searched in the current page's space. @self gives the current page and
        // @parent gives Home.
        assertSame(host.page, macro.getPage("Page", host.context));
        assertSame(host.page, macro.getPage("@self", host.context));
        assertSame(host.home, macro.getPageWithSpecialValueHandling("@parent", host.context, null));
        // In this form a missing page comes back as null instead of a refusal.
        assertNull(macro.getPageWithSpecialValueHandling("Nope", host.context, "DOC", true));
        assertEquals("F", new String(macro.getAttachmentAsStream("^f.txt", host.context).readAllBytes(), UTF_8));
        // The download URL is built from the base URL, the page id and the file name.
        assertEquals("http://localhost:8090/confluence/download/attachments/" + host.page.getId() + "/f.txt",
                macro.getAttachmentUrl(macro.getAttachment("^f.txt", host.context)));

        assertEquals("Space not found: NO", refusal(() -> macro.getPage("NO:x", host.context)));
        assertEquals("Page Nope not found in space DOC.", refusal(() -> macro.getPage("Nope", host.context)));
        assertEquals("Attachment g not found on page Page in space DOC.",
                refusal(() -> macro.getAttachment("^g", host.context)));
        assertEquals("Attachment g not found on page Home in space DOC.",
                refusal(() -> macro.getAttachmentAsStream("DOC:Home^g", host.context)));
        assertEquals("Not an attachment expression (page^file): x", refusal(() -> macro.getAttachment("x", host.context)));
        // Once permission checks fail, both attachment lookups refuse with a message naming the
        // page and the space.
        host.permissions.setPermitted(false);
        String hidden = "You are not authorized to view page Home in space DOC.";
        assertEquals(hidden, refusal(() -> macro.getAttachment("DOC:Home^h.txt", host.context)));
        assertEquals(hidden, refusal(() -> macro.getAttachmentAsStream("DOC:Home^h.txt", host.context)));
    }

    @Test
    void tellsWhetherAFileOrAttachmentExists() throws Exception {
        // out.txt sits in the home folder, outside the script folder.
        Files.writeString(home.resolve("out.txt"), "O");
        assertTrue(macro.doesFileExist("a.txt"));
        assertTrue(macro.doesFileExist("^f.txt"));
        assertTrue(macro.doesFileExist("DOC:Home^h.txt"));
        // A path that leaves the script folder yields false rather than an exception, even though
        // the file exists.
        assertFalse(macro.doesFileExist("../out.txt"));
        // A missing page or attachment also yields false.
        assertFalse(macro.doesFileExist("DOC:Nope^h.txt"));
        assertFalse(macro.doesFileExist("^g"));
    }
}
