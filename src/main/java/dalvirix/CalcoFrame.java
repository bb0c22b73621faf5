/*
 * Runs a desktop calculator window in AWT. Buttons and key presses are mapped to Trucs found by
 * name in one registry, and operation dispatches each Truc by its kind; picks from the constants
 * menu write the state directly. All calculation state lives in fields of the frame, which the
 * inner Trucs, the display canvas and the constants menu read and write directly. In normal mode,
 * typed numbers and operators are written into a hidden infix expression that '=' evaluates; in
 * expression mode, the typed text itself is the expression. Evaluation goes through calculer,
 * which brackets the text by operator priority with ajParentheses, turns it into a tree of
 * Parametre nodes with parser and evaluates that tree, while the background texture is generated
 * pixel by pixel and rebuilt, with the fonts, on every resize.
 */
package dalvirix;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.MemoryImageSource;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Vector;

/**
 * Listens to key events of itself and of every component added through ajouterBouton, so typing
 * works whatever has focus, and to its own resize events to rebuild the background and fonts.
 */
class CalcoFrame extends Frame implements KeyListener,
        ComponentListener {

    /**
     * Starts the calculator as a standalone window; with appliquette false, closing it ends the
     * JVM.
     */
    public static void main(String argv[]) {
        boolean applet = false;
        CalcoFrame c = new CalcoFrame(applet);
        c.setVisible(true);
    }

    /**
     * When true, closing the window only disposes of this frame instead of calling System.exit.
     */
    boolean appliquette;
    /**
     * Used for button titles and the display text; replaced on each resize by a sans-serif font
     * scaled to the window.
     */
    private Font policeBoutons = new Font("serif", Font.BOLD, 12);
    /**
     * Smaller font for superscripts in button titles and for the status text in the display;
     * rescaled together with policeBoutons.
     */
    private Font policeExp = new Font("serif", Font.PLAIN, 9);
    /**
     * Registry of every Truc, searched by name in insertion order by chercherTruc; buttons, keys
     * and the expression parser all resolve names through it.
     */
    private Vector trucs;
    private MenuConst mconstantes;
    private Affichage affichage;

    /**
     * Text shown in the display: the number being typed in normal mode, the whole expression in
     * expression mode, or a formatted result or "erreur".
     */
    private String valeurAffichee;
    /**
     * Infix expression accumulated in normal mode, such as "2.0*(3.0+", that '=' hands to
     * calculer; after a result it holds just that result, so the next operator continues from it.
     */
    private String expressionCachee;
    /**
     * Value of the latest entry or result; parsed from the display when an entry is committed, and
     * passed to one-parameter functions.
     */
    private double valeur1;
    /**
     * Operand committed just before the pending operator; only the fallback in Pourcent reads it.
     */
    private double valeur2;
    /**
     * True while the display holds an entry being built; false after a result, an operator or ')',
     * in which case the next letter clears the display first.
     */
    private boolean edit;
    /**
     * Pending two-parameter function, or null when none; while it is set, starting a new entry
     * keeps the hidden expression instead of clearing it.
     */
    private Fonction opCourante;
    /**
     * Memory written by M and Mplus and read by RM; the display shows an M while it is non-zero.
     */
    private double memoire;
    /**
     * Toggled by the Expressions button; when true, letters and function names are written into
     * the display text instead of being applied step by step.
     */
    private boolean modeExpressions;
    /**
     * Either "rad" or "deg"; the trigonometric functions convert to or from degrees unless it
     * equals "rad".
     */
    private String degrad;

    /**
     * Background texture painted under the components; built once the packed size is known and
     * rebuilt on every resize.
     */
    private Image fond;
    private Image logo;
    /**
     * Greys for the bevel of Bouton and ChoixConstantes: grisfonce1 and grisfonce2 for the border
     * and shadow, grisclair4 and grisclair5 for the released face, grisclair1 to grisclair3 for
     * the pressed one.
     */
    private final Color grisclair1 = new Color(127, 127, 127);
    private final Color grisclair2 = new Color(137, 137, 137);
    private final Color grisclair3 = new Color(142, 142, 142);
    private final Color grisclair4 = new Color(240, 240, 240);
    private final Color grisclair5 = new Color(245, 245, 245);
    private final Color grisfonce1 = new Color(50, 50, 50);
    private final Color grisfonce2 = new Color(100, 100, 100);

    /**
     * Sets the initial state, fills the registry, builds the constants menu, waits for the logo,
     * lays out the grid, then sizes and centres the window. The registry must be filled before any
     * Bouton is created, because each Bouton looks up its Truc by name when constructed and stays
     * inert if the name is missing.
     */
    public CalcoFrame(boolean appliquette) {
        super("Le Dalvirix");
        this.appliquette = appliquette;
        valeur2 = 0;
        opCourante = null;
        valeur1 = 0;
        valeurAffichee = "0";
        expressionCachee = "";
        edit = false;
        memoire = 0;
        modeExpressions = false;
        degrad = "rad";

        // Each name added here is what buttons, keys and expressions refer to; keys are matched
        // ignoring case, so typing c runs C, typing m runs M and typing e enters E.
        trucs = new Vector();
        trucs.addElement(new Addition());
        trucs.addElement(new Soustraction());
        trucs.addElement(new Multiplication());
        trucs.addElement(new Division());
        trucs.addElement(new Puissance());
        trucs.addElement(new Inverse());
        trucs.addElement(new PuissanceInverse());
        trucs.addElement(new Factorielle());
        trucs.addElement(new M());
        trucs.addElement(new RM());
        trucs.addElement(new Mplus());
        trucs.addElement(new Pourcent());
        trucs.addElement(new Expressions());
        // The comma separates the two arguments of a function such as puissanceInverse; keyTyped
        // turns a typed comma into '.', so typing a comma enters a decimal point instead.
        trucs.addElement(new Lettre(','));
        trucs.addElement(new DMS());
        trucs.addElement(new SigneInverse());
        trucs.addElement(new DegRad());
        trucs.addElement(new Del());
        trucs.addElement(new C());
        trucs.addElement(new AC());
        trucs.addElement(new Sinus());
        trucs.addElement(new ArcSinus());
        trucs.addElement(new Cosinus());
        trucs.addElement(new ArcCosinus());
        trucs.addElement(new Tangente());
        trucs.addElement(new ArcTangente());
        trucs.addElement(new Exponentielle());
        trucs.addElement(new LogarithmeNeperien());
        trucs.addElement(new Exp10());
        trucs.addElement(new LogarithmeDecimal());
        trucs.addElement(new Carre());
        trucs.addElement(new RacineCarree());
        trucs.addElement(new Lettre('('));
        trucs.addElement(new Lettre(')'));
        trucs.addElement(new Lettre('0'));
        trucs.addElement(new Lettre('1'));
        trucs.addElement(new Lettre('2'));
        trucs.addElement(new Lettre('3'));
        trucs.addElement(new Lettre('4'));
        trucs.addElement(new Lettre('5'));
        trucs.addElement(new Lettre('6'));
        trucs.addElement(new Lettre('7'));
        trucs.addElement(new Lettre('8'));
        trucs.addElement(new Lettre('9'));
        trucs.addElement(new Lettre('.'));
        trucs.addElement(new Lettre('E'));
        trucs.addElement(new Lettre('='));

        // First argument is the name looked up by Variable and used as the menu's action command,
        // second the menu label; a nested MenuConst becomes a submenu and is searched at its
        // position among the entries.
        mconstantes = new MenuConst("const");
        mconstantes.ajouter("π", "π", Math.PI);
        mconstantes.ajouter("e", "e", Math.E);
        mconstantes.ajouter("c", "c (m/s)", 2.99792458E+08);
        mconstantes.ajouter("G", "G (kg-1 m3 s-2)", 6.67259E-11);
        mconstantes.ajouter("h", "h (J s)", 6.6260755E-34);
        mconstantes.ajouter("k", "k (J/K)", 1.380622E-23);
        mconstantes.ajouter("c_e", "c_e (C)", 1.60217733E-19);
        mconstantes.ajouter("m_e", "m_e (kg)", 9.1093897E-31);
        mconstantes.ajouter("m_p", "m_p (kg)", 1.6726231E-27);
        mconstantes.ajouter("m_n", "m_n (kg)", 1.6749286E-27);
        mconstantes.ajouter("UA", "UA (m)", 149597870691.0);
        mconstantes.ajouter("AL", "AL (m)", 9.463E15);
        mconstantes.ajouter("pc", "pc (m)", 30856775807000000.0);
        MenuConst mc = new MenuConst("système solaire");
        MenuConst mc1 = new MenuConst("Lune");
        mc1.ajouter("alun", "demi-grand axe (m)", 383398000.0);
        mc1.ajouter("elun", "excentricité", 0.05555);
        mc1.ajouter("Tlun", "période sid. (j)", 27.3217);
        mc1.ajouter("dlun", "diamètre eq. (m)", 3444200.0);
        mc1.ajouter("mlun", "masse (kg)", 7.34753E+22);
        mc.ajouter(mc1);
        MenuConst mc2 = new MenuConst("Soleil");
        mc2.ajouter("msol", "masse (kg)", 1.9887973E+30);
        mc2.ajouter("dsol", "diamètre eq. (m)", 1392000000.0);
        mc2.ajouter("Tsol", "température (K)", 5780.0);
        mc2.ajouter("Lsol", "luminosité (W)", 3.846E26);
        mc.ajouter(mc2);
        MenuConst mc3 = new MenuConst("Mercure");
        mc3.ajouter("amer", "demi-grand axe (UA)", 0.3870983);
        mc3.ajouter("emer", "excentricité", 0.20563);
        mc3.ajouter("Tmer", "période sid. (j)", 87.9693);
        mc3.ajouter("dmer", "diamètre eq. (m)", 4879400.0);
        mc3.ajouter("mmer", "masse (kg)", 3.3018E+23);
        mc.ajouter(mc3);
        MenuConst mc4 = new MenuConst("Vénus");
        mc4.ajouter("aven", "demi-grand axe (UA)", 0.7233298);
        mc4.ajouter("even", "excentricité", 0.00677);
        mc4.ajouter("Tven", "période sid. (j)", 224.701);
        mc4.ajouter("dven", "diamètre eq. (m)", 12103600.0);
        mc4.ajouter("mven", "masse (kg)", 4.8685E+24);
        mc.ajouter(mc4);
        MenuConst mc5 = new MenuConst("Terre");
        mc5.ajouter("ater", "demi-grand axe (UA)", 1.000001);
        mc5.ajouter("eter", "excentricité", 0.01671);
        mc5.ajouter("Tter", "période sid. (j)", 365.256);
        mc5.ajouter("dter", "diamètre eq. (m)", 12756280.0);
        mc5.ajouter("mter", "masse (kg)", 5.9736E24);
        mc.ajouter(mc5);
        MenuConst mc6 = new MenuConst("Mars");
        mc6.ajouter("amar", "demi-grand axe (UA)", 1.5236793);
        mc6.ajouter("emar", "excentricité", 0.0934);
        mc6.ajouter("Tmar", "période sid. (j)", 686.986);
        mc6.ajouter("dmar", "diamètre eq. (m)", 6794000.0);
        mc6.ajouter("mmar", "masse (kg)", 6.4185E23);
        mc.ajouter(mc6);
        MenuConst mc7 = new MenuConst("Jupiter");
        mc7.ajouter("ajup", "demi-grand axe (UA)", 5.202603);
        mc7.ajouter("ejup", "excentricité", 0.0485);
        mc7.ajouter("Tjup", "période sid. (j)", 4332.656);
        mc7.ajouter("djup", "diamètre eq. (m)", 142984000.0);
        mc7.ajouter("mjup", "masse (kg)", 1.8986E27);
        mc.ajouter(mc7);
        MenuConst mc8 = new MenuConst("Saturne");
        mc8.ajouter("asat", "demi-grand axe (UA)", 9.554909);
        mc8.ajouter("esat", "excentricité", 0.05555);
        mc8.ajouter("Tsat", "période sid. (j)", 10759.404);
        mc8.ajouter("dsat", "diamètre eq. (m)", 120536000.0);
        mc8.ajouter("msat", "masse (kg)", 5.6846E26);
        mc.ajouter(mc8);
        MenuConst mc9 = new MenuConst("Uranus");
        mc9.ajouter("aura", "demi-grand axe (UA)", 19.21845);
        mc9.ajouter("eura", "excentricité", 0.04638);
        mc9.ajouter("Tura", "période sid. (j)", 30688.984);
        mc9.ajouter("dura", "diamètre eq. (m)", 51118000.0);
        mc9.ajouter("mura", "masse (kg)", 8.6831E25);
        mc.ajouter(mc9);
        MenuConst mc10 = new MenuConst("Neptune");
        mc10.ajouter("anep", "demi-grand axe (UA)", 30.11039);
        mc10.ajouter("enep", "excentricité", 0.00946);
        mc10.ajouter("Tnep", "période sid. (j)", 60183.284);
        mc10.ajouter("dnep", "diamètre eq. (m)", 49528000.0);
        mc10.ajouter("mnep", "masse (kg)", 1.0243E26);
        mc.ajouter(mc10);
        MenuConst mc11 = new MenuConst("Pluton");
        mc11.ajouter("aplu", "demi-grand axe (UA)", 39.5447);
        mc11.ajouter("eplu", "excentricité", 0.249);
        mc11.ajouter("Tplu", "période sid. (j)", 90580.232);
        mc11.ajouter("dplu", "diamètre eq. (m)", 2390000.0);
        mc11.ajouter("mplu", "masse (kg)", 1.238E22);
        mc.ajouter(mc11);
        mconstantes.ajouter(mc);
        mconstantes.ajouter("answer", "ultimate answer", 42);

        // Blocks until the logo is loaded so ImageCanvas has a finished image to draw; any failure
        // is only printed and construction continues.
        try {
            MediaTracker mt = new MediaTracker(this);
            URL imageURL = CalcoFrame.class.getResource("logo.gif");
            logo = Toolkit.getDefaultToolkit().getImage(imageURL);
            mt.addImage(logo, 0);
            mt.waitForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rows are built left to right; a component with gridwidth REMAINDER ends its row, and the
        // right inset of 10 after the fourth column separates the keypad from the two function
        // columns.
        GridBagLayout gbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbag);

        // The display spans the whole first row; weighty set here stays 1 for every later
        // component, so extra height is shared among all rows, while weightx becomes 1 only from
        // the next row on.
        affichage = new Affichage(this);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(3, 5, 3, 5);
        gbc.weighty = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        ajouterBouton(affichage, gbag, gbc);

        gbc.weightx = 1;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(3, 5, 3, 3);
        ajouterBouton(new Bouton(this, "degrad"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "del"), gbag, gbc);
        ajouterBouton(new Bouton(this, "C"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 10);
        ajouterBouton(new Bouton(this, "AC"), gbag, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(3, 3, 3, 5);
        ajouterBouton(new ImageCanvas(this, logo), gbag, gbc);

        gbc.gridwidth = 1;
        gbc.insets = new Insets(3, 5, 3, 3);
        ajouterBouton(new Bouton(this, "expressions"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "("), gbag, gbc);
        ajouterBouton(new Bouton(this, ")"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 10);
        ajouterBouton(new Bouton(this, ","), gbag, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(3, 3, 3, 5);
        ajouterBouton(new ChoixConstantes(this, mconstantes), gbag, gbc);

        gbc.gridwidth = 1;
        gbc.insets = new Insets(3, 5, 3, 3);
        ajouterBouton(new Bouton(this, "RM"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "M"), gbag, gbc);
        ajouterBouton(new Bouton(this, "Mplus"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 10);
        // This row has no REMAINDER, so % is pinned to column 3 of row 3 and the next row is
        // started by explicit coordinates.
        gbc.gridx = 3;
        gbc.gridy = 3;
        ajouterBouton(new Bouton(this, "%"), gbag, gbc);

        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(3, 5, 10, 3);
        ajouterBouton(new Bouton(this, "puissanceInverse"), gbag, gbc);
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.insets = new Insets(3, 3, 10, 3);
        ajouterBouton(new Bouton(this, "fact"), gbag, gbc);
        ajouterBouton(new Bouton(this, "dms"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 10, 10);
        ajouterBouton(new Bouton(this, "signeInverse"), gbag, gbc);
        gbc.insets = new Insets(8, 3, 5, 3);
        ajouterBouton(new Bouton(this, "sin"), gbag, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(8, 3, 5, 5);
        ajouterBouton(new Bouton(this, "asin"), gbag, gbc);

        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(3, 5, 3, 3);
        ajouterBouton(new Bouton(this, "^"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "inverse"), gbag, gbc);
        ajouterBouton(new Bouton(this, "/"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 10);
        ajouterBouton(new Bouton(this, "*"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "cos"), gbag, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(3, 3, 3, 5);
        ajouterBouton(new Bouton(this, "acos"), gbag, gbc);

        gbc.gridwidth = 1;
        gbc.insets = new Insets(3, 5, 3, 3);
        ajouterBouton(new Bouton(this, "7"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "8"), gbag, gbc);
        ajouterBouton(new Bouton(this, "9"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 10);
        ajouterBouton(new Bouton(this, "-"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "tan"), gbag, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(3, 3, 3, 5);
        ajouterBouton(new Bouton(this, "atan"), gbag, gbc);

        gbc.gridwidth = 1;
        gbc.insets = new Insets(3, 5, 3, 3);
        ajouterBouton(new Bouton(this, "4"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "5"), gbag, gbc);
        ajouterBouton(new Bouton(this, "6"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 10);
        ajouterBouton(new Bouton(this, "+"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "exp"), gbag, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(3, 3, 3, 5);
        ajouterBouton(new Bouton(this, "ln"), gbag, gbc);
        gbc.gridwidth = 1;

        gbc.insets = new Insets(3, 5, 3, 3);
        ajouterBouton(new Bouton(this, "1"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "2"), gbag, gbc);
        ajouterBouton(new Bouton(this, "3"), gbag, gbc);
        // = spans rows 8 and 9 of column 3, so the last row jumps from E to column 4.
        gbc.gridheight = 2;
        gbc.gridx = 3;
        gbc.gridy = 8;
        gbc.insets = new Insets(3, 3, 5, 10);
        ajouterBouton(new Bouton(this, "="), gbag, gbc);
        gbc.gridheight = 1;

        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.insets = new Insets(3, 3, 3, 3);
        ajouterBouton(new Bouton(this, "exp10"), gbag, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(3, 3, 3, 5);
        ajouterBouton(new Bouton(this, "log"), gbag, gbc);

        // The last row is placed by explicit coordinates, starting at column 0 of row 9, beside
        // the lower half of =.
        gbc.gridx = 0;
        gbc.gridy = 9;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(3, 5, 5, 3);
        ajouterBouton(new Bouton(this, "0"), gbag, gbc);
        gbc.insets = new Insets(3, 3, 5, 3);
        gbc.gridx = GridBagConstraints.RELATIVE;
        ajouterBouton(new Bouton(this, "."), gbag, gbc);
        gbc.insets = new Insets(3, 3, 5, 5);
        ajouterBouton(new Bouton(this, "E"), gbag, gbc);
        gbc.gridx = 4;
        gbc.insets = new Insets(3, 3, 5, 3);
        ajouterBouton(new Bouton(this, "sqr"), gbag, gbc);
        gbc.gridx = GridBagConstraints.RELATIVE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(3, 3, 5, 5);
        ajouterBouton(new Bouton(this, "sqrt"), gbag, gbc);

        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent we) {
                if (appliquette) {
                    dispose();
                } else {
                    System.exit(0);
                }
            }
        });
        addKeyListener(this);
        addComponentListener(this);
        // pack takes the preferred size, which getPreferredSize clamps to at least 227 by 341; the
        // window is then centred on the screen and the background built for that size.
        pack();
        Dimension size = getSize();
        Dimension ecran = getToolkit().getScreenSize();
        setLocation((ecran.width - size.width) / 2, (ecran.height - size.height) / 2);
        fond = creerFond(size.width, size.height);
        validate();
    }

    /**
     * GridBagLayout keeps its own copy of the constraints, so the caller can go on changing the
     * same GridBagConstraints between calls. Every component also forwards its key events to the
     * frame.
     */
    public void ajouterBouton(Component b, GridBagLayout g, GridBagConstraints gb) {
        g.setConstraints(b, gb);
        b.addKeyListener(this);
        add(b);
    }

    /**
     * Formats a double with up to eleven significant digits and no trailing zeros: plain notation
     * when the decimal exponent is between -2 and 2, otherwise the mantissa, E and the exponent.
     * Examples: 12.5 gives "12.5", 100 gives "100", 0.05 gives "0.05", -2.5 gives "-2.5" and
     * 1234.5 gives "1.2345E3".
     */
    public String versString(double valeur) {
        int precision = 10;
        int refExposant = 3;
        // Zero is handled first because its logarithm below would be negative infinity.
        if (valeur == 0d) {
            return "0";
        }
        String s = "" + valeur;
        // Infinity and NaN keep Java's own text, as after 1/0 with Inverse.
        if ("Infinity".equals(s) || "-Infinity".equals(s) || "NaN".equals(s)) {
            return "" + valeur;
        }
        String signe;
        double f;
        double arrondi_f;
        if (valeur >= 0) {
            f = valeur;
            signe = "";
        } else {
            f = -valeur;
            signe = "-";
        }
        // Decimal exponent of the magnitude: for 12.5 the base-10 logarithm is about 1.097, so pow
        // is 1.
        int pow = (int) Math.floor(Math.log(f) / Math.log(10));
        double precFact = Math.pow(10, precision);
        // Mantissa f / 10^pow rounded to ten decimal places: 1.25 for 12.5.
        arrondi_f = Math.rint(f / Math.pow(10, pow) * precFact) / precFact;
        // Rounding can carry into a second digit, as 9.99999999999 gives a mantissa of 10.0; the
        // exponent is then raised and the mantissa recomputed, here as 1.0 with pow 1.
        if (arrondi_f >= 10) {
            pow++;
            arrondi_f = Math.rint(f / Math.pow(10, pow) * precFact) / precFact;
        }
        int chiffre = (int) Math.floor(arrondi_f);
        String res = "" + chiffre + ".";
        // Digits are taken one at a time by multiplying the remainder by 10 and rounding again to
        // ten places, so binary drift such as 2.9999999999999996 is read as the digit 3 rather
        // than 2.
        for (int i = 0; i < precision - 1; i++) {
            double reste = (arrondi_f - chiffre) * 10;
            arrondi_f = Math.rint(reste * precFact) / precFact;
            chiffre = (int) Math.floor(arrondi_f);
            res += chiffre;
        }
        // The last digit is rounded rather than truncated.
        int resteInt = (int) Math.round((arrondi_f - chiffre) * 10);
        res += resteInt;
        // Strips trailing zeros; the loop stops at the '.' at the latest, so "1.0000000000"
        // becomes "1.".
        char c = res.charAt(res.length() - 1);
        while (c == '0') {
            res = res.substring(0, res.length() - 1);
            c = res.charAt(res.length() - 1);
        }
        // Exponents 1 and 2 move the point right, padding with zeros when digits run out ("1."
        // with pow 2 becomes "100"); exponents -1 and -2 prefix "0." and -pow-1 zeros ("5." with
        // pow -2 becomes "0.05"); other exponents use E notation.
        if (pow != 0) {
            if (pow > 0 && pow < refExposant) {
                String d = res.substring(0, 1);
                if (res.length() - 2 < pow) {
                    if (res.length() > 2) {
                        d += res.substring(2, res.length());
                    }
                    for (int j = 0; j < pow - (res.length() - 2); j++) {
                        d += '0';
                    }
                } else if (res.length() < pow + 2) {
                    d += res.substring(2);
                } else {
                    d += res.substring(2, pow + 2) + "." + res.substring(pow + 2);
                }
                res = d;
            } else if (pow < 0 && pow > -refExposant) {
                String b = "0.";
                for (int i = 0; i < -pow - 1; i++) {
                    b += '0';
                }
                res = b + res.charAt(0) + res.substring(2);
            } else {
                res += "E" + pow;
            }
        }
        // A point left with no digits after it is dropped, so 1 gives "1", not "1.".
        if (res.charAt(res.length() - 1) == '.') {
            res = res.substring(0, res.length() - 1);
        }
        return signe + res;
    }

    /**
     * Applies one Truc to the calculator state and repaints the display. '=' evaluates, other
     * Lettres edit the entry or the hidden expression, Specials run their own executer, and
     * Fonctions are either written out in expression mode or applied to the entry according to
     * their parameter count.
     */
    public void operation(Truc t) {
        if (t instanceof Lettre && "=".equals(((Lettre) t).getNom())) {
            // Expression mode evaluates the display text itself; the result is also stored as the
            // hidden expression, so switching back to normal mode continues from it.
            if (modeExpressions) {
             Double resultat = calculer(valeurAffichee);
             if (resultat == null) {
                 valeurAffichee = "erreur";
             } else {
                 valeur1 = resultat.doubleValue();
                 valeurAffichee = versString(valeur1);
                 expressionCachee = "" + valeur1;
             }
             valeur2 = 0;
             opCourante = null;
             edit = false;
            } else {
                try {
                    // Commits the typed entry to the hidden expression. Example: 2 + 3 = leaves
                    // "2.0+" after the operator, then appends 3.0 and calculates "2.0+3.0",
                    // showing 5.
                    if (edit == true) {
                        valeur1 = new Double(valeurAffichee).doubleValue();
                        expressionCachee = expressionCachee + valeur1;
                        // A pending non-operator function was written as name(a, and needs
                        // closing: 8, x^1/n, 3, = gives "puissanceInverse(8.0,3.0)", which is 2.
                        if (opCourante != null && opCourante.estOperateur() == false) {
                            expressionCachee = expressionCachee + ')';
                        }
                    }
                    // Without a pending function there is nothing to calculate, and the entry
                    // itself stays as the result.
                    if (opCourante != null) {
                        Double resultat = calculer(expressionCachee);
                        if (resultat == null) {
                            valeurAffichee = "erreur";
                        } else {
                            valeur1 = resultat.doubleValue();
                            valeurAffichee = versString(valeur1);
                        }
                    }
                    expressionCachee = "" + valeur1;
                    valeur2 = 0;
                    opCourante = null;
                    edit = false;
                } catch (NumberFormatException e) {
                    Toolkit.getDefaultToolkit().beep();
                    System.err.println("NumberFormatException: " + e.getMessage());
                }
            }
        } else if (t instanceof Lettre) {
            String lettre = ((Lettre) t).getNom();
            // In normal mode a closing parenthesis first commits the typed number. Example: 2 * (
            // 3 + 4 ) builds "2.0*(3.0+4.0)" in the hidden expression, which '=' calculates as 14.
            if (!modeExpressions && ")".equals(lettre) && edit == true) {
                try {
                    valeur1 = new Double(valeurAffichee).doubleValue();
                    expressionCachee = expressionCachee + valeur1;
                } catch (NumberFormatException e) {
                    Toolkit.getDefaultToolkit().beep();
                    System.err.println("NumberFormatException: " + e.getMessage());
                }
            }
            // Starting a new entry clears the display; the hidden expression survives only while
            // an operation is pending, so a number typed after a result starts over.
            if (edit == false) {
                valeurAffichee = "";
                if (opCourante == null) {
                    expressionCachee = "";
                }
                edit = true;
            }
            // In normal mode parentheses go only into the hidden expression; after ')' the display
            // is left empty and not editing, so the next operator appends just its symbol.
            if (!modeExpressions && ("(".equals(lettre) || ")".equals(lettre))) {
                if (")".equals(lettre)) {
                    valeurAffichee = "";
                    edit = false;
                }
                expressionCachee = expressionCachee + lettre;
            }
            if (modeExpressions || (!"(".equals(lettre) && !")".equals(lettre))) {
                valeurAffichee = valeurAffichee + lettre;
            }
        } else if (t instanceof Special) {
            ((Special) t).executer();
        } else if (t instanceof Fonction) {
            Fonction op = (Fonction) t;
            // In expression mode a function name is written into the text, followed by "(" unless
            // it is an infix operator; a non-operator pressed after a result replaces it, so after
            // 5 the sin key gives "sin(" while + gives "5+".
            if (modeExpressions) {
                if (edit == false && op.estOperateur() == false) {
                    valeurAffichee = "";
                }
                valeurAffichee = valeurAffichee + op.getNom();
                if (op.estOperateur() == false) {
                    valeurAffichee = valeurAffichee + "(";
                }
                edit = true;
            } else if (("-".equals(op.getNom()) || "signeInverse".equals(op.getNom())) && valeurAffichee.endsWith("E") && edit == true) {
                // signe de l'exposant
                valeurAffichee = valeurAffichee + "-";
            } else {
                try {
                    // The typed entry is parsed before the function is applied to it.
                    if (edit == true) {
                        try {
                            valeur1 = new Double(valeurAffichee).doubleValue();
                        } catch (NumberFormatException e) {
                            Toolkit.getDefaultToolkit().beep();
                            System.err.println("NumberFormatException: " + e.getMessage());
                            // Only RM, which takes no argument, goes on without the display.
                            if (op.getNbParams() != 0) {
                                return;
                            }
                        }
                    }
                    // RM: its value replaces the entry and editing is marked true, so the next
                    // operator or '=' commits it like a typed number.
                    if (op.getNbParams() == 0) {
                        valeur1 = op.evaluer(0, 0);
                        valeurAffichee = versString(valeur1);
                        if (edit == false && opCourante == null) {
                            expressionCachee = "";
                        }
                        edit = true;
                    } else if (op.getNbParams() == 1) {
                        valeur1 = op.evaluer(valeur1, 0);
                        valeurAffichee = versString(valeur1);
                        if (edit == false) {
                            expressionCachee = "" + valeur1;
                        }
                    } else {
                        // Infix operators append their symbol, after the committed entry when
                        // editing: 2 then + gives "2.0+".
                        if (op.estOperateur()) {
                            if (edit == true) {
                                expressionCachee = expressionCachee + valeur1 + op.getNom();
                            } else {
                                expressionCachee = expressionCachee + op.getNom();
                            }
                        } else if (edit == true) {
                            expressionCachee = expressionCachee + op.getNom() + '(' + valeur1 + ',';
                        } else {
                            expressionCachee = op.getNom() + '(' + expressionCachee + ',';
                        }
                        // valeur2 keeps the operand typed before the operator. Pourcent falls
                        // back on it when the hidden expression cannot be read.
                        valeur2 = valeur1;
                        opCourante = op;
                        edit = false;
                    }
                } catch (NumberFormatException e) {
                    System.err.println("NumberFormatException: " + e.getMessage());
                }
            }
        }
        // The display is repainted after every action except the early return above.
        affichage.repaint();
    }
    
    /**
     * Turns on shape and text antialiasing on g through reflection, so the code needs no
     * compile-time Graphics2D or RenderingHints. The version test compares strings and passes for
     * any java.version that sorts at or after "1.2", such as "1.8.0" or "17"; any failure is
     * printed and painting continues without the hints.
     */
    public void antialiasing(Graphics g) {
        if ("1.2".compareTo(System.getProperty("java.version")) <= 0) {
            try {
                Class RenderingHintsClass = Class.forName("java.awt.RenderingHints");
                Object KEY_ANTIALIASING = RenderingHintsClass.getField("KEY_ANTIALIASING").get(null);
                Object KEY_TEXT_ANTIALIASING = RenderingHintsClass.getField("KEY_TEXT_ANTIALIASING").get(null);
                Object VALUE_ANTIALIAS_ON = RenderingHintsClass.getField("VALUE_ANTIALIAS_ON").get(null);
                Object VALUE_TEXT_ANTIALIAS_ON = RenderingHintsClass.getField("VALUE_TEXT_ANTIALIAS_ON").get(null);
                Class Graphics2DClass = Class.forName("java.awt.Graphics2D");
                Method setRenderingHintMethod = Graphics2DClass.getMethod("setRenderingHint",
                                                                          new Class[] {
                    Class.forName("java.awt.RenderingHints$Key"),
                    Object.class
                });
                setRenderingHintMethod.invoke(g, new Object[] {
               		KEY_ANTIALIASING, VALUE_ANTIALIAS_ON
                });
                setRenderingHintMethod.invoke(g, new Object[] {
                	KEY_TEXT_ANTIALIASING, VALUE_TEXT_ANTIALIAS_ON
                });
            } catch (Exception e) {
                System.err.println("CalcoFrame: " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Floor of 227 by 341 pixels; getPreferredSize returns the same value, so pack never makes the
     * window smaller, and componentResized scales the fonts relative to it.
     */
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        if (d.width < 227) {
            d.width = 227;
        }
        if (d.height < 341) {
            d.height = 341;
        }
        return d;
    }

    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    /**
     * Draws the generated background first, so the lightweight buttons that super.paint paints
     * appear on top of it.
     */
    public void paint(Graphics g) {
        g.drawImage(fond, 0, 0, null);
        super.paint(g);
    }

    /**
     * Overridden so a repaint draws straight over the old contents instead of first clearing the
     * frame.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Generates an opaque grey texture: the first 20 rows are noise smoothed by a sliding weighted
     * window of 50 random values and darkened towards the left and right edges, and every lower
     * row copies one of those 20, so the strip repeats down the window. Called at construction and
     * on every resize, so the texture differs each time.
     */
    public Image creerFond(int largeur, int hauteur) {
        int image[] = new int[largeur * hauteur];
        int precision = 50;
        double alea[] = new double[precision];
        double rep[] = new double[precision];
        double rep1[] = new double[largeur];
        double somme = 0;
        int hauteurCiel = 20;
        for (int i = 0; i < precision; i++) {
            alea[i] = Math.random() / 3;
        }
        for (int i = 0; i < precision; i++) {
            // Triangular weights, 0 at index 0 rising to 25 at index 25 and falling to 1 at index
            // 49; somme is their total, so total / somme below is a weighted mean under 1/3.
            rep[i] = (precision / 2) - Math.abs(i - (precision / 2));
            somme += rep[i];
        }
        for (int i = 0; i < largeur; i++) {
            // Horizontal shading factor from 0.75 at the edges to 1.0 in the middle, so a pixel's
            // grey level c stays between about 0.5 and 1 times 255.
            rep1[i] = (largeur / 2 - Math.abs(i - largeur / 2)) / ((1d * largeur) / 2d) / 4 + 0.75;
        }
        int b = 0;
        for (int j = 0; j < hauteur; j++) {
            if (j < hauteurCiel) {
                for (int i = 0; i < largeur; i++) {
                    double total = 0;
                    for (int k = 0; k < precision; k++) {
                        total += alea[k] * rep[k];
                    }
                    // Grey level written into red, green and blue, with alpha 0xff for an opaque
                    // pixel.
                    int c = (int) Math.round(255 * (1 - total / somme) * rep1[i]);
                    image[b++] = 0xff000000 | (c << 16) | (c << 8) | c;
                    // Shifts the window by one value per pixel, so neighbouring pixels share 49 of
                    // their 50 values and vary smoothly; the window also carries on from one row
                    // to the next.
                    for (int k = 0; k < precision - 1; k++) {
                        alea[k] = alea[k + 1];
                    }
                    alea[precision - 1] = Math.random() / 3;
                }
            } else {
                for (int i = 0; i < largeur; i++) {
                    // Source row inside the strip, the row index modulo 20: j = 47 gives 2.35 - 2
                    // = 0.35, times 20, so row 7.
                    int r = (int) Math.floor((j / (1d * hauteurCiel) - j / hauteurCiel) * hauteurCiel);
                    image[b++] = image[i + r * largeur];
                }
            }
        }
        return createImage(new MemoryImageSource(largeur, hauteur, image, 0, largeur));
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    /**
     * Rebuilds the background and scales both fonts by the smaller of the width and height ratios
     * to the preferred size: a window of 454 by 682 pixels is twice 227 by 341, so buttons get a
     * 20-point font and superscripts 14 points. Until the first resize event the serif fonts from
     * the fields are used.
     */
    public void componentResized(ComponentEvent e) {
        Dimension d = getSize();
        fond = creerFond(d.width, d.height);
        Dimension dp = getPreferredSize();
        double f = Math.min((double) d.width / dp.width, (double) d.height / dp.height);
        policeBoutons = new Font("sans-serif", Font.BOLD, (int) Math.round(10 * f));
        policeExp = new Font("sans-serif", Font.PLAIN, (int) Math.round(7 * f));
        repaint();
    }

    public void componentShown(ComponentEvent e) {
    }

    public void keyTyped(KeyEvent e) {
        // A typed comma enters a decimal point; every other character runs the Truc of the same
        // name, if there is one.
        if (e.getKeyChar() == ',') {
            touche('.');
        } else {
            touche(e.getKeyChar());
        }
    }

    /**
     * Enter, Backspace and Delete have no Truc of their own, so their key codes are mapped here to
     * =, del and AC and run on press. For a key with a character, the button of the matching Truc
     * is shown pressed until keyReleased; the operation itself for those comes from keyTyped.
     */
    public void keyPressed(KeyEvent e) {
        int c = e.getKeyCode();
        if (c == KeyEvent.VK_ENTER || c == KeyEvent.VK_UNDEFINED) {
            Truc t = chercherTruc("=");
            if (t != null) {
                t.activation(true);
                operation(t);
            }
        } else if (c == KeyEvent.VK_BACK_SPACE) {
            Truc t = chercherTruc("del");
            if (t != null) {
                t.activation(true);
                operation(t);
            }
        } else if (c == KeyEvent.VK_DELETE) {
            Truc t = chercherTruc("AC");
            if (t != null) {
                t.activation(true);
                operation(t);
            }
        }
        if(e.getKeyChar() != KeyEvent.CHAR_UNDEFINED){
            Truc t = chercherTruc(""+e.getKeyChar());
            if(t != null) {
                t.activation(true);
            }
        }
    }

    /**
     * Runs the Truc named by one character; characters with no matching name are ignored.
     */
    public void touche(char tch) {
        Truc t = chercherTruc("" + tch);
        if (t != null) {
            operation(t);
        }
    }

    /**
     * Undoes the highlighting done in keyPressed for the same key.
     */
    public void keyReleased(KeyEvent e) {
        if(e.getKeyChar() != KeyEvent.CHAR_UNDEFINED){
            Truc t = chercherTruc(""+e.getKeyChar());
            if(t != null) {
                t.activation(false);
            }
        }
        int c = e.getKeyCode();
        if (c == KeyEvent.VK_ENTER || c == KeyEvent.VK_UNDEFINED) {
            Truc t = chercherTruc("=");
            if (t != null) {
                t.activation(false);
            }
        } else if (c == KeyEvent.VK_BACK_SPACE) {
            Truc t = chercherTruc("del");
            if (t != null) {
                t.activation(false);
            }
        } else if (c == KeyEvent.VK_DELETE) {
            Truc t = chercherTruc("AC");
            if (t != null) {
                t.activation(false);
            }
        }
    }

    /**
     * Linear search ignoring case; returns the first Truc whose name matches, or null.
     */
    public Truc chercherTruc(String nom) {
        for(int i=0;i<trucs.size();i++) {
            if(((Truc)trucs.elementAt(i)).getNom().equalsIgnoreCase(nom)) {
                return ((Truc)trucs.elementAt(i));
            }
        }
        return null;
    }

    /**
     * Like chercherTruc but only for Fonctions; a missing or wrong-typed name is reported on
     * stderr and gives null, which makes the Expression built by parser evaluate to null.
     */
    public Fonction obtenirFonction(String nom) {
        Truc t = chercherTruc(nom);
        if (t == null) {
            System.err.println("opération non trouvée: " + nom);
        } else if (!(t instanceof Fonction)) {
            System.err.println("opération de mauvais type: " + nom);
        } else {
            return (Fonction) t;
        }
        return null;
    }
    
    /**
     * Calcule la valeur d'une expression.
     * Attention, cette méthode est susceptible d'échouer avec certaines expressions mal formées (faute de frappe).
     * @param chaine Chaine de caractères représentant l'expression à évaluer.
     */
    public Double calculer(String chaine) {
        // An empty string gives null, which callers show as "erreur". Otherwise the text is first
        // bracketed by priority, because parser alone splits at the first operator it meets; a
        // null from an unknown name anywhere in the tree makes the whole result null.
        if("".equals(chaine)) {return null;}
        return parser(ajParentheses(chaine)).evaluer();
    }

    /**
     * Ajoute les parenthèses manquantes dans une expression, afin que cette expression soit interprétable sans ambiguïté par la méthode parser().
     */
    public String ajParentheses(String chaine) {
        // Operators are handled from highest to lowest priority. For each occurrence the left
        // operand is found by walking back to an unmatched '(' or the previous binary operator,
        // the right one forward to an unmatched ')' or the next one, and the span is wrapped
        // unless both ends are parentheses. Example: "2+3*4" becomes "2+(3*4)" on the * pass and
        // "(2+(3*4))" on the + pass.
        String priorite = "^/*-+";
        for(int p=0;p<priorite.length();p++) {
            char op = priorite.charAt(p);
            int i = chaine.indexOf(op);
            // An occurrence that directly follows the exponent letter E is skipped, because it is
            // then the sign of an exponent, as in "1E-5".
            while(i > 0 && chaine.charAt(i-1) == 'E') {i = chaine.indexOf(op, i+1);}
            int k = i;
            char operande1 = ' ';
            char operande2 = ' ';
            while(k != -1) {
                int i1 = i;
                boolean ajouter = false;
                i--;
                if(i>=0) {operande1 = chaine.charAt(i);}
                int j = 0;
                // An operator counts as a boundary only when binary: one preceded by another
                // operator or by E is a sign, as the - in 2*-3, and belongs to the operand. j
                // counts parentheses so nested groups are skipped whole.
                while(i>=0 && (j != 0 || operande1 != '(') && (j != 0 || priorite.indexOf(operande1) == -1 || (i > 0 && "^*/-+E".indexOf(chaine.charAt(i-1)) != -1))) {
                    if(operande1 == ')') {j++;}
                    else if(operande1 == '(') {j--;}
                    i--;
                    if(i>=0) {operande1 = chaine.charAt(i);}
                }
                // Wrapping is needed if either side ended at the edge of the string or at an
                // operator rather than at a parenthesis.
                if(i<0 || priorite.indexOf(operande1) != -1) {ajouter = true;}
                int i2 = i1;
                i2++;
                if(i2>=0 && i2<chaine.length()) {
                    operande2 = chaine.charAt(i2);
                }
                j = 0;
                while(i2<chaine.length() && (j != 0 || operande2 != ')') && (j != 0 || priorite.indexOf(operande2) == -1 || (i2 > 0 && "^*/-+E".indexOf(chaine.charAt(i2-1)) != -1))) {
                    if(operande2 == '(') {j++;}
                    else if(operande2 == ')') {j--;}
                    i2++;
                    if(i2<chaine.length()) {operande2 = chaine.charAt(i2);}
                }
                if(i2>=chaine.length() || priorite.indexOf(operande2) != -1) {ajouter = true;}
                if(ajouter == true) {
                    // i1 moves past the inserted '(' so the search for the next occurrence starts
                    // after the current one; repeated operators group from the left, so "1-2-3"
                    // becomes "((1-2)-3)".
                    chaine = chaine.substring(0,i+1) + "(" + chaine.substring(i+1,i2) + ")" + chaine.substring(i2);
                    i1++;
                }
                i = i1;
                k = chaine.substring(i+1).indexOf(op);
                i = k+i+1;
            }
        }
        return chaine;
    }

    /**
     * Parser pour les expressions écrites de type "2*3^(1+1)" (ne connait pas les priorités des opérateurs)
     */
    public Parametre parser(String chaine) {
        // Builds a tree from text bracketed by ajParentheses, splitting at the first operator at
        // parenthesis depth 0, so priorities come only from those brackets.
        String priorite = "^/*-+";
        // Removes one pair of outer parentheses only when they match each other: "(2+(3*4))" loses
        // them, while "(1)+(2)" keeps them because the depth drops below zero before the end.
        if(chaine.length() > 0 && chaine.charAt(0) == '(' && chaine.charAt(chaine.length()-1) == ')') {
            boolean s = true;
            int p = 0;
            for(int i=1;i<chaine.length()-1;i++) {
                if(chaine.charAt(i) == '(') {p++;}
                else if(chaine.charAt(i) == ')') {p--;}
                if(p < 0) {s = false;break;}
            }
            if(s == true) {
                chaine = chaine.substring(1,chaine.length()-1);
            }
        }
        
        int i = -1;
        int p = 0;
        for(int k=0;k<chaine.length();k++) {
            if(p == 0) {
                if(priorite.indexOf(chaine.charAt(k)) != -1) {
                    // An operator right after another operator or E is a sign and is skipped; one
                    // at index 0 is not skipped, so "-3" splits there.
                    if(k != 0 && "^*/-+E".indexOf(chaine.charAt(k-1)) != -1) {continue;}
                    i = k;
                    break;
                }
            }
            if(chaine.charAt(k) == '(') {p++;}
            else if(chaine.charAt(k) == ')') {p--;}
        }
        
        if(i == -1) {
            // No top-level operator: text made only of number characters is a literal, and text
            // that passes this check but is not a valid double becomes 0.
            boolean constante = true;
            for(int k=0;k<chaine.length();k++) {
                if("0123456789.,E-+ ".indexOf(chaine.charAt(k)) == -1) {constante = false;break;}
            }
            if(constante == true) {
                double d;
                try {
                    d = new Double(chaine).doubleValue();
                } catch(NumberFormatException e) {d = 0;}
                return new Nombre(d);
            }
            // name(args) is a function call; the arguments are split at the first comma into at
            // most two parameters, and a name missing from the registry gives an Expression that
            // evaluates to null.
            i = chaine.indexOf('(');
            if(i != -1 && chaine.charAt(chaine.length()-1) == ')') {
                Fonction fct = obtenirFonction(chaine.substring(0,i));
                Parametre p1 = null;
                Parametre p2 = null;
                String arguments = chaine.substring(i+1, chaine.length()-1);
                i = arguments.indexOf(',');
                if(i != -1) {
                    p1 = parser(arguments.substring(0,i).trim());
                    p2 = parser(arguments.substring(i+1).trim());
                }else{
                    p1 = parser(arguments.trim());
                }
                return new Expression(fct, p1, p2);
            }else{
                // Anything else is taken as a constant name, resolved when evaluated.
                return new Variable(chaine);
            }
        }else{
            Fonction fct = obtenirFonction(""+chaine.charAt(i));
            String a = chaine.substring(0,i).trim();
            // An empty left operand becomes 0, so a leading sign works: "-3" is calculated as 0 -
            // 3.
            if("".equals(a)) {a = "0";}
            Parametre p1 = parser(a);
            Parametre p2 = parser(chaine.substring(i+1).trim());
            return new Expression(fct, p1, p2);
        }
    }

    /**
     * Node of the expression tree; evaluer returns null when a name inside cannot be resolved.
     */
    interface Parametre {
        public Double evaluer();
    }

    class Nombre implements Parametre {
        double valeur;

        public Nombre(double v) {
            valeur = v;
        }

        public Double evaluer() {
            return new Double(valeur);
        }
    }

    class Variable implements Parametre {
        String nom;

        public Variable(String n) {
            nom = n;
        }

        /**
         * Looks the name up in the constants tree at each evaluation; an unknown name gives null.
         */
        public Double evaluer() {
            Constante constante = mconstantes.getConstante(nom);
            if(constante != null) {
                return new Double(constante.getValeur());
            }
            return null;
        }
    }

    class Expression implements Parametre {
        Fonction fct;
        Parametre p1;
        Parametre p2;

        public Expression(Fonction f, Parametre q1, Parametre q2) {
            fct = f;
            p1 = q1;
            p2 = q2;
        }

        /**
         * A null function or a null operand makes the result null. One-argument functions receive
         * 0 as their unused second argument.
         */
        public Double evaluer() {
            if(fct == null) {return null;}
            if(p2 == null) {
                Double n1 = p1.evaluer();
                if(n1 == null) {
                    return null;
                }
                return new Double(fct.evaluer(n1.doubleValue(), 0));
            }
            Double n1 = p1.evaluer();
            Double n2 = p2.evaluer();
            if(n1 == null || n2 == null) {
                return null;
            }
            return new Double(fct.evaluer(n1.doubleValue(), n2.doubleValue()));
        }
    }

    /**
     * Lightweight component that shows the constants menu title and pops the menu up where it is
     * pressed; picking an entry loads that constant into the calculator.
     */
    static class ChoixConstantes extends Component implements ActionListener {
        private final CalcoFrame frame;

        public ChoixConstantes(CalcoFrame f, MenuConst m) {
            frame = f;
            appui = false;
            menuconst = m;
            popup = new PopupMenu();
            m.creerMenu(popup, this);
            // Needed so processMouseEvent receives mouse events although no MouseListener is
            // registered.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            add(popup);
        }

        /**
         * Draws a shadow outline offset by one pixel, the filled face, the title centred and moved
         * 5 pixels left, then the dark border.
         */
        public void paint(Graphics g) {
            frame.antialiasing(g);
            String titre = menuconst.getTitre();
            Dimension size = getSize();
            Rectangle bounds = new Rectangle(size.width, size.height);

            g.setColor(frame.grisfonce2);
            g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2);
            if (appui) {
                g.setColor(Color.black);
            } else {
                g.setColor(Color.white);
            }
            g.fillRect(bounds.x, bounds.y, bounds.width - 2, bounds.height - 2);

            if (appui) {
                g.setColor(Color.white);
            } else {
                g.setColor(Color.black);
            }
            g.setFont(frame.policeBoutons);
            FontMetrics fm = g.getFontMetrics();
            int hauteur_fonte = fm.getHeight();
            int largeur_titre = fm.stringWidth(titre);
            g.drawString(titre, (bounds.width - largeur_titre) / 2 - 5, (bounds.height + hauteur_fonte) / 2);

            g.setColor(frame.grisfonce1);
            g.drawRect(bounds.x, bounds.y, bounds.width - 2, bounds.height - 2);
        }
        MenuConst menuconst;
        PopupMenu popup;
        boolean appui;

        public void processMouseEvent(MouseEvent e) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                popup.show(this, e.getX(), e.getY());
            } else {
                super.processMouseEvent(e);
            }
        }

        /**
         * In expression mode the constant's name is inserted into the text and resolved by
         * Variable at evaluation; in normal mode its value is loaded as a typed entry formatted by
         * versString, so the next operator or '=' reparses the displayed text. Focus goes back to
         * the frame so keys keep working, and the Canvas children, display and logo, are
         * repainted.
         */
        public void actionPerformed(ActionEvent e) {
            String nom = e.getActionCommand();
            Constante c = menuconst.getConstante(nom);
            if(c == null) {return;}
            if (frame.modeExpressions) {
                if (frame.edit == true) {
                    frame.valeurAffichee = frame.valeurAffichee + nom;
                } else {
                    frame.valeurAffichee = nom;
                    frame.edit = true;
                }
            } else {
                // As for a typed number, a pick with no pending operation starts a new hidden
                // expression.
                if (frame.opCourante == null) {
                    frame.expressionCachee = "";
                }
                frame.valeur1 = c.getValeur();
                frame.valeurAffichee = frame.versString(frame.valeur1);
                frame.edit = true;
            }
            frame.requestFocus();
            frame.affichage.repaint();
            Component[] a = frame.getComponents();
            for (int i = 0; i < a.length; i++) {
                if (a[i] instanceof Canvas) {
                    a[i].repaint();
                }
            }
        }

        public Dimension getMinimumSize() {
            return new Dimension(60, 30);
        }

        public Dimension getPreferredSize() {
            return getMinimumSize();
        }
    }

    /**
     * Tree of constants and submenus in insertion order, used both to build the popup menu and to
     * resolve names.
     */
    class MenuConst {
        String titre;
        Vector constantes;

        public MenuConst(String title) {
            titre = title;
            constantes = new Vector();
        }

        public String getTitre() {
            return titre;
        }

        public void ajouter(String nom, String titre, double valeur) {
            constantes.addElement(new Constante(nom, titre, valeur));
        }

        public void ajouter(MenuConst m) {
            constantes.addElement(m);
        }

        /**
         * Adds one MenuItem per constant, with the constant's name as action command, and one
         * submenu per nested MenuConst, recursively.
         */
        public void creerMenu(Menu m, ActionListener a) {
            for (int i = 0; i < constantes.size(); i++) {
                if (constantes.elementAt(i) instanceof Constante) {
                    Constante constante = (Constante) constantes.elementAt(i);
                    MenuItem mi = new MenuItem(constante.getTitre());
                    mi.addActionListener(a);
                    mi.setActionCommand(constante.getNom());
                    m.add(mi);
                } else if (constantes.elementAt(i) instanceof MenuConst) {
                    MenuConst menuconstante = (MenuConst) constantes.elementAt(i);
                    Menu menu = new Menu(menuconstante.getTitre());
                    menuconstante.creerMenu(menu, a);
                    m.add(menu);
                }
            }
        }

        /**
         * Depth-first search in insertion order; the first constant with exactly that name wins,
         * and null means none.
         */
        public Constante getConstante(String nom) {
            for (int i = 0; i < constantes.size(); i++) {
                if (constantes.elementAt(i) instanceof Constante) {
                    Constante constante = (Constante) constantes.elementAt(i);
                    if(nom.equals(constante.getNom())) {return constante;}
                } else if (constantes.elementAt(i) instanceof MenuConst){
                    MenuConst menuconstante = (MenuConst) constantes.elementAt(i);
                    Constante c = menuconstante.getConstante(nom);
                    if(c != null) {return c;}
                }
            }
            return null;
        }
    }

    class Constante {
        String nom;
        String titre;
        double valeur;

        public Constante(String n, String t, double v) {
            nom = n;
            titre = t;
            valeur = v;
        }

        public String getNom() {
            return nom;
        }

        public String getTitre() {
            return titre;
        }

        public double getValeur() {
            return valeur;
        }
    }

    class RacineCarree extends Fonction {

        public RacineCarree() {
            // The title "√" is drawn as lines by Bouton.paint instead of as text.
            super("sqrt", "√", false, 1);
        }

        public double evaluer(double a, double b) {
            return Math.sqrt(a);
        }
    }

    class Carre extends Fonction {

        public Carre() {
            super("sqr", "x<sup>2</sup>", false, 1);
        }

        public double evaluer(double a, double b) {
            return (a * a);
        }
    }

    class LogarithmeDecimal extends Fonction {

        public LogarithmeDecimal() {
            super("log", "log", false, 1);
        }

        public double evaluer(double a, double b) {
            // Base-10 logarithm as a ratio of natural logarithms; 1000 gives 2.9999999999999996,
            // which versString shows as 3.
            return Math.log(a) / Math.log(10);
        }
    }

    class Exp10 extends Fonction {

        public Exp10() {
            super("exp10", "10<sup>x</sup>", false, 1);
        }

        public double evaluer(double a, double b) {
            return Math.pow(10, a);
        }
    }

    class LogarithmeNeperien extends Fonction {

        public LogarithmeNeperien() {
            super("ln", "ln", false, 1);
        }

        public double evaluer(double a, double b) {
            return Math.log(a);
        }
    }

    class Exponentielle extends Fonction {

        public Exponentielle() {
            super("exp", "e<sup>x</sup>", false, 1);
        }

        public double evaluer(double a, double b) {
            return Math.exp(a);
        }
    }

    class ArcTangente extends Fonction {

        public ArcTangente() {
            super("atan", "tan<sup>-1</sup>", false, 1);
        }

        public double evaluer(double a, double b) {
            // In degree mode the result is converted from radians: an argument of 1 gives 45.
            if (degrad.equals("rad")) {
                return Math.atan(a);
            } else {
                return (Math.atan(a) * 180 / Math.PI);
            }
        }
    }

    class Tangente extends Fonction {

        public Tangente() {
            super("tan", "tan", false, 1);
        }

        public double evaluer(double a, double b) {
            if (degrad.equals("rad")) {
                return Math.tan(a);
            } else {
                // In degree mode the argument is converted to radians first, so tan of 45 gives
                // about 1.
                return Math.tan(a / 180 * Math.PI);
            }
        }
    }

    class ArcCosinus extends Fonction {

        public ArcCosinus() {
            super("acos", "cos<sup>-1</sup>", false, 1);
        }

        public double evaluer(double a, double b) {
            if (degrad.equals("rad")) {
                return Math.acos(a);
            } else {
                return (Math.acos(a) * 180 / Math.PI);
            }
        }
    }

    class Cosinus extends Fonction {

        public Cosinus() {
            super("cos", "cos", false, 1);
        }

        public double evaluer(double a, double b) {
            if (degrad.equals("rad")) {
                return Math.cos(a);
            } else {
                return Math.cos(a / 180 * Math.PI);
            }
        }
    }

    class ArcSinus extends Fonction {

        public ArcSinus() {
            super("asin", "sin<sup>-1</sup>", false, 1);
        }

        public double evaluer(double a, double b) {
            if (degrad.equals("rad")) {
                return Math.asin(a);
            } else {
                return (Math.asin(a) * 180 / Math.PI);
            }
        }
    }

    class Sinus extends Fonction {

        public Sinus() {
            super("sin", "sin", false, 1);
        }

        public double evaluer(double a, double b) {
            if (degrad.equals("rad")) {
                return Math.sin(a);
            } else {
                // In degree mode sin of 30 gives 0.49999999999999994, which versString shows as
                // 0.5.
                return Math.sin(a / 180 * Math.PI);
            }
        }
    }

    class AC extends Special {

        public AC() {
            super("AC", "AC");
        }

        /**
         * Resets the entry, the pending operation and the hidden expression; memory, angle mode
         * and expression mode stay.
         */
        public void executer() {
            valeur1 = 0;
            valeurAffichee = "0";
            valeur2 = 0;
            opCourante = null;
            edit = false;
            expressionCachee = "";
        }
    }

    class C extends Special {

        public C() {
            super("C", "C");
        }

        /**
         * Clears only the entry; the pending operation and hidden expression stay, so 2 + 5 C 3 =
         * gives 5.
         */
        public void executer() {
            valeur1 = 0;
            valeurAffichee = "0";
            edit = false;
        }
    }

    class Del extends Special {

        public Del() {
            super("del", "del");
        }

        /**
         * Removes the last character of the display text, if any, without touching valeur1.
         */
        public void executer() {
            if (valeurAffichee.length() > 0) {
                valeurAffichee = valeurAffichee.substring(0, valeurAffichee.length() - 1);
            }
        }
    }

    class DegRad extends Special {

        public DegRad() {
            super("degrad", "deg");
        }

        /**
         * The title is set to the mode being left, so the button names the mode the next press
         * selects: it reads deg while in radians.
         */
        public void executer() {
            titre = degrad;
            if ("rad".equals(degrad)) {
                degrad = "deg";
            } else {
                degrad = "rad";
            }
        }
    }

    class DMS extends Special {

        public DMS() {
            super("dms", "° ' \"");
        }

        /**
         * Toggles the display between the decimal value and degrees, minutes and seconds. A
         * display containing ° goes back to valeur1; otherwise the value is split: 12.5125 gives
         * 12, then 0.5125 * 60 = 30.75, so 30 minutes, and 0.75 * 60 = 45 seconds, shown as +12°
         * 30' 45.0".
         */
        public void executer() {
            if (valeurAffichee.indexOf('°') != -1) {
                valeurAffichee = versString(valeur1);
            } else {
                try {
                    if (edit == true) {
                        valeur1 = new Double(valeurAffichee).doubleValue();
                    }
                    String signe = "+";
                    if (valeur1 < 0) {
                        signe = "-";
                        valeur1 = -valeur1;
                    }
                    int deg = (int) Math.floor(valeur1);
                    double ff = (valeur1 - deg)*60;
                    int min = (int) Math.floor(ff);
                    // Seconds are rounded to two decimals, which can reach 60 and carry: 1.9999999
                    // gives 59 minutes and 59.99964 seconds, rounded to 60, so the display becomes
                    // +2° 0' 0.0".
                    double sec = Math.rint(((ff - min) * 60) * 100) / 100d;
                    if(sec >= 60) {sec -= 60;min++;}
                    if(min >= 60) {min -= 60;deg++;}
                    valeurAffichee = signe + deg + "° " + min + "' " + sec + "\"";
                    // Not editing, so the next digit replaces the text holding ° instead of
                    // extending it; the sign is restored so valeur1 keeps the original value for
                    // the way back.
                    edit = false;
                    if("-".equals(signe)) {
                        valeur1 = -valeur1;
                    }
                } catch (NumberFormatException e) {
                    System.err.println("NumberFormatException: " + e.getMessage());
                }
            }
        }
    }

    class SigneInverse extends Fonction {

        public SigneInverse() {
            super("signeInverse", "±", false, 1);
        }

        public double evaluer(double a, double b) {
            return -a;
        }
    }

    class Expressions extends Special {

        public Expressions() {
            super("expressions", "expr");
        }

        public void executer() {
            // Only the flag changes; the entry and hidden expression are kept as they are.
            modeExpressions = !modeExpressions;
        }
    }

    class Pourcent extends Special {

        public Pourcent() {
            super("%", "%");
        }

        public void executer() {
            try {
                if (edit == true) {
                    valeur1 = new Double(valeurAffichee).doubleValue();
                }
                // With a pending operation, the entry is taken as a percentage of the first
                // operand: 200 + 10 % gives 200 + 20 = 220. Without one, the entry is divided by
                // 100. The first operand is the left operand of the pending operation in the hidden
                // expression, with the operators' priorities: 2 * 3 + 10 % gives 6 + 0.6 and
                // 2 + 3 * 10 % gives 2 + 3 * 0.3. That operand is replaced by its value in
                // parentheses, so a group such as (2+3) is not wrapped twice, the percentage is
                // appended, open parentheses are closed and the whole expression is calculated.
                if (opCourante != null) {
                    try {
                        String chaine = expressionCachee;
                        int n = chaine.length() - 1;
                        // The walk stops at an unmatched '(', which ends "name(a," for a function,
                        // or at a binary operator of lower priority: at + and - for * and /, at
                        // + - * / for ^. A sign, as in 2*-3 or 1E-5, does not stop it.
                        String arret = "+-*/".substring(0, "+-*/^".indexOf(chaine.charAt(n)) / 2 * 2);
                        int i = n - 1;
                        int j = 0;
                        while(i>=0 && (j != 0 || chaine.charAt(i) != '(') && (j != 0 || arret.indexOf(chaine.charAt(i)) == -1 || i == 0 || "^*/-+E(".indexOf(chaine.charAt(i-1)) != -1)) {
                            if(chaine.charAt(i) == ')') {j++;}
                            else if(chaine.charAt(i) == '(') {j--;}
                            i--;
                        }
                        // Example 200 + 10 %: the walk reaches the start, gauche is 200, and the
                        // rebuilt text "(200.0)+20.0" calculates to 220.
                        double gauche = calculer(chaine.substring(i+1, n)).doubleValue();
                        chaine = chaine.substring(0, i+1) + "(" + gauche + ")" + chaine.substring(n) + (valeur1 * gauche) / 100d;
                        // Each '(' of the hidden expression appends a ')' and each ')' removes one
                        // appended before it, so only the unmatched ones are closed: "2.0*(3.0+"
                        // with 10 % becomes "2.0*((3.0)+0.3)", which is 6.6.
                        for(int k=0;k<expressionCachee.length();k++) {
                            if(expressionCachee.charAt(k) == '(') {chaine = chaine + ")";}
                            else if(expressionCachee.charAt(k) == ')') {chaine = chaine.substring(0, chaine.length()-1);}
                        }
                        valeur1 = calculer(chaine).doubleValue();
                    } catch (RuntimeException x) {
                        // A hidden expression that does not end with the pending operation, as
                        // after 2 * sqrt, falls back on the operand typed before the operator.
                        valeur1 = opCourante.evaluer(valeur2, (valeur1 * valeur2) / 100d);
                    }
                } else {
                    // Without a pending operation the entry is just divided: 50 % gives 0.5.
                    valeur1 = valeur1 / 100d;
                }
                // As after '=', the result becomes the whole hidden expression and nothing is left
                // pending.
                valeurAffichee = versString(valeur1);
                expressionCachee = "" + valeur1;
                valeur2 = 0;
                opCourante = null;
                edit = false;
            } catch (NumberFormatException e) {
                System.err.println("NumberFormatException: " + e.getMessage());
            }
        }
    }

    class RM extends Fonction {

        public RM() {
            super("RM", "RM", false, 0);
        }

        /**
         * Takes no parameter; operation loads this value as the new entry.
         */
        public double evaluer(double a, double b) {
            return memoire;
        }
    }

    class Mplus extends Fonction {

        public Mplus() {
            super("Mplus", "M+", false, 1);
        }

        /**
         * Adds the value to memory and returns it unchanged, so the display keeps showing it.
         */
        public double evaluer(double a, double b) {
            memoire = memoire + a;
            return a;
        }
    }

    class M extends Fonction {

        public M() {
            super("M", "M", false, 1);
        }

        /**
         * Stores the value in memory and returns it unchanged.
         */
        public double evaluer(double a, double b) {
            memoire = a;
            return a;
        }
    }

    class Factorielle extends Fonction {

        public Factorielle() {
            super("fact", "x!", false, 1);
        }

        /**
         * Non-integers are returned as they are. For an integer the product a(a-1)...2 is built,
         * stopping once it overflows to infinity: 5 gives 5, 20, 60, 120; 0 gives 1, and 1 and 2
         * return themselves since the loop needs a > 2.
         */
        public double evaluer(double a, double b) {
            double r = 1;
            if (Math.floor(a) != a) {
                r = a;
            } else {
                // 0 keeps r = 1, as 0! is 1.
                if (a != 0) {
                    r = a;
                }
                while (a > 2 && r != Double.POSITIVE_INFINITY) {
                    r *= (a - 1);
                    a--;
                }
            }
            return r;
        }
    }

    class PuissanceInverse extends Fonction {

        public PuissanceInverse() {
            super("puissanceInverse", "x<sup>1/n</sup>", false, 2);
        }

        /**
         * n-th root as a power: (8, 3) gives 8^(1/3) = 2. Written as "puissanceInverse(a,b)" in
         * the hidden expression, since it is not an infix operator.
         */
        public double evaluer(double a, double b) {
            return Math.pow(a, 1d / b);
        }
    }

    class Inverse extends Fonction {

        public Inverse() {
            super("inverse", "1/x", false, 1);
        }

        public double evaluer(double a, double b) {
            // 1/0 gives Infinity, which versString shows as "Infinity".
            return 1d / a;
        }
    }

    class Puissance extends Fonction {

        public Puissance() {
            // Infix operators are written between operands in the hidden expression; their
            // one-character names are what ajParentheses and parser look for.
            super("^", "^", true, 2);
        }

        public double evaluer(double a, double b) {
            return Math.pow(a, b);
        }
    }

    class Division extends Fonction {

        public Division() {
            super("/", "/", true, 2);
        }

        public double evaluer(double a, double b) {
            return a / b;
        }
    }

    class Multiplication extends Fonction {

        public Multiplication() {
            // Named "*" for keys and expressions, titled "x" on its button.
            super("*", "x", true, 2);
        }

        public double evaluer(double a, double b) {
            return a * b;
        }
    }

    class Soustraction extends Fonction {

        public Soustraction() {
            super("-", "-", true, 2);
        }

        public double evaluer(double a, double b) {
            return a - b;
        }
    }

    class Addition extends Fonction {

        public Addition() {
            super("+", "+", true, 2);
        }

        public double evaluer(double a, double b) {
            return a + b;
        }
    }

    /**
     * Single character with the same name and title, so a typed character finds it directly.
     */
    class Lettre extends Truc {

        public Lettre(char tch) {
            super("" + tch, "" + tch);
        }
    }

    /**
     * Action run by operation through executer with no operands; it changes the calculator state
     * itself.
     */
    abstract class Special extends Truc {

        public Special(String n, String t) {
            super(n, t);
        }

        public abstract void executer();
    }

    /**
     * Function applied by operation: nbparams is 0, 1 or 2 and selects its branch there, and
     * operateur marks infix symbols, as opposed to functions written as name(...).
     */
    abstract class Fonction extends Truc {
        boolean operateur;
        int nbparams;
        public Fonction(String n, String t, boolean o, int nbp) {
            super(n, t);
            operateur = o;
            nbparams = nbp;
        }

        public boolean estOperateur() {
            return operateur;
        }

        public int getNbParams() {
            return nbparams;
        }

        public abstract double evaluer(double a, double b);
    }

    /**
     * Base of everything in the registry: nom is the lookup key for buttons, keys and expressions,
     * titre the button label, which may hold a <sup>...</sup> part.
     */
    abstract class Truc {
        String nom;
        String titre;
        Bouton b;
        public Truc(String n, String t) {
            nom = n;
            titre = t;
        }
        public String getNom(){
            return nom;
        }
        public String getTitre() {
            return titre;
        }
        public void setBouton(Bouton b) {
            this.b = b;
        }
        /**
         * Forwards keyboard highlighting to the attached button; a Truc without a button ignores
         * it.
         */
        public void activation(boolean b1) {
            if(b != null) {
                b.activation(b1);
            }
        }
    }

    /**
     * Draws the logo stretched to the component's size.
     */
    static class ImageCanvas extends Canvas {
        private final CalcoFrame frame;
        Image img;
        
        public ImageCanvas(CalcoFrame f, Image i) {
            frame = f;
            img = i;
        }
        
        public void paint(Graphics g) {
            Dimension d = getSize();
            g.drawImage(img, 0, 0, d.width, d.height, null);
        }

        public Dimension getMinimumSize() {
            return new Dimension(60, 30);
        }

        public Dimension getPreferredSize() {
            return getMinimumSize();
        }
    }

    /**
     * Lightweight button bound at construction to the Truc of the given name: pressing highlights
     * it, and releasing runs the Truc through operation. With a name missing from the registry it
     * paints nothing and its clicks change no state.
     */
    static class Bouton extends Component implements MouseListener {
        Truc truc;
        boolean appui;
        final int esp = 0;
        final int rr = 7;
        private final CalcoFrame frame;

        public Bouton(CalcoFrame f, String nom) {
            frame = f;
            truc = null;
            appui = false;
            truc = f.chercherTruc(nom);
            if (truc == null) {
                System.err.println("opération non trouvée: " + nom);
            } else {
                truc.setBouton(this);
            }
            addMouseListener(this);
        }

        /**
         * Layers rounded rectangles: shadow, dark border, face, then a lighter top band and a
         * lower band for the bevel, all darker while pressed. The title is centred, with a <sup>
         * part drawn in the smaller font and raised.
         */
        public void paint(Graphics g) {
            if(truc == null) {return;}
            frame.antialiasing(g);
            if(truc.getTitre() == null) {System.err.println("Le titre est null pour " + truc.getNom()+" !");}
            Dimension size = getSize();
            Rectangle bounds = new Rectangle(size.width, size.height);

            g.setColor(frame.grisfonce2);
            g.fillRoundRect(bounds.x + 1 + esp, bounds.y + 1 + esp, bounds.width - 2 - esp, bounds.height - 2 - esp, rr, rr);
            g.setColor(frame.grisfonce1);
            g.fillRoundRect(bounds.x + esp, bounds.y + esp, bounds.width - 2 - esp, bounds.height - 2 - esp, rr, rr);
            if (appui) {
                g.setColor(frame.grisclair3);
            } else {
                g.setColor(Color.white);
            }
            g.fillRoundRect(bounds.x + esp + 1, bounds.y + esp + 1, bounds.width - 4 - esp, bounds.height - 4 - esp, rr, rr);

            if (appui) {
                g.setColor(frame.grisclair2);
            } else {
                g.setColor(frame.grisclair5);
            }
            g.fillRoundRect(bounds.x + esp + 1, bounds.y + esp + 1, bounds.width - 4 - esp, bounds.y + esp + 10, rr, rr);
            if (appui) {
                g.setColor(frame.grisclair1);
            } else {
                g.setColor(frame.grisclair4);
            }
            g.fillRoundRect(bounds.x + esp + 1, bounds.y + esp + 5, bounds.width - 4 - esp, bounds.height - 2 - esp - 10, rr, rr);

            g.setColor(Color.black);
            String t = truc.getTitre();
            // The square root sign is drawn as five line segments around the centre instead of as
            // text.
            if ("√".equals(t)) {
                int x = (bounds.x + bounds.width) / 2;
                int y = (bounds.y + bounds.height) / 2;
                g.drawLine(x - 9, y, x - 8, y);
                g.drawLine(x - 8, y, x - 4, y + 8);
                g.drawLine(x - 4, y + 8, x, y - 8);
                g.drawLine(x, y - 8, x + 8, y - 8);
                g.drawLine(x + 8, y - 8, x + 8, y - 7);
            } else {
                g.setFont(frame.policeBoutons);
                FontMetrics fm = g.getFontMetrics();
                int hauteur_fonte = fm.getHeight();
                int debutSup = t.indexOf("<sup>");
                if (debutSup == -1) {
                    int w = fm.stringWidth(t);
                    g.drawString(t, (bounds.width - 2 - w) / 2, (bounds.height - 2 + hauteur_fonte) / 2);
                } else {
                    // Splits the title around the superscript: for 10<sup>x</sup>, supp is 10 and
                    // expo is x; their combined width centres the pair, and the exponent's
                    // baseline at half height raises it.
                    int finSup = t.indexOf("</sup>");
                    int largeur_exp = 0;
                    String expo = t.substring(debutSup + 5, finSup);
                    g.setFont(frame.policeExp);
                    FontMetrics fm2 = g.getFontMetrics();
                    largeur_exp += fm2.stringWidth(expo);
                    String supp = null;
                    if (debutSup == 0) {
                        supp = t.substring(finSup + 6);
                    } else {
                        supp = t.substring(0, debutSup);
                    }
                    if ("".equals(supp)) {
                        supp = null;
                    }
                    g.setFont(frame.policeBoutons);
                    FontMetrics fm3 = g.getFontMetrics();
                    if (supp != null) {
                        largeur_exp += fm3.stringWidth(supp);
                    }
                    int xx = 0;
                    if (debutSup == 0) {
                        g.setFont(frame.policeExp);
                        FontMetrics fm4 = g.getFontMetrics();
                        xx += fm4.stringWidth(expo);
                        g.drawString(expo, (bounds.width - largeur_exp) / 2, bounds.height / 2);
                        if (supp != null) {
                            g.setFont(frame.policeBoutons);
                            g.drawString(supp, (bounds.width - largeur_exp) / 2 + xx, (bounds.height + hauteur_fonte) / 2);
                        }
                    } else {
                        g.setFont(frame.policeBoutons);
                        FontMetrics fm4 = g.getFontMetrics();
                        xx += fm4.stringWidth(supp);
                        g.drawString(supp, (bounds.width - 2 - largeur_exp) / 2, (bounds.height - 2 + hauteur_fonte) / 2);
                        g.setFont(frame.policeExp);
                        g.drawString(expo, (bounds.width - 2 - largeur_exp) / 2 + xx, (bounds.height - 2) / 2);
                    }
                }
            }
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
            activation(true);
        }

        public void mouseReleased(MouseEvent e) {
            frame.operation(truc);
            activation(false);
        }

        /**
         * Repaints only when the state changes, since both keys and the mouse set it.
         */
        public void activation(boolean actif) {
            if(appui != actif) {
                appui = actif;
                repaint();
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public Dimension getMinimumSize() {
            return new Dimension(32, 30);
        }

        public Dimension getPreferredSize() {
            return getMinimumSize();
        }
    }

    /**
     * Shows the display text right-aligned, the angle mode (plus "expr" in expression mode) at the
     * bottom left and an M at the top left while memory is non-zero.
     */
    static class Affichage extends Canvas{
        private final CalcoFrame frame;
        Affichage(CalcoFrame f){frame=f;}

        public void paint(Graphics g) {
            frame.antialiasing(g);
            Dimension size = getSize();
            Rectangle bounds = new Rectangle(size.width, size.height);
            int i = 0;

            g.setColor(Color.white);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            
            g.setColor(Color.black);
            g.setFont(frame.policeBoutons);
            FontMetrics fm = g.getFontMetrics();
            int hauteur_fonte = fm.getHeight();
            int w = fm.stringWidth(frame.valeurAffichee);
            // The right edge of the text sits 5 pixels from the border, and the baseline centres
            // the font height vertically.
            g.drawString(frame.valeurAffichee, bounds.width - i * 2 - w - 5, (bounds.height - i * 2 + hauteur_fonte) / 2);
            g.setFont(frame.policeExp);
            FontMetrics fm2 = g.getFontMetrics();
            int hauteur_exp = fm2.getHeight();
            String s = frame.degrad;
            if (frame.modeExpressions) {
                s += " expr";
            }
            g.drawString(s, 5, (bounds.height - 1));
            if (frame.memoire != 0) {
                g.drawString("M", 5, hauteur_exp + 1);
            }

            g.drawRect(bounds.x + i, bounds.y + i, bounds.width - i * 2, bounds.height - i * 2);
        }

        public Dimension getMinimumSize() {
            return new Dimension(180, 30);
        }

        public Dimension getPreferredSize() {
            return getMinimumSize();
        }
    }
}
