/*
 * Holds the display style for one log level: foreground and background colors, an icon image, its
 * descriptor and the resource path it came from.
 */
package com.braterio.logfaces.client.model;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class LevelStyle implements Cloneable
{
    private Color foreground;
    private Color background;
    /**
     * Icon path string; this is what LevelStyles persists, while image and imageDescriptor are the
     * loaded forms.
     */
    private String imageResource;
    
    private Image image;
    private ImageDescriptor imageDescriptor;

    
    /**
     * Shallow copy: the new style refers to the same Color, Image and ImageDescriptor objects, so
     * disposing a resource through one copy affects the other.
     */
    @Override
    public LevelStyle clone()
    {
        LevelStyle other = new LevelStyle();
        other.setBackground(background);
        other.setForeground(foreground);
        other.setImage(image);
        other.setImageDescriptor(imageDescriptor);
        other.setImageResource(imageResource);
        return other;
    }
    
    /**
     * Two styles are equal when background, foreground and image resource path match. The Image
     * and ImageDescriptor objects are not compared, so styles loaded from the same path compare
     * equal even if their images are different instances.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        
        if (!(o instanceof LevelStyle))
        {
            return false;
        }
        
        LevelStyle other = (LevelStyle)o;
        if (!(this.background.equals(other.background) && 
              this.foreground.equals(other.foreground) &&
              this.imageResource.equals(other.imageResource)))
        {
            return false;
        }
        
        return true;
    }

    public Color getForeground()
    {
        return foreground;
    }

    public void setForeground(Color foreground)
    {
        this.foreground = foreground;
    }

    public Color getBackground()
    {
        return background;
    }

    public void setBackground(Color background)
    {
        this.background = background;
    }

    public Image getImage()
    {
        return image;
    }

    public void setImage(Image image)
    {
        this.image = image;
    }

    public ImageDescriptor getImageDescriptor()
    {
        return imageDescriptor;
    }

    public void setImageDescriptor(ImageDescriptor imageDescriptor)
    {
        this.imageDescriptor = imageDescriptor;
    }

    public String getImageResource()
    {
        return imageResource;
    }

    public void setImageResource(String imageResource)
    {
        this.imageResource = imageResource;
    }
}
