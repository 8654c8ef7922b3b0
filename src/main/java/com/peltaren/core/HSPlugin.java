/*
 * A Swing panel that serves as the base for plugins, with hooks for audio and a background thread
 * that do nothing in this class. It holds identity strings, stock and used counters and a
 * background image taken from the active skin of an InputHandler. Loading the image also sets the
 * skin's light level from the image's brightness, and the image's size becomes the panel's
 * reported width and height. Mouse presses and drags are either handed to the InputHandler to move
 * the panel or passed on to the registered click and motion listeners. setHandler and setPlate
 * must be called before methods that use them.
 */
package com.peltaren.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class HSPlugin extends JPanel implements Cloneable, Runnable {
	static final long serialVersionUID = 0L;
	protected int page = 0;
	protected int UNIT_ID = 0;
	private int HMBPriority = 0;
	private String plugID = "";
	private String plugNo = "";
	private int stock = 0;
	private int used = 0;
	private String name = "";
	private String fileName = "";
	private String checkSum = "";
	/**
	 * Set by initAndStartThread and cleared by stop and destroy; run does not read it in this
	 * class.
	 */
	private boolean threadActive=true;
	private boolean isMoveSelected=false;
	
	
	private boolean saveFlag=false;
	protected String configuration;
	protected Thread myThread=null;
	protected String plate;
	protected boolean enable=false;
	/**
	 * Reported by getWidth and getHeight instead of the laid-out size; they come from the
	 * background icon unless setWidth or setHeight changes them.
	 */
	protected int width,height;
	protected int x,y;
	/**
	 * True only between a press outside the handler's capture area and the next release.
	 */
	protected boolean dragging=false;
	protected InputHandler handler;
	protected ClickListener cl;
	protected MotionListener ml;
	protected ClassLoader plugLoader=null;
	protected Image bg;
	protected ImageIcon bgIcon;
	protected int tab=0;
	

	public int getPage() {
		return this.page;
	}

	// Methods of tab
	public void setTab(int t){
		tab=t;
	}
	public int getTab(){
		return tab;
	}

	
	/**
	 * The second argument is not used, and any tab above 0 forces page 0.
	 */
	public void setPage(int p,String sdrName) {
		if(tab>0)
			page = 0;
		else page=p;
	}
	public void setPlugID(String plid){
		plugID=plid;
	}
	public void setVisible(boolean visible){
		super.setVisible(visible);
	}			
	
	
	
	public void setStock(int s, String identifier) {
		stock=s;
	}
	public void setUsed(int u, String identifier){
		used=u;
	}
	public void setPlugNo(String pn){
		// A null or empty value is replaced by a hash of a random number, the text and the current
		// time, so handler must already be set; a null input adds the text "null" to the hashed
		// string.
		if(pn==null)
			pn=handler.getMD5Hash(Math.random()*10000+pn+System.currentTimeMillis());
		if(pn.isEmpty())
			pn=handler.getMD5Hash(Math.random()*10000+pn+System.currentTimeMillis());
		this.plugNo=pn;
		
	}
	

	
	public String getPlugID(){
		return plugID;
	}
	public String getFileName(){
		return fileName;
	}
	public String getCheckSum(){
		return checkSum;
	}
	public int getStock(){
		return stock;
	}
	public int getUsed(){
		return used;
	}
	public boolean getSaveFlag(){
		return saveFlag;
	}
	/**
	 * The generated value is stored, so later calls return the same string unless it is null,
	 * empty or shorter than 32 characters.
	 */
	public String getPlugNo(){
		if(plugNo==null)
			plugNo=handler.getMD5Hash(Math.random()*10000+plugID+System.currentTimeMillis());
		if(plugNo.isEmpty())
			plugNo=handler.getMD5Hash(Math.random()*10000+plugID+System.currentTimeMillis());
		if(plugNo.length()<32)
			plugNo=handler.getMD5Hash(Math.random()*10000+plugID+System.currentTimeMillis());
		
		return plugNo;
	}
	public boolean isThreadActive(){
		return threadActive;
	}
	public void setThreadActive(boolean tac){
		threadActive=tac;
	}
	
	public void addClickListener(ClickListener lis) {
		cl = lis;
	}
	public void addMotionListener(MotionListener lis){
		ml=lis;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSaveFlag(boolean saveFlag){
		this.saveFlag = saveFlag;
	}
	public void setFileName(String fileName){
		this.fileName=fileName;
	}
	public void setCheckSum(String checkSum){
		this.checkSum=checkSum;
	}	
	public void registerPlugin(){
	}
	public String getName() {
		return name;
	}
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public void setPlugLoader(ClassLoader loader) {
		this.plugLoader = loader;
	}
	public ClassLoader getPlugLoader() {
		return plugLoader;
	}
	public void setMoveSelected(boolean selected){
		isMoveSelected=selected;
	}
	public boolean isMoveSelected(){
		return isMoveSelected;
	}
	public void setConfig(String conf){
		configuration=conf;
	}
	public String getConfig(){
		return configuration;
	}
	public void setPlate(String xml) {
		plate = xml;
	}
	public ImageIcon getBackgroundImage(){
		return bgIcon;
	}
	/**
	 * The icon must not be null because its size is read at once.
	 */
	public void setBackgroundImage(ImageIcon img){
		bgIcon=img;
		width=bgIcon.getIconWidth();
		height=bgIcon.getIconHeight();
		bg=bgIcon.getImage();
	}
	/**
	 * A skin whose path is "skins" is searched inside its jar first, and a match there sets the
	 * light level with mode 1 and returns. Otherwise the image is read through the class loader at
	 * path/name/plate and the light level is set with mode 2. A null skin only shows a popup.
	 */
	public void loadBackgroundImage(InputHandler inh) {
		BufferedImage img;
		String imgPath="";
		Skin as=inh.getActiveSkin();
		if(as==null){
			inh.popupBox("Sorry, trying to load null skin",true);
			return;
		}
		setPlugLoader(this.getClass().getClassLoader());
		if (as != null) {
			if (plugLoader != null) {
				try {
					if("skins".equals(as.getPath())){
						Enumeration<JarEntry> jarent = as.getJarFile().entries();
						JarEntry ent;
						while (jarent.hasMoreElements()) {
							ent = jarent.nextElement();
							// The first entry in enumeration order whose name contains plate as a
							// substring wins, so plate must be set before this method runs.
							if (ent.getName().contains(plate)) {
								imgPath=ent.getName();
								InputStream input = as.getJarFile().getInputStream(ent);
								BufferedInputStream bi = new BufferedInputStream(input);
								img = ImageIO.read(bi);
								bi.close();
								bgIcon=new ImageIcon(img);
								width=bgIcon.getIconWidth();
								height=bgIcon.getIconHeight();
								bg=bgIcon.getImage();
								int lum=luminosity(img);
								inh.getActiveSkin().setLightLevel(lum,1);
								return;
							}
						}
					}
					// No matching jar entry (or not a jar skin): load from the class path
					BufferedImage img1 = loadImage(as.getPath()+"/"+as.getName()+"/"+plate);
					// ImageIO.read returns null when no reader fits, so this turns that case into
					// an exception for the popup below.
					if (img1 == null) throw new IOException("cannot read the image "+as.getPath()+"/"+as.getName()+"/"+plate);
					bgIcon = new ImageIcon(img1);
				} catch (Exception e) {
					// Builds one "method:line" line for each stack frame to show in the popup.
					String trace="";
					StackTraceElement[] s=e.getStackTrace();
					for(int x=0;x<s.length;x++){
						trace+=s[x].getMethodName()+":"+s[x].getLineNumber()+"\n";
					}
					inh.popupBox("BG Icon error:"+imgPath+":"+e.getLocalizedMessage()+"\n"+trace, false);
					System.out.println(e.getLocalizedMessage());
					e.printStackTrace();
					
				}

				// After a failed load, bgIcon still holds any earlier icon, so the light level and
				// size are taken again from that icon.
				if (bgIcon != null) {
					bg = bgIcon.getImage();
					img = toBufferedImage(bg);
					int lum=luminosity(img);
					inh.getActiveSkin().setLightLevel(lum,2);
					width = bgIcon.getIconWidth();
					height = bgIcon.getIconHeight();
				}
				return;
			}
		}
	}

	/**
	 * Clamps at zero: stock 3 and used 5 give 0, while stock 5 and used 2 give 3.
	 */
	public int getAvailable() {
		if((stock-used)<=0){
			return 0;
		}else
			return stock-used;
	}
	/**
	 * Any other Image is copied by drawing it at the origin of a new ARGB image of the same size.
	 */
	public BufferedImage toBufferedImage(Image img)
	{
	    if (img instanceof BufferedImage)
	    {
	        return (BufferedImage) img;
	    }

	    // Create a buffered image with transparency
	    BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

	    // Draw the image on to the buffered image
	    Graphics2D bGr = bimage.createGraphics();
	    bGr.drawImage(img, 0, 0, null);
	    bGr.dispose();

	    // Return the buffered image
	    return bimage;
	}

	/**
	 * Only the middle column is sampled. Each pixel is weighted 0.21 red, 0.72 green and 0.07
	 * blue, and the sum is averaged with integer division. The result is then scaled by 255/400,
	 * so it is never above 162. An average of 200 gives 200/400.0*255 = 127.5, which is returned
	 * as 127.
	 */
	private int luminosity(BufferedImage original){
		int lum=0;
		int inco=0;
		/** Sample the middle column of the image */
	   int i=original.getWidth()/2; 

	   for(int j=0;j<original.getHeight();j++){
	      /** Get the rgb values from the image */
		  int red,green,blue;
	      red = (new Color(original.getRGB (i, j))).getRed();
	      green = (new Color(original.getRGB (i, j))).getGreen();
	      blue = (new Color(original.getRGB (i, j))).getBlue();
	      lum+=(int)(0.21 * red + 0.72 * green + 0.07 * blue);
	      inco++;
	   }
	   
	   return (int)((((lum/inco)/400.0)*255));
	}
	
	
	/**
	 * Resolved through plugLoader, so that must be set first. An IOException gives null, but a
	 * missing resource gives ImageIO.read a null stream, and it then throws
	 * IllegalArgumentException to the caller.
	 */
	public BufferedImage loadImage(String ref) {
		BufferedImage bimg = null;
		try (InputStream in = plugLoader.getResourceAsStream(ref)) {
			bimg = ImageIO.read(in);
		} catch (IOException e) {
			System.out.println(e.getLocalizedMessage());
			e.printStackTrace();
		}
		return bimg;
	}

	public void setEnable(boolean yesno) {
		enable=yesno;
		repaint();
	}
	public int getHeight() {
		return height;
	}
	public int getWidth() {
		return width;
	}

	public void setHeight(int h) {
		height = h;
	}
	public void setWidth(int w) {
		width = w;
	}

	/**
	 * A press outside the capture area starts a drag. Later drag events then go to the handler
	 * with the press point stored in x and y, while other drags go to the motion listener. Each
	 * call adds new listeners, so calling it twice sends every event twice.
	 */
	public void handleDrag(final HSPlugin panel) {
			panel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
						if(!handler.insideCaptureArea(me.getX(),me.getY(), width, height)){
							dragging=true;
						}
					handler.resetRadioTimer();
					x=me.getX();
					y=me.getY();
					if(cl!=null)
						cl.clicked(me.getX(),me.getY());
				}
				
				public void mouseReleased(MouseEvent me) {
					dragging=false;
					handler.releaseCheck(panel);
					if(cl!=null)
						cl.released(me.getX(),me.getY());
				}
			});
			panel.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent me) {
					if(!dragging){
						if(ml!=null)
							ml.dragged(me);
					}else{
						handler.handleDrag(me, x, y, panel);
					}
				}
			});
	}
	/**
	 * A thread is created only when myThread is null. stop and destroy null it, so a later call
	 * starts a new thread running run, which is empty here.
	 */
	public void initAndStartThread() {
		setThreadActive(true);
        if ( myThread == null )
        {
            myThread = new Thread(this);
            myThread.setPriority(Thread.MAX_PRIORITY);
            myThread.start();
        }		
	}

	public void init(){
	}
	public void stop(){
		setThreadActive(false);
		this.myThread=null;
	} 	
	public void destroy(){
		setThreadActive(false);
		this.myThread=null;
	}

	public void run() {
	}

	public void setHandler(InputHandler inh) {
		handler = inh;
	}
	public void processTxAudio(float[] audioBuffer) {
	}
	public void processRxAudio(byte[] audioBuffer){
	}

	public HSPlugin getThisPluginPanel() {
		return this;
	}
	public void setHMBPriority(int HMBPriority)
	{
		this.HMBPriority = HMBPriority;
	}
	
	public int getHMBPriority()
	{
		return HMBPriority;	
	}
}
