/*
 * Side window that shows a help image for one display family next to its parent. showContent loads
 * the image named after the family number, from bundled resources when Loader.offline is set and
 * from the remote base URL otherwise. If loading fails, or the image can't be decoded, the window
 * disposes itself instead of showing. Otherwise the image becomes the label icon and the window is
 * packed and shown.
 */
package it.sirius.ui;

import it.sirius.Constants;
import it.sirius.Loader;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Aiuto display
 *
 */
public class DisplayHelpForm extends JFrame{

	private static final long serialVersionUID = 8624999322584228037L;
	
	JFrame parent;
	
	private JLabel label;
	private Image image = null;
	
	/**
	 * Costruttore
	 * @param parent
	 */
	public DisplayHelpForm(JFrame parent){
		
		
		this.parent = parent;
		
		// dimensioni
		setBounds(parent.getX() + parent.getWidth() + 10, parent.getY(), 350, parent.getHeight() );
		
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/img/logo.png")));
		setTitle(Loader.messageBundle.getString("display.title"));
		getContentPane().setLayout(new BorderLayout());			
		label = new JLabel("");
		getContentPane().add(label, BorderLayout.CENTER);		
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	
	public void showContent(int family) {
		        
        setTitle("Display " + Loader.messageBundle.getString("loader.display.family." + family ));
        
        
    	try {
    		
			if(Loader.offline){
				// try-with-resources closes the stream. A missing resource gives null, which
				// ImageIO.read rejects with an exception that the catch below handles.
				try (InputStream is = LoaderForm.class.getResourceAsStream("/bin/Media/" + family + "_Display_Help.jpeg")) {
					image = ImageIO.read(is);
				}
			}else{
				image = ImageIO.read(new URL(Constants.BASE_URL + "/bin/Media/" + family + "_Display_Help.jpeg"));
			}
			
		} catch (Exception e1) {
			dispose();
			return;
		}
    	
        // ImageIO.read returns null when no installed reader understands the data.
        if(image == null) {
        	dispose();
        	return;
        }
        
        setBounds(parent.getX() + parent.getWidth() + 10, parent.getY(), image.getWidth(null) + 30, image.getHeight(null) );
            
        label.setIcon(new ImageIcon(image));                
        
        // pack resizes the window to the label's preferred size, overriding the size set above but
        // keeping its position.
        pack();
        
        setVisible(true);
	}
}
