/*
 * Stand-in for a control plugin of the shop (plugID PLG002): a volume knob (RF gain on double click),
 * a microphone level knob, a band and a mode button, a switch label, a chat line sent with Enter
 * and an OFF button that closes the Transceiver.
 * It keeps its knob positions in its config, so a rig brings the knobs back where they were left.
 */
package shop;

import com.peltaren.core.HSConstant;
import com.peltaren.core.HSPlugin;
import com.peltaren.ui.HamButton;
import com.peltaren.ui.MiniSwitch;
import com.peltaren.ui.RotatableKnob;
import com.peltaren.ui.TextInput;

import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class ControlPanel extends HSPlugin {
	static final long serialVersionUID = 0L;
	RotatableKnob knob, mic;

	public void init() {
		plate = "control_panel.png";
		setLayout(null);

		knob = new RotatableKnob(handler, HSConstant.CLASS_CONTROL, HSConstant.FUNCTION_VOLUME, RotatableKnob.BUTTON_SMALL, "VOL", false, HSConstant.CLASS_CONTROL, HSConstant.FUNCTION_RF_GAIN, "RF");
		knob.setBounds(10, 10, knob.width, knob.height);
		add(knob);
		mic = new RotatableKnob(handler, HSConstant.CLASS_CONTROL, HSConstant.FUNCTION_MIC, RotatableKnob.BUTTON_SMALL, "MIC", false);
		mic.setBounds(80, 10, mic.width, mic.height);
		add(mic);
		if (configuration != null && !configuration.isEmpty()) {
			String[] positions = configuration.split(":");
			knob.setPosition(Integer.parseInt(positions[0]));
			mic.setPosition(Integer.parseInt(positions[1]));
		}

		HamButton band = new HamButton(handler, HSConstant.CLASS_BAND_SELECTOR, HSConstant.BAND_20, HamButton.BUTTON_BULKY, "20m");
		band.setBounds(160, 10, band.width, band.height);
		add(band);
		HamButton mode = new HamButton(handler, HSConstant.CLASS_MODE, HSConstant.MODE_USB, HamButton.BUTTON_BULKY, "USB");
		mode.setBounds(265, 10, mode.width, mode.height);
		add(mode);
		HamButton off = new HamButton(handler, HSConstant.CLASS_LOGOUT, HSConstant.FUNCTION_STOP, HamButton.BUTTON_BULKY, "OFF");
		off.setBounds(370, 10, off.width, off.height);
		add(off);

		MiniSwitch label = new MiniSwitch("C");
		label.setBounds(160, 72, label.getWidth(), label.getHeight());
		add(label);
		final TextInput chat = new TextInput(handler, 190, 20, false);
		chat.setBounds(175, 68, 190, 20);
		chat.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER && !chat.getText().isEmpty()) {
					handler.addCommand(HSConstant.COMMAND_UPDATE, HSConstant.CLASS_CHAT, HSConstant.FUNCTION_CHAT_MSG, chat.getText());
					chat.setText("");
				}
			}
		});
		add(chat);
	}

	public String getConfig() {
		return knob.getPosition() + ":" + mic.getPosition();
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(bg, 0, 0, this);
	}
}
