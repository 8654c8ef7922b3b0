/*
 * Builds a maximized editor window whose content is a scrollable layered pane, shared through the
 * InputHandler, holding a 160-pixel side bar and the plugins placed beside it. The constructor
 * registers itself with the handler, creates the pane, calls addSideBar, then loads the saved
 * assembly into the pane. Closing the window optionally saves settings and assembly, then stops
 * all plugins and puts the handler back in login mode. Double-clicking a list entry creates,
 * places and starts a plugin, and dragging on the empty pane draws a rectangle whose release marks
 * the enclosed plugins for moving. update brings the plugin list and skin selector in line with
 * the handler's authorized-plugin and skin lists.
 */
package com.peltaren.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class TransceiverEditor extends JFrame {

	/**
	 * True only between mouse press and release on the pane; paint draws the yellow capture
	 * rectangle while it is set.
	 */
	boolean capture=false;
	/**
	 * Set by showCapturedRectangle; paint then outlines the computed selection box in white.
	 */
	boolean selected=false;
	Thread myThread;
	InputHandler handler;
	/**
	 * Its height follows the frame through the resize listener registered in the constructor.
	 */
	JScrollPane listPane;
	/**
	 * Assigned near the end of the constructor; the close handler and the save button read it only
	 * when events arrive later.
	 */
	JFrame myFrame;
	Dimension editorDimension;
	Dimension loginDimension;

	/**
	 * Backs handler.listOfplugins; restore and update add and remove entries here.
	 */
	SortingListModel pluginListModel;
	@SuppressWarnings("rawtypes")
	DefaultComboBoxModel skinListModel;


	@SuppressWarnings("unchecked")
	public TransceiverEditor(InputHandler h) {
		super("Transceiver Editor");

		this.handler=h;

		// Kept hidden while components are built; it is shown at the end even when construction
		// fails.
		setVisible(false);
		this.handler.setEditor(this);





		// The pane must exist before addSideBar, which adds its controls to it.
		handler.theMainPane = new JLayeredPane(); 

		try{

			addSideBar();



			// Saving happens only on a yes answer, but plugins are stopped and login mode is set
			// in every case, including after a save error.
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {	
					try{
						if (handler.yesNoDialog("Exit Editor","Quitting. Save assembly?")) {
							handler.saveUserSettings(handler.activeVariant);
							handler.assembly.saveAssembly(myFrame.getSize(),handler.theMainPane,handler.activeVariant);
						}
					}catch(Exception e){
						handler.popupBox("Error Editor: the rig was not saved: "+e,true);
					}
					handler.stopAllPlugins();
					handler.applicationMode=HSConstant.APPLICATION_LOGIN;

				}
			});




			// Making the pane as large as the screen lets the always-on scroll bars reach the
			// whole workspace.
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			handler.theMainPane.setPreferredSize(new Dimension(screenSize.width, screenSize.height));
			handler.theMainScrollPane = new JScrollPane(handler.theMainPane);
			handler.theMainScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			handler.theMainScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			handler.theMainScrollPane.getVerticalScrollBar().setAutoscrolls(true);
			handler.theMainScrollPane.getHorizontalScrollBar().setAutoscrolls(true);

			handler.theMainScrollPane.setBackground(Color.BLACK);
			handler.theMainScrollPane.setOpaque(true);


			setContentPane(handler.theMainScrollPane);

			// With no layout manager, every child, side bar and plugins alike, is placed by
			// setBounds.
			handler.theMainPane.setLayout(null);

			handler.theMainPane.setBackground(Color.BLACK);
			setBackground(Color.BLACK);
			handler.theMainPane.setOpaque(true);

			// One adapter serves both button and motion events for the drag selection.
			final MouseListeners listeners = new MouseListeners();

			handler.theMainPane.addMouseListener( listeners );
			handler.theMainPane.addMouseMotionListener( listeners );

			setLocationRelativeTo(null);
			// This size applies when the window is restored; the next line maximizes it.
			setSize(new Dimension(1024,768));

			setExtendedState(JFrame.MAXIMIZED_BOTH);
			// Loaded after the side bar so plugins join the already-populated pane; the restore
			// button repeats this call with the last flag true.
			handler.assembly.loadAssembly(true,handler.theMainPane,handler.activeVariant,false);

			myFrame=this;
			myFrame.addComponentListener(new ComponentListener(){
				@Override
				public void componentHidden(ComponentEvent arg0) {}
				@Override
				public void componentMoved(ComponentEvent arg0) {}
				@Override
				public void componentShown(ComponentEvent arg0) {}
				@Override
				public void componentResized(ComponentEvent e) {

					// Keeps the list below the four 25-pixel controls and 175 pixels shorter than
					// the frame; a 900-pixel frame gives a 725-pixel list.
					listPane.setBounds(0,101,160,TransceiverEditor.this.getHeight()-175);
					listPane.revalidate();

				}});


		}catch (Exception e){
			// Builds a method:line trace for the popup, which is the only report of the failure.
			String err="";
			StackTraceElement st[] = e.getStackTrace();
			for(int x=0;x<st.length;x++){
				err+=st[x].getMethodName()+":"+st[x].getLineNumber()+"\n";
			}
			handler.popupBox("Tranceiver Error:"+err,false);}


		setVisible(true);




	}	



	/**
	 * Builds the side bar inside theMainPane and wires its listeners; the restore button calls it
	 * again after theMainPane.removeAll, so each call creates a new list model, list, combo box
	 * and buttons and stores them in the handler.
	 */
	@SuppressWarnings("unchecked")
	void addSideBar(){

		JButton saveButton = new JButton("SAVE / EXIT");
		JButton shopButton = new JButton("GET MORE PLUGINS");
		JButton restoreButton = new JButton("RESTORE RIG");

		pluginListModel = new SortingListModel();
		pluginListModel.addAll(handler.getAuthorizedPluginList().toArray());
		
		handler.listOfplugins = new JList<HSPlugin>(pluginListModel);
		handler.listOfplugins.setBackground(new Color(255,255, 200));
		PluginListRenderer pr = new PluginListRenderer();
		handler.listOfplugins.setCellRenderer(pr);
		handler.listOfplugins.setVisibleRowCount(4);
		
		listPane = new JScrollPane(handler.listOfplugins);

		skinListModel = new DefaultComboBoxModel<String>();
		handler.skinSelector = new JComboBox<String>(skinListModel);
		// When getSkins returns null the combo box is left empty.
		if(handler.getSkins()!=null){
			for(int i=0;i<handler.getSkins().size();i++){

				skinListModel.addElement(handler.getSkins().get(i).getName());
			}
		}
		
		handler.theMainPane.add(saveButton);
		handler.theMainPane.add(shopButton);
		handler.theMainPane.add(restoreButton);

		handler.theMainPane.add(handler.skinSelector);

		handler.theMainPane.add(listPane);

		listPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		listPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// Controls stack at a 25-pixel pitch (0, 25, 50, 75), and the list starts at 101.
		saveButton.setBounds(0, 0, 160, 25);
		shopButton.setBounds(0, 25, 160, 25);
		restoreButton.setBounds(0, 50, 160, 25);

		handler.skinSelector.setBounds(0, 75, 160, 25);
		// The height is recomputed by the resize listener whenever the frame changes size.
		listPane.setBounds(0, 101, 160, getHeight() - 175);

		// The selected name is looked up in the handler's skins and that skin is reloaded.
		ActionListener skinActionListener = new ActionListener(){
			public void actionPerformed(ActionEvent e) {


				String skinName = (String)(handler.skinSelector.getSelectedItem());

				handler.setActiveSkin(handler.getSkinByName(skinName));
				handler.reloadSkin();

			}};
			handler.skinSelector.addActionListener(skinActionListener);


			saveButton.addMouseListener(new MouseAdapter() { 
				public void mouseClicked(MouseEvent evt) {

					// Sends a closing event so the save prompt and plugin shutdown match closing
					// the frame itself.
					myFrame.dispatchEvent(new WindowEvent(myFrame, WindowEvent.WINDOW_CLOSING));							

				}
			});


			restoreButton.addMouseListener(new MouseAdapter() { 
				public void mouseClicked(MouseEvent evt) {
					// Plugins are stopped before the pane is emptied, and the assembly is reloaded
					// with its last flag true before the side bar is rebuilt.
					if (handler.yesNoDialog("Restore Rig","Restore default transceiver? (All edits will be lost)")){
						handler.stopAllPlugins();
						pluginListModel.clear();
						handler.listOfplugins.removeAll();
						handler.theMainPane.removeAll();
						handler.theMainPane.repaint();
						pluginListModel.addAll(handler.getAuthorizedPluginList().toArray());
						handler.assembly.loadAssembly(true,handler.theMainPane,handler.activeVariant,true);
						// rebuild the side bar, as removeAll() also dropped its controls
						addSideBar();
						handler.theMainPane.revalidate();
						// Reconciles the freshly built list and skin selector with the handler's
						// current lists.
						update();
						handler.theMainPane.repaint();
						handler.listOfplugins.repaint();
						TransceiverEditor.this.repaint();
					}
				}
			});


			shopButton.addMouseListener(new MouseAdapter() { 
				public void mouseClicked(MouseEvent evt) {
					
					handler.showInBrowser("https://shop.example");

				}
			});

			handler.skinSelector.setSelectedItem(handler.getActiveSkin().getName());

			handler.listOfplugins.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					JList<?> list = (JList<?>)evt.getSource();

					// Only double-clicks place a plugin; locationToIndex gives -1 for a point that
					// hits no entry.
					if (evt.getClickCount() == 2) {						
						int index=list.locationToIndex(evt.getPoint());
						if (index<0) return;
						HSPlugin p=(HSPlugin)list.getModel().getElementAt(index);

						// With none available, the user is offered a shop search for this plugin
						// ID instead of a placement.
						if (p.getAvailable()==0){
							if (handler.yesNoDialog("Plugin Repository", "No more plugins of this model available. Get more from the shop?")){
								handler.showInBrowser("https://shop.example/advanced_search_result.php?keywords="+p.getPlugID());
							}
							return;
						}

						// The list entry's count is raised before creation is attempted, so it
						// stays raised if creation throws.
						p.setUsed(p.getUsed()+1,"5");

						try{	

							HSPlugin plug=handler.createNewPlugin(p.getPlugID(),"");
							plug.setPlugNo("");

							handler.addPlugin(plug);	

							handler.theMainPane.add(plug);
							// A positive tab sends the plugin behind the others in the layered
							// pane; otherwise it goes to the front.
							if (plug.getTab()>0){
								handler.theMainPane.moveToBack(plug);	
							}else{
								handler.theMainPane.moveToFront(plug);								
							}



							plug.loadBackgroundImage(handler);
							// New plugins appear at the top, just right of the 160-pixel side bar,
							// keeping their own size.
							plug.setBounds(160,0,plug.getWidth(),plug.getHeight());							
							plug.repaint();	
							// The thread starts only after the background and bounds are set.
							plug.initAndStartThread();



							plug.setUsed(plug.getUsed()+1,"6");
							list.repaint();

						}catch(Exception e){				
							String err="";
							StackTraceElement st[] = e.getStackTrace();
							for(int x=0;x<st.length;x++){
								err+=st[x].getMethodName()+":"+st[x].getLineNumber()+"\n";
							}
							handler.popupBox("Error Editor(1): "+"handler.listOfplugins.addMouseListener" +err,false);
							return;
						}

					}
				}
			});


	}

	/**
	 * Shows each entry as "[available] name", for example "[3] Tuner", in dark red when none are
	 * available and green otherwise; every list value is cast to HSPlugin.
	 */
	private class PluginListRenderer extends DefaultListCellRenderer {
		@SuppressWarnings("rawtypes")
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			HSPlugin thePlug = (HSPlugin) value;
			setText("["+thePlug.getAvailable()+"] " +thePlug.getName());
			setFont(new Font("arial", Font.BOLD, 10));
			if (thePlug.getAvailable()==0){
				setForeground(new Color(160,30,30));
			}else{
				setForeground(new Color(0,96,0));
			}
			return this;
		}
	}




	/**
	 * Press clears any earlier move selection and starts a capture at the press point, drag
	 * resizes it, and release computes the selection.
	 */
	private class MouseListeners extends MouseAdapter {
		
		@Override
		public void mousePressed( final MouseEvent e ) {
			handler.setMoveSelected(false);
			handler.moveSelected=false;
			handler.selectedX=0;
			handler.selectedY=0;
			handler.selectedWidth=0;
			handler.selectedHeight=0;
			
			repaint();
			
			
			capture=true;
			// captureX/Y is the rectangle's top-left corner and may move; captureXorig/Yorig stays
			// at the press point so dragging left or up can flip the rectangle.
			handler.captureX=e.getX();
			handler.captureY=e.getY();
			handler.captureXorig=e.getX();
			handler.captureYorig=e.getY();



		}

		@Override
		public void mouseEntered( MouseEvent e ) {
		}

		@Override
		public void mouseExited( MouseEvent e ) {
		}

		@Override
		public void mouseReleased( MouseEvent e ) {
			// Runs before the capture fields are zeroed, because it reads them.
			showCapturedRectangle();
			capture=false;
			handler.captureWidth=0;
			handler.captureHeight=0;
			handler.captureX=0;
			handler.captureY=0;
			repaint();

		}

		@Override
		public void mouseDragged( final MouseEvent e ) {

			// Keeps width and height non-negative for drawRect; a press at x=100 dragged to x=60
			// gives captureX 60 and width 40.
			if (e.getX()>handler.captureXorig){
				handler.captureWidth=e.getX()-handler.captureX;
			}else{
				handler.captureWidth=handler.captureXorig-e.getX();
				handler.captureX=e.getX();
			}
			if (e.getY()>handler.captureYorig){
				handler.captureHeight=e.getY()-handler.captureY;
			}else{
				handler.captureHeight=handler.captureYorig-e.getY();
				handler.captureY=e.getY();
			}
			repaint();
		}

	}



	/**
	 * Draws the overlays onto the layered pane after normal painting, using a new Graphics from
	 * the pane that is disposed at the end.
	 */
	@Override
	public void paint(final Graphics g) {   
		super.paint(g);   



		Graphics g2 = handler.theMainPane.getGraphics();
		if (capture){
			g2.setColor(new Color(0xff,0xff,0x0));
			g2.drawRect(handler.captureX,handler.captureY,handler.captureWidth,handler.captureHeight);


		}
		if (selected){
			g2.setColor(new Color(0xff,0xff,0xff));
			g2.drawRect(handler.selectedX,handler.selectedY,handler.selectedWidth,handler.selectedHeight);


		}
		g2.dispose();
	}

	/**
	 * Marks every non-null plugin lying wholly inside the capture rectangle as move-selected,
	 * clears the mark on the others, and stores the bounding box of the marked ones in the
	 * handler.
	 */
	private void showCapturedRectangle(){
		double w=Double.NaN;
		double n=Double.NaN;
		double s=Double.NaN;
		double e=Double.NaN;


		Rectangle rectA = new Rectangle();

		rectA.setBounds(handler.captureX,handler.captureY,handler.captureWidth,handler.captureHeight);

		for (int i=0;i<handler.plugins.size();i++){
			
			if (handler.plugins.get(i)!=null){
			Rectangle rectB = handler.plugins.get(i).getBounds();
			
			if (rectA.contains(rectB)){
				handler.plugins.get(i).setMoveSelected(true);

				// NaN means no enclosed plugin yet, so the first one seeds all four edges. If none
				// is enclosed, the NaN edges cast to 0, giving a box at (-1,-1) sized 2 by 2.
				if (Double.isNaN(w)) w=rectB.getX();
				if (Double.isNaN(e)) e=rectB.getX()+rectB.getWidth();
				if (Double.isNaN(n)) n=rectB.getY();
				if (Double.isNaN(s)) s=rectB.getY()+rectB.getHeight();

				if (rectB.getX()<=w)													w=rectB.getX();
				if (rectB.getX()+rectB.getWidth()>=e) 									e=rectB.getX()+rectB.getWidth();
				if (rectB.getY()<=n) 													n=rectB.getY();
				if (rectB.getY()+rectB.getHeight()>=s)									s=rectB.getY()+rectB.getHeight();

			}else{
				handler.plugins.get(i).setMoveSelected(false);
			}
			}
		}
		selected=true;

		handler.selectedX=(int)w;
		handler.selectedY=(int)n;
		handler.selectedWidth=(int)(e-w);
		handler.selectedHeight=(int)(s-n);
		
		// Grows the box by one pixel on every side; a plugin at (200,50) sized 100x40 gives a box
		// at (199,49) sized 102x42.
		handler.selectedX-=1;
		handler.selectedY-=1;
		handler.selectedWidth+=2;
		handler.selectedHeight+=2;
		
		
		// The group move is enabled only for a box wider than 10 pixels, which excludes the
		// 2-pixel empty-selection box.
		if (handler.selectedWidth>10){
			handler.setMoveSelected(true);
		}else{
			handler.setMoveSelected(false);
		}
	}

	/**
	 * Adds or refreshes list entries from the authorized plugins (skipping IDs containing SKN or
	 * ANT), removes entries no longer authorized, and then does the same for skin names. All
	 * matching is by substring.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void update(){

		boolean found=false;

		for(int i=0;i<handler.authList.size();i++){



			HSPlugin tPlug = handler.authList.get(i);
			if (	
					!tPlug.getPlugID().contains("SKN")
					&& 
					!tPlug.getPlugID().contains("ANT")
					){


				{
					found=false;
					for(int j=0;j<handler.listOfplugins.getModel().getSize();j++){
						HSPlugin hp = handler.listOfplugins.getModel().getElementAt(j);
						// An entry matches when its ID contains the authorized ID, so one
						// authorized plugin can update the stock of several entries.
						if (
								hp.getPlugID().contains(tPlug.getPlugID())
								){

							hp.setStock(tPlug.getStock(),"");
							found=true;
						}
					}

					if (!found){
						if (handler.authList.size()>0){

							handler.checkIfDownloadNeeded(tPlug);
							pluginListModel.addElement(tPlug);

						}
					}

				}

			}



		}




		synchronized(handler.authList){

			// Walking backwards keeps removals from shifting indices not yet visited. An empty
			// authorized list removes nothing.
			for(int j=handler.listOfplugins.getModel().getSize()-1;j>=0;j--){
				HSPlugin hp = handler.listOfplugins.getModel().getElementAt(j);
				found=false;
				for(int i=0;i<handler.authList.size();i++){
					HSPlugin tPlug = handler.authList.get(i);
					if (
							hp.getPlugID().contains(tPlug.getPlugID())
							){
						found=true;
						break;
					}
				}

				if (!found){
					if (handler.authList.size()>0){

						pluginListModel.removeElement(hp);

					}
				}

			}



		}

		// Each skin name is added unless some combo entry already contains it.
		for(int i=0;i<handler.skins.size();i++){
			Skin skin = handler.skins.get(i);
			found=false;
			for(int j=0;j<handler.skinSelector.getModel().getSize();j++){

				String sk = handler.skinSelector.getModel().getElementAt(j);

				if (
						sk.contains(skin.getName())
						){

					found=true;
					break;
				}
			}

			if (!found){
				if (handler.skins.size()>0){

					skinListModel.addElement(skin.getName());


				}
			}



		}

		// Backwards for the same reason; a name is removed when no skin name contains it, and an
		// empty skin list removes nothing.
		for(int j=handler.skinSelector.getModel().getSize()-1;j>=0;j--){

			String sk = handler.skinSelector.getModel().getElementAt(j);

			found=false;
			for(int i=0;i<handler.skins.size();i++){
				Skin skin = handler.skins.get(i);

				if (
						skin.getName().contains(sk)
						){

					found=true;
					break;
				}
			}

			if (!found){
				if (handler.skins.size()>0){

					skinListModel.removeElement(sk);

				}
			}



		}


	}
}
