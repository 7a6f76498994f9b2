/*
 * Builds one storage-format code macro with StorageFormatUtilities, appending start, parameters,
 * output type, a plain-text body and an empty rich-text body to a single StringBuilder in the
 * order the markup needs, then compares the whole text.
 */
package org.ellaria.confluence.scriptutil;

import static org.ellaria.confluence.scriptutil.StorageFormatUtilities.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.macro.Macro;
import org.junit.jupiter.api.Test;

class StorageFormatUtilitiesTest {

    @Test
    void buildsAMacroWithACdataBody() {
        StringBuilder sb = new StringBuilder();
        appendMacroStart(sb, "code");
        appendParameter(sb, "title", "T");
        appendParameter(sb, "collapse", true);
        appendOutputFormatType(sb, Macro.OutputType.BLOCK);
        // The body contains ]]>, which cannot appear inside CDATA, so it is split there into two
        // CDATA sections.
        appendPlainTextBody(sb, "a]]>b");
        appendRichTextBodyStart(sb);
        appendRichTextBodyEnd(sb);
        appendMacroEnd(sb);
        assertEquals("<ac:structured-macro ac:name=\"code\">\n<ac:parameter ac:name=\"title\">T</ac:parameter>\n"
                + "<ac:parameter ac:name=\"collapse\">true</ac:parameter>\n"
                + "<ac:parameter ac:name=\"atlassian-macro-output-type\">BLOCK</ac:parameter>"
                + "<ac:plain-text-body><![CDATA[a]]]]><![CDATA[>b]]></ac:plain-text-body>\n"
                + "<ac:rich-text-body>\n</ac:rich-text-body>\n</ac:structured-macro>\n", sb.toString());
    }
}
