/*
 * A map waypoint for one resolved address, built from the key-value map the lookup returned and
 * drawn as a lazily created pin button. Equality and hash use only the position. A click on the
 * pin posts a gis event on the SWT display thread.
 */
package com.braterio.logfaces.client.gis;

import com.google.common.collect.Maps;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolTip;

import org.eclipse.jface.util.Util;
import org.eclipse.swt.widgets.Display;
import org.jxmapviewer.viewer.DefaultWaypoint;
import org.jxmapviewer.viewer.GeoPosition;

public class GisLocation extends DefaultWaypoint {

    private Map<String, Object> data;
    private JButton button;
    
    public GisLocation() {
	// Fallback point at the same default coordinates GIS starts with, labelled unknown.
	super(new GeoPosition(52.52168137088466d, 13.409518136365868d));
	data = Maps.newHashMap();
	data.put("ip", "unknown");
    }
    
    public GisLocation(Map<String, Object> data) {
	// data must hold lat and lon. The values go through toString and parseDouble, so Gson's Double
	// values and numeric strings both work, and a missing key throws.
	super(new GeoPosition(Double.parseDouble(data.get("lat").toString()), Double.parseDouble(data.get("lon").toString())));
	this.data=data;
    }

    @Override
    public boolean equals(Object o) {
	if (!(o instanceof GisLocation))
	    return false;
	GisLocation other = (GisLocation)o;
	// Only the position counts, so two IPs at the same coordinates become one element in a
	// HashSet.
	return getPosition().equals(other.getPosition());
    }

    @Override
    public int hashCode() {
	return getPosition().hashCode();
    }
    
    public String getIp(){
	return data.containsKey("ip") ? data.get("ip").toString() : "unknown";
    }
    
    public JButton getButton() {
	if (button==null )
	    makeButton();
	return button;
    }

    /**
     * Lists every data entry as a key : value line in HTML, so the tooltip can show line breaks.
     */
    public String getTooltip() {
	StringBuffer buff = new StringBuffer();
	buff.append("<html>");
	for (String key : data.keySet())
	    buff.append(String.format("%s : %s<br>", key, data.get(key)));
	return buff.toString();
    }
    
    private void makeButton(){
	// Created on the first getButton call, so the label and tooltip reflect data as it is at that
	// moment.
	button = new JButton(getIp()) {
	    @Override
	    public JToolTip createToolTip() {
		JToolTip tip = super.createToolTip();
		tip.setSize(200, 300);
		tip.setBackground(new Color(244, 247, 247));
		tip.setForeground(Color.black);
		return tip;
	    }
	};
	button.setSize(34, 34);
	button.setPreferredSize(new Dimension(34, 34));
	button.addMouseListener(new ThisMouseListener());
	button.setVisible(true);
	button.setFocusable(true);
	button.setBorderPainted(false);
	button.setBorder(null);
	button.setToolTipText(getTooltip());
	button.setMargin(new Insets(0, 0, 0, 0));
	button.setContentAreaFilled(false);
	button.setIcon(new ImageIcon(getClass().getResource("/icons/pin-red.png")));
    }
    
    private class ThisMouseListener implements MouseListener {
	@Override
	public void mouseClicked(MouseEvent e) {
	    // The listener runs on the Swing event thread, so the post is handed to the SWT display
	    // thread with asyncExec.
	    Display.getDefault().asyncExec(()->LfsEventBus.getInstance().post(LfcEvent.gis(GisLocation.this, isRightClick(e))));
	}

	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {
	    button.grabFocus();
	}

	@Override
	public void mouseExited(MouseEvent e) {}
	
	public boolean isRightClick(MouseEvent e) {
	    // BUTTON3 is the right button. On Mac, a click with Ctrl held also counts.
	    if (e.getButton() == MouseEvent.BUTTON3 ||
		Util.isMac() && (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0 && (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0)
		return true;
	    return false;
	}
    }

}
