/*
 * Wraps a read-only HTML JEditorPane in a panel, optionally inside a vertically scrolling pane,
 * and sends link events to the caller's HyperlinkListener. An optional PageChangeListener receives
 * the pane and observes its property changes. The setPage methods add a random atom query
 * parameter to each URL, except in POST mode. Load failures (IOException) are printed rather than
 * thrown.
 */
package com.peltaren.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

public class WebReader extends JPanel {

	static final long serialVersionUID = 0L;
	JEditorPane htmlPane;
	HTMLEditorKit kit;
	@SuppressWarnings("unused")
	String oldPage;

    public WebReader(final String homePage,final HyperlinkListener linkListener,final boolean scroll,final PageChangeListener pcl) {
    	super();

        try {
        	setLayout(new BorderLayout());
			htmlPane = new JEditorPane();
			htmlPane.setContentType("text/html");
			if (pcl!=null){
				pcl.setPane(htmlPane);
				htmlPane.addPropertyChangeListener(pcl);
			}
            kit = new HTMLEditorKit();
            // Form submissions reach the hyperlink listener as events instead of being submitted
            // by the kit.
            kit.setAutoFormSubmission(false);
            htmlPane.setEditorKit(kit);
            
            htmlPane.setEditable(false);
            htmlPane.setOpaque(true);
            htmlPane.setBackground(new Color(0xff,0xff, 0xff));
            htmlPane.addHyperlinkListener(linkListener);
            if (scroll){
	            JScrollPane editorScrollPane = new JScrollPane(htmlPane);
	            editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	            editorScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	            editorScrollPane.setPreferredSize(new Dimension(250, 145));
	            editorScrollPane.setMinimumSize(new Dimension(10, 10));
	            Border border = BorderFactory.createEmptyBorder(0,0,0,0);
	            editorScrollPane.setBorder(border);
	            editorScrollPane.setBorder(BorderFactory.createEmptyBorder());
	            htmlPane.setBorder(border);
	            add(editorScrollPane);
            }else{
            	Border border = BorderFactory.createEmptyBorder(0,0,0,0);
            	htmlPane.setBorder(border);
                htmlPane.setBorder(BorderFactory.createEmptyBorder());
            	add(htmlPane);
            }
            // An empty homePage leaves the pane blank. Only IOException is caught, so other
            // exceptions from setPage are not handled here.
            if(homePage.length()!=0) htmlPane.setPage(homePage);
        } catch (IOException e) {
			System.out.println(e.getLocalizedMessage()); e.printStackTrace();
		}
    }
    

    public void setPage(final String url){
    	try {
			// The random parameter makes each load use a new URL, so JEditorPane does not treat it
			// as the current page; "a?x=1" becomes "a?x=1&atom=0.42…" and "a" becomes
			// "a?atom=0.42…".
			if (url.indexOf("?")!=-1)
				htmlPane.setPage(url+"&atom="+Math.random());
			else
				htmlPane.setPage(url+"?atom="+Math.random());
		} catch (IOException e) {
			System.out.println(e.getLocalizedMessage()); e.printStackTrace();
		}
    }
    
    public void setPage(final String url,final String mode){
    	try {
    		// The mode matches when it contains POST anywhere; the URL is then loaded unchanged.
    		if (mode.indexOf("POST")!=-1){
    			htmlPane.setPage(url);    			
    			return;
    		}
    		
			if (url.indexOf("?")!=-1)
				htmlPane.setPage(url+"&atom="+Math.random());
			else
				htmlPane.setPage(url+"?atom="+Math.random());
		} catch (IOException e) {
			System.out.println(e.getLocalizedMessage()); e.printStackTrace();
		}
    }
    
    public JEditorPane getPane(){
    	return htmlPane;
    }

    public void setEditorKit(final HTMLEditorKit kit){
    	htmlPane.setEditorKit(kit);
    }
    
	public String getHTML(){
    	return htmlPane.getText();
    }

    /**
     * Returns "" when the pane is absent, and "null" when it has no page loaded.
     */
    public String getPage(){
    	String r="";
    	if (htmlPane!=null){
    		r=htmlPane.getPage()+"";
    	}
    	return r;
    }
}
