package com.peltaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltaren.ui.RotatableKnob;
import com.peltaren.ui.TextInput;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rigs built in the Editor, saved, and run in the Transceiver */
class AssemblyTest {
	InputHandler handler;

	@BeforeAll
	static void startStandIns() throws Exception {
		StandIns.start();
	}

	@BeforeEach
	void logIn() throws Exception {
		handler = StandIns.newHandler();
		// Clearing the preferences before the login keeps rigs and settings saved by earlier tests
		// out of this one.
		handler.prefs.clear();
		StandIns.login(handler, "K1ABC", "secret");
		StandIns.preparePlugins(handler);
	}

	@AfterEach
	void stopPlugins() {
		// Stopping the plugins after each test lets the next load start from an empty plugin list.
		handler.stopAllPlugins();
	}

	static HSPlugin plugin(InputHandler handler, String plugID) {
		// get throws NoSuchElementException when no loaded plugin has that id, which fails the
		// test.
		return handler.plugins.stream().filter(p -> p.getPlugID().equals(plugID)).findFirst().get();
	}

	/** Opens the variant in the Editor, lets edit place its plugins, saves with the frame size given and leaves */
	void buildInEditor(String variant, Dimension frame, java.util.function.Consumer<TransceiverEditor> edit) throws Exception {
		// Set before the Editor is built, so the Editor opens and saves this variant.
		handler.activeVariant = variant;
		// invokeAndWait returns only when the save is done, so the caller can load the rig right
		// away.
		SwingUtilities.invokeAndWait(() -> {
			TransceiverEditor editor = new TransceiverEditor(handler);
			edit.accept(editor);
			handler.assembly.saveAssembly(frame, handler.theMainPane, variant);
			// Stopping the plugins and clearing handler.editor leave the handler as after a closed
			// Editor, the state the Transceiver load expects.
			handler.stopAllPlugins();
			editor.dispose();
			handler.editor = null;
		});
	}

	int runInTransceiver(String variant) {
		// The return value is loadAssembly's: 0 when the rig loaded, otherwise an HSConstant error
		// code.
		return handler.assembly.loadAssembly(false, new Transceiver(handler), variant, false);
	}

	void placePlate(String variant, int x, int y) throws Exception {
		// x and y are Editor coordinates; the Transceiver sees x - 160.
		buildInEditor(variant, new Dimension(1000, 700), editor -> plugin(handler, Assembly.COPYRIGHT_PLATE).setLocation(x, y));
	}

	@Test
	void rigSavedInTheEditorComesBackTheSameInTheTransceiver() throws Exception {
		buildInEditor("_rig1", new Dimension(1000, 700), editor -> {
			assertEquals(new Point(160, 0), plugin(handler, "PLG001").getLocation());
			assertEquals(new Point(480, 0), plugin(handler, "PLG002").getLocation());
			plugin(handler, "PLG002").setLocation(500, 200);
		});
		assertTrue(Arrays.asList(handler.getAllAssemblyNames()).contains("peltaren_rig_scene_K1ABC_rig1"));

		// Traced: PLG001 at Editor x 160 lands at 0, PLG002 at (500, 200) lands at (340, 200), and
		// the saved 1000 by 700 frame becomes 840 by 700.
		assertEquals(0, runInTransceiver("_rig1"));
		assertEquals(new Point(0, 0), plugin(handler, "PLG001").getLocation());
		assertEquals(new Point(340, 200), plugin(handler, "PLG002").getLocation());
		assertEquals(new Dimension(840, 700), handler.activeDimension);

		handler.stopAllPlugins();
		SwingUtilities.invokeAndWait(() -> {
			TransceiverEditor editor = new TransceiverEditor(handler);
			// Reopening the Editor adds the 160 back, so the saved position reads (500, 200)
			// again.
			assertEquals(new Point(500, 200), plugin(handler, "PLG002").getLocation());
			editor.dispose();
		});
	}

	@Test
	void defaultRigRunsInTheTransceiverAtItsOwnSize() {
		// Nothing was saved under "_none", so the default rig loads with its own 800 by 100 size
		// and two plugins.
		assertEquals(0, handler.assembly.loadAssembly(false, new Transceiver(handler), "_none", false));
		assertEquals(2, handler.plugins.size());
		assertEquals(new Dimension(800, 100), handler.activeDimension);
	}

	@Test
	void copyrightPlateMustBeOnTheRigAndVisible() throws Exception {
		// Each x is a Transceiver x plus the Editor's 160; the first three placements each break a
		// plate rule with the error shown, and only the fourth loads.
		placePlate("_plate", 100 + 160, 80);
		assertEquals(HSConstant.ASSEMBLY_ERROR_COPYRIGHT_INTERSECT, runInTransceiver("_plate"));
		// A rejected rig leaves no plugins running.
		assertTrue(handler.plugins.isEmpty());

		placePlate("_plate", 500, 20);
		assertEquals(HSConstant.ASSEMBLY_ERROR_COPYRIGHT_CONTAINS, runInTransceiver("_plate"));

		placePlate("_plate", 160 + 700, 500);
		assertEquals(HSConstant.ASSEMBLY_ERROR_COPYRIGHT_INTERSECT, runInTransceiver("_plate"));

		placePlate("_plate", 160, 500);
		assertEquals(0, runInTransceiver("_plate"));
		handler.stopAllPlugins();

		// Removing the plate from the pane before the save leaves a saved rig without it.
		buildInEditor("_plate", new Dimension(1000, 700), editor -> handler.theMainPane.remove(plugin(handler, Assembly.COPYRIGHT_PLATE)));
		assertEquals(HSConstant.ASSEMBLY_ERROR_COPYRIGHT_NOT_FOUND, runInTransceiver("_plate"));
	}

