package com.peltaren.core;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.JLayeredPane;
import javax.swing.ListModel;

/**
 * A rig: the plugins of a transceiver, their places and their configs, saved per callsign and variant.
 * Saved as the frame size ("width,height") and a line "plugID;plugNo;x;y;tab;config (Base64)" per plugin.
 */
public class Assembly {
	/** The plugID of the PeltaRen copyright plate, which every rig must show */
	public static final String COPYRIGHT_PLATE = "PLG001";
	static final int SIDE_BAR = 160;
	static final int DEFAULT_RIG_WIDTH = 1000;

	InputHandler handler;

	public Assembly(InputHandler handler) {
		this.handler = handler;
	}

	/**
	 * Rebuilds the rig on the pane (the default rig when none is saved or restore is set) and starts its plugins.
	 * @return 0, or the HSConstant.ASSEMBLY_ERROR_* that applies
	 */
	public int loadAssembly(boolean editor, JLayeredPane pane, String variant, boolean restore) {
		String rig = restore ? null : handler.prefs.get(handler.rigKey(variant), null);
		Dimension size = new Dimension();
		List<String[]> entries = new ArrayList<String[]>();
		if (rig == null) {
			for (HSPlugin p : handler.getAuthorizedPluginList()) {
				entries.add(new String[] { p.getPlugID(), "", "0", "0", "0", "" });
			}
		} else {
			String[] lines = rig.split("\n");
			String[] frame = lines[0].split(",");
			size = new Dimension(Integer.parseInt(frame[0]) - SIDE_BAR, Integer.parseInt(frame[1]));
			for (int i = 1; i < lines.length; i++) entries.add(lines[i].split(";", -1));
		}
		if (editor) {
			ListModel<HSPlugin> model = handler.listOfplugins.getModel();
			for (int i = 0; i < model.getSize(); i++) model.getElementAt(i).setUsed(0, "7");
		}
		int rowX = 0, rowY = 0, rowHeight = 0;
		for (String[] e : entries) {
			HSPlugin plug = handler.createNewPlugin(e[0], new String(Base64.getDecoder().decode(e[5]), StandardCharsets.ISO_8859_1));
			if (plug == null) {
				handler.stopAllPlugins();
				return HSConstant.ASSEMBLY_ERROR_GENERAL;
			}
			plug.setPlugNo(e[1]);
			plug.setTab(Integer.parseInt(e[4]));
			handler.addPlugin(plug);
			pane.add(plug);
			if (plug.getTab() > 0) {
				pane.moveToBack(plug);
			} else {
				pane.moveToFront(plug);
			}
			plug.loadBackgroundImage(handler);
			int x = Integer.parseInt(e[2]), y = Integer.parseInt(e[3]);
			if (rig == null) {
				// default rig: laid out in rows
				if (rowX > 0 && rowX + plug.getWidth() > DEFAULT_RIG_WIDTH) {
					rowX = 0;
					rowY += rowHeight;
					rowHeight = 0;
				}
				x = rowX;
				y = rowY;
				rowX += plug.getWidth();
				rowHeight = Math.max(rowHeight, plug.getHeight());
				size = new Dimension(Math.max(size.width, rowX), Math.max(size.height, rowY + rowHeight));
			}
			plug.setBounds(x + (editor ? SIDE_BAR : 0), y, plug.getWidth(), plug.getHeight());
			if (editor) {
				int index = handler.getPluginIndexFromList(plug);
				if (index >= 0) {
					HSPlugin listed = handler.listOfplugins.getModel().getElementAt(index);
					listed.setUsed(listed.getUsed() + 1, "8");
				}
			}
			plug.initAndStartThread();
		}
		if (!editor) {
			int error = checkCopyrightPlate(new Rectangle(size));
			if (error != 0) {
				handler.stopAllPlugins();
				return error;
			}
			handler.activeDimension = size;
		}
		return 0;
	}

	/** The plate must be in the rig, visible: not on, under or across another plugin, nor off the rig */
	int checkCopyrightPlate(Rectangle rig) {
		List<HSPlugin> plates = new ArrayList<HSPlugin>();
		List<HSPlugin> others = new ArrayList<HSPlugin>();
		for (HSPlugin p : handler.plugins) {
			(COPYRIGHT_PLATE.equals(p.getPlugID()) ? plates : others).add(p);
		}
		if (plates.isEmpty()) return HSConstant.ASSEMBLY_ERROR_COPYRIGHT_NOT_FOUND;
		for (HSPlugin plate : plates) {
			Rectangle r = plate.getBounds();
			for (HSPlugin other : others) {
				if (other.getBounds().contains(r)) return HSConstant.ASSEMBLY_ERROR_COPYRIGHT_CONTAINS;
			}
			for (HSPlugin other : others) {
				if (other.getBounds().intersects(r)) return HSConstant.ASSEMBLY_ERROR_COPYRIGHT_INTERSECT;
			}
			if (!rig.contains(r)) return HSConstant.ASSEMBLY_ERROR_COPYRIGHT_INTERSECT;
		}
		return 0;
	}

	/** Stores the frame size and, back to front, each plugin on the pane with its editor position less the side bar */
	public void saveAssembly(Dimension size, JLayeredPane pane, String variant) {
		StringBuilder rig = new StringBuilder(size.width + "," + size.height);
		Component[] components = pane.getComponents();
		for (int i = components.length - 1; i >= 0; i--) {
			if (components[i] instanceof HSPlugin) {
				HSPlugin p = (HSPlugin) components[i];
				rig.append("\n").append(entry(p, p.getX() - SIDE_BAR, p.getY()));
			}
		}
		handler.prefs.put(handler.rigKey(variant), rig.toString());
	}

	/** Stores the running plugins' configs into the saved rig */
	public void updateAssembly(String variant) {
		String rig = handler.prefs.get(handler.rigKey(variant), null);
		if (rig == null) return;
		String[] lines = rig.split("\n");
		for (int i = 1; i < lines.length; i++) {
			String[] e = lines[i].split(";", -1);
			HSPlugin p = handler.getPlugByPlugNo(e[1]);
			if (p != null) lines[i] = entry(p, Integer.parseInt(e[2]), Integer.parseInt(e[3]));
		}
		handler.prefs.put(handler.rigKey(variant), String.join("\n", lines));
	}

	private String entry(HSPlugin p, int x, int y) {
		String config = p.getConfig() == null ? "" : p.getConfig();
		return p.getPlugID() + ";" + p.getPlugNo() + ";" + x + ";" + y + ";" + p.getTab() + ";"
				+ Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.ISO_8859_1));
	}
}
