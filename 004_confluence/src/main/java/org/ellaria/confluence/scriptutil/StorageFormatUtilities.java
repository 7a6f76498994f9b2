/*
 * Builds Confluence storage-format XML by appending macro tags, parameters, plain-text and
 * rich-text bodies, and CDATA sections to a StringBuilder the caller supplies. Callers must pair
 * each start call with its end call. Only CDATA contents are escaped; macro names and parameter
 * names and values are appended exactly as given.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.macro.Macro;

/**
 * Static helper methods for constructing Confluence Storage Format.
 *
 */
public class StorageFormatUtilities {

    public static void appendMacroStart(StringBuilder sb, String macroName) {
        sb.append("<ac:structured-macro ac:name=\"").append(macroName).append("\">\n");
    }

    public static void appendMacroEnd(StringBuilder sb) {
        sb.append("</ac:structured-macro>\n");
    }

    public static void appendParameter(StringBuilder sb, String name, String value) {
        sb.append("<ac:parameter ac:name=\"").append(name).append("\">").append(value).append("</ac:parameter>\n");

    }

    public static void appendParameter(StringBuilder sb, String name, boolean value) {
        sb.append("<ac:parameter ac:name=\"").append(name).append("\">").append(value ? "true" : "false").append("</ac:parameter>\n");
    }

    public static void appendPlainTextBody(StringBuilder sb, final String body) {
        sb.append("<ac:plain-text-body>");
        appendCDataSection(sb, body);
        sb.append("</ac:plain-text-body>\n");
    }

    public static void appendRichTextBodyStart(StringBuilder sb) {
        sb.append("<ac:rich-text-body>\n");
    }

    public static void appendRichTextBodyEnd(StringBuilder sb) {
        sb.append("</ac:rich-text-body>\n");
    }

    /**
     * The enum is appended through its toString, and unlike the other helpers no newline follows
     * the closing tag.
     */
    public static void appendOutputFormatType(final StringBuilder sb, final Macro.OutputType outputType) {
        sb.append("<ac:parameter ac:name=\"atlassian-macro-output-type\">").append(outputType).append("</ac:parameter>");
    }

    /**
     * A literal "]]>" would end the section early, so each one is split across two sections. For
     * example, "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>", which an XML parser reads back as
     * "a]]>b". A null value for contents throws NullPointerException from replace.
     */
    public static void appendCDataSection(StringBuilder sb, final String contents) {
        sb.append("<![CDATA[").append(contents.replace("]]>", "]]]]><![CDATA[>") + "]]>");
    }

}
