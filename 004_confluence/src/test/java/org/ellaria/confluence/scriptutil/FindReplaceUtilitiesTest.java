package org.ellaria.confluence.scriptutil;

import static org.ellaria.confluence.scriptutil.FindReplaceUtilities.*;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;
import org.junit.jupiter.api.Test;

class FindReplaceUtilitiesTest extends PageHost {

    @Test
    void replacesPairsInOrderAsRegexWithVariables() throws Exception {
        // Only the presence of a replace parameter matters, even when it is empty.
        assertTrue(needFindReplace(info("find", "a", "replace", "")));
        assertFalse(needFindReplace(info("find", "a")));
        // "a+" turns "aaa x" into "y x", then "x" becomes the title, giving "y Home", then "y"
        // becomes "Z", giving "Z Home".
        assertEquals("Z Home", findReplace(info("find", "a+,x,y", "replace", "y,$page_title,Z"), "aaa x"));
        // A title holding $1 and a backslash is inserted literally, while the $1 written in the
        // replacement still refers to the captured group.
        page.setTitle("Cost $1 \\ off");
        assertEquals("aa-Cost $1 \\ off x", findReplace(info("find", "(a+)", "replace", "$1-$page_title"), "aa x"));
        MacroExecutionException e = assertThrows(MacroExecutionException.class,
                () -> findReplace(info("find", "(", "replace", "x"), "t"));
        // The message of the regex syntax error is passed on in the exception.
        assertTrue(e.getMessage().contains("Unclosed group"), e.getMessage());
    }

    @Test
    void fillsAutomaticVariables() throws Exception {
        String vars = "$current_user_id|$current_user_name|$current_user_email";
        // With no one logged in, all three user variables are empty.
        assertEquals("||", findReplaceAutomatic(info(), vars, true));
        logIn();
        // With escaping on, the user name and the space name come out as &lt;A&gt; and &amp;.
        assertEquals("ann|Ann &lt;A&gt;|ann@x.org|Docs &amp; Co|DOC|Home|42|http://h|http://h/x/16"
                + "|http://h/pages/viewpage.action?pageId=42", findReplaceAutomatic(info(),
                vars + "|$space_name|$space_key|$page_title|$page_id|$base_url|$page_tinyurl|$page_url", true));
        assertEquals("Ann <A>", findReplaceAutomatic(info(), "$current_user_name", false));
        // $current_time(MM) uses its own pattern, while the bare $current_time uses the dateformat
        // parameter.
        assertEquals(new SimpleDateFormat("MM/yyyy").format(new Date()),
                findReplaceAutomatic(info("dateformat", "yyyy"), "$current_time(MM)/$current_time", false));
    }

    @Test
    void fillsTimeZoneAndHome() throws Exception {
        BootstrapManager bootstrap = new BootstrapManager();
        bootstrap.setConfluenceHome("/home");
        String vars = "$current_user_timezone_offset $current_user_timezone_id $confluence_home";
        // The offset is given in decimal hours, so -03:30 becomes -3.5 and, after logIn, +05:30
        // becomes 5.5.
        assertEquals("-3.5 GMT-03:30 /home", findReplaceAutomatic(info(), vars, users, settings, bootstrap));
        logIn();
        assertEquals("5.5 GMT+05:30 /home", findReplaceAutomatic(info(), vars, users, settings, bootstrap));
    }
}
