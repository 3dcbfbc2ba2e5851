// Stand-in for the host's threshold object: a name and its properties.
package com.adventnet.nms.poll;

import java.util.Properties;

public class ThresholdObject
{
    private final String name;
    private Properties properties = new Properties();

    public ThresholdObject(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setProperties(Properties properties)
    {
        this.properties = properties;
    }
}
