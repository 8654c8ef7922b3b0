/*
 * Starts the whole program through new PeltaRen() and drives it as a user would, clicking buttons
 * on the Swing thread and answering its dialogs, while preferences saved beforehand through a
 * separate handler decide what the login window shows. Helpers find a button by its text anywhere
 * in a container tree and poll the open windows for a dialog to answer. Tests cover accepting the
 * terms, logging in and out, the news pane and its links, opening the Editor, and starting,
 * closing and restarting the Transceiver, including a rig that fails to load.
 */
package com.peltaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program itself, started as a user starts it, clicked through its windows */
class PeltaRenTest {
	PeltaRen peltaRen;

	@BeforeAll
	static void startStandIns() throws Exception {
		StandIns.start();
	}

	@AfterEach
	void stop() throws Exception {
		// Runs after every test, failed ones too, so no running program carries into the next
		// test.
		peltaRen.handler.mainRunningFlag = false;
		SwingUtilities.invokeAndWait(() -> peltaRen.dispose());
	}

	PeltaRen start() {
		peltaRen = new PeltaRen();
		// Waits until the login pane exists and the frame is visible before any test touches them.
		StandIns.waitFor(() -> peltaRen.handler.loginPane != null && peltaRen.isVisible(), "the login window");
		return peltaRen;
	}

