package com.braterio.logfaces.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.client.dashboard.SliceInfo;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.stats.StatCategory;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Provides access to plug-in icons and resources for other plugins
 */
@SuppressWarnings("restriction")
public class ImageHolder {
	/**
	 * Background color to indicate a filtering in a viewer
	 */
	public static final Color BG_DRILL = new Color(null, 0, 80, 160);

	/**
	 * Foreground color to indicate a filtering in a viewer
	 */
	public static final Color FG_DRILL = new Color(null, 255, 255, 50);

	/**
	 * Default background color
	 */
	public static final Color BG_DEFAULT = new Color(null, 255, 255, 255);

	/**
	 * Default foreground color
	 */
	public static final Color FG_DEFAULT = new Color(null, 0, 0, 0);

	/**
	 * Red foreground color
	 */
	public static final Color FG_RED = new Color(null, 255, 0, 0);

	/**
	 * Dark green foreground color
	 */
	public static final Color FG_GREEN = new Color(null, 0, 70, 0);

	/**
	 * Created lazily by getInstance and never cleared.
	 */
	private static ImageHolder instance;

	/**
	 * Keyed by the exact id or file name string. It holds images from both getImage and
	 * getImageExternal, so dispose() releases both.
	 */
	private Map<String, Image> imageCache = Maps.newHashMap();

	private List<Image> productImages = Lists.newArrayList();

	/**
	 * Read once at construction; while set, getButtonImage always returns null.
	 */
	private boolean macos;

	private ImageHolder() {
		macos = Util.isMac();
	}

	/**
	 * Releases every cached and product image. Images handed out earlier are unusable after this.
	 */
	public void dispose() {
		for (Image image : imageCache.values()) {
			image.dispose();
		}

		for (Image image : productImages) {
			image.dispose();
		}
	}

	public static ImageHolder getInstance() {
		if (instance == null) {
			instance = new ImageHolder();
		}
		return instance;
	}

	/**
	 * Retrieves an image by an id. If there is no such image, a null is returned.
	 *
	 * @param id image id
	 * @return image instance from cache
	 */
	public Image getImage(String id) {
		if (id == null) {
			return null;
		}

		// Only ids that have a descriptor are cached. An unknown id returns null and is looked up
		// again on every call.
		Image image = imageCache.get(id);
		if (image == null) {
			ImageDescriptor descriptor = MainPlugin.getImageDescriptor(id);
			if (descriptor != null) {
				image = MainPlugin.getImageDescriptor(id).createImage();
				imageCache.put(id, image);
			}
		}
		return image;
	}

	/**
	 * Retrieves an image for button by an id. If there is no such image or we run on macOS, a null is returned.
	 *
	 * @param id image id
	 * @return image instance from cache
	 */
	public Image getButtonImage(String id) {
		return macos ? null : getImage(id);
	}

	/**
	 * The component and tag checks run before the type switch, so such a slice gets that icon
	 * whatever its type says. Types or attributes with no case fall back to PROPS.
	 */
	public Image getImage(SliceInfo slice) {
		// special handling for component and tag slices
		if (slice.isOfComponents()) {
			return getImage(IImageKeys.COMPONENT);
		}

		if (slice.isOfTags()) {
			return getImage(IImageKeys.TAG);
		}

		switch (slice.getType()) {
			case attributes:
				switch (slice.getAttribute()) {
					case domainName:
						return getImage(IImageKeys.APPLICATION);
					case hostName:
						return getImage(IImageKeys.HOST);
					case loggerName:
						return getImage(IImageKeys.CATEGORY);
					case loggerLevel:
						return getImage(IImageKeys.SEV_DEBUG);
					case threadName:
						return getImage(IImageKeys.THREAD);
					case throwableInfo:
						return getImage(IImageKeys.EXCLUDE);
					case thrown:
						return getImage(IImageKeys.EXCLUDE);
					case message:
					default:
						return getImage(IImageKeys.PROPS);
				}
			case tags:
				return getImage(IImageKeys.TAG);
			case components:
				return getImage(IImageKeys.COMPONENT);
			case mdc:
				return getImage(IImageKeys.PROPS);
			case regex:
				return getImage(IImageKeys.DASHBOARD);
			case integral:
				return getImage(IImageKeys.DASHBOARD);
			default:
				break;
		}

		return getImage(IImageKeys.PROPS);
	}

