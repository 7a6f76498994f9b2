/* Stand-in for the host API (Spring container), which no registry serves: only what the project calls. */
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A static registry of host components by name; the host part registers them. */
public class ContainerManager
{
    private static final Map<String, Object> COMPONENTS = new ConcurrentHashMap<>();
    private static final ContainerManager INSTANCE = new ContainerManager();

    private final ContainerContext containerContext = new ContainerContext();

    public static ContainerManager getInstance()
    {
        return INSTANCE;
    }

    public ContainerContext getContainerContext()
    {
        return containerContext;
    }

    /** The component, or null. */
    public static Object getComponent(String key)
    {
        return key == null ? null : COMPONENTS.get(key);
    }

    /** The component when it is of that type, else null. */
    public static Object getComponent(String key, Class<?> type)
    {
        Object component = getComponent(key);
        return type == null || type.isInstance(component) ? component : null;
    }

    /** Host part: null removes the component. */
    public static void registerComponent(String key, Object component)
    {
        if (component == null)
        {
            COMPONENTS.remove(key);
        }
        else
        {
            COMPONENTS.put(key, component);
        }
    }

    /** Host part: removes every component. */
    public static void clearComponents()
    {
        COMPONENTS.clear();
    }
}
