/*
 * Bundles the display attributes of a log event: foreground and background colours, an image with
 * its descriptor and resource name, and a bold flag. clone builds a new instance that shares the
 * same Color, Image and descriptor objects, because the setters only store references.
 */
package com.braterio.logfaces.client.model;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class EventStyle implements Cloneable {
	private Color foreground;
	private Color background;
	private String imageResource;
	private Image image;
	private ImageDescriptor imageDescriptor;
	private boolean bold;

	public EventStyle clone() {
		EventStyle other = new EventStyle();
		other.setBackground(background);
		other.setForeground(foreground);
		other.setImage(image);
		other.setImageDescriptor(imageDescriptor);
		other.setImageResource(imageResource);
		return other;
	}
	
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof EventStyle)) {
			return false;
		}
		
		// Only background, foreground and imageResource are compared; the image, its descriptor
		// and the bold flag play no part.
		EventStyle other = (EventStyle) o;
		
		if (background.equals(other.background) &&
				foreground.equals(other.foreground)&&
				imageResource.equals(other.imageResource)){
			return true;
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		return super.hashCode();
	}
	
	public Color getForeground() {
		return foreground;
	}

	public void setForeground(Color fg) {
		this.foreground = fg;
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color bg) {
		this.background = bg;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(final Image image) {
		this.image = image;
	}

	public ImageDescriptor getImageDescriptor() {
		return imageDescriptor;
	}

	public void setImageDescriptor(ImageDescriptor imageDescriptor) {
		this.imageDescriptor = imageDescriptor;
	}

	public String getImageResource() {
		return imageResource;
	}

	public void setImageResource(final String imageResource) {
		this.imageResource = imageResource;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(final boolean bold) {
		this.bold = bold;
	}
}
