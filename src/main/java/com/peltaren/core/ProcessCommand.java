package com.peltaren.core;

public class ProcessCommand {
	
	private InputHandler handler;
	
	public ProcessCommand(InputHandler handler) {
		this.handler=handler;
	}
	
	public void process(){
		
		String value="";
		Command cmd;
		try {
			cmd=handler.getNextCommand();
			if (cmd!=null) { value=cmd.getValue(); };
		} catch (CommandException e1) {
			System.out.println(e1.getLocalizedMessage());
			e1.printStackTrace();
			return;
		}
		
		if (cmd==null) return;
		
		int mode;
		
		try {
			mode=Integer.parseInt(value);
		} catch (NumberFormatException e) {
			mode=0;
		}
		
		if (cmd.getObjectClass()==22) {
			handler.addMessage(cmd.getValue(),6, cmd.getObjectId());
		}
		
		if (cmd.getCommand()==1) {
			cmd.getObjectClass();
			
			if (cmd.getObjectClass()==18) {
				
				if (cmd.getObjectId()==8) {
					
					// Server reply
					if (value.contains("AZI_SET")) { handler.setAzimuthConfirmed(true); handler.setAntennaConfirmed(true);}
					if (value.contains("ANT_SET")) { handler.setAntennaConfirmed(true); handler.setAzimuthConfirmed(true);}
					if (value.contains("SIGNON_DATA")) {
					};
					if (value.contains("LOGIN_OK")) { handler.setRadioLoggedIn(true); };
					if (value.contains("LOGIN_ERROR")) { handler.setAlertMessage(value.substring(12),true); handler.stopRadio(); };
					
				} else {
					handler.addMessage(value, cmd.getObjectClass(), cmd.getObjectId());
				}
			}
			
			if (cmd.getObjectClass()==23) {
				if (cmd.getObjectId()==16) {
					handler.validateQrgAndSet((int)Double.parseDouble(value));
					handler.beep();
				}
			}
			
			if (cmd.getObjectClass()==20) {
				if (cmd.getObjectId()==16) {
					handler.validateQrgAndSet((int)Double.parseDouble(value));
					handler.beep();
				}
				
				if (cmd.getObjectId()==17) {
					handler.sendChatMessage(value);
				}
				if (cmd.getObjectId()==22) {
					handler.setRxQrg(handler.getRxQrg()-((handler.getBand()<14) ? 1000 : 2500 ));
					handler.setTxQrg(handler.getTxQrg()-((handler.getBand()<14) ? 1000 : 2500 ));
				};
				
				if (cmd.getObjectId()==21) {
					handler.setRxQrg(handler.getRxQrg()+((handler.getBand()<14) ? 1000 : 2500 ));
					handler.setTxQrg(handler.getTxQrg()+((handler.getBand()<14) ? 1000 : 2500 ));
				};
			}
			
			if (cmd.getObjectClass()==19) {
				if ("1".equals(cmd.getValue())) {
					handler.showInBrowser("https://www.peltaren.com/register");
				}
			}
			
			if (cmd.getObjectClass()==16) {
				if ("1".equals(cmd.getValue())) {
					
					if(!handler.isLoggedIn()){
						
						handler.loadServers(5000,5001);
						Server server = handler.getRandomServer();
						
						if (server==null) {
							handler.setAlertMessage("No active servers found. Please try again later!",true);
							return;
						}
						
						String nrs=server.getName();
						
						handler.setAlertMessage("Connecting to SSL "+nrs+". Please stand by...",false);
						
						handler.ssl.setServer(server.getIP());
						handler.ssl.setPort(server.getSSLPort());
						handler.ssl.connect();
						
						if (handler.ssl.isConnected()) {
							
							handler.setAlertMessage("SSL server ready!\n",false);
							handler.ssl.sendData("AUTH:"+handler.getCallsign()+":"+handler.getMD5Hash(handler.getPassword())+":"+handler.getVersion());
							
							String s2="";
							for (int loop=100; loop>0; loop--) {
								
								try {
									s2=handler.ssl.getData();
								} catch (Exception e2) {
									System.out.println(e2.getLocalizedMessage());
									e2.printStackTrace();
									s2=null;
								}
								
								if (s2!=null)  {
									if (s2.contains("SIGNON_DATA")) {
										String[] s3=s2.split(":", -1);
										if (s3.length < 8) continue;	// a reply short of fields signs nobody on
										handler.setSubStatus(s3[2]);
										handler.setUIdMd5(s3[3]);
										handler.setQth(s3[4]);
										handler.setUserName(s3[5]);
										handler.setLat(s3[6]);
										handler.setLng(s3[7]);
										handler.setLoggedIn(true);
										break;
									} else if (s2.contains("NAK:")) {
										try {
											handler.setAlertMessage(s2.substring(4)+"\n",true);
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
						handler.ssl.sendData("LOGOUT");
						handler.ssl.disconnect();
						handler.setLoggedIn(false);
						
					}
				}
			}
			
			if (cmd.getObjectClass()==27 && "1".equals(cmd.getValue()) && cmd.getObjectId()==26) {
				handler.showInBrowser("https://shop.peltaren.com");
			}
			
			if (cmd.getObjectClass()==26 && "1".equals(cmd.getValue())) {
				handler.applicationMode=2;
			}
			
			if (cmd.getObjectClass()==25 && "1".equals(cmd.getValue())) {
				handler.applicationMode=1;
			}
			
			if (cmd.getObjectClass()==12 && "1".equals(cmd.getValue())) {
				if (handler.editor==null) handler.applicationMode=0; ;
			}
			
			if (cmd.getObjectClass()==21) {
				if (mode==1 ) {	
					if (cmd.getObjectId()==22) {
					handler.setRxQrg(handler.getRxQrg()-((handler.getBand()<14) ? 1000 : 2500 ));
					handler.setTxQrg(handler.getTxQrg()-((handler.getBand()<14) ? 1000 : 2500 ));
					}
					
					if (cmd.getObjectId()==21) {
						handler.setRxQrg(handler.getRxQrg()+((handler.getBand()<14) ? 1000 : 2500 ));
						handler.setTxQrg(handler.getTxQrg()+((handler.getBand()<14) ? 1000 : 2500 ));
					};
				}
				
			}
			
			if (cmd.getObjectClass()==17){ // terminate the application
				handler.terminatePeltaren();
			}
			
			if (cmd.getObjectClass()==28) { // Send to shop website for an antenna link
				if (cmd.getObjectId()==6) {
					int ant=Integer.parseInt(value);
					handler.showInBrowser("https://shop.peltaren.com/advanced_search_result.php?keywords=ANT"+String.format("%03d", ant));
				}
			}
			
			if (cmd.getObjectClass()==15) {
				if (cmd.getObjectId()==29) { handler.setTxAGCThreshold(Integer.parseInt(value)); }
				if (cmd.getObjectId()==30) { handler.setTxAGCAttack(Integer.parseInt(value)); }
				if (cmd.getObjectId()==31) { handler.setTxAGCRelease(Integer.parseInt(value)); }
				
				if (cmd.getObjectId()==32) { handler.setRxAGCThreshold(Integer.parseInt(value)); }
				if (cmd.getObjectId()==33) { handler.setRxAGCAttack(Integer.parseInt(value)); }
				if (cmd.getObjectId()==34) { handler.setRxAGCRelease(Integer.parseInt(value)); }
				
				
			}
			
			if (cmd.getObjectClass()==15) {
				if (cmd.getObjectId()==1) { handler.setVolume(Integer.parseInt(value)); }
				if (cmd.getObjectId()==3) {handler.setMicLevel(Integer.parseInt(value)); }
				if (cmd.getObjectId()==2)  { handler.setPower(Integer.parseInt(value)); }
				if (cmd.getObjectId()==4) { handler.setRfGain(Integer.parseInt(value)); }
				if (cmd.getObjectId()==23) { handler.setVoxGain(Integer.parseInt(value)); }
				if (cmd.getObjectId()==24) { handler.setVoxDelay(Integer.parseInt(value)); }
				if (cmd.getObjectId()==6) { handler.setAntenna(Integer.parseInt(value)); }
				if (cmd.getObjectId()==7) { handler.setAzimuth((int)Double.parseDouble(value)); }
			}
			if (cmd.getObjectClass()==29) {
				if (mode==1 && cmd.getObjectId()>0 && cmd.getObjectId()<16) {
					handler.setBand(cmd.getObjectId());
					handler.beep();
					String nr=cmd.getValue();
					int f=(int)((Integer.parseInt(nr))*1000);
					handler.validateQrgAndSet(f);
				}
			}
			if (cmd.getObjectClass()==3 && mode==1) { handler.setMode(cmd.getObjectId()); }
			if (cmd.getObjectClass()==7 && mode==1) { handler.setFilter(cmd.getObjectId()); }
			
			if (cmd.getObjectClass()==6) { 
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
			
			if (cmd.getObjectClass()==5) {
				try {
					int qrg=Integer.parseInt(value);
					if (cmd.getObjectId()==20) {
						handler.setRxQrg(qrg);
						handler.setTxQrg(qrg);
					}
					if (cmd.getObjectId()==12) { handler.setRxQrg(qrg); }
					
					if (cmd.getObjectId()==14) { handler.setTxQrg(qrg); }
					
				}  catch (NumberFormatException e)  {
					System.out.println(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			
			if (cmd.getObjectClass()==2) {
				try {
					int increment=Integer.parseInt(value);
					if (cmd.getObjectId()==20) { handler.incQrg(increment,increment); };
					
					if (cmd.getObjectId()==12) { handler.incRxQrg(increment); };
					
					if (cmd.getObjectId()==14) { handler.incTxQrg(increment); };
					
					if (cmd.getObjectId()==25) { handler.setRxQrg(handler.getTxQrg()); };
					
				} catch (NumberFormatException e) {
					System.out.println(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			
		}
		if (cmd.getCommand()==2) {
			if (cmd.getObjectClass()==6) {
				try {
					Parameters p=handler.getParms().deepClone();
					handler.beep();
					handler.getMemory().setParameters(p, handler.getMemoryPos());
				} catch (Exception e) { 
					System.out.println(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
		
		if (cmd.getCommand()==3) {
			if (cmd.getObjectClass()==6) {
				Parameters p = new Parameters();
				p.RX_QRG=p.TX_QRG=0;
				handler.setMemoryParameters(p, handler.getMemoryPos());
			}
			if (cmd.getObjectClass()==30) {
				HSPlugin p=handler.getPlugByPlugNo(cmd.getValue());
				int plugIndex=handler.getPluginIndexFromList(p);
				
				HSPlugin pp=(HSPlugin) handler.listOfplugins.getModel().getElementAt(plugIndex);
				pp.setUsed(pp.getUsed()-1, "4");
				handler.listOfplugins.repaint();
				
				handler.theMainPane.remove(p);
				p.stop();
				p.myThread=null;
				p=null;
				handler.theMainPane.repaint();
			}
		}
	}
	
}
