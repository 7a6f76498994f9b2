/*
 * Collects table-sorting and table-display settings for a macro. The instance fields hold the
 * defaults, and getTableProperties reads each setting from the macro parameters, falling back to
 * the field, and stores every value as a string in one map. The heading setting is the only one
 * parsed through setHeading, which writes the result back into the heading field before getHeading
 * reads it. The map also records whether the current user may create attachments on the macro's
 * content. Static helpers compare the running Confluence version with a dotted version string.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.spring.container.ContainerManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.macroutil.MacroInfo;

/**
 * Class to support table sorting.
 *
 *
 */
public class TableHelper {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    /* Common TableSorter parameters */
    protected boolean enableHighlighting = true;
    protected boolean enableSorting = true;
    protected boolean sortDescending = false;
    protected boolean retainRowStyleOrder = true;
    protected boolean autoNumber = false;
    protected boolean autoNumberSort = false;
    protected boolean enableHeadingAttributes = true;
    protected boolean autoTotal = false;
    protected boolean sortIcon = false;
    /**
     * Number of heading rows; 0 means none.
     */
    protected int heading = 1;
    protected int footing = 0;
    protected String sortTip = DEFAULT;
    protected String sortColumn = "";
    protected String highlightColor = "lightgoldenrodyellow";
    protected String columnAttributes = "";
    protected String columnTypes = "";
    protected String columnCalculations = "";

    protected boolean allowExport = false;
    protected boolean displayDataFilter = false;

    /* Common table parameters */
    protected String width = "";
    protected String border = "";
    protected String tableClass = "";
    protected String style = "";
    protected boolean multiple = true;

    protected String columnStyles = "";
    protected String rowStyles = "";
    protected String autoTotalRowStyle = "";
    protected boolean applyRowStyleToCell = false;
    protected boolean hideHeader = false;
    protected boolean applyColStyleToCell = false;

    protected String exportFileDelimiter = "Comma";
    protected String rowOrientation = "vertical";

    protected static final String FALSE = "false";
    protected static final String DEFAULT = "@default";
    protected static final String TABLE_SORTER_OBJECT = "org_ellaria_TableSorter";
    protected static final String MODULE = "org.ellaria.confluence.tablesorter:tablesorter";