	/**
	 * Same mapping as getImage(SliceInfo), except integral slices map to OR here. Descriptors are
	 * returned fresh and not cached.
	 */
	public ImageDescriptor getImageDescriptor(SliceInfo slice) {
		// special handling for component and tag slices
		if (slice.isOfComponents()) {
			return MainPlugin.getImageDescriptor(IImageKeys.COMPONENT);
		}

		if (slice.isOfTags()) {
			return MainPlugin.getImageDescriptor(IImageKeys.TAG);
		}

		switch (slice.getType()) {
			case attributes:
				switch (slice.getAttribute()) {
					case domainName:
						return MainPlugin.getImageDescriptor(IImageKeys.APPLICATION);
					case hostName:
						return MainPlugin.getImageDescriptor(IImageKeys.HOST);
					case loggerName:
						return MainPlugin.getImageDescriptor(IImageKeys.CATEGORY);
					case loggerLevel:
						return MainPlugin.getImageDescriptor(IImageKeys.SEV_DEBUG);
					case threadName:
						return MainPlugin.getImageDescriptor(IImageKeys.THREAD);
					case throwableInfo:
						return MainPlugin.getImageDescriptor(IImageKeys.EXCLUDE);
					case thrown:
						return MainPlugin.getImageDescriptor(IImageKeys.EXCLUDE);
					case message:
					default:
						return MainPlugin.getImageDescriptor(IImageKeys.PROPS);
				}
			case tags:
				return MainPlugin.getImageDescriptor(IImageKeys.TAG);
			case components:
				return MainPlugin.getImageDescriptor(IImageKeys.COMPONENT);
			case mdc:
				return MainPlugin.getImageDescriptor(IImageKeys.PROPS);
			case regex:
				return MainPlugin.getImageDescriptor(IImageKeys.DASHBOARD);
			case integral:
				return MainPlugin.getImageDescriptor(IImageKeys.OR);
			default:
				break;
		}

		return MainPlugin.getImageDescriptor(IImageKeys.PROPS);
	}

	/**
	 * Loads an image from an external file and caches it. If it can't be loaded, a null is returned.
	 *
	 * @param fileName image file name
	 * @return loaded image instance
	 */
	public Image getImageExternal(String fileName) {
		if (fileName == null) {
			return null;
		}

		// A cached image for that name is reused; otherwise a new Image is built from the file and cached.
		// Load errors are caught and turned into null.
		Image cached = imageCache.get(fileName);
		if (cached != null) {
			return cached;
		}
		try {
			Image image = new Image(Display.getDefault(), fileName);
			imageCache.put(fileName, image);
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Assigns the product window images to the specified shell.
	 */
	public void updateProductShellImages(Shell shell) {
		// Images load only on a call that finds a product with windowImages. If none are found,
		// the list stays empty, the shell gets no images and the lookup runs again next time.
		if (productImages.isEmpty()) {
			IProduct product = Platform.getProduct();
			if (product != null) {
				// windowImages is a comma-separated list of paths inside the product's defining
				// bundle. split returns null when the property is missing.
				final String[] split = StringUtils.split(product.getProperty("windowImages"), ",");
				if (split != null) {
					for (String path : split) {
						final ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
								product.getDefiningBundle().getSymbolicName(), path);
						// With true, createImage gives the default missing image instead of null
						// when a path cannot be loaded.
						productImages.add(descriptor.createImage(true));
					}
				}

			}
		}
		shell.setImages(productImages.toArray(new Image[0]));
	}
}
