/*
 * Paints a gray drop shadow five pixels thick along the right and bottom edges, starting ten
 * pixels in from the top and left, plus a thin black outline inset five pixels.
 */
package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

public class BGPaperShadowBorder extends LineBorder {

	public BGPaperShadowBorder() {
		super(Color.gray, 5);
	}
	
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// The caller's color is restored at the end so later painting keeps it.
		Color old = g.getColor();

		g.setColor(lineColor);
		g.fillRect(x + width - 5, y + 10, 5, height - 10);
		g.fillRect(x + 10, y + height - 5, width - 10, 5);
		
		g.setColor(Color.black);
		g.drawRect(x + 5, y + 5, width - 1 - 5 - 5, height - 1 - 5 - 5);
		
		
		g.setColor(old);
	}


}
