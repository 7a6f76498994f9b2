/*
 * Resolves an attachment reference of the form space:page^name against the current page, then
 * writes byte or image content to that page as an attachment and renders HTML for it. initialize
 * comes first: it parses the reference, finds the target page and fills page and attachmentName,
 * and under the keep setting it also loads an existing attachment into attachment. The create
 * methods read those fields. They save a new attachment or a new version, may delete the old
 * attachment or prune older versions, and store the result back in attachment. getAttachmentHtml
 * reads attachment, so it needs a prior load or save.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.thumbnail.CannotGenerateThumbnailException;
import com.atlassian.confluence.pages.thumbnail.ThumbnailInfo;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.macroutil.MacroInfo;

public class AttachmentHelper {

    protected final Logger log = LoggerFactory.getLogger(getClass().getName());

    // Constants
    public final String NEW = "new";
    /**
     * REPLACE deletes an existing attachment with all its versions before saving, and NEW adds a
     * version that may then be pruned to the limit. KEEP makes initialize load an existing
     * attachment, so useExistingAttachment can report it. initialize turns any other
     * attachmentversion value into NEW.
     */
    public final String REPLACE = "replace";
    public final String KEEP = "keep";
    /**
     * Page title that getPageWithSpecialValueHandling resolves to the home page of the space.
     */
    public final String SPECIAL_VALUE_HOME = "@home";
    // Member variables
    protected String attachmentString;
    protected final String i18nKey;
    protected final I18NBean i18nBean;
    protected final SettingsManager settingsManager;
    protected final SpaceManager spaceManager;
    protected final PageManager pageManager;
    protected final PermissionManager permissionManager;
    protected final AttachmentManager attachmentManager;
    protected final ThumbnailManager thumbnailManager;
    /**
     * page, attachmentName and attachment are filled by initialize; attachment is also replaced by
     * each successful create call.
     */
    protected Page page;
    protected String attachmentName;
    protected Attachment attachment = null;
    boolean isInitialized = false;

    /**
     * attachmentString may be null, in which case initialize leaves page, attachmentName and
     * attachment unset.
     */
    public AttachmentHelper(String attachmentString, String i18nKey, I18NBean i18nBean, SettingsManager settingsManager,
                            SpaceManager spaceManager, PageManager pageManager, PermissionManager permissionManager,
                            AttachmentManager attachmentManager, ThumbnailManager thumbnailManager) {
        this.attachmentString = attachmentString;
        this.i18nKey = i18nKey;
        this.i18nBean = i18nBean;
        this.settingsManager = settingsManager;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.attachmentManager = attachmentManager;
        this.thumbnailManager = thumbnailManager;
    }

    /**
     * True when the attachment field holds one, either found by initialize under the keep setting
     * or saved by a create call.
     */
    public boolean useExistingAttachment() {
        log.debug("use existing attachment: {}", attachment != null);
        return attachment != null;
    }

    public Attachment getAttachment()
            throws MacroExecutionException {
        log.debug("attachment: {}", attachment);
        return attachment;
    }

    /**
     * The name is null when no reference was given, when a reference to the current page finds no
     * page, or when the user lacks create permission outside the keep setting.
     */
    public String getAttachmentName(MacroInfo info)
            throws MacroExecutionException {
        if (isInitialized == false) {
            initialize(info);
        }
        log.debug("attachmentName: {}", attachmentName);
        return attachmentName;
    }

    public Page getPage()
            throws MacroExecutionException {
        return page;
    }

    /**
     * Delegates to createAttachmentsWithLimit, so the attachmentLimit and attachmentversion
     * parameters apply here too.
     */
    @SuppressWarnings("deprecation")
    public Attachment createAttachment(MacroInfo info, byte[] blob, String mimeType)
            throws MacroExecutionException {
        return createAttachmentsWithLimit(info, blob, mimeType);
    }

    public void initialize(MacroInfo info)
            throws MacroExecutionException {
        ConversionContext conversionContext = info.getConversionContext();
        PageContext pageContext = conversionContext.getPageContext();
        int spaceAt;
        int attachAt;

        // Reference resolution needs the current page's space key and title, so a render with no
        // page context is rejected.
        if (pageContext == null) {
            throw new MacroExecutionException("Export to an attachment can only be used in a page context.");
        }
        // The match ignores case, so Replace is kept as given, while a value such as overwrite
        // becomes new.
        String attachmentVersion = info.getMacroParams().getString("attachmentversion", NEW);
        if (! KEEP.equalsIgnoreCase(attachmentVersion) && ! NEW.equalsIgnoreCase(attachmentVersion) && ! REPLACE.equalsIgnoreCase(attachmentVersion)) {
            attachmentVersion = NEW;
        }

        // With a null reference nothing is resolved, leaving page, attachmentName and attachment
        // unset.
        if (attachmentString != null) {
            spaceAt = attachmentString.indexOf(':');
            attachAt = attachmentString.indexOf('^');

            // A leading ^ with no space key, as in ^chart.png, is stripped so the rest is treated
            // as a bare name on the current page.
            if (spaceAt < 0 && attachAt == 0) {
                attachmentString = attachmentString.substring(1);
                attachAt = -1;
            }

            // Accepted forms are a bare name, page^name, or space:page^name with the ^ after the
            // colon; DOC:chart.png has a colon and no ^, so it fails. For DOC:Setup^chart.png the
            // colon is at 3 and the ^ at 9, so it passes.
            boolean valid = (spaceAt < 0 && attachAt < 0) || (attachAt > 0 && attachAt > spaceAt);
            if (! valid) {
                throw new MacroExecutionException(ScriptUtils.getText(i18nBean, i18nKey + ".error.not-attachment-expression", attachmentString));
            }

            String spaceKey;
            String pageTitle;
            boolean inCurrentPage = (spaceAt < 0 && attachAt < 0);
            if (inCurrentPage) {
                spaceKey = pageContext.getSpaceKey();
                pageTitle = pageContext.getPageTitle();

            }
            else {
                // DOC:Setup^chart.png gives space key DOC and title substring(4, 9) = Setup.
                // Setup^chart.png has no colon, so the context's space key is used and the title
                // is substring(0, 5) = Setup.
                spaceKey = spaceAt == -1 ? pageContext.getSpaceKey() : attachmentString.substring(0, spaceAt);
                pageTitle = attachAt == 0 ? pageContext.getPageTitle() : attachmentString.substring(spaceAt + 1, attachAt);
            }
            // The name is the text after ^, or the whole string when there is no ^, giving
            // chart.png in both examples.
            attachmentName = attachAt < 0 ? attachmentString : attachmentString.substring(attachAt + 1);

            // inCurrentPage is passed as missingAttachmentAllowed. A missing current page
            // therefore yields null instead of an error, while a missing named page throws.
            page = getPageWithSpecialValueHandling(pageTitle, pageContext, spaceKey, inCurrentPage);
            // When no page is found for the current page there is nowhere to attach, so the name
            // is cleared.
            if (page == null && inCurrentPage) {
                attachmentName = null;
            }

            if (attachmentName != null) {
                // Under keep the existing attachment is looked up and stored; it is null when the
                // page has none with that name.
                if (KEEP.equalsIgnoreCase(attachmentVersion)) {
                    attachment = attachmentManager.getAttachment(page, attachmentName);
                }
                else {
                    // Obtains the permission manager from the container by component name for this
                    // check.
                    PermissionManager permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");

                    boolean hasCreatePermission;
                    // Both branches ask whether the authenticated user may create an attachment on
                    // the resolved page.
                    if (TableHelper.isVersionAtLeast("8.8")) {
                        hasCreatePermission = permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), page, Attachment.class);
                    }
                    else {
                        User user = AuthenticatedUserThreadLocal.get();
                        hasCreatePermission = permissionManager.hasCreatePermission(user, page, Attachment.class);
                    }
                    // Without create permission the name is cleared, which getAttachmentName
                    // callers see as no attachment to write.
                    if (! hasCreatePermission) {
                        attachmentName = null;
                        log.debug("Not keep and user doesn't have permission to create attachment, so revert to no existing attachment");
                    }
                }
            }
        }
    }

    @SuppressWarnings({ "deprecation", "unchecked" })
    public Attachment createAttachmentsWithLimit(MacroInfo info, byte[] blob, String mimeType)
            throws MacroExecutionException {
        int index;
        Attachment newAttachment = null;
        // attachmentversion is read here as given, without the mapping done in initialize. Any
        // value other than new or replace, keep included, performs neither the removal nor the
        // pruning below.
        String attachmentVersion = info.getMacroParams().getString("attachmentversion", NEW);
        String attachmentcomment = info.getMacroParams().getString("attachmentcomment", "");

        // The limit is parsed first, so a non-numeric value such as abc ends in the
        // NumberFormatException handler. Zero, the default, or a negative value turns pruning off.
        try {
            // get attachment limit parameter.
            Integer attachmentLimit = Integer.parseInt(info.getMacroParams().getString("attachmentLimit", "0"));
            // Requires a page set by initialize. This exception is caught by the generic handler
            // below and rewrapped with an unexpected-exception message.
            if (page == null) {
                throw new MacroExecutionException("Unexpected condition - page is null");
            }
            // Looks up an attachment with the same name on the page. When one exists and is
            // persistent, the save below adds a version to it rather than creating a new
            // attachment.
            Attachment previousAttachment = attachmentManager.getAttachment(page, attachmentName);

            // Remove permission is evaluated on that existing attachment. It gates both the full
            // delete under replace and the version pruning under new.
            boolean hasRemovePermission;
            if (TableHelper.isVersionAtLeast("8.8")) {
                hasRemovePermission = permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.REMOVE, previousAttachment);
            }
            else {
                User user = AuthenticatedUserThreadLocal.get();
                hasRemovePermission = permissionManager.hasPermission(user, Permission.REMOVE, previousAttachment);
            }

            // Under replace the existing attachment and all its versions are deleted, and
            // previousAttachment is cleared so the save creates a fresh attachment.
            if (previousAttachment != null && REPLACE.equalsIgnoreCase(attachmentVersion) && hasRemovePermission) {
                log.warn("DELETE attachment (with all version): " + previousAttachment);
                attachmentManager.removeAttachmentFromServer(previousAttachment);
                previousAttachment = null;
            }
            try {
                newAttachment = saveAsAttachment(page, mimeType, attachmentName, blob, attachmentcomment, previousAttachment);

                // remove the oldest versions beyond the attachment limit
                if (previousAttachment != null && NEW.equalsIgnoreCase(attachmentVersion) && attachmentLimit > 0 && hasRemovePermission) {
                    // The previous versions are reversed and the first size-minus-limit of them
                    // are removed. With 5 previous versions and a limit of 3, index is 2 and the
                    // first two entries after reversal are deleted.
                    List<Attachment> attachments = attachmentManager.getPreviousVersions(newAttachment);
                    Collections.reverse(attachments);
                    if (attachments != null && attachments.size() > attachmentLimit) {
                        index = attachments.size() - attachmentLimit; // to get the total attachment versions to be removed
                        for (int i = 0; i < index; i++) {
                            attachmentManager.removeAttachmentVersionFromServer(attachments.get(i));
                        }
                    }
                }
                // Only a successful save updates the field that useExistingAttachment,
                // getAttachment and getAttachmentHtml read.
                attachment = newAttachment;
            }
            catch (IOException e) {
                // The IOException is logged and rethrown to the outer generic handler, which wraps
                // it in a MacroExecutionException.
                log.error(e.toString(), e);
                throw e;
            }

            return newAttachment;
        }
        catch (NumberFormatException nfe) { // NumberFormatException for attachment limit
            log.error(nfe.toString(), nfe);
            throw new MacroExecutionException("Please give the valid positive integer value for Attachment Limit " + nfe.toString(), nfe);
        }
        catch (CloneNotSupportedException cnse) {
            log.error(cnse.toString(), cnse);
            throw new MacroExecutionException("Unexpected exception adding attachment: " + cnse.toString(), cnse);
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            throw new MacroExecutionException("Unexpected exception adding attachment: " + e.toString(), e);
        }
    }

    @SuppressWarnings("deprecation")
    public Attachment createImageAttachment(MacroInfo macroInfo, BufferedImage image, String imageFormat)
            throws MacroExecutionException {
        // The format doubles as the MIME subtype and as the ImageIO format name, so png gives
        // image/png.
        String mimeType = "image/" + imageFormat;
        byte[] blob;
        try {
            blob = getImageAsByteArray(image, imageFormat);
        }
        catch (IOException e) {
            // An encoding failure returns null to the caller instead of throwing.
            return null;
        }

        return createAttachmentsWithLimit(macroInfo, blob, mimeType);
    }

    /**
     * ImageIO.write returns false without writing when no writer matches the format. Its result is
     * not checked here, so such a format yields an empty array.
     */
    private byte[] getImageAsByteArray(BufferedImage image, String imageFormat) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, imageFormat, bos);
            return bos.toByteArray();
        }
        finally {
            IOUtils.closeQuietly(bos);
        }
    }

    /**
     * With a persistent previous attachment, a clone of it becomes the prior-version snapshot and
     * the original object is updated in place as the new version. Otherwise a new Attachment is
     * built and added to the target. In both cases container, type, comment, file name and size
     * are set before the bytes are saved.
     */
    private Attachment saveAsAttachment(ContentEntityObject target, String type, String name, byte[] data, String comment, Attachment previousAttachment)
            throws CloneNotSupportedException, IOException {
        Attachment oldAttachment;
        Attachment previousAttachmentClone = null != previousAttachment && previousAttachment.isPersistent() ? (Attachment) previousAttachment.clone() : null;

        if (null == previousAttachmentClone) {
            oldAttachment = new Attachment();
        }
        else {
            oldAttachment = previousAttachment;
        }
        oldAttachment.setContainer(target);
        oldAttachment.setContentType(type);
        oldAttachment.setVersionComment(comment);
        oldAttachment.setFileName(name);
        oldAttachment.setFileSize(data.length);
        if (null == previousAttachmentClone) {
            // Only a brand-new attachment is added to the target; an existing one is already
            // attached there.
            target.addAttachment(oldAttachment);
        }
        attachmentManager.saveAttachment(oldAttachment, previousAttachmentClone, new ByteArrayInputStream(data));
        return oldAttachment;
    }

    /**
     * Returns the HTML required to display the current attachment as an image.
     *
     * @param showImageLink  Whether to display a linked thumbnail when the attachment is thumbnailable.
     * @param imageMapName   HTML placed before the image when no thumbnail is shown.
     * @param imageMapFormat Additional attributes for the image tag when no thumbnail is shown.
     * @return the HTML required to display the image.
     */
    @SuppressWarnings("nls")
    public String getAttachmentHtml(boolean showImageLink, String imageMapName, String imageMapFormat) {
        // Needs attachment to be set by initialize or a create call, since its content type and
        // paths are read without a null check.
        StringBuilder resultBuilder = new StringBuilder("<span class=\"image-wrap\">");
        boolean displayThumbnail;

        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        // A thumbnail is used only when the caller asks for a link and the thumbnail manager
        // accepts this attachment.
        displayThumbnail = showImageLink && thumbnailManager.isThumbnailable(attachment);
        log.debug("type: {}, is thumbnailable: {}", attachment.getContentType(), thumbnailManager.isThumbnailable(attachment));

        if (displayThumbnail) {
            // create the thumbnail
            thumbnailManager.getThumbnail(attachment);

            try {
                // If the thumbnail cannot be generated, displayThumbnail is reset so the plain
                // image tag below is written instead.
                ThumbnailInfo thumbnailInfo = thumbnailManager.getThumbnailInfo(attachment);
                resultBuilder.append(String.format(
                        "<a class=\"confluence-thumbnail-link\" href=\"%s%s\"><img src=\"%s\" width=\"%d\" height=\"%d\"></a>", baseUrl,
                        attachment.getDownloadPathWithoutVersion(), thumbnailInfo.getThumbnailUrlPath(), thumbnailInfo.getThumbnailWidth(),
                        thumbnailInfo.getThumbnailHeight()));
            }
            catch (CannotGenerateThumbnailException e) {
                log.error("Unable to create thumbnail version of specified attachment", e);
                displayThumbnail = false;
            }
        }

        if (! displayThumbnail) {
            // The download path and format attributes have their ampersands encoded for markup,
            // while imageMapName is placed as given before the img tag.
            resultBuilder.append(imageMapName).append("<img src=\"").append(baseUrl).
                    append(ScriptUtils.xmlEncodeAmpersand(attachment.getDownloadPath())).append("\" ").append(ScriptUtils.xmlEncodeAmpersand(imageMapFormat).trim()).append("/>");
        }
        resultBuilder.append("</span>");
        return resultBuilder.toString();
    }

    /**
     * Retrieves the page object for the specified page name.
     * <p/>
     * In addition the special values are resolved:
     * only @self (current page), @parent (current page) and @home are supported and checked for.
     */
    protected Page getPageWithSpecialValueHandling(String pageTitle, PageContext pageContext, String spaceKey, boolean missingAttachmentAllowed)
            throws MacroExecutionException {
        Page page = null;
        // A null space key falls back to the current page's space.
        if (spaceKey == null && pageContext != null) {
            spaceKey = pageContext.getSpaceKey();
        }

        // See if we're referencing the homepage
        if (spaceKey != null && SPECIAL_VALUE_HOME.equalsIgnoreCase(pageTitle)) {
            Space space = getSpace(spaceKey);
            page = space.getHomePage();
        }

        // See if we're referencing myself or myParent
        if (pageContext != null) {
            // @self re-reads the current page by its title in the resolved space, and @parent
            // takes that page's parent.
            if (Constants.SELF.equalsIgnoreCase(pageTitle)) {
                page = pageManager.getPage(spaceKey, pageContext.getPageTitle());
            }
            else if (Constants.PARENT.equalsIgnoreCase(pageTitle)) {
                page = pageManager.getPage(spaceKey, pageContext.getPageTitle()).getParent();
            }
        }

        // Not one of the special values - can only be a perfect match (or null page) from now on.
        if (page == null) {
            // Reached when no special value matched or when one resolved to null; the title is
            // then looked up literally.
            page = pageManager.getPage(spaceKey, pageTitle);

            if (page == null && spaceKey != null) {
                // fails if the space itself does not exist
                getSpace(spaceKey);
                // A missing page in an existing space is an error only when
                // missingAttachmentAllowed is false; otherwise null is returned.
                if (! missingAttachmentAllowed) {
                    throw new MacroExecutionException(ScriptUtils.getText(i18nBean, i18nKey + ".error.page-not-found", pageTitle, spaceKey));
                }
            }
        }

        return page;
    }

    /**
     * Wraps the space lookup so a missing key becomes a localized space-not-found error.
     */
    protected Space getSpace(String spaceKey)
            throws MacroExecutionException {
        Space space = spaceManager.getSpace(spaceKey);

        if (space == null) {
            throw new MacroExecutionException(ScriptUtils.getText(i18nBean, i18nKey + ".error.space-not-found", spaceKey));
        }

        return space;
    }

}
