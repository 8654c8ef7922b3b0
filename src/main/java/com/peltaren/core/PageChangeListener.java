/*
 * Reacts to no property change: events other than editorKit return early, and editorKit events
 * reach the end with no action.
 */
package com.peltaren.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JEditorPane;

public class PageChangeListener implements PropertyChangeListener {
	JEditorPane myPane;

	public void propertyChange(PropertyChangeEvent evt) {
		if (!evt.getPropertyName().equals("editorKit"))
			return;
	}

	public void setPane(JEditorPane pane) {
		myPane = pane;
	}
}
