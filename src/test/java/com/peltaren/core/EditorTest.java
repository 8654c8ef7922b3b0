package com.peltaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Editor's plugin list and moves, on the default rig of a logged-in user */
class EditorTest {
	InputHandler handler;
	TransceiverEditor editor;

	@BeforeAll
	static void startStandIns() throws Exception {
		StandIns.start();
	}

	@BeforeEach
	void openEditor() throws Exception {
		handler = StandIns.newHandler();
		StandIns.login(handler, "K1ABC", "secret");
		StandIns.preparePlugins(handler);
		handler.activeVariant = "_editor";
		// invokeAndWait makes sure the Editor is fully built on the Swing thread before any test
		// step runs.
		SwingUtilities.invokeAndWait(() -> editor = new TransceiverEditor(handler));
	}

	@AfterEach
	void closeEditor() throws Exception {
		handler.stopAllPlugins();
		SwingUtilities.invokeAndWait(() -> editor.dispose());
	}

	HSPlugin listed(String name) {
		// Matches on display name and throws AssertionError so a missing entry fails with its
		// name.
		for (int i = 0; i < handler.listOfplugins.getModel().getSize(); i++) {
			HSPlugin p = handler.listOfplugins.getModel().getElementAt(i);
			if (p.getName().equals(name)) return p;
		}
		throw new AssertionError(name + " is not listed");
	}

