/*
 * Tests the table HTML built for macros: table attributes from macro parameters, row styles
 * applied in turn, colgroup output, matching of nested table tags, table properties with their
 * defaults, and the version comparison. TableStyleHelper styles rows from a style list, a start
 * index and a flag for nested tables. TableHelper reads properties and needs a PermissionManager
 * registered in ContainerManager first.
 */
package org.ellaria.confluence.scriptutil;

import static org.ellaria.confluence.scriptutil.ScriptUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.spring.container.ContainerManager;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.junit.jupiter.api.Test;

class TableHelperTest extends PageHost {

    static final String ROWS = "<tr><td>1</td></tr><tr class=\"c\"><td>2</td></tr><tr><td>3</td></tr><tr><td>4</td></tr>";

    @Test
    void stylesAStandardTable() throws Exception {
        // Styles are split on commas outside quotes and trimmed, so the quoted c:1,2 stays whole
        // and the trailing comma yields an empty style.
        MacroInfo info = info("width", "5", "rowStyles", "h, 1;x , 'c:1,2',");
        List<String> styles = getStyles(info, "rowStyles");
        assertEquals(List.of("h", "1;x", "c:1,2", ""), styles);
        String html = getStandardTableHtml(info, "t", "") + ROWS + "</table>";
        // Each row takes the next style in order: the empty fourth style leaves its row without a
        // style attribute, and the class already on row two is kept after the new style.
        assertEquals("<table id=\"t\" class=\"confluenceTable\" width=\"5\" ><tr style=\"h\" ><td>1</td></tr>"
                + "<tr style=\"1;x\" class=\"c\"><td>2</td></tr><tr style=\"c:1,2\" ><td>3</td></tr>"
                + "<tr><td>4</td></tr></table>", new TableStyleHelper().modifyTableRowStyles(html, styles, 1, false));
    }

    @Test
    void buildsTableAttributes() {
        assertEquals("<table id=\"t\" class=\"x\" >", getStandardTableHtml(info(), "t", "class=\"x\""));
        // Macro parameters override the same attribute in the extra text, so class c replaces
        // class='x' and width comes from the parameter, while other attributes such as b are
        // appended.
        assertEquals("<table id=\"t\" class=\"c\" width=\"5\"  b=\"0\">",
                getStandardTableHtml(info("class", "c", "width", "5"), "t", "class='x' b=\"0\""));
        // @default for class gives confluenceTable, and because the extra text sets id and width,
        // those are kept and both the id t and the width parameter are left out.
        assertEquals("<table class=\"confluenceTable\" border=\"1\"  id=\"e\" width=\"9\">",
                getStandardTableHtml(info("class", "@default", "width", "5", "border", "1"), "t", " id=\"e\" width=\"9\""));
        // An empty id writes no id attribute, false as the last argument omits the width, and a
        // null extra text acts like an empty one.
        assertEquals("<table class=\"confluenceTable\" >", getStandardTableHtml(info("width", "5"), "", "", false));
        assertEquals("<table class=\"confluenceTable\" >", getStandardTableHtml(info("width", "5"), "", null, false));
    }

    @Test
    void stylesRowsOfNestedTables() {
        String inner = "<table><tr><td>i</td></tr></table>";
        String html = "<table><tr><td>" + inner + "</td></tr><tr><td>2</td></tr><tr><td>3</td></tr></table>";
        String deep = "<table><table></table><table><table></table></table></table>x";
        // Returns the index of the </table> that closes the table opened at the given index,
        // counting nested opens: from 0 it passes both inner tables and stops at 52, and from 22
        // it pairs with 44.
        assertEquals(52, findMatchedEndTableIndex(deep, 0));
        assertEquals(44, findMatchedEndTableIndex(deep, 22));
        List<String> styles = List.of("a", "b", "1");
        // With the flag false, the inner table's row is untouched and the outer rows get a, b, a;
        // with the flag true, the inner row is counted too, giving a, b, a, b in document order.
        assertEquals("<table><tr style=\"a\" ><td><table><tr><td>i</td></tr></table></td></tr><tr style=\"b\" >"
                + "<td>2</td></tr><tr style=\"a\" ><td>3</td></tr></table>",
                new TableStyleHelper().modifyTableRowStyles(html, styles, 1, false));
        assertEquals("<table><tr style=\"a\" ><td><table><tr style=\"b\" ><td>i</td></tr></table></td></tr>"
                + "<tr style=\"a\" ><td>2</td></tr><tr style=\"b\" ><td>3</td></tr></table>",
                new TableStyleHelper().modifyTableRowStyles(html, styles, 1, true));
        // An empty style list returns the HTML unchanged.
        assertEquals(html, new TableStyleHelper().modifyTableRowStyles(html, List.of(), 1, true));
        // The entry 1 comes out as w:1, like the first entry, and 7 comes out empty; an empty list
        // gives no colgroup at all.
        assertEquals("<colgroup><col style=\"w:1\"/><col style=\"w:1\"/><col style=\"\"/></colgroup>",
                new TableStyleHelper().constructColumnStyleHtml(List.of("w:1", "1", "7")));
        assertEquals("", new TableStyleHelper().constructColumnStyleHtml(List.of()));
    }

    @Test
    void readsTableProperties() {
        PermissionManager permissions = new PermissionManager();
        ContainerManager.registerComponent("permissionManager", permissions);
        // Without parameters every property takes the default listed, and attachment permission is
        // true while the registered PermissionManager permits.
        Map<String, String> defaults = new TableHelper().getTableProperties(info());
        assertEquals(List.of("1", "true", "false", "lightgoldenrodyellow", "0", "true", "Comma"),
                List.of(defaults.get("heading"), defaults.get("enableSorting"), defaults.get("autoNumber"),
                defaults.get("highlightColor"), defaults.get("footing"), defaults.get("hasAttachmentPermission"),
                defaults.get("exportFileDelimiter")));
        permissions.setPermitted(false);
        // Parameter names match ignoring case, HEADING false reads as 0 heading rows, and denying
        // permission makes hasAttachmentPermission false.
        Map<String, String> given = new TableHelper().getTableProperties(info("HEADING", "false", "autoNumber",
                "true", "highlightColor", "red", "footing", "2", "class", "k"));
        assertEquals(List.of("0", "true", "red", "2", "k", "false"), List.of(given.get("heading"),
                given.get("autoNumber"), given.get("highlightColor"), given.get("footing"), given.get("class"),
                given.get("hasAttachmentPermission")));
        // A numeric heading is kept, and a negative one is clamped to 0.
        assertEquals("3", new TableHelper().getTableProperties(info("heading", "3")).get("heading"));
        assertEquals("0", new TableHelper().getTableProperties(info("heading", "-2")).get("heading"));
    }

    @Test
    void comparesVersions() {
        // Versions compare part by part as numbers, so 9.2.0 is at least 8.10.1 but below 9.10 and
        // 10.
        GeneralUtil.setVersionNumber("9.2.0");
        assertTrue(TableHelper.isVersionAtLeast("9.2") && TableHelper.isVersionAtLeast("8.10.1"));
        assertFalse(TableHelper.isVersionAtLeast("9.10") || TableHelper.isVersionAtLeast("10"));
    }
}
