package org.ellaria.confluence.scriptutil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains methods to provide table style capability.
 */
public class TableStyleHelper {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    protected static final Pattern TR_PATTERN =  Pattern.compile("(<tr([^>]*)>)");

    protected int rowCount = 0;
    protected int styleIndex = 0;

    /**
     * This is the entry point of table row style handling.
     * <p>
     * The method is called recursively to handle embedded table row styles. Embedded tables are ignored unless
     * multiple is set.
     * </p>
     *
     * @param html The source to be modified.
     * @param styles Style list to apply to the source.
     * @param headerRowCount Row count of the table header section.
     * @param multiple Indicate whether or not the whole source is iterated for HTML <tr> handling.
     * @return The modified, based on the table row styles, new source.
     */
    public String modifyTableRowStyles(String html, List<String> styles, int headerRowCount, boolean multiple) {

        // Skip check if there is no CSS with the macro.
        if (styles.size() > 0) {
            try {
                StringBuilder strHtml = new StringBuilder();
                int iStartTable = ScriptUtils.findTableIndex(html, 1);
                int iEndTable = ScriptUtils.findMatchedEndTableIndex(html, iStartTable);
                log.debug("startTable: {}, endTable: {}", iStartTable, iEndTable);

                // apply row styles to the html in front of the next embedded table
                strHtml.append(modifyTableRowStylesInternal(html.substring(0, iStartTable), styles, headerRowCount));
                if (iStartTable < html.length()) {
                    if (!multiple) {
                        // only process the first table and ignore the embedded tables
                        log.debug("ignore embedded table starting: {}, ending: {}", iStartTable, iEndTable);
                        strHtml.append(html.substring(iStartTable, iEndTable));
                    }
                    log.debug("continue applying row styles starting: {}", iEndTable);
                    strHtml.append(modifyTableRowStyles(html.substring(multiple ? iStartTable : iEndTable), styles, headerRowCount, multiple));
                }
                html = strHtml.toString();
            } catch (Exception e) {
                // Ignore any error quietly and return the source unchanged.
                log.debug("Exception caught. Ignore with unapplied row styles.");
                log.debug("html: {}", html);
                log.debug("styles: {}", styles);
            }
        }

        return html;
    }

    /**
     * Apply the styles to the html source.
     *
     * @param html source snippet to be modified.
     * @param styles raw style list.
     * @param headerRowCount header rows that use the first style.
     * @return modified snippet.
     */
    protected String modifyTableRowStylesInternal(String html, List<String> styles, int headerRowCount) {

        Matcher matcher = TR_PATTERN.matcher(html);
        StringBuffer strHtml = new StringBuffer();

        while(matcher.find()) {
            rowCount++;
            // Header rows use the first style
            if (rowCount <= headerRowCount) {
                styleIndex = 0;
            }

            // Other rows cycle through the remaining styles
            if (styleIndex >= styles.size()) {
                styleIndex = 1;
            }
            if (styleIndex >= styles.size()) {
                break;
            } else {
                log.debug("row count: {}, style index: {}", rowCount, styleIndex);
                String matchedStyle = styles.get(styleIndex);
                if (StringUtils.isNotBlank(matchedStyle)) {
                    String rawStyle = getStyleWithReferenceHandling(styles.get(styleIndex), styles);

                    String replacerString = "<tr style=\"" + rawStyle + "\" " + matcher.group(2).trim() + ">";

                    matcher.appendReplacement(strHtml, replacerString);

                    log.debug("do a replacement with style: {}", rawStyle);
                }
            }
            styleIndex++;
        }

        matcher.appendTail(strHtml);
        
        return strHtml.toString();
    }

    /**
     * This method construct column style in colgroup HTML element for the input style list.
     *
     * @param styleList Style list to form the colgroup style.
     * @return String HTML element colgroup.
     */
    public String constructColumnStyleHtml(List<String> styleList) {
        StringBuilder sb = new StringBuilder();

        if (styleList.size() > 0) {
            sb.append("<colgroup>");
            for (String style : styleList) {
                String rawStyle = getStyleWithReferenceHandling(style, styleList);

                sb.append("<col style=\"" + rawStyle + "\"/>");
            }
            sb.append("</colgroup>");
        }

        return sb.toString();
    }

    /**
     * Get reference expanded style string. A numeric style refers to the style at that 1-based position in the list.
     *
     * @param inStyle Style string to be checked.
     * @param styleList Style list where references are expanded to.
     * @return A String with reference expanded.
     */
    protected String getStyleWithReferenceHandling(String inStyle, List<String> styleList) {
        String style = (inStyle == null ? "" : inStyle.trim());

        if (!style.equals("") && StringUtils.isNumeric(style)) {
            int styleIndex = Integer.parseInt(style);

            if (0 < styleIndex && styleIndex <= styleList.size()) {
                style = styleList.get(styleIndex - 1);
            } else {
                style = "";
            }
        }

        return style;
    }
}
