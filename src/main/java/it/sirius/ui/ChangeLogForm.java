/*
 * Window placed beside a parent frame that shows change-log text. The constructor builds a
 * read-only scrolling text area. showContent loads text from the given location, falls back to a
 * default one, and makes the window visible only if one of the two streams was found.
 */
package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class ChangeLogForm extends JFrame{

	private static final long serialVersionUID = 8624999322584228037L;

	private JTextArea textArea;

	/**
	 * Costruttore
	 * @param parent
	 */
	public ChangeLogForm(JFrame parent){		

		// dimensioni
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// x sits 10 pixels right of the parent, and y centres the window vertically on the screen
		// and adds 14. For example, a 1080-high screen and a 600-high parent give y = 540 - 300 +
		// 14 = 254.
		setBounds(parent.getX() + parent.getWidth() + 10, d.height/2  - parent.getHeight()/2 + 14, 350, parent.getHeight() + 5);

		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/logo.png")));
		setTitle(Loader.messageBundle.getString("changelog.title"));

		// bordo
		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		getContentPane().setLayout(new BorderLayout());

		textArea = new JTextArea();
		textArea.setEditable(false);
		DefaultCaret caret = (DefaultCaret) textArea.getCaret();
		// ALWAYS_UPDATE moves the caret with every document change, so the view follows the text
		// set later.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		JScrollPane scrollPane = new JScrollPane(textArea);
		// BorderLayout sets the scroll pane's bounds itself, so these values are replaced when the
		// layout runs.
		scrollPane.setBounds(10,10,getWidth()-25,getHeight()-48); 
		scrollPane.setHorizontalScrollBarPolicy ( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED ) ;
		scrollPane.setVerticalScrollBarPolicy ( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED ) ; 
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

	}

	public void showContent(String contentUrl, String defaultUrl) {

		// carico il file
		InputStream clStream = Utils.getInputStreamContent(contentUrl, Loader.offline);
		
		// If the specific content is not found, the default location is tried. If both are
		// missing, the window stays hidden.
		if(clStream == null){
			clStream = Utils.getInputStreamContent(defaultUrl, Loader.offline);
		}
		
		if(clStream != null){
			// The lines are joined with \n, so any line ending becomes \n and a trailing newline
			// is dropped.
			String content = new BufferedReader(new InputStreamReader(clStream, StandardCharsets.UTF_8)).lines() .collect(Collectors.joining("\n"));
			textArea.setText(content);
			setVisible(true);
		}
	}
}
