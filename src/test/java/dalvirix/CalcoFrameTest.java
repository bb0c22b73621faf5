/*
 * JUnit tests that drive a calculator frame the way a user would and check the text it displays.
 * Each test gets a new CalcoFrame(true) from setUp, and tearDown disposes it. Helpers press
 * buttons by name through chercherTruc and operation, send key events straight to the frame's
 * listeners, fire the constants chooser, and read private fields by reflection. Other tests call
 * the parser and the number formatter directly, and one opens a frame through the applet.
 */
package dalvirix;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CalcoFrameTest {
    private CalcoFrame f;

    @Before
    public void setUp() {
        f = new CalcoFrame(true);
    }

    @After
    public void tearDown() {
        f.dispose();
    }

    /** Presses the buttons named in the space-separated list, then returns the display. */
    private String appuyer(String noms) throws Exception {
        // Each space-separated name becomes one press, so "1 0 %" presses three buttons: 1, 0 and
        // percent.
        for (String nom : noms.split(" ")) {
            f.operation(f.chercherTruc(nom));
        }
        // The result is the displayed text, such as "14" or "erreur", not a parsed number.
        return (String) lire("valeurAffichee");
    }

    /**
     * Reflection lets tests read the private valeurAffichee and policeBoutons fields; a misspelt
     * name throws NoSuchFieldException.
     */
    private Object lire(String champ) throws Exception {
        Field c = CalcoFrame.class.getDeclaredField(champ);
        c.setAccessible(true);
        return c.get(f);
    }

    /**
     * Returns the first showing frame missing from the snapshot taken before the action, or null
     * when no new window appeared.
     */
    private Frame nouvelleFenetre(List<Frame> avant) {
        for (Frame w : Frame.getFrames()) {
            if (!avant.contains(w) && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    private void taper(char ch) {
        // Typed events must carry VK_UNDEFINED as key code; the event goes straight to keyTyped
        // without passing through the event queue.
        f.keyTyped(new KeyEvent(f, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
    }

    private void presser(int code) {
        // Used for Enter, Backspace and Delete, which carry no character, so the char is
        // CHAR_UNDEFINED.
        f.keyPressed(new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    private void constante(String nom) {
        // Fires an action on every ChoixConstantes child, with the constant's name as the command.
        for (Component c : f.getComponents()) {
            if (c instanceof CalcoFrame.ChoixConstantes) {
                ((CalcoFrame.ChoixConstantes) c).actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, nom));
            }
        }
    }

    @Test
    public void mainMontreLaFenetreAvecSonLogo() {
        List<Frame> avant = Arrays.asList(Frame.getFrames());
        CalcoFrame.main(new String[0]);
        CalcoFrame c = (CalcoFrame) nouvelleFenetre(avant);
        try {
            assertEquals("Le Dalvirix", c.getTitle());
            boolean logo = false;
            for (Component k : c.getComponents()) {
                // The logo is recognised only as an ImageCanvas whose image is 60 pixels wide.
                logo |= k instanceof CalcoFrame.ImageCanvas && ((CalcoFrame.ImageCanvas) k).img.getWidth(null) == 60;
            }
            assertTrue(logo);
        } finally {
            c.dispose();
        }
    }

    @Test
    public void arithmetiqueAvecPrioriteEnchaineeEtParentheses() throws Exception {
        assertEquals("14", appuyer("2 + 3 * 4 ="));
        // "+ 1 =" carries on from the previous result: 14 + 1 = 15.
        assertEquals("15", appuyer("+ 1 ="));
        assertEquals("14", appuyer("AC 2 * ( 3 + 4 ) ="));
        // signeInverse negates the 3 before the product is taken: 2*-3-4+5 = -5.
        assertEquals("-5", appuyer("AC 2 * 3 signeInverse - 4 + 5 ="));
    }

    @Test
    public void fonctionsAUnArgument() throws Exception {
        assertEquals("3", appuyer("9 sqrt"));
        assertEquals("120", appuyer("AC 5 fact"));
        assertEquals("1", appuyer("AC 0 fact"));
        // The logarithm is base 10, so 100 gives 2.
        assertEquals("2", appuyer("AC 1 0 0 log"));
        assertEquals("-5", appuyer("AC 5 signeInverse"));
    }

    @Test
    public void modeDegres() throws Exception {
        // After degrad the angle 30 is taken in degrees, sin 30° = 0.5, and the button's title
        // then reads "rad".
        assertEquals("0.5", appuyer("degrad 3 0 sin"));
        assertEquals("rad", f.chercherTruc("degrad").getTitre());
    }

    @Test
    public void puissanceInverse() throws Exception {
        assertEquals("2", appuyer("8 puissanceInverse 3 ="));
    }

    @Test
    public void memoire() throws Exception {
        // AC leaves memory intact; Mplus adds 3 to the stored 5, so the next RM gives 8.
        assertEquals("5", appuyer("5 M AC RM"));
        assertEquals("8", appuyer("AC 3 Mplus AC RM"));
    }

    @Test
    public void pourcent() throws Exception {
        // Percent takes a share of the left operand: 10% of 200 is 20, so 220; 10% of 6 is 0.6, so
        // 6.6; in 2 + 3 * 10%, 10% of 3 is 0.3, so 2 + 3*0.3 = 2.9; 10% of 5 is 0.5, so 5*0.5 =
        // 2.5.
        assertEquals("220", appuyer("2 0 0 + 1 0 %"));
        assertEquals("6.6", appuyer("AC 2 * 3 + 1 0 %"));
        assertEquals("2.9", appuyer("AC 2 + 3 * 1 0 %"));
        assertEquals("2.5", appuyer("AC ( 2 + 3 ) * 1 0 %"));
    }

    @Test
    public void degresMinutesSecondes() throws Exception {
        // dms turns 1.5 into 1° 30'; pressing it again turns the display back into 1.5.
        assertEquals("+1° 30' 0.0\"", appuyer("1 . 5 dms"));
        assertEquals("1.5", appuyer("dms"));
    }

    @Test
    public void edition() throws Exception {
        assertEquals("12", appuyer("1 2 3 del"));
        // C clears only the pending 3, so the sum becomes 2+4; AC clears the pending addition too,
        // leaving 4.
        assertEquals("6", appuyer("AC 2 + 3 C 4 ="));
        assertEquals("4", appuyer("AC 2 + AC 4 ="));
    }

    @Test
    public void saisieDExposant() throws Exception {
        // signeInverse pressed after E negates the exponent, not the mantissa.
        assertEquals("1E-3", appuyer("1 E signeInverse 3"));
    }

    @Test
    public void clavier() throws Exception {
        // The comma is taken as a decimal point and Enter acts as equals: 1.5*2 = 3.
        for (char ch : "1,5*2".toCharArray()) {
            taper(ch);
        }
        presser(KeyEvent.VK_ENTER);
        assertEquals("3", lire("valeurAffichee"));
        taper('4');
        // Backspace after the 4 leaves an empty display, while Delete resets it to "0".
        presser(KeyEvent.VK_BACK_SPACE);
        assertEquals("", lire("valeurAffichee"));
        taper('4');
        presser(KeyEvent.VK_DELETE);
        assertEquals("0", lire("valeurAffichee"));
    }

    @Test
    public void modeExpressions() throws Exception {
        assertEquals("14", appuyer("expressions 2 * ( 3 + 4 ) ="));
        // With the display empty, "=" shows "erreur".
        assertEquals("erreur", appuyer("AC del ="));
    }

    @Test
    public void menuDesConstantes() throws Exception {
        constante("π");
        assertEquals("3.1415926536", lire("valeurAffichee"));
        appuyer("AC expressions 2 *");
        constante("π");
        // In expression mode the constant's symbol is appended as text; its value is used only
        // when "=" evaluates the expression.
        assertEquals("2*π", lire("valeurAffichee"));
        assertEquals("6.2831853072", appuyer("="));
    }

    @Test
    public void agrandirLaFenetreAgranditLaPolice() throws Exception {
        f.setVisible(true);
        Dimension d = f.getPreferredSize();
        f.setSize(2 * d.width, 2 * d.height);
        // Font resizing happens after the resize event is processed, so the loop flushes the event
        // queue up to 50 times, 100 ms apart, until the size reaches 20.
        for (int i = 0; i < 50 && ((Font) lire("policeBoutons")).getSize() != 20; i++) {
            EventQueue.invokeAndWait(() -> { });
            Thread.sleep(100);
        }
        assertEquals(20, ((Font) lire("policeBoutons")).getSize());
    }

    @Test
    public void fermerUneFenetreDeLAppliquetteNeFermeQuElle() {
        f.setVisible(true);
        f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
        // After WINDOW_CLOSING the frame must be disposed, which isDisplayable reports as false.
        assertFalse(f.isDisplayable());
    }

    @Test
    public void appliquetteOuvreUneCalculatrice() {
        CalcoApplet a = new CalcoApplet();
        a.init();
        assertEquals(80, a.bouton1.getWidth(null));
        assertEquals(80, a.bouton2.getWidth(null));
        // Pressing shows bouton2; releasing restores bouton1 and opens a new frame whose
        // appliquette flag is set.
        a.mousePressed(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
        assertSame(a.bouton2, a.img);
        List<Frame> avant = Arrays.asList(Frame.getFrames());
        a.mouseReleased(new MouseEvent(a, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
        assertSame(a.bouton1, a.img);
        Frame c = nouvelleFenetre(avant);
        assertTrue(((CalcoFrame) c).appliquette);
        c.dispose();
    }

    @Test
    public void reglesDuParseur() {
        assertEquals(14.0, f.calculer("2+3*4"), 0);
        // Operators of equal rank group from the left: (2-3)-4 = -5 and (8/2)/2 = 2. A minus right
        // after an operator is a sign, and the minus after E stays part of the exponent.
        assertEquals(-5.0, f.calculer("2-3-4"), 0);
        assertEquals(2.0, f.calculer("8/2/2"), 0);
        assertEquals(-6.0, f.calculer("2*-3"), 0);
        assertEquals(1.0, f.calculer("5+-3-1"), 0);
        assertEquals(2E-5, f.calculer("1E-5*2"), 1E-20);
        assertEquals(1.00001, f.calculer("1.0E-5-2.0+3.0"), 1E-12);
        assertEquals(2.0, f.calculer("puissanceInverse(8,3)"), 1E-12);
        // Unknown names, whether bare or called as a function, give null rather than throwing.
        assertNull(f.calculer("inconnu"));
        assertNull(f.calculer("inconnu(1)"));
    }

    @Test
    public void reglesDeVersString() {
        assertEquals("12.5", f.versString(12.5));
        assertEquals("0.05", f.versString(0.05));
        // Trailing ".0" is dropped, some values come out in E notation as 1.2345E3, and
        // 9.99999999999 is rounded to 10.
        assertEquals("1.2345E3", f.versString(1234.5));
        assertEquals("100", f.versString(100));
        assertEquals("0", f.versString(0));
        assertEquals("-2.5", f.versString(-2.5));
        assertEquals("Infinity", f.versString(Double.POSITIVE_INFINITY));
        assertEquals("10", f.versString(9.99999999999));
    }

    @Test
    public void retenueDesDegresMinutesSecondes() throws Exception {
        // Rounding the seconds carries into the minutes and then the degrees, so 1.9999999 shows
        // as 2° 0' 0.0".
        assertEquals("+2° 0' 0.0\"", appuyer("1 . 9 9 9 9 9 9 9 dms"));
    }
}