	@Test
	void rigWithAPluginThatWillNotLoadDoesNotStart() throws Exception {
		buildInEditor("_gone", new Dimension(1000, 700), editor -> { });
		// With PLG002 gone from the authorized list, the saved rig names a plugin that cannot be
		// loaded.
		handler.authList.removeIf(p -> p.getPlugID().equals("PLG002"));
		assertEquals(HSConstant.ASSEMBLY_ERROR_GENERAL, runInTransceiver("_gone"));
		assertTrue(handler.plugins.isEmpty());
	}

	@Test
	void knobTurnedInTheTransceiverKeepsItsPositionWhenItCloses() throws Exception {
		buildInEditor("_knob", new Dimension(1000, 700), editor -> { });
		assertEquals(0, runInTransceiver("_knob"));
		knob(plugin(handler, "PLG002")).setPosition(51);
		// updateAssembly writes the running rig back, knob position included, before the plugins
		// stop.
		handler.assembly.updateAssembly("_knob");
		handler.stopAllPlugins();

		assertEquals(0, runInTransceiver("_knob"));
		assertEquals(51, knob(plugin(handler, "PLG002")).getPosition());
	}

	static RotatableKnob knob(HSPlugin plugin) {
		// Only the plugin's direct children are searched; the first RotatableKnob found is
		// returned.
		for (Component c : plugin.getComponents()) {
			if (c instanceof RotatableKnob) return (RotatableKnob) c;
		}
		throw new AssertionError("no knob");
	}

	@Test
	void aPluginsPasswordInputTellsItsListeners() {
		TextInput input = new TextInput(handler, 100, 20, true);
		KeyListener keys = new KeyAdapter() { };
		MouseListener mouse = new MouseAdapter() { };
		input.addKeyListener(keys);
		input.addMouseListener(mouse);
		// The wrapper's first child is the text field that gets the typing, and the listeners
		// added to the wrapper must reach it.
		JTextField field = (JTextField) input.getComponent(0);
		assertTrue(Arrays.asList(field.getKeyListeners()).contains(keys));
		assertTrue(Arrays.asList(field.getMouseListeners()).contains(mouse));
	}

	@Test
	void copyOfTheDefaultRigIsARigOfItsOwn() throws Exception {
		// An empty variant saves the default rig, here with a 900 by 600 frame, so its copy loads
		// at 900 - 160 = 740 wide.
		buildInEditor("", new Dimension(900, 600), editor -> { });
		handler.copyAssemblyData("_Default Transceiver", "_DefCopy"); // the name the rig list's Copy rig... passes
		assertTrue(Arrays.asList(handler.getAllAssemblyNames()).contains("peltaren_rig_scene_K1ABC_DefCopy"));
		assertEquals(0, runInTransceiver("_DefCopy"));
		assertEquals(new Dimension(740, 600), handler.activeDimension);

		handler.renameAssemblyData("_Default Transceiver", "_Moved");
		// The default rig's key ends at the call sign; after the rename that key is gone from the
		// list.
		assertFalse(Arrays.asList(handler.getAllAssemblyNames()).contains("peltaren_rig_scene_K1ABC"));
	}

	@Test
	void rigsSettingsGoWithItWhenRenamedAndAreDeletedWithIt() {
		handler.getUserSettings("_band");
		// Band 7 saved under "_band" must follow the rig to "_renamed", and after the delete the
		// band reads back as the Parameters default.
		handler.setBand(7);
		handler.saveUserSettings("_band");
		handler.renameAssemblyData("_band", "_renamed");
		handler.getUserSettings("_renamed");
		assertEquals(7, handler.getBand());

		handler.deleteAssemblyData("_renamed");
		handler.getUserSettings("_renamed");
		assertEquals(new Parameters().BAND, handler.getBand());
	}

	@Test
	void rigsAreCopiedRenamedAndDeletedForTheRigLists() throws Exception {
		buildInEditor("_first", new Dimension(1000, 700), editor -> { });
		handler.copyAssemblyData("_first", "_second");
		handler.renameAssemblyData("_second", "_third");
		handler.deleteAssemblyData("_first");
		// After copy, rename and delete only _third of the three names remains, and it loads at
		// 1000 - 160 = 840 wide.
		List<String> names = Arrays.asList(handler.getAllAssemblyNames());
		assertFalse(names.contains("peltaren_rig_scene_K1ABC_first"));
		assertFalse(names.contains("peltaren_rig_scene_K1ABC_second"));
		assertEquals(0, runInTransceiver("_third"));
		assertEquals(new Dimension(840, 700), handler.activeDimension);
	}
}
