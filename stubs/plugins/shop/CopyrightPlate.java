/*
 * Stand-in for the shop's PeltaRen copyright plate (plugID PLG001), which every rig must show.
 * Also the shortest example of a plugin: a class extending HSPlugin, named as Main-Class in its jar,
 * whose init() names its plate image in the skin and whose paintComponent() draws it.
 */
package shop;

import com.peltaren.core.HSPlugin;

import java.awt.Color;
import java.awt.Graphics;

public class CopyrightPlate extends HSPlugin {
	static final long serialVersionUID = 0L;

	public void init() {
		plate = "copyright_plate.png";
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(bg, 0, 0, this);
		g.setColor(new Color(240 - handler.getActiveSkin().getLightLevel(), 200, 120));
		g.drawString(handler.getCopyrightStringLong(), 10, 25);
	}
}