	static void mouse(Component c, int id, int x, int y, int clicks) throws Exception {
		// Each event is handled on the Swing thread and waited for, so a press is fully processed
		// before the drag that follows it.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
				MouseEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1)));
	}

	/** Presses on the component at (x, y), drags it (or, on the pane, a rubber band) by (dx, dy) and lets go */
	static void drag(Component c, int x, int y, int dx, int dy) throws Exception {
		// One step only: a press, a single move to the end point and a release there.
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, 1);
		mouse(c, MouseEvent.MOUSE_DRAGGED, x + dx, y + dy, 1);
		mouse(c, MouseEvent.MOUSE_RELEASED, x + dx, y + dy, 1);
	}

	@Test
	void listShowsTheOwnedPluginsSortedWithWhatIsLeft() {
		assertEquals("Control Panel", handler.listOfplugins.getModel().getElementAt(0).getName());
		assertEquals(1, listed("Control Panel").getAvailable());
		assertEquals(0, listed("Copyright Plate").getAvailable());
	}

	@Test
	void doubleClickAddsAPluginAndLettingItGoOverTheSideBarTakesItOut() throws Exception {
		handler.listOfplugins.setSelectedValue(listed("Control Panel"), false);
		// A click count of 2 makes this a double-click on the selected entry.
		mouse(handler.listOfplugins, MouseEvent.MOUSE_CLICKED, 5, 5, 2);
		assertEquals(3, handler.plugins.size());
		// The new plugin follows the plate and the panel in the list and lands at (160, 0).
		HSPlugin added = handler.plugins.get(2);
		assertEquals(new Point(160, 0), added.getLocation());
		assertEquals(0, listed("Control Panel").getAvailable());

		drag(added, 5, 95, 300, 200);
		// From (160, 0) a drag of (300, 200) ends at (460, 200).
		assertEquals(new Point(460, 200), added.getLocation());

		// A further -400 would put x at 60, left of 160, over the side bar, so the plugin is taken
		// out.
		drag(added, 5, 95, -400, 0);
		// The removal goes through the handler's queue, which is processed before the checks.
		StandIns.processQueue(handler);
		assertFalse(Arrays.asList(handler.theMainPane.getComponents()).contains(added));
		assertEquals(1, listed("Control Panel").getAvailable());
	}

	@Test
	void groupSelectedWithTheRubberBandMovesTogether() throws Exception {
		HSPlugin plate = handler.plugins.get(0), panel = handler.plugins.get(1);
		// The band runs from (1000, 300) back to (159, 0), covering both plugins, and turns on
		// moveSelected.
		drag(handler.theMainPane, 1000, 300, -841, -300);
		assertTrue(handler.moveSelected);

		drag(panel, 5, 95, 50, 60);
		// Both selected plugins move by the same (50, 60): the plate to (210, 60), the panel to
		// (530, 60).
		assertEquals(new Point(210, 60), plate.getLocation());
		assertEquals(new Point(530, 60), panel.getLocation());
	}

	@Test
	void aPluginOutsideTheGroupMovesAloneWhenDragged() throws Exception {
		HSPlugin plate = handler.plugins.get(0), panel = handler.plugins.get(1);
		// This band spans (159, 0) to (481, 101); the test expects the plate inside the group and
		// the panel outside it.
		drag(handler.theMainPane, 159, 0, 322, 101);
		assertTrue(handler.moveSelected && plate.isMoveSelected() && !panel.isMoveSelected());

		drag(panel, 5, 95, 50, 60);
		// The dragged panel is outside the group, so it moves alone and the plate stays at (160,
		// 0).
		assertEquals(new Point(160, 0), plate.getLocation());
		assertEquals(new Point(530, 60), panel.getLocation());
	}

	@Test
	void restoreRigKeepsThePluginListOnTheSideBar() throws Exception {
		AbstractButton restore = PeltaRenTest.find(handler.theMainPane, "RESTORE RIG");
		Object sideBar = handler.listOfplugins;
		// Queued with invokeLater because the click shows a dialog that this thread must answer
		// next.
		SwingUtilities.invokeLater(() -> restore.dispatchEvent(new MouseEvent(restore, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		PeltaRenTest.answerDialog("Yes");
		// The restore builds a new plugin list, so the wait ends when the field holds a different
		// object.
		StandIns.waitFor(() -> handler.listOfplugins != sideBar, "the restored side bar");
		// Two empty round trips on the event queue let layout work queued by the restore finish
		// before sizes are read.
		for (int event = 0; event < 2; event++) SwingUtilities.invokeAndWait(() -> { });
		// The first two cells must lie in the list's visible area, and the skin selector's arrow
		// must sit inside the selector with a real width.
		assertTrue(handler.listOfplugins.getVisibleRect().contains(handler.listOfplugins.getCellBounds(0, 1)));
		assertEquals(1, listed("Control Panel").getAvailable());
		Component arrow = handler.skinSelector.getComponent(0);
		assertTrue(new Rectangle(handler.skinSelector.getSize()).contains(arrow.getBounds()) && arrow.getWidth() > 0);
	}

	@Test
	void inTheRunningTransceiverPluginsStayPut() throws Exception {
		// With no editor set the rig counts as running in the Transceiver, where a drag leaves the
		// panel at (480, 0).
		handler.editor = null;
		HSPlugin panel = handler.plugins.get(1);
		drag(panel, 5, 95, 50, 60);
		assertEquals(new Point(480, 0), panel.getLocation());
	}

	@Test
	void aChangedJarIsDownloadedAgain() throws Exception {
		File jar = new File(handler.workingDirectory, "plugins/ControlPanel.jar");
		byte[] good = Files.readAllBytes(jar.toPath());
		// Three bytes make the file differ from what was downloaded, so checkIfDownloadNeeded must
		// bring back the original bytes.
		Files.write(jar.toPath(), new byte[] { 1, 2, 3 });
		handler.checkIfDownloadNeeded(listed("Control Panel"));
		assertTrue(Arrays.equals(good, Files.readAllBytes(jar.toPath())));
	}

	@Test
	void choosingAnotherSkinRedrawsThePlugins() throws Exception {
		File skin = new File(handler.workingDirectory, "skins/DarkBob.jar");
		// Builds a skin jar with two 123 by 45 PNG images under DarkBob, one per plugin image
		// name.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(skin))) {
			for (String plate : new String[] { "copyright_plate.png", "control_panel.png" }) {
				out.putNextEntry(new JarEntry("DarkBob/" + plate));
				ImageIO.write(new BufferedImage(123, 45, BufferedImage.TYPE_INT_RGB), "png", out);
			}
		}
		try {
			handler.loadSkins();
			SwingUtilities.invokeAndWait(() -> {
				editor.update();
				handler.skinSelector.setSelectedItem("DarkBob");
			});
			// After the choice every plugin takes the size of its new image, 123 by 45.
			assertEquals("DarkBob", handler.getActiveSkin().getName());
			for (HSPlugin p : handler.plugins) {
				assertEquals(123, p.getBounds().width);
				assertEquals(45, p.getBounds().height);
			}
		} finally {
			// Removed even when an assertion fails, so other tests see the usual skins.
			skin.delete();
		}
	}
}