	static AbstractButton find(Container container, String text) {
		// Depth-first: a matching button is returned at once, otherwise each child container is
		// searched in turn; null when nothing matches.
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton b = find((Container) c, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** Waits for a dialog with the button and clicks it */
	static void answerDialog(String button) {
		StandIns.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Only visible dialogs count, so a closed dialog with the same button is passed
				// over.
				AbstractButton b = w instanceof JDialog && w.isVisible() ? find(w, button) : null;
				if (b != null) {
					// Clicked later on the Swing thread so the polling thread never waits on what
					// the click starts.
					SwingUtilities.invokeLater(b::doClick);
					return true;
				}
			}
			return false;
		}, "a dialog with " + button);
	}

	static void click(AbstractButton button) throws Exception {
		// invokeAndWait returns once the click's own handling on the Swing thread has finished.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	@Test
	void firstStartAsksForTheTermsAndTheLoginButtonLogsInAndOut() throws Exception {
		// Without the saved terms answer the program asks for the terms on this start.
		StandIns.newHandler().prefs.remove("peltaren_terms");
		start();
		answerDialog("Accept");
		StandIns.waitFor(() -> peltaRen.handler.getTermsAndConditionsApproval().equals("TERMS_ACCEPTED"), "the terms");

		LoginBox login = peltaRen.handler.loginPane;
		SwingUtilities.invokeAndWait(() -> {
			login.callsign.setText("K1ABC");
			login.password.setText("secret");
		});
		Thread.sleep(300);
		click(login.loginButton);
		StandIns.waitFor(() -> login.editorButton.isVisible(), "the Editor button");
		assertTrue(peltaRen.handler.isLoggedIn());
		// One button toggles: after login it reads Logout, and clicking it again logs out and
		// shows Login.
		assertEquals("Logout", login.loginButton.getText());
		assertEquals("K1ABC", peltaRen.handler.getUserCallsign());

		click(login.loginButton);
		StandIns.waitFor(() -> "Login".equals(login.loginButton.getText()), "the Login button");
		assertFalse(peltaRen.handler.isLoggedIn());
	}

	@Test
	void nextStartFillsInTheSavedCallsign() throws Exception {
		InputHandler saved = StandIns.newHandler();
		saved.saveTermsAndConditionsApproval("TERMS_ACCEPTED");
		saved.saveUserCallsign("DL2XYZ");
		start();
		// The call sign saved through a separate handler appears in the new login window's field.
		assertEquals("DL2XYZ", peltaRen.handler.loginPane.callsign.getText());
	}

	/** Starts the program with K1ABC's saved call sign and password and clicks Login */
	InputHandler startLoggedIn() throws Exception {
		InputHandler saved = StandIns.newHandler();
		saved.saveTermsAndConditionsApproval("TERMS_ACCEPTED");
		saved.saveUserCallsign("K1ABC");
		// With a saved password the Login click needs no typing.
		saved.saveUserPassword("secret");
		start();
		click(peltaRen.handler.loginPane.loginButton);
		StandIns.waitFor(peltaRen.handler::isLoggedIn, "the login");
		return peltaRen.handler;
	}

	@Test
	void loginWindowShowsTheNewsAndFollowsItsLinks() throws Exception {
		StandIns.newHandler().saveTermsAndConditionsApproval("TERMS_ACCEPTED");
		WebReader news = start().handler.loginPane.wr;
		StandIns.waitFor(() -> news.getHTML().contains("PeltaRen news"), "the news");
		JEditorPane pane = news.getPane();
		HTMLDocument page = (HTMLDocument) pane.getDocument();
		List<URL> links = new ArrayList<URL>();
		for (HTMLDocument.Iterator a = page.getIterator(HTML.Tag.A); a.isValid(); a.next()) {
			// Each href is resolved against the page's base, giving full URLs: the first inside
			// the news, the second external.
			links.add(new URL(page.getBase(), (String) a.getAttributes().getAttribute(HTML.Attribute.HREF)));
		}

		// a link inside the news opens in the pane, an external one in the browser (here a dialog with its address)
		SwingUtilities.invokeAndWait(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, links.get(0))));
		// The first link loads its page into the same pane.
		StandIns.waitFor(() -> news.getHTML().contains("Contest calendar"), "the second page");
		SwingUtilities.invokeAndWait(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, links.get(1))));
		// The second link must show a JOptionPane whose message is its full address, while the
		// pane keeps its page.
		StandIns.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
						&& links.get(1).toString().equals(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage())) return true;
			}
			return false;
		}, "the external link's address");
		answerDialog("OK");
		assertTrue(news.getHTML().contains("Contest calendar"));

		// a news address that cannot be read still leaves a read-only pane in the window
		SwingUtilities.invokeAndWait(() -> {
			// The address cannot be read, yet the reader must still hold its pane, and the pane
			// must not be editable.
			WebReader unread = new WebReader("news.example/news50.php", null, true, null);
			assertTrue(SwingUtilities.isDescendingFrom(unread.getPane(), unread) && !unread.getPane().isEditable());
		});
	}

	@Test
	void editorListsTheDownloadedPluginsAndTheTransceiverRunsTheRig() throws Exception {
		// With the jar deleted, opening the Editor has to download it again.
		new File("plugins/CopyrightPlate.jar").delete();
		InputHandler handler = startLoggedIn();

		handler.activeVariant = "";
		handler.addCommand(1, 25, 26, "1");
		// After this command the Editor must appear with the missing jar back and two plugins
		// listed.
		StandIns.waitFor(() -> handler.editor != null && handler.editor.isVisible(), "the Editor");
		assertTrue(new File("plugins/CopyrightPlate.jar").exists());
		assertEquals(2, handler.listOfplugins.getModel().getSize());
		assertEquals(2, handler.plugins.size());
		// Queued with invokeLater because closing asks for a confirmation, answered next.
		SwingUtilities.invokeLater(() -> handler.editor.dispatchEvent(new java.awt.event.WindowEvent(handler.editor,
				java.awt.event.WindowEvent.WINDOW_CLOSING)));
		answerDialog("Yes");
		StandIns.waitFor(() -> handler.editor == null && peltaRen.isVisible(), "the login window again");

		// Clearing the output first lets await match only lines printed from here on.
		StandIns.clearOutput();
		handler.addCommand(1, 26, 26, "1");
		StandIns.waitFor(() -> handler.transceiver != null && handler.transceiver.isShowing(), "the Transceiver");
		StandIns.await("radio K1ABC logged in");
		// The Transceiver's window takes the rig's saved size.
		assertEquals(handler.transceiver.getTopLevelAncestor().getSize(), handler.activeDimension);

		handler.addCommand(1, 12, 27, "1");
		StandIns.waitFor(() -> handler.transceiver == null && peltaRen.isVisible(), "the Transceiver to close");
		StandIns.await("radio K1ABC gone");

		// closing the Transceiver leaves the user logged in, and it starts again
		Thread.sleep(500);
		// Checked after a 500 ms pause: closing the Transceiver must leave the login and the
		// Transceiver button in place.
		assertTrue(handler.isLoggedIn());
		assertTrue(handler.loginPane.transceiverButton.isVisible());
		StandIns.clearOutput();
		handler.addCommand(1, 26, 26, "1");
		StandIns.await("radio K1ABC logged in");
		StandIns.waitFor(() -> handler.transceiver != null && handler.transceiver.isShowing(), "the Transceiver again");
		Thread.sleep(500);
		assertTrue(handler.transceiver != null && handler.isLoggedIn());
	}

	@Test
	void aRigThatFailsToLoadClosesTheRadioAgain() throws Exception {
		InputHandler handler = startLoggedIn();
		handler.prefs.put(handler.rigKey("_noplate"), "1000,700\nPLG002;;0;0;0;");
		StandIns.clearOutput();
		handler.activeVariant = "_noplate";
		handler.addCommand(1, 26, 26, "1");
		StandIns.await("radio K1ABC logged in");
		// The failure shows in a dialog; after OK the radio's session ends while the user stays
		// logged in.
		answerDialog("OK");
		StandIns.await("radio K1ABC gone");
		assertTrue(handler.isLoggedIn());
	}
}
