package it.sirius.ui;

import java.awt.Color;

import javax.swing.plaf.basic.BasicProgressBarUI;

/** progress bar per mostrare testo in barra di progresso riscritta
 *
 */
public class EmptyProgressBarUI extends BasicProgressBarUI{
	
	/**
	 * Colour of the text over the unfilled part of the bar. The text over the filled part is
	 * white.
	 */
	@Override
	protected Color getSelectionBackground(){
	    return Color.black;
	}

	@Override
	protected Color getSelectionForeground()  {
	    return Color.white;
	}
}
