/*
 * Reads at most one command from the shared InputHandler on each call to process and dispatches
 * it. Dispatch is first by command type (update, save, delete), then by object class and object
 * id, to setters and actions on the handler. The value arrives as a string: it is parsed once into
 * mode, and parsed again in each branch that needs a number. The login branch blocks on an SSL
 * handshake: it picks a random server, sends credentials and polls replies for sign-on data or a
 * rejection. All state lives in the handler, so results appear only through its setters and
 * fields.
 */
package com.peltaren.core;

public class ProcessCommand {
	
	/**
	 * Shared with the caller: it is both the source of commands and the target of every change
	 * made in process.
	 */
	private InputHandler handler;
	
	public ProcessCommand(InputHandler handler) {
		this.handler=handler;
	}
	
	/**
	 * Nothing is queued locally, so a caller must call this repeatedly to drain pending commands.
	 */
	public void process(){
		
		String value="";
		Command cmd;
		try {
			// A CommandException is logged and ends the call; a null command means nothing is
			// pending and ends it at the null check below, with value left as "".
			cmd=handler.getNextCommand();
			if (cmd!=null) { value=cmd.getValue(); };
		} catch (CommandException e1) {
			System.out.println(e1.getLocalizedMessage());
			e1.printStackTrace();
			return;
		}
		
		if (cmd==null) return;
		
		int mode;
		
		// mode is the value as an int, e.g. "1" gives 1; a non-integer value such as "" or "12.5"
		// gives 0, so the branches that test mode==1 ignore it.
		try {
			mode=Integer.parseInt(value);
		} catch (NumberFormatException e) {
			mode=0;
		}
		
		// Checked before the command type, so an error message is added whatever the command is,
		// and the command can still match later branches.
		if (cmd.getObjectClass()==HSConstant.CLASS_ERROR_MESSAGE) {
			handler.addMessage(cmd.getValue(),6, cmd.getObjectId());
		}
		
		if (cmd.getCommand()==HSConstant.COMMAND_UPDATE) {
			
			if (cmd.getObjectClass()==HSConstant.CLASS_MESSAGE) {
				
				if (cmd.getObjectId()==HSConstant.SERVER_MSG_CONTROL) {
					
					// Server reply
					if (value.contains("AZI_SET")) { handler.setAzimuthConfirmed(true); handler.setAntennaConfirmed(true);}
					if (value.contains("ANT_SET")) { handler.setAntennaConfirmed(true); handler.setAzimuthConfirmed(true);}
					if (value.contains("LOGIN_OK")) { handler.setRadioLoggedIn(true); };
					// The alert shows the value from its 13th character on, and the radio is then
					// stopped.
					if (value.contains("LOGIN_ERROR")) { handler.setAlertMessage(value.substring(12),true); handler.stopRadio(); };
					
				} else {
					handler.addMessage(value, cmd.getObjectClass(), cmd.getObjectId());
				}
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_LOG_BOOK) {
				if (cmd.getObjectId()==HSConstant.FUNCTION_QRG) {
					// The frequency may arrive as a decimal string; the cast truncates it, e.g.
					// "7050.9" becomes 7050.
					handler.validateQrgAndSet((int)Double.parseDouble(value));
					handler.beep();
				}
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_CHAT) {
				if (cmd.getObjectId()==HSConstant.FUNCTION_QRG) {
					handler.validateQrgAndSet((int)Double.parseDouble(value));
					handler.beep();
				}
				
				if (cmd.getObjectId()==HSConstant.FUNCTION_CHAT_MSG) {
					handler.sendChatMessage(value);
				}
				if (cmd.getObjectId()==HSConstant.FUNCTION_DEC_QRG) {
					// The step is 1000 below BAND_2 and 2500 from it on. RX and TX move by the
					// same amount, so any split between them is kept, e.g. 7050000/7052000 stepped
					// down below BAND_2 becomes 7049000/7051000.
					handler.setRxQrg(handler.getRxQrg()-((handler.getBand()<HSConstant.BAND_2) ? 1000 : 2500 ));
					handler.setTxQrg(handler.getTxQrg()-((handler.getBand()<HSConstant.BAND_2) ? 1000 : 2500 ));
				};
				
				if (cmd.getObjectId()==HSConstant.FUNCTION_INC_QRG) {
					handler.setRxQrg(handler.getRxQrg()+((handler.getBand()<HSConstant.BAND_2) ? 1000 : 2500 ));
					handler.setTxQrg(handler.getTxQrg()+((handler.getBand()<HSConstant.BAND_2) ? 1000 : 2500 ));
				};
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_WEB_PAGE) {
				if ("1".equals(cmd.getValue())) {
					handler.showInBrowser("https://www.peltaren.com/register");
				}
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_LOGIN) {
				// Value "1" toggles the session: it logs in when logged out and logs out
				// otherwise.
				if ("1".equals(cmd.getValue())) {
					
					if(!handler.isLoggedIn()){
						
						// The server list is reloaded before the random pick; a null pick means no
						// server is available, and the attempt stops with an alert.
						handler.loadServers(HSConstant.HS_PORT,HSConstant.SSL_PORT);
						Server server = handler.getRandomServer();
						
						if (server==null) {
							handler.setAlertMessage("No active servers found. Please try again later!",true);
							return;
						}
						
						String serverName=server.getName();
						
						handler.setAlertMessage("Connecting to SSL "+serverName+". Please stand by...",false);
						
						handler.ssl.setServer(server.getIP());
						handler.ssl.setPort(server.getSSLPort());
						handler.ssl.connect();
						
						if (handler.ssl.isConnected()) {
							
							handler.setAlertMessage("SSL server ready!\n",false);
							// Credentials go out as one colon-separated line carrying the hashed
							// password, before any reply is read.
							handler.ssl.sendData("AUTH:"+handler.getCallsign()+":"+handler.getMD5Hash(handler.getPassword())+":"+handler.getVersion());
							
							String reply="";
							// At most 100 reads. A read that throws counts as a null reply and
							// still uses up an attempt; if neither sign-on data nor a NAK arrives,
							// the logged-in state is left unchanged.
							for (int loop=100; loop>0; loop--) {
								
								try {
									reply=handler.ssl.getData();
								} catch (Exception e2) {
									System.out.println(e2.getLocalizedMessage());
									e2.printStackTrace();
									reply=null;
								}
								
								if (reply!=null)  {
									if (reply.contains("SIGNON_DATA")) {
										// The -1 limit keeps trailing empty fields, so the
										// positions stay fixed: a reply with 8 fields maps fields
										// 2 to 7 onto the user profile.
										String[] fields=reply.split(":", -1);
										if (fields.length < 8) continue;	// a reply short of fields signs nobody on
										handler.setSubStatus(fields[2]);
										handler.setUIdMd5(fields[3]);
										handler.setQth(fields[4]);
										handler.setUserName(fields[5]);
										handler.setLat(fields[6]);
										handler.setLng(fields[7]);
										handler.setLoggedIn(true);
										break;
									} else if (reply.contains("NAK:")) {
										try {
											// The rejection text after the first 4 characters is
											// shown; any exception during logout still ends the
											// loop.
											handler.setAlertMessage(reply.substring(4)+"\n",true);
											handler.ssl.sendData("LOGOUT");
											handler.ssl.disconnect();
											handler.setLoggedIn(false);
											break;
										} catch (Exception e) {
											System.out.println(e.getLocalizedMessage());
											e.printStackTrace();
											break;
										}
										
									}
								}
							}
						} else {
							handler.setAlertMessage("No connection with server. Check firewall ports 5000 & 5001",true);
							handler.ssl.disconnect();
							handler.ssl.sendData("LOGOUT");
							handler.setLoggedIn(false);
						}
						
					} else {
						// An already logged-in session is closed by the same command.
						handler.ssl.sendData("LOGOUT");
						handler.ssl.disconnect();
						handler.setLoggedIn(false);
						
					}
				}
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_SHOP && "1".equals(cmd.getValue()) && cmd.getObjectId()==HSConstant.FUNCTION_START) {
				handler.showInBrowser("https://shop.peltaren.com");
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_TRANSCEIVER && "1".equals(cmd.getValue())) {
				handler.applicationMode=HSConstant.APPLICATION_TRANSCEIVER;
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_EDITOR && "1".equals(cmd.getValue())) {
				handler.applicationMode=HSConstant.APPLICATION_EDITOR;
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_LOGOUT && "1".equals(cmd.getValue())) {
				// Logout returns to login mode only while no editor exists.
				if (handler.editor==null) handler.applicationMode=HSConstant.APPLICATION_LOGIN; ;
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_RXTX) {
				// Steps apply only for value 1, so a value of 0 on this class changes nothing.
				if (mode==1 ) {	
					if (cmd.getObjectId()==HSConstant.FUNCTION_DEC_QRG) {
					handler.setRxQrg(handler.getRxQrg()-((handler.getBand()<HSConstant.BAND_2) ? 1000 : 2500 ));
					handler.setTxQrg(handler.getTxQrg()-((handler.getBand()<HSConstant.BAND_2) ? 1000 : 2500 ));
					}
					
					if (cmd.getObjectId()==HSConstant.FUNCTION_INC_QRG) {
						handler.setRxQrg(handler.getRxQrg()+((handler.getBand()<HSConstant.BAND_2) ? 1000 : 2500 ));
						handler.setTxQrg(handler.getTxQrg()+((handler.getBand()<HSConstant.BAND_2) ? 1000 : 2500 ));
					};
				}
				
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_EXIT){ // terminate the application
				handler.terminatePeltaren();
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_PURCHASE) { // Send to shop website for an antenna link
				if (cmd.getObjectId()==HSConstant.FUNCTION_ANTENNA) {
					int ant=Integer.parseInt(value);
					// The antenna number is zero-padded to three digits, e.g. 7 becomes "007".
					handler.showInBrowser("https://shop.peltaren.com/advanced_search_result.php?keywords=ANT"+String.format("%03d", ant));
				}
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_CONTROL) {
				// Each control setter takes the value as an int; the rotator alone accepts a
				// decimal, which is truncated.
				if (cmd.getObjectId()==HSConstant.FUNCTION_COMPR_THRESH) { handler.setTxAGCThreshold(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_COMPR_ATTACK) { handler.setTxAGCAttack(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_COMPR_RELEASE) { handler.setTxAGCRelease(Integer.parseInt(value)); }
				
				if (cmd.getObjectId()==HSConstant.FUNCTION_AGC_THRESH) { handler.setRxAGCThreshold(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_AGC_ATTACK) { handler.setRxAGCAttack(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_AGC_RELEASE) { handler.setRxAGCRelease(Integer.parseInt(value)); }
				
				
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_CONTROL) {
				if (cmd.getObjectId()==HSConstant.FUNCTION_VOLUME) { handler.setVolume(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_MIC) {handler.setMicLevel(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_POWER)  { handler.setPower(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_RF_GAIN) { handler.setRfGain(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_VOX_GAIN) { handler.setVoxGain(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_VOX_DELAY) { handler.setVoxDelay(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_ANTENNA) { handler.setAntenna(Integer.parseInt(value)); }
				if (cmd.getObjectId()==HSConstant.FUNCTION_ROTATOR) { handler.setAzimuth((int)Double.parseDouble(value)); }
			}
			if (cmd.getObjectClass()==HSConstant.CLASS_BAND_SELECTOR) {
				// The band id must lie between 1 and MAX_BANDS-1. The value is scaled by 1000
				// before validation, e.g. "14" gives 14000.
				if (mode==1 && cmd.getObjectId()>0 && cmd.getObjectId()<HSConstant.MAX_BANDS) {
					handler.setBand(cmd.getObjectId());
					handler.beep();
					int f=Integer.parseInt(cmd.getValue())*1000;
					handler.validateQrgAndSet(f);
				}
			}
			// Mode and filter are chosen by the object id; the value only has to be 1 to apply it.
			if (cmd.getObjectClass()==HSConstant.CLASS_MODE && mode==1) { handler.setMode(cmd.getObjectId()); }
			if (cmd.getObjectClass()==HSConstant.CLASS_FILTER && mode==1) { handler.setFilter(cmd.getObjectId()); }
			
			if (cmd.getObjectClass()==HSConstant.CLASS_MEMORY) { 
				// The position is stored even when the slot is empty. A slot whose RX_QRG is 0
				// counts as empty and is not applied. A deep clone is applied, so later edits
				// leave the stored memory intact.
				handler.setMemoryPos(cmd.getObjectId());
				try {
						Parameters p=handler.getMemory().getParameters(cmd.getObjectId());
						if (p.RX_QRG != 0) {
							handler.setParms(p.deepClone());
							handler.restoreRadioSettings();
							handler.beep();
						}
				} catch (Exception e ) {
					System.out.println(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_BAND_SCOPE) {
				try {
					// The value is an absolute frequency; the object id decides whether RX, TX or
					// both take it.
					int qrg=Integer.parseInt(value);
					if (cmd.getObjectId()==HSConstant.FUNCTION_RXTX) {
						handler.setRxQrg(qrg);
						handler.setTxQrg(qrg);
					}
					if (cmd.getObjectId()==HSConstant.FUNCTION_RX) { handler.setRxQrg(qrg); }
					
					if (cmd.getObjectId()==HSConstant.FUNCTION_TX) { handler.setTxQrg(qrg); }
					
				}  catch (NumberFormatException e)  {
					System.out.println(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			
			if (cmd.getObjectClass()==HSConstant.CLASS_VFO) {
				try {
					// The value is a step for the increment calls. RX_EQUAL_TX ignores the value
					// but still needs it to parse, since a parse failure skips every branch.
					int increment=Integer.parseInt(value);
					if (cmd.getObjectId()==HSConstant.FUNCTION_RXTX) { handler.incQrg(increment,increment); };
					
					if (cmd.getObjectId()==HSConstant.FUNCTION_RX) { handler.incRxQrg(increment); };
					
					if (cmd.getObjectId()==HSConstant.FUNCTION_TX) { handler.incTxQrg(increment); };
					
					if (cmd.getObjectId()==HSConstant.FUNCTION_RX_EQUAL_TX) { handler.setRxQrg(handler.getTxQrg()); };
					
				} catch (NumberFormatException e) {
					System.out.println(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			
		}
		if (cmd.getCommand()==HSConstant.COMMAND_SAVE) {
			if (cmd.getObjectClass()==HSConstant.CLASS_MEMORY) {
				try {
					// A clone of the current parameters is saved at the current memory position,
					// so later changes do not reach the saved slot.
					Parameters p=handler.getParms().deepClone();
					handler.beep();
					handler.getMemory().setParameters(p, handler.getMemoryPos());
				} catch (Exception e) { 
					System.out.println(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
		
		if (cmd.getCommand()==HSConstant.COMMAND_DELETE) {
			if (cmd.getObjectClass()==HSConstant.CLASS_MEMORY) {
				Parameters p = new Parameters();
				// Zero RX and TX frequencies mark the slot as empty, which the memory recall above
				// skips.
				p.RX_QRG=p.TX_QRG=0;
				handler.setMemoryParameters(p, handler.getMemoryPos());
			}
			if (cmd.getObjectClass()==HSConstant.CLASS_PLUGIN) {
				// The value is a plugin number. Its list entry has its usage count lowered and is
				// repainted; the plugin is then removed from the main pane, stopped, and its
				// thread reference dropped.
				HSPlugin p=handler.getPlugByPlugNo(cmd.getValue());
				int plugIndex=handler.getPluginIndexFromList(p);
				
				HSPlugin pp=handler.listOfplugins.getModel().getElementAt(plugIndex);
				pp.setUsed(pp.getUsed()-1, "4");
				handler.listOfplugins.repaint();
				
				handler.theMainPane.remove(p);
				p.stop();
				p.myThread=null;
				handler.theMainPane.repaint();
			}
		}
	}
	
}
