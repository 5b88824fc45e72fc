/*
 * Names the three embed modes and turns text into a mode regardless of case. Unknown or null names
 * give null, so equals(String) is false for them. isOneOf compares by identity.
 */
package org.brarilio.commons.zugferd;

public enum AdditionalFileEmbedMode
{
    XML,
    PDF,
    BOTH;
    
    public static AdditionalFileEmbedMode forName(String name)
    {
        try
        {
            return valueOf(name.toUpperCase());   
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    public boolean equals(String name)
    {
        return (forName(name) == this);
    }
    
    public boolean isOneOf(AdditionalFileEmbedMode... modes)
    {
        for(AdditionalFileEmbedMode mode : modes)
        {
            if (mode == this) return true;
        }
        
        return false;
    }
}
