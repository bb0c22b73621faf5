/*
 * Draws a push-button image that swaps to a pressed image while the mouse is held down. On release
 * it restores the first image and opens a new CalcoFrame window; paint always draws whichever
 * image img currently holds.
 */
package dalvirix;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;

public class CalcoApplet extends Applet implements MouseListener {
    
Image img, bouton1, bouton2;
boolean appui;

public void init()
{	    	
    try {
        MediaTracker mt = new MediaTracker(this);
        
        // Images are looked up relative to CalcoFrame's class and package, not this applet's.
        URL path = CalcoFrame.class.getResource("bouton1.gif");
        bouton1 = Toolkit.getDefaultToolkit().getImage(path);
        mt.addImage(bouton1, 0);
        
        path = CalcoFrame.class.getResource("bouton2.gif");
        bouton2 = Toolkit.getDefaultToolkit().getImage(path);
        mt.addImage(bouton2, 0);
        
        // Both images share tracker id 0, so this blocks until both have loaded, before the first
        // paint.
        mt.waitForAll();
    } catch (Exception e) {
        e.printStackTrace();
    }

    img = bouton1;
    appui = false;

    addMouseListener(this);
}

public void paint(Graphics g)
{
    g.drawImage(img, 0, 0, null);
}

public void mouseClicked(MouseEvent e) {
}

public void mousePressed(MouseEvent e) {
    appui = true;
    img = bouton2;
    repaint();
}

public void mouseReleased(MouseEvent e) {
    appui = false;
    img = bouton1;
    repaint();
    // Every release builds a fresh frame, so repeated clicks open several windows.
    new CalcoFrame(true).setVisible(true);
}

public void mouseEntered(MouseEvent e) {
}

public void mouseExited(MouseEvent e) {
}
    
}
