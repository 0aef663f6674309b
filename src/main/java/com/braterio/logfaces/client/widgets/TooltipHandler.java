/*
 * Shows tooltip text in a separate on-top, bordered tool shell that is created once and kept
 * hidden between uses. showTooltip sets the text, reveals the shell and positions it; hideTooltip
 * or a click on the label hides it; and dispose frees the label and the shell. changeBackground
 * recolours the label and picks white or black text by brightness, while the static lighter scales
 * a colour's channels.
 */
package com.braterio.logfaces.client.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Tooltip helper class.
 * 
 */
public class TooltipHandler {
    private Shell tipShell;
    private Label label;

    /**
     * Uses Display.getCurrent(), which returns a display only on the UI thread, so the handler
     * must be built there. The shell starts hidden.
     */
    public TooltipHandler(Shell parent) {
        tipShell = new Shell(parent, SWT.ON_TOP | SWT.BORDER | SWT.TOOL);
        tipShell.setLayout(new FillLayout());
        label = new Label(tipShell, SWT.NONE);
        label.setForeground(Display.getCurrent().getSystemColor(
                SWT.COLOR_INFO_FOREGROUND));
        label.setBackground(Display.getCurrent()
                .getSystemColor(SWT.COLOR_INFO_BACKGROUND));

        tipShell.pack();
        tipShell.setVisible(false);

        label.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent event) {
                tipShell.setVisible(false);
            }
        });
    }

    /**
     * Shows the tooltip.
     * 
     * @param leftSide
     *            true to place the tooltip's left edge at x, false to place
     *            its right edge there
     * @param x
     *            horizontal anchor coord
     * @param y
     *            top y coord
     * @param tip
     *            the text
     */
    public void showTooltip(boolean leftSide, int x, int y, String tip) {
        label.setText(tip);
        tipShell.setVisible(true);
        // computeSize(-1, -1) asks for the preferred size of the new text. The bounds add 5 to the
        // width and 10 to the height. When leftSide is false the shell starts at x minus the
        // width, e.g. x 400 and width 120 give 280.
        Point size = tipShell.computeSize(-1, -1);
        if (leftSide) {
            tipShell.setBounds(x, y, size.x + 5, size.y + 10);
        } else {
            tipShell.setBounds(x - size.x, y, size.x + 5, size.y + 10);
        }
        // The info colours are restored on each show, undoing any earlier changeBackground.
        label.setForeground(Display.getCurrent().getSystemColor(
                SWT.COLOR_INFO_FOREGROUND));
        label.setBackground(Display.getCurrent()
                .getSystemColor(SWT.COLOR_INFO_BACKGROUND));
    }

    public void changeBackground(Color bg) {
        label.setBackground(bg);
        // A channel sum of 450 or less counts as dark and gets white text, out of a maximum of
        // 765. For example (200,150,100) sums to 450 and gets white, while (200,200,100) sums to
        // 500 and gets black.
        if (bg.getRed() + bg.getGreen() + bg.getBlue() <= 450.0) {
            label.setForeground(Display.getCurrent().getSystemColor(
                    SWT.COLOR_WHITE));
        } else {
            label.setForeground(Display.getCurrent().getSystemColor(
                    SWT.COLOR_BLACK));
        }
    }

    /**
     * Each channel is multiplied by 1 + fraction, rounded and clamped to 0..255, so a negative
     * fraction darkens. For example, 100 with 0.2 gives 120, and 200 with 0.5 gives 300, clamped
     * to 255. The result is a new Color on the null device.
     */
    public static Color lighter(Color color, double fraction) {
        int red = (int) Math.round(color.getRed() * (1.0 + fraction));
        int green = (int) Math.round(color.getGreen() * (1.0 + fraction));
        int blue = (int) Math.round(color.getBlue() * (1.0 + fraction));

        if (red < 0) {
            red = 0;
        } else if (red > 255) {
            red = 255;
        }
        if (green < 0) {
            green = 0;
        } else if (green > 255) {
            green = 255;
        }
        if (blue < 0) {
            blue = 0;
        } else if (blue > 255) {
            blue = 255;
        }

        return new Color(null, red, green, blue);
    }

    public void hideTooltip() {
        tipShell.setVisible(false);
    }

    /**
     * The label is disposed before the shell that contains it.
     */
    public void dispose() {
        label.dispose();
        tipShell.dispose();
    }
}