    /**
     * A value of "false" in any case means no heading rows. A number is taken as the row count,
     * with negatives clamped to 0, so "-2" gives 0. Text such as "true" or "yes" fails parsing,
     * and a missing parameter skips parsing; both leave heading at its current value. Because the
     * result is stored in the field, a reused instance keeps an earlier parsed count when a later
     * call has no heading parameter.
     */
    protected void setHeading(MacroInfo macroInfo) {
        // as an integer (number of rows) or a boolean
        final String headingString = macroInfo.getMacroParams().getString("heading", null);

        if (headingString != null) {
            if (FALSE.equalsIgnoreCase(headingString)) {
                // no headings
                this.heading = 0;
            } else {
                try {
                    this.heading = Integer.parseInt(headingString);
                    // enforce bounds
                    if (this.heading < 0) {
                        this.heading = 0;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    protected int getHeading() {
        return heading;
    }

    public boolean isAllowExport() {
        return allowExport;
    }


    /**
     * Fetches the permission manager from the container by bean name on every call. It then asks
     * whether the user bound to the current thread may create an Attachment on the macro's
     * content.
     */
    public boolean hasAttachmentPermission(MacroInfo macroInfo) {
        final PermissionManager permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
        return permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), macroInfo.getContent(), Attachment.class);
    }

    /**
     * Used to determine if the Confluence Server version is at a specific level or later.
     *
     * @param version - the version of Confluence to test.
     * @return true if the Confluence version is at or above the specified version.
     */
    public static boolean isVersionAtLeast(String version) {
        // Returns true when the running version equals or exceeds the argument. For example,
        // running "7.13.2" against "7.13" compares "2" with the padded "" as strings, which gives
        // a positive result, so the method returns true.
        return compareVersions(getVersionNumber(), version) >= 0;
    }

    private static String getVersionNumber() {
        return GeneralUtil.getVersionNumber();
    }

    /**
     * Splits both strings on dots, pads the shorter one with empty parts, and compares part by
     * part. When both parts are all digits they are compared as numbers, otherwise with
     * String.compareTo. So "7.10" vs "7.9" gives 10-9=1, but "7.4" vs "7.4.0" compares "" with "0"
     * as strings and gives a negative result, ranking "7.4" below "7.4.0". A digit run too large
     * for int makes parseInt throw NumberFormatException.
     */
    private static int compareVersions(String v1, String v2) {
        if (v1 == null || v2 == null) {
            throw new IllegalArgumentException("Version strings cannot be null");
        }
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int maxLength = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < maxLength; i++) {
            String part1 = i < parts1.length ? parts1[i] : "";
            String part2 = i < parts2.length ? parts2[i] : "";

            if (isNumeric(part1) && isNumeric(part2)) {
                int number1 = Integer.parseInt(part1);
                int number2 = Integer.parseInt(part2);
                if (number1 != number2) {
                    // Only the sign matters; callers test the result against 0.
                    return number1 - number2;
                }
            } else {
                int comparison = part1.compareTo(part2);
                if (comparison != 0) {
                    return comparison;
                }
            }
        }
        return 0;
    }

    /**
     * Without the UNICODE_CHARACTER_CLASS flag, \d matches only ASCII 0-9. The empty padding part
     * fails this check, which forces a string comparison.
     */
    private static boolean isNumeric(String str) {
        return str != null && !str.isEmpty() && str.matches("\\d+");
    }

    /**
     * For each key, the macro parameter is used when present and the field default otherwise.
     * Booleans and integers are turned into "true"/"false" or decimal text, so every value in the
     * map is a String. A new HashMap is built on each call.
     */
    public Map<String, String> getTableProperties(MacroInfo macroInfo) {
        Map<String, String> tablePropertyMap = new HashMap<>();

        // Sorter properties
        tablePropertyMap.put("enableHighlighting", macroInfo.getMacroParams().getBoolean("enableHighlighting", enableHighlighting).toString());
        tablePropertyMap.put("enableSorting", macroInfo.getMacroParams().getBoolean("enableSorting", enableSorting).toString());
        tablePropertyMap.put("sortDescending", macroInfo.getMacroParams().getBoolean("sortDescending", sortDescending).toString());
        tablePropertyMap.put("retainRowStyleOrder", macroInfo.getMacroParams().getBoolean("retainRowStyleOrder", retainRowStyleOrder).toString());
        tablePropertyMap.put("autoNumber", macroInfo.getMacroParams().getBoolean("autoNumber", autoNumber).toString());
        tablePropertyMap.put("autoNumberSort", macroInfo.getMacroParams().getBoolean("autoNumberSort", autoNumberSort).toString());
        tablePropertyMap.put("enableHeadingAttributes", macroInfo.getMacroParams().getBoolean("enableHeadingAttributes", enableHeadingAttributes).toString());
        tablePropertyMap.put("autoTotal", macroInfo.getMacroParams().getBoolean("autoTotal", autoTotal).toString());
        tablePropertyMap.put("sortIcon", macroInfo.getMacroParams().getBoolean("sortIcon", sortIcon).toString());
        tablePropertyMap.put("sortTip", macroInfo.getMacroParams().getString("sortTip", sortTip));
        tablePropertyMap.put("sortColumn", macroInfo.getMacroParams().getString("sortColumn", sortColumn));
        tablePropertyMap.put("highlightColor", macroInfo.getMacroParams().getString("highlightColor", highlightColor));
        tablePropertyMap.put("columnAttributes", macroInfo.getMacroParams().getString("columnAttributes", columnAttributes));
        tablePropertyMap.put("columnTypes", macroInfo.getMacroParams().getString("columnTypes", columnTypes));
        tablePropertyMap.put("columnCalculations", macroInfo.getMacroParams().getString("columnCalculations", columnCalculations));
        tablePropertyMap.put("footing", macroInfo.getMacroParams().getInteger("footing", footing).toString());
        // Must run before getHeading because it updates the heading field that getHeading returns.
        setHeading(macroInfo);
        tablePropertyMap.put("heading", String.valueOf(getHeading()));

        // Evaluated on every call, so each map reflects the current thread's user.
        tablePropertyMap.put("hasAttachmentPermission", String.valueOf(hasAttachmentPermission(macroInfo)));
        tablePropertyMap.put("allowExport", String.valueOf(macroInfo.getMacroParams().getBoolean("allowExport", allowExport)));
        tablePropertyMap.put("displayDataFilter", String.valueOf(macroInfo.getMacroParams().getBoolean("displayDataFilter", displayDataFilter)));
        tablePropertyMap.put("width", macroInfo.getMacroParams().getString("width", width));
        tablePropertyMap.put("border", macroInfo.getMacroParams().getString("border", border));
        tablePropertyMap.put("style", macroInfo.getMacroParams().getString("style", style));
        // The key is "class" while its default comes from the tableClass field.
        tablePropertyMap.put("class", macroInfo.getMacroParams().getString("class", tableClass));
        tablePropertyMap.put("columnStyles", macroInfo.getMacroParams().getString("columnStyles", columnStyles));
        tablePropertyMap.put("rowStyles", macroInfo.getMacroParams().getString("rowStyles", rowStyles));
        tablePropertyMap.put("multiple", macroInfo.getMacroParams().getBoolean("multiple", multiple).toString());
        tablePropertyMap.put("applyRowStyleToCell", macroInfo.getMacroParams().getBoolean("applyRowStyleToCell", applyRowStyleToCell).toString());
        tablePropertyMap.put("applyColStyleToCell", macroInfo.getMacroParams().getBoolean("applyColStyleToCell", applyColStyleToCell).toString());
        tablePropertyMap.put("hideHeader", macroInfo.getMacroParams().getBoolean("hideHeader", hideHeader).toString());
        tablePropertyMap.put("exportFileDelimiter", macroInfo.getMacroParams().getString("exportFileDelimiter", exportFileDelimiter));
        tablePropertyMap.put("autoTotalRowStyle", macroInfo.getMacroParams().getString("autoTotalRowStyle", autoTotalRowStyle));
        tablePropertyMap.put("rowOrientation", macroInfo.getMacroParams().getString("rowOrientation", rowOrientation));


        return tablePropertyMap;
    }

}
