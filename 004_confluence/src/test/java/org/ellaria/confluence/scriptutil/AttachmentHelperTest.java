/*
 * Tests AttachmentHelper, which resolves an attachment expression to a page and a file name,
 * stores bytes or images as attachment versions, and renders the stored file as HTML. Each test
 * builds a helper through init, which wraps parameter pairs in a MacroInfo bound to page Home and
 * calls initialize. The managers held in fields are passed to the helper and also read by the
 * assertions, so anything the helper saves can be fetched back directly. After each test the most
 * recent MacroInfo is closed and the container registry is emptied.
 */
package org.ellaria.confluence.scriptutil;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AttachmentHelperTest {

    final SpaceManager spaces = new SpaceManager();
    final PageManager pages = new PageManager();
    final AttachmentManager files = new AttachmentManager();
    final PermissionManager perms = new PermissionManager();
    final ThumbnailManager thumbs = new ThumbnailManager();
    /**
     * Home gets id 1 and Run gets id 2; the id 1 appears in the download paths asserted below,
     * such as /download/attachments/1/chart.png.
     */
    final Page home = page("DOC", "Home", 1);
    final Page ops = page("OPS", "Run", 2);
    /**
     * Set by every init call and closed by clear, so it always refers to the helper built last in
     * the test.
     */
    MacroInfo info;

    /**
     * Creates a space whose key and name are both the given string, puts the page and space into
     * the shared managers, and registers the permission manager in the container on each call.
     */
    Page page(String space, String title, long id) {
        Page page = new Page(new Space(space, space), title);
        page.setId(id);
        spaces.addSpace(page.getSpace());
        pages.addPage(page);
        ContainerManager.registerComponent("permissionManager", perms);
        return page;
    }

    /**
     * Reads params as alternating key and value, so an odd count fails at params[i + 1]; "my" is
     * the prefix of the error keys, which is why failures read my.error.
     */
    AttachmentHelper init(String expression, String... params) throws MacroExecutionException {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        // The context page is always home, so expressions without a page part resolve against
        // Home.
        info = new MacroInfo(map, "", new ConversionContext(new PageContext(home)));
        AttachmentHelper helper = new AttachmentHelper(expression, "my", new I18NBean(Locale.ROOT), new SettingsManager(),
                spaces, pages, perms, files, thumbs);
        helper.initialize(info);
        return helper;
    }

    @AfterEach
    void clear() {
        info.close();
        ContainerManager.clearComponents();
    }

    @Test
    void exportsAnImageToAnAttachmentAndShowsIt() throws Exception {
        AttachmentHelper helper = init("chart.png");
        // A new file name with no attachmentversion parameter does not reuse an existing
        // attachment.
        assertFalse(helper.useExistingAttachment());
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        Attachment saved = helper.createImageAttachment(info, image, "png");

        assertEquals("image/png", saved.getContentType());
        // Decodes the stored bytes again; a width of 3 shows the image itself was written, not
        // only a record.
        assertEquals(3, ImageIO.read(files.getAttachmentData(files.getAttachment(home, "chart.png"))).getWidth());
        String base = "http://localhost:8090/confluence";
        // With thumbnails enabled, the link goes to the full download under the base URL, while
        // the thumbnail src has no base URL and a fixed 200 by 200 size.
        assertEquals("<span class=\"image-wrap\"><a class=\"confluence-thumbnail-link\" href=\"" + base
                + "/download/attachments/1/chart.png\"><img src=\"/download/thumbnails/1/chart.png\" width=\"200\" height=\"200\"></a></span>",
                helper.getAttachmentHtml(true, "", ""));
        // With thumbnails off, the given map markup is placed before img, the src points at
        // version 1 of the download, and the extra attributes are trimmed with & escaped to &amp;.
        thumbs.setThumbnailsEnabled(false);
        assertEquals("<span class=\"image-wrap\"><map/><img src=\"" + base + "/download/attachments/1/chart.png?version=1\" alt=\"a&amp;b\"/></span>",
                helper.getAttachmentHtml(true, "<map/>", " alt=\"a&b\" "));
    }

    @Test
    void resolvesAttachmentExpressions() throws Exception {
        // Bare name, leading caret, title^name and space:title^name; only the last form reaches
        // another space, so it resolves to ops.
        for (String expression : new String[] {"f.txt", "^f.txt", "Home^f.txt", "OPS:Run^f.txt"}) {
            AttachmentHelper helper = init(expression);
            assertEquals("f.txt", helper.getAttachmentName(info));
            assertSame(expression.startsWith("OPS") ? ops : home, helper.getPage());
        }
        // A space prefix without a caret is not an attachment expression and init throws.
        assertEquals("my.error.not-attachment-expression",
                assertThrows(MacroExecutionException.class, () -> init("DOC:f.txt")).getMessage());
        assertEquals("my.error.page-not-found",
                assertThrows(MacroExecutionException.class, () -> init("OPS:Nope^f.txt")).getMessage());
        assertEquals("my.error.space-not-found",
                assertThrows(MacroExecutionException.class, () -> init("NO:Run^f.txt")).getMessage());
        // Without permission, the name comes back as null instead of an exception.
        perms.setPermitted(false);
        assertNull(init("f.txt").getAttachmentName(info));
    }

    @Test
    void keepsReplacesOrAddsVersionsWithinTheLimit() throws Exception {
        Attachment first = files.addAttachment(home, "d.txt", "text/plain", "1".getBytes());
        // keep makes the helper report reuse and hand back the very instance stored as version 1.
        AttachmentHelper keep = init("d.txt", "attachmentversion", "keep");
        assertTrue(keep.useExistingAttachment());
        assertSame(first, keep.getAttachment());

        init("d.txt").createAttachment(info, "2".getBytes(), "text/plain");
        // Version 3 is added, and with a limit of 1 only one earlier version remains instead of
        // the two written so far.
        Attachment third = init("d.txt", "attachmentLimit", "1").createAttachment(info, "3".getBytes(), "text/plain");
        assertEquals(3, third.getVersion());
        assertEquals(1, files.getPreviousVersions(third).size());

        // replace starts again at version 1, and the stored content is now "4".
        Attachment replaced = init("d.txt", "attachmentversion", "replace").createAttachment(info, "4".getBytes(), "text/plain");
        assertEquals(1, replaced.getVersion());
        assertEquals("4", new String(files.getAttachmentData(files.getAttachment(home, "d.txt")).readAllBytes()));

        // A limit that is not a number fails with a plain English message, not a my.error key.
        MacroExecutionException e = assertThrows(MacroExecutionException.class,
                () -> init("d.txt", "attachmentLimit", "x").createAttachment(info, new byte[1], "text/plain"));
        assertTrue(e.getMessage().startsWith("Please give the valid positive integer value for Attachment Limit"));
    }
}
