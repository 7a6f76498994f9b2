/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils
{
    private MacroUtils()
    {
    }

    /** A new, empty, mutable Velocity context map. */
    public static Map<String, Object> defaultVelocityContext()
    {
        return new HashMap<>();
    }
}
