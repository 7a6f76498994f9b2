/* Stand-in for the host API (Spring container), which no registry serves: only what the project calls. */
package com.atlassian.spring.container;

/** Looks components up in {@link ContainerManager}. */
public class ContainerContext
{
    public Object getComponent(Object key)
    {
        return key == null ? null : ContainerManager.getComponent(key.toString());
    }
}
