package com.braterio.logfaces.client.utils;

import com.google.common.collect.Maps;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.stats.StatCategory;

import java.util.Map;
import java.util.Random;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Just a simple class to pick a color. Maintains a map between the name of the group and
 * the color.
 */
public class ColorPicker {

	private Random random = new Random();

	private static ColorPicker instance;

	private Map<String, Color> colors;

	public static synchronized ColorPicker getInstance() {
		if (instance == null) {
			instance = new ColorPicker();
		}
		return instance;
	}

	private ColorPicker() {
		// Seeded from the clock, so invented colors differ from one run to the next.
		random.setSeed(System.currentTimeMillis());
		colors = Maps.newHashMap();
	}

	/**
	 * Order matters: tags are put last, so a tag named like a level or a reserved key overrides
	 * that color.
	 */
	public void init() {
		random = new Random();
		random.setSeed(System.currentTimeMillis());
		colors.clear();

		// Reserved colors - these colors are always the same
		//
		colors.put(StatCategory.exception.name(), EventStyles.RULER_ERROR);
		colors.put("unknown", EventStyles.BG_LFS);

		// Levels should match themselves
		//
		EventStyles styles = EventStyles.getInstance();
		for (LfsLevel level : LfsLevel.toList()) {
			Color color = styles.getDarkerBackground(level.intLevel());
			colors.put(level.toString(), color);
		}

		// If we have tags use those colors
		//
		for (TagVO tag : TagsModel.getInstance().getTags()) {
			colors.put(tag.getName(), tag.getColor());
		}
	}

	public java.awt.Color pickAwt(String key) {
		return Utils.swt2awtColor(pick(key));
	}

	public Color pick(String key) {
		if (key == null) {
			// Before init() the map is empty, so this returns null.
			return colors.get("unknown");
		}
		Color color = colors.get(key);
		if (color != null) {
			return color;
		}
		return invent(key);
	}

	public Color invent(String key) {
		// random hue with low saturation and high brightness
		//
		float hue = random.nextInt(360);
		float saturation = (random.nextInt(2000) + 1000) / 10000f;
		float luminance = 0.9f;
		Color color = new Color(null, new RGB(hue, saturation, luminance));
		// Cached, so the same key keeps its invented color until init() clears the map.
		colors.put(key, color);
		return color;
	}

}
