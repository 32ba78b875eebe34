/*
 * Modal dialog that asks the user to confirm a display recovery and to pick the display family,
 * with a help window beside it showing that family's picture. Combo index 1 maps to family 1,
 * index 2 to family 2, index 3 to family 4, and index 0 is the blank entry. The constructor ends
 * with setVisible(true), which does not return until the dialog is disposed. So the getters can be
 * read right after construction. Every closing path disposes the help window as well.
 */
package it.sirius.ui;

import it.sirius.Loader;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Recovery display
 *
 */
public class DisplayRecoveryForm extends JDialog {

	private static final long serialVersionUID = 8275662455352097136L;

	
	/**
	 * Once the dialog has closed, this is true only if Yes was accepted with a family chosen. No
	 * and the close box set it to false.
	 */
	private boolean modalResult;
	
	private DisplayHelpForm displayHelpForm;
	
	private JComboBox <String> displayCombo;
	
	/**
	 * After closing, this holds 0 if the dialog was cancelled, otherwise 1, 2 or 4.
	 */
	private int displayType;
	
	/**
	 * Costruttore
	 * @param parent
	 */
	public DisplayRecoveryForm(JFrame parent)
	{
		super(parent, "",Dialog.ModalityType.DOCUMENT_MODAL);
		
		// nome
		setTitle("Update status");
		
		// icona
		setIconImage(null);
		
		// no resizablel
		setResizable(false);
		
		// dimensioni
		setSize(490,210);
		setLocationRelativeTo(parent);
		// With a null layout, each component is placed only by its own setBounds.
		getContentPane().setLayout(null);
		
		
		displayHelpForm = new DisplayHelpForm(parent);
		
		displayCombo = new JComboBox<String>();
		displayCombo.setBounds(111, 137, 150, 23);
		displayCombo.setFont(new Font("Tahoma", Font.PLAIN, 11));
		displayCombo.setBackground(Color.WHITE);
		// The blank first item makes index 0 mean no family chosen.
		displayCombo.addItem("");
		
		displayCombo.addItem(Loader.messageBundle.getString("loader.display.family.1"));
		displayCombo.addItem(Loader.messageBundle.getString("loader.display.family.2"));
		displayCombo.addItem(Loader.messageBundle.getString("loader.display.family.4"));

		displayCombo.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				int family = displayCombo.getSelectedIndex();
				
				if(family == 0) displayHelpForm.dispose();
				// The third family is numbered 4 in the message keys and image names, so index 3
				// is mapped to 4.
				if(family == 3) family = 4;
				
				displayHelpForm.showContent(family);
			}
		});
		
		getContentPane().add(displayCombo);
		
		JLabel lblWarning = new JLabel("<html>" + Loader.messageBundle.getString("loader.recovery.warning_check.display") + "<br/><br/>" + Loader.messageBundle.getString("loader.recovery.warning") + "</html>");
		lblWarning.setBounds(91, 11, 373, 115);
		getContentPane().add(lblWarning);

		
		JButton btnYes = new JButton(Loader.messageBundle.getString("loader.yes"));
		btnYes.setBounds(304, 137, 75, 23);
		getContentPane().add(btnYes);
		
		btnYes.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				modalResult = true;
				displayType = displayCombo.getSelectedIndex();			
				
				// If no family is chosen, a warning appears and the dialog stays open for another
				// try.
				if(displayType == 0) {
					JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.display.family.select"), "Warning", JOptionPane.WARNING_MESSAGE);				
					return;
				}
								
				
				// la terza voce corrisponde alla famiglia 4
				if(displayType == 3) displayType = 4;
				
				modalResult = true;
				displayHelpForm.dispose();
				
				// Disposing ends the modal wait, so the constructor returns and the caller can
				// read the result.
				dispose();
			}
		});
		
		JButton btnNo = new JButton(Loader.messageBundle.getString("loader.no"));
		btnNo.setBounds(389, 137, 75, 23);
		getContentPane().add(btnNo);
		
		ImageIcon icon = new ImageIcon(DisplayRecoveryForm.class.getResource("/img/info.png"));
		JLabel lblIcon = new JLabel(icon,JLabel.CENTER);
		lblIcon.setBounds(10, 11, 52, 50);
		getContentPane().add(lblIcon);

		
		JLabel lblDate = new JLabel(Loader.messageBundle.getString("loader.production_date"));
		lblDate.setBounds(10, 137, 91, 23);
		getContentPane().add(lblDate);
		
		btnNo.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				modalResult = false;
				displayType = 0;
				
				displayHelpForm.dispose();
				
				dispose();
			}
		});
		
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowClosing(WindowEvent e) {
				
				modalResult = false;
				displayType = 0;
				
				displayHelpForm.dispose();
				
				dispose();
			}
		});
		
		// The dialog is shown last so every listener is in place before the call blocks.
		setVisible(true);
	}
	
	
	/**
	 * Tipo di display scelto
	 * @return
	 */
	public int getDisplayType() {
		// Meaningful only after the dialog has closed; see the mapping in the overview.
		return displayType;
	}
	
	
	/**
	 * Conferma utente
	 * @return
	 */
	public boolean getModalResult() {
		// False unless Yes was accepted with a family selected.
		return modalResult;
	}
}
