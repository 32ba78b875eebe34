/*
 * Finds a bike controller on a serial port, compares the firmware of its motor board, display and
 * Bluetooth module with the versions read through Utils, and flashes whatever is older. A
 * background SerialHardwarePinger polls the board every 100 ms and fills the version grid, the
 * UPDATE_ flags and the menus. The update button or a recovery item starts UpdateManager, which
 * stops the pinger and runs the display, motor, BLE core and BLE app phases in that order. Each
 * phase starts its own SwingWorker and then polls that component's UPDATE_FINISHED_ flag, which
 * the worker sets on success or from its stopUpdate. The workers share the port opened through
 * Serial's static methods, the static board fields and firmwareDetected/fwVer. After a restart, a
 * worker restarts the pinger and reads those fields to learn when the board answers again, so the
 * pinger must be stopped before a worker sends its own requests.
 */
package it.sirius.ui;

import it.sirius.Loader;
import it.sirius.console.Commands;
import it.sirius.console.DataPacket;
import it.sirius.console.Serial;
import it.sirius.db.Database;
import it.sirius.db.SerialDatabaseIndexWriter;
import it.sirius.db.Value;
import it.sirius.db.ValuesList;
import it.sirius.hardware.CheckSumException;
import it.sirius.hardware.Header;
import it.sirius.hardware.MicroDescriptor;
import it.sirius.hardware.MicroLoader;
import it.sirius.hardware.frames.DisplayPacket;
import it.sirius.utils.Utils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.basic.BasicProgressBarUI;

import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * form principale.
 * 
 * contiene l'applicazione principale
 * 
 */
public class LoaderForm extends JFrame implements ActionListener {
	private static final long serialVersionUID = -6845689516186050114L;
	/**
	 * Reference to this frame for the anonymous version-check worker, which passes it to
	 * Utils.checkVersion as the parent window; inside the anonymous class this would name the
	 * worker instead.
	 */
	private final LoaderForm INSTANCE;
	
	/**
	 * Temporary file chosen once in the constructor by getDatabaseFile; the parameter save and
	 * restore helpers write the motor database to this path and read it back.
	 */
	private final File DATABASE_FILE;
	/**
	 * True while an update or recovery is running. The pinger then only refreshes firmwareDetected
	 * and ON_BIOS and leaves the grid alone. Each UpdateManager wait loop clears it when a phase
	 * ends with an error.
	 */
	private boolean ON_UPDATE = false;
	/**
	 * Set by UpdateManager when a recovery item is selected; while it is true the phase wait loops
	 * also blink the RECOVERY banner between white and black.
	 */
	private boolean ON_RECOVERY = false;
	/**
	 * Odometer read by serialMotorUpdate before flashing older boards whose version lies between
	 * 25501 and 27699. SerialDatabaseStringWriter writes it back after the parameters and then
	 * sets it to null, so it is restored at most once.
	 */
	private Value odometer = null;
	
	/**
	 * Limits the warning shown by the pinger's BIOS branch to the first BIOS detection; that
	 * branch sets it to false every time it runs.
	 */
	private boolean first = true;
	
	/**
	 * Which components the next UpdateManager run will flash. The pinger sets them from its
	 * version comparisons, and the recovery and display upgrade handlers override them before
	 * starting UpdateManager.
	 */
	private boolean UPDATE_MOTOR = true;
	private boolean UPDATE_DISPLAY = true;
	private boolean UPDATE_BLE_CORE = true;
	private boolean UPDATE_BLE_APP = true;
	
	/**
	 * Completion flags polled by UpdateManager's wait loops. A worker sets its own flag on success
	 * or from stopUpdate. UpdateManager first presets each flag to the inverse of the matching
	 * UPDATE_ flag, so a skipped phase already counts as finished.
	 */
	private boolean UPDATE_FINISHED_MOTOR = false;
	private boolean UPDATE_FINISHED_DISPLAY = false;
	private boolean UPDATE_FINISHED_BLE_CORE = false;
	private boolean UPDATE_FINISHED_BLE_APP = false;
	/**
	 * Error flag for the whole run. It is reset only at the start of UpdateManager, so once any
	 * phase fails, every later wait loop exits at its first check and the final dialog reports the
	 * error.
	 */
	private boolean UPDATE_FINISHED_WITH_ERROR = false;
	
	/**
	 * Recovery choices that configureSteps reads together with the menu check boxes to decide
	 * which grid rows to show.
	 */
	private boolean UPDATE_RECOVERY_MOTOR = false;
	private boolean UPDATE_RECOVERY_DISPLAY = false;
	private boolean UPDATE_RECOVERY_BLE = false;
	
	/**
	 * Raised while the motor is being rebooted into BIOS and flashed. The pinger then skips the
	 * display and BLE checks and leaves the recovery items alone in its BIOS branch. It is cleared
	 * once the application answers again or the update stops.
	 */
	private boolean SKIP_CHECK_VERSION = false;
	
	/**
	 * Makes the "nothing to update" dialog appear once per program run, even though the pinger
	 * reaches that check on every cycle.
	 */
	private boolean isAlreadyUpdateShowed = false;
	
	/**
	 * Volatile because stopPinger writes it on one thread while the pinger loop reads it on its
	 * worker thread; false makes the loop cancel itself and return.
	 */
	public static volatile boolean ENABLE_PING = true;
	/**
	 * Board state published by the pinger. ON_BIOS is true when the FWVer string contains BIOS.
	 * DISPLAY_TYPE and MOTOR_TYPE hold the parsed read replies and stay -1 until the first read.
	 * FW_VER_BOARD is Utils.cleanVersion of the text after the first hyphen of an application
	 * FWVer.
	 */
	public static boolean ON_BIOS = false;
	public static int DISPLAY_TYPE = -1;
	public static int MOTOR_TYPE = -1;
	public static int FW_VER_BOARD = -1;
	/**
	 * Display family read from the board or chosen in the recovery dialog. Together with
	 * DISPLAY_TYPE it selects the display version file, firmware file and changelog names.
	 */
	public static int DISPLAY_FAMILY = -1;
	/**
	 * Board prefix naming the firmware download folders. It is the text before the first hyphen of
	 * a BIOS FWVer string, or a fixed prefix that serialMotorUpdate sets for boards at version
	 * 40000 and above.
	 */
	public static String BIOS_BOARD = null;
	
	/**
	 * Written by the pinger and polled by the workers after they restart it: firmwareDetected
	 * turns true once FWVer is read outside an update, or with a non-null fwVer during one. fwVer
	 * holds the raw reply.
	 */
	public static boolean firmwareDetected = false;
	public static String fwVer = null;

	
	private final boolean ENABLE_BLE = true;
	
	private JLabel lblMessage;
	private JLabel lblSerialPort;
	private JLabel lblCurrentStep;
	private JButton scanButton;
	private JProgressBar overallProgressBar;
	private JProgressBar uploadProgressBar;

	private JLabel lblMotor; 
	private JLabel lblMotorLocal;
	private JLabel lblMotorOnline;
	private JLabel lblMotorStatus;
	
	private JLabel lblDisplay; 
	private JLabel lblDisplayLocal;
	private JLabel lblDisplayOnline;
	private JLabel lblDisplayStatus;
	
	private JLabel lblBleCore; 
	private JLabel lblBleCoreLocal;
	private JLabel lblBleCoreOnline;
	private JLabel lblBleCoreStatus;
	private JLabel lblBleApp; 
	private JLabel lblBleAppLocal;
	private JLabel lblBleAppOnline;
	private JLabel lblBleAppStatus;
	
	private JButton btnUpload;
	
	/**
	 * Step counter for the overall progress bar; UpdateManager resets it to 0 and each phase
	 * increments it while it advances towards the total UpdateManager computed.
	 */
	private int currentStep;
	/**
	 * The running pinger. startPinger replaces it, and stopPinger clears it once the old worker
	 * reports done.
	 */
	private SerialHardwarePinger pinger;
	private SerialMotorUpdater motorUpdateWorker;
	private SerialDatabaseStringWriter databaseWorker;
	private SerialDisplayUpdater displayUpdateWorker;
	private SerialBleCoreUpdater bleCoreUpdateWorker;
	private SerialBleAppUpdater bleAppUpdateWorker;
	/**
	 * Firmware image and rules loaded by SerialMotorUpdater, used for the hardware check, the rule
	 * check and the BIOS flashing.
	 */
	private MicroLoader ml;
	
	/**
	 * Result of getWindowsVersion; the constructor ends the program when it is negative.
	 */
	private final int WINDOWS_VERSION;
	/**
	 * Shared countdown reused by every wait loop, each loop setting its own start value: 150 × 100
	 * ms gives 15 s to enter BIOS, 300 × 100 ms gives 30 s for the application to answer, and 60 ×
	 * 1 s follows the BLE core update.
	 */
	private int firmwareRetry = 150;
	
	private final ImageIcon passIcon;
	private final ImageIcon failIcon;
	private final ImageIcon uploadIcon;

	private JMenuBar menuBar;
	private JMenu menuOptions;
	/**
	 * Items shown or hidden by the pinger according to the display type and board version; the
	 * whole Options menu starts hidden.
	 */
	private JCheckBoxMenuItem menuItemUpgrade;
	private JCheckBoxMenuItem menuItemDowngrade;
	private JCheckBoxMenuItem menuItemSwitchBattery;
	private JCheckBoxMenuItem menuItemRecoveryMotor;
	private JCheckBoxMenuItem menuItemRecoveryDisplay;
	private JCheckBoxMenuItem menuItemRecoveryBle;
	
	private JLabel lblRecovery;
	private ChangeLogForm changeLogForm;
	
	/**
	 * costruttore form.
	 * 
	 */
	public LoaderForm() {
		// Assigned first so the version-check worker created later in this constructor can pass
		// the frame as its parent.
		this.INSTANCE = this;
		
		//crea file locale per scaricare database parametri
		this.DATABASE_FILE = getDatabaseFile();
		
		this.setTitle(this.createTitle());
	    this.setIconImage(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/logo.png")));
		
		this.setResizable(false);
		// Null layout: every component below is placed by absolute setBounds coordinates inside a
		// fixed, non-resizable 610 × 450 window.
		this.getContentPane().setLayout(null);
		
		int w = 610;
		int h = 450;
		
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window; on a 1920 × 1080 screen the origin is (960 − 305, 540 − 225) = (655,
		// 315).
		this.setBounds(
				d.width/2 - w/2,
				d.height/2 - h/2,
				w, 
				h);
		
		//creo menu
		menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);
		
		// Builds the menus in bar order File, Recovery, Options, Help; the recovery menu gets this
		// frame so its display dialog is centred on it.
		createMenuFile();
		createMenuRecovery(this);
		createMenuOptions();
		createMenuHelp();
		
		//messaggio iniziale
		lblMessage = new JLabel(Loader.messageBundle.getString("loader.welcome"));
		lblMessage.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblMessage.setBounds(10, 10, 441, 27);
		getContentPane().add(lblMessage);

		//porta seriale seleziona ed elenco porte COM
		JPanel portPanel = new JPanel();
		portPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		portPanel.setLayout(null);
		portPanel.setBounds(461, 10, 123, 30);
		getContentPane().add(portPanel);

		lblSerialPort = new JLabel("");
		lblSerialPort.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblSerialPort.setHorizontalAlignment(JLabel.CENTER);
		lblSerialPort.setBounds(3, 3, 90, 23);
		portPanel.add(lblSerialPort);
		
		scanButton = new JButton("");
		scanButton.setBounds(96, 3, 23, 23);
		scanButton.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/scan.png"))));
		scanButton.addActionListener(this);
		scanButton.setActionCommand("scanPorts");
		portPanel.add(scanButton);
		
		//barra di progresso generale
		JLabel lblStep = new JLabel(Loader.messageBundle.getString("loader.step"));
		lblStep.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblStep.setBounds(10, 41, 147, 25);
		getContentPane().add(lblStep);
		
		lblCurrentStep = new JLabel("---");
		lblCurrentStep.setFont(new Font("Tahoma", Font.PLAIN, 12));
		lblCurrentStep.setBounds(167, 41, 417, 25);
		getContentPane().add(lblCurrentStep);
		
		overallProgressBar = new JProgressBar();
		overallProgressBar.setBounds(10, 78, 575, 25);
		overallProgressBar.setForeground(new Color(0, 152, 215));
		overallProgressBar.setStringPainted(true);
		overallProgressBar.setFont(new Font("Tahoma", Font.PLAIN, 12));
		// Both bars start with EmptyProgressBarUI; setWaitingUploadBar later replaces the upload
		// bar's UI during the board restart wait.
		overallProgressBar.setUI(new EmptyProgressBarUI());
		getContentPane().add(overallProgressBar);
		
		//progress bar fw upload
		uploadProgressBar = new JProgressBar();
		uploadProgressBar.setBounds(10, 110, 575, 25);
		uploadProgressBar.setForeground(new Color(0, 202, 231));
		uploadProgressBar.setStringPainted(true);
		uploadProgressBar.setFont(new Font("Tahoma", Font.PLAIN, 12));
		uploadProgressBar.setUI(new EmptyProgressBarUI());
		getContentPane().add(uploadProgressBar);

		//tabella risultati
		Border border = BorderFactory.createLineBorder(Color.GRAY, 1);
		
		// Five rows of four cells: a header row, then the display, motor, BLE core and BLE app
		// rows, each with name, board version, online version and status icon. The add calls below
		// fill the grid row by row.
		GridLayout layout = new GridLayout(5,4);
		layout.setHgap(5);
		layout.setVgap(5);
		
		JPanel grid = new JPanel();
		grid.setBounds(10, 146, 574, 198);
		grid.setLayout(layout);
		getContentPane().add(grid);
		
		// The first header cell is the RECOVERY banner; it stays hidden until configureSteps or an
		// UpdateManager wait loop shows it.
		lblRecovery = new JLabel("RECOVERY");
		lblRecovery.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblRecovery.setHorizontalAlignment(JLabel.CENTER);
		lblRecovery.setOpaque(true);
		lblRecovery.setForeground(Color.BLACK);
		lblRecovery.setBackground(new Color(255, 127, 39));
		lblRecovery.setVisible(false);
		
		JLabel lblEbike = new JLabel(Loader.messageBundle.getString("loader.grid.ebike"));
		lblEbike.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblEbike.setHorizontalAlignment(JLabel.CENTER);
		
		JLabel lblOnline = new JLabel(Loader.messageBundle.getString("loader.grid.online"));
		lblOnline.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblOnline.setHorizontalAlignment(JLabel.CENTER);
		
		JLabel lblStatus = new JLabel(Loader.messageBundle.getString("loader.grid.status"));
		lblStatus.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblStatus.setHorizontalAlignment(JLabel.CENTER);
		
		lblMotor = new JLabel(Loader.messageBundle.getString("loader.grid.motor"));
		lblMotor.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblMotor.setHorizontalAlignment(JLabel.CENTER);
		
		lblDisplay = new JLabel(Loader.messageBundle.getString("loader.grid.display"));
		lblDisplay.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblDisplay.setHorizontalAlignment(JLabel.CENTER);
		
		lblBleCore = new JLabel(Loader.messageBundle.getString("loader.grid.ble.core"));
		lblBleCore.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblBleCore.setHorizontalAlignment(JLabel.CENTER);
		
		lblBleApp = new JLabel(Loader.messageBundle.getString("loader.grid.ble.app"));
		lblBleApp.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblBleApp.setHorizontalAlignment(JLabel.CENTER);

		lblMotorLocal = new JLabel("");
		lblMotorLocal.setHorizontalAlignment(JLabel.CENTER);
		lblMotorLocal.setBorder(border);
		
		lblMotorOnline = new JLabel("");
		lblMotorOnline.setHorizontalAlignment(JLabel.CENTER);
		lblMotorOnline.setBorder(border);
		
		lblMotorStatus = new JLabel("");
		lblMotorStatus.setHorizontalAlignment(JLabel.CENTER);
		lblMotorStatus.setBorder(border);
		
		lblDisplayLocal = new JLabel("");
		lblDisplayLocal.setHorizontalAlignment(JLabel.CENTER);
		lblDisplayLocal.setBorder(border);
		
		lblDisplayOnline = new JLabel("");
		lblDisplayOnline.setHorizontalAlignment(JLabel.CENTER);
		lblDisplayOnline.setBorder(border);
		
		lblDisplayStatus = new JLabel("");
		lblDisplayStatus.setHorizontalAlignment(JLabel.CENTER);
		lblDisplayStatus.setBorder(border);
		
		lblBleCoreLocal = new JLabel("");
		lblBleCoreLocal.setHorizontalAlignment(JLabel.CENTER);
		lblBleCoreLocal.setBorder(border);
		
		lblBleCoreOnline = new JLabel("");
		lblBleCoreOnline.setHorizontalAlignment(JLabel.CENTER);
		lblBleCoreOnline.setBorder(border);
		
		lblBleCoreStatus = new JLabel("");
		lblBleCoreStatus.setHorizontalAlignment(JLabel.CENTER);
		lblBleCoreStatus.setBorder(border);
		
		lblBleAppLocal = new JLabel("");
		lblBleAppLocal.setHorizontalAlignment(JLabel.CENTER);
		lblBleAppLocal.setBorder(border);
		
		lblBleAppOnline = new JLabel("");
		lblBleAppOnline.setHorizontalAlignment(JLabel.CENTER);
		lblBleAppOnline.setBorder(border);
		
		lblBleAppStatus = new JLabel("");
		lblBleAppStatus.setHorizontalAlignment(JLabel.CENTER);
		lblBleAppStatus.setBorder(border);

		grid.add(lblRecovery);
		grid.add(lblEbike);
		grid.add(lblOnline);
		grid.add(lblStatus);
		
		// On screen the display row sits above the motor row, although the motor labels were
		// created first.
		grid.add(lblDisplay);
		grid.add(lblDisplayLocal);
		grid.add(lblDisplayOnline);
		grid.add(lblDisplayStatus);
		
		grid.add(lblMotor);
		grid.add(lblMotorLocal);
		grid.add(lblMotorOnline);
		grid.add(lblMotorStatus);
		
		grid.add(lblBleCore);
		grid.add(lblBleCoreLocal);
		grid.add(lblBleCoreOnline);
		grid.add(lblBleCoreStatus);
		
		grid.add(lblBleApp);
		grid.add(lblBleAppLocal);
		grid.add(lblBleAppOnline);
		grid.add(lblBleAppStatus);
		
		passIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/pass_32.png")));
		failIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/fail_32.png")));
		uploadIcon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(LoaderForm.class.getResource("/img/download_32.png")));
		
		//bottone upgrade firmware motore/display
		btnUpload = new JButton(Loader.messageBundle.getString("loader.button_update"));
		btnUpload.addActionListener(this);
		btnUpload.setActionCommand("updateFirmware");
		btnUpload.setFont(new Font("Tahoma", Font.PLAIN, 12));
		btnUpload.setBounds(10, 365, 147, 23);
		getContentPane().add(btnUpload);
		// Disabled until a pinger cycle finds a board whose versions allow an update.
		btnUpload.setEnabled(false);
		
		// The window is shown before the Windows check, so on an unsupported system the error
		// dialog appears over it before the program exits.
		this.setVisible(true);
		
		//eventi finestra
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeAndExit();
			}
		});
		
		//abilito pulsante scanPorts
		scanButton.setEnabled(true);
		
		//ottengo versione windows
		WINDOWS_VERSION = getWindowsVersion();
		
		//controllo se supportato
		if (WINDOWS_VERSION < 0) {
			// Exit code 0 after the message, because nothing has been started on the port yet.
			JOptionPane.showMessageDialog(this,Loader.messageBundle.getString("loader.windows_not_supported"),"Error",JOptionPane.ERROR_MESSAGE );
			System.exit(0);
		} 
		
		//check aggiornamento disponibile
		SwingWorker<Void,Void> setupVersion = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
            	// Runs the updater version check off the event thread, so the window stays usable
            	// while the check contacts the server or reads the offline copy.
            	Utils.checkVersion("6.05.09","/bin/Updater/Updater.txt",INSTANCE,Loader.offline);
            	System.out.println("check version done.");
            	return null;
            }
        };
        setupVersion.execute();
		
		overallProgressBar.setString(Loader.messageBundle.getString("loader.findingMotor"));
		uploadProgressBar.setString(Loader.messageBundle.getString("loader.waiting"));

		//avvia scan porta
        SwingWorker<Void,Void> setupSerial = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
            	// The first scan runs in the background because it opens every port in turn and
            	// ends with a 3-second pause before starting the pinger.
            	scanSerialPorts();
            	System.out.println("scan serial ports done.");
            	return null;
            }
        };
        setupSerial.execute();
		
		// Minimum and maximum 0 keep both bars empty until an update sets real maximums.
		overallProgressBar.setMinimum(0);
		overallProgressBar.setMaximum(0);
		overallProgressBar.setValue(0);
		
		uploadProgressBar.setMinimum(0);
		uploadProgressBar.setMaximum(0);
		uploadProgressBar.setValue(0);
		
		//creo form changelog
		changeLogForm = new ChangeLogForm(this);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the action command set on each button. The scan runs right here on the
		// event thread, so the window waits for the whole scan, including its 3-second pause. The
		// firmware update runs in a new UpdateManager worker.
		switch (e.getActionCommand()) {
			case "scanPorts":
				//scan porte COM disponibili
				scanSerialPorts();
				break;
			case "updateFirmware":
				//lancia upgrade firmware
				new UpdateManager().execute();
				break;
		}
	}
	
	/**
	 * Stops the pinger before closing the port so no request is in flight when the port goes away;
	 * failures are ignored because the process exits right after.
	 */
	private void closeAndExit() {
		try {
			stopPinger();
			Serial.closeConnection();
		} catch (Exception e2) {}
		this.dispose();
		System.exit(0);
	}
	
	/**
	 * crea menu in alto, voce File.
	 * 
	 */
	private void createMenuFile() {
		// Exit item, routed through the same close path as the window's close button.
		JMenu menu = new JMenu(Loader.messageBundle.getString("loader.menu.file"));
		menu.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		JMenuItem menuItemExit = new JMenuItem(Loader.messageBundle.getString("loader.menu.file.exit"));
		menuItemExit.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				closeAndExit();
			}
		});
		menu.add(menuItemExit);
		
		menuBar.add(menu);
	}
	
	/**
	 * crea menu in alto, voce Recovery.
	 * 
	 * conterra' le funzioni di recovery di display, motore e ble
	 * 
	 * @param parent	componente dal quale verra centrato il dialog
	 */
	private void createMenuRecovery(JFrame parent) {
		// Three check-box items. Ticking one starts a recovery of that component; unticking it
		// clears every recovery flag and box and restores the normal grid and update button.
		JMenu menu = new JMenu("Recovery");
		menu.setFont(new Font("Tahoma", Font.PLAIN, 11));
	
		menuItemRecoveryDisplay = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.recovery.display"));
		menuItemRecoveryDisplay.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemRecoveryDisplay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Display recovery raises ON_UPDATE before the modal dialog opens, so the pinger
				// stops rewriting the grid while the user chooses a family.
				if (menuItemRecoveryDisplay.isSelected()) {
					ON_UPDATE = true;
					configureSteps();
					
					DisplayRecoveryForm d = new DisplayRecoveryForm(parent);
					boolean confirmed = d.getModalResult();
					
					if (confirmed) {
						// The dialog supplies the family, but a board reporting display type 2 is
						// forced to family 3 whatever was chosen, matching the V3 files used for
						// that type.
						DISPLAY_FAMILY = d.getDisplayType();
						
						if (DISPLAY_TYPE == 2) {
							DISPLAY_FAMILY = 3;
						}
						
						UPDATE_RECOVERY_DISPLAY = true;
						menuItemRecoveryMotor.setSelected(false);
						menuItemRecoveryBle.setSelected(false);
						configureSteps();
						// The update button is hidden and the other recovery items disabled, so a
						// second run cannot start while UpdateManager works.
						btnUpload.setVisible(false);
						menuItemRecoveryMotor.setEnabled(false);
						menuItemRecoveryBle.setEnabled(false);
						new UpdateManager().execute();
					} else {
						// Cancelling the dialog undoes every recovery flag and box, and
						// configureSteps shows all rows again.
						ON_UPDATE = false;
						UPDATE_RECOVERY_MOTOR = false;
						UPDATE_RECOVERY_DISPLAY = false;
						UPDATE_RECOVERY_BLE = false;
						menuItemRecoveryMotor.setSelected(false);
						menuItemRecoveryDisplay.setSelected(false);
						menuItemRecoveryBle.setSelected(false);
						configureSteps();
						btnUpload.setVisible(true);
					}
				} else { 
					ON_UPDATE = false;
					UPDATE_RECOVERY_MOTOR = false;
					UPDATE_RECOVERY_DISPLAY = false;
					UPDATE_RECOVERY_BLE = false;
					menuItemRecoveryMotor.setSelected(false);
					menuItemRecoveryDisplay.setSelected(false);
					menuItemRecoveryBle.setSelected(false);
					configureSteps();
					btnUpload.setVisible(true);
				}
			}
		});
		menu.add(menuItemRecoveryDisplay);
		
		menuItemRecoveryMotor = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.recovery.motor"));
		menuItemRecoveryMotor.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemRecoveryMotor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (menuItemRecoveryMotor.isSelected()) {
					// Motor recovery is refused unless the pinger has seen the board in BIOS; the
					// box is unticked at once and nothing else changes.
					if (!ON_BIOS) {
						menuItemRecoveryMotor.setSelected(false);
						JOptionPane.showMessageDialog(null,Loader.messageBundle.getString("loader.update.recovery_bios"),"Info",JOptionPane.WARNING_MESSAGE);
						return;
					}
					
					ON_UPDATE = true;
					
					configureSteps();
					
					int input = JOptionPane.showConfirmDialog(null,Loader.messageBundle.getString("loader.recovery.warning_check.motor")+"\n\n"+Loader.messageBundle.getString("loader.recovery.warning"),"Update status", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			        
					// Any answer but Yes, including closing the dialog, undoes the selection.
					if (input != JOptionPane.YES_OPTION) {
						ON_UPDATE = false;
						UPDATE_RECOVERY_MOTOR = false;
						menuItemRecoveryMotor.setSelected(false);
						menuItemRecoveryDisplay.setSelected(false);
						menuItemRecoveryBle.setSelected(false);
						configureSteps();
						return;
					} else {
						// UPDATE_RECOVERY_MOTOR is not set here; serialMotorUpdate sets it after
						// checking again that the board is in BIOS.
						menuItemRecoveryDisplay.setSelected(false);
						menuItemRecoveryBle.setSelected(false);
						
						configureSteps();
						
						btnUpload.setVisible(false);
						menuItemRecoveryDisplay.setEnabled(false);
						menuItemRecoveryBle.setEnabled(false);
						
						new UpdateManager().execute();
					}
				} else { 
					ON_UPDATE = false;
					UPDATE_RECOVERY_MOTOR = false;
					UPDATE_RECOVERY_DISPLAY = false;
					UPDATE_RECOVERY_BLE = false;
					menuItemRecoveryMotor.setSelected(false);
					menuItemRecoveryDisplay.setSelected(false);
					menuItemRecoveryBle.setSelected(false);
					configureSteps();
					btnUpload.setVisible(true);
				}
			}
		});
		menu.add(menuItemRecoveryMotor);
		
		menuItemRecoveryBle = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.recovery.ble"));
		menuItemRecoveryBle.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemRecoveryBle.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// BLE recovery has no BIOS check; on Yes UpdateManager flashes both the BLE core
				// and the BLE app.
				if(menuItemRecoveryBle.isSelected()) {
					ON_UPDATE = true;
					
					configureSteps();
					
					int input = JOptionPane.showConfirmDialog(null,Loader.messageBundle.getString("loader.recovery.warning_check.ble")+"\n\n"+Loader.messageBundle.getString("loader.recovery.warning"),"Update status", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			        
					if (input != JOptionPane.YES_OPTION) {
						ON_UPDATE = false;
						UPDATE_RECOVERY_MOTOR = false;
						UPDATE_RECOVERY_DISPLAY = false;
						UPDATE_RECOVERY_BLE = false;
						menuItemRecoveryMotor.setSelected(false);
						menuItemRecoveryDisplay.setSelected(false);
						menuItemRecoveryBle.setSelected(false);
						configureSteps();
						btnUpload.setVisible(true);
						return;
					} else {
						// The display and motor recovery items are disabled while this recovery
						// runs.
						UPDATE_RECOVERY_BLE = true;
						menuItemRecoveryMotor.setSelected(false);
						menuItemRecoveryDisplay.setSelected(false);
						btnUpload.setVisible(false);
						menuItemRecoveryDisplay.setEnabled(false);
						menuItemRecoveryMotor.setEnabled(false);
						new UpdateManager().execute();
					}
				} else { 
					ON_UPDATE = false;
					UPDATE_RECOVERY_MOTOR = false;
					UPDATE_RECOVERY_DISPLAY = false;
					UPDATE_RECOVERY_BLE = false;
					menuItemRecoveryMotor.setSelected(false);
					menuItemRecoveryDisplay.setSelected(false);
					menuItemRecoveryBle.setSelected(false);
					configureSteps();
					btnUpload.setVisible(true);
				}
			}
		});
		menu.add(menuItemRecoveryBle);
		menuBar.add(menu);
	}
	
	/**
	 * crea menu in alto, voce Opzioni.
	 * 
	 * conterra' le funzioni di upgrade/downgrade display e lo switch batteria
	 * 
	 */
	private void createMenuOptions() {
		// Hidden by default; the pinger shows it for board versions and display types that allow
		// the display upgrade, downgrade or battery switch.
		menuOptions = new JMenu(Loader.messageBundle.getString("loader.menu.options"));
		menuOptions.setFont(new Font("Tahoma", Font.PLAIN, 11));
	
		//voci di upgrade / downgrade
		menuItemUpgrade = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.upgrade.display"));
		menuItemUpgrade.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemUpgrade.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Upgrade, after confirmation: the pinger is stopped and the display-type variable
				// is written with 2. If the write is accepted, the grid is reduced to the display
				// row and UpdateManager flashes the display only.
				if (menuItemUpgrade.isSelected()) {
					int input = JOptionPane.showConfirmDialog(null, Loader.messageBundle.getString("loader.menu.options.upgrade.display") + "?","Update status", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
					
			        if (input == JOptionPane.YES_OPTION) {
			        	//disattivo eventuali operazioni di lettura
			        	stopPinger();
						if (Serial.sendWriteVarString("PoliniDisplay","2")) {
							try {
								//attendo 1 secondo
								Thread.sleep(1000);
								
								// Family 3 makes the following update use the V3 version file and
								// firmware.
								DISPLAY_FAMILY = 3;
								
								lblDisplay.setVisible(true);
								lblDisplayLocal.setVisible(true);
								lblDisplayOnline.setVisible(true);
								lblDisplayStatus.setVisible(true);
								
								// getDisplayVersion already fills the online cell; its return
								// value is written again here and is null when the file cannot be
								// read.
								lblDisplayOnline.setText(getDisplayVersion("displayV3.txt"));
								lblDisplayStatus.setIcon(uploadIcon);
								
								lblMotor.setVisible(false);
								lblMotorLocal.setVisible(false);
								lblMotorOnline.setVisible(false);
								lblMotorStatus.setVisible(false);
								
								lblBleCore.setVisible(false);
								lblBleCoreLocal.setVisible(false);
								lblBleCoreOnline.setVisible(false);
								lblBleCoreStatus.setVisible(false);
								
								lblBleApp.setVisible(false);
								lblBleAppLocal.setVisible(false);
								lblBleAppOnline.setVisible(false);
								lblBleAppStatus.setVisible(false);
								
								// Reads the current display version from the board; a read failure
								// shows three dashes instead of stopping the upgrade.
								String displayVersion = "";
								
								try {
									displayVersion = getSerialDisplayVersion();
								} catch (Exception e) {
									displayVersion = "---";
								}
								
								lblDisplayLocal.setText(displayVersion);
								
								ON_RECOVERY = false;
								UPDATE_MOTOR = false;
								UPDATE_DISPLAY = true;
								UPDATE_BLE_CORE = false;
								UPDATE_BLE_APP = false;
								
								// On success the pinger stays stopped, because UpdateManager takes
								// over the port.
								new UpdateManager().execute();
							} catch (Exception e) {				
							}
						} else {
							//scrittura fallita: riprendo la lettura
							menuItemUpgrade.setSelected(false);
							// A refused write unticks the item and resumes polling, leaving the
							// form as before.
							startPinger();
						}
			        } else {
			        	menuItemUpgrade.setSelected(false);
			        }
				}
			}
		});
		
		menuItemDowngrade = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.downgrade.display"));
		menuItemDowngrade.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemDowngrade.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (menuItemDowngrade.isSelected()) {
					int input = JOptionPane.showConfirmDialog(null, Loader.messageBundle.getString("loader.menu.options.downgrade.display") + "?","Update status", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
			        
			        if (input == JOptionPane.YES_OPTION) {
			        	//disattivo eventuali operazioni di lettura
			        	stopPinger();
						// Downgrade writes 0 to the display-type variable. On success only the
						// motor row stays visible, family becomes 0 and every UPDATE_ flag is
						// cleared, so nothing is flashed.
						if (Serial.sendWriteVarString("PoliniDisplay","0")) {
							try {
								//attendo mezzo secondo
								Thread.sleep(500);
								
								DISPLAY_FAMILY = 0;
								
								lblDisplay.setVisible(false);
								lblDisplayLocal.setVisible(false);
								lblDisplayOnline.setVisible(false);
								lblDisplayStatus.setVisible(false);
								
								lblDisplayOnline.setText("");
								lblDisplayStatus.setIcon(null);
								
								lblMotor.setVisible(true);
								lblMotorLocal.setVisible(true);
								lblMotorOnline.setVisible(true);
								lblMotorStatus.setVisible(true);
								
								lblBleCore.setVisible(false);
								lblBleCoreLocal.setVisible(false);
								lblBleCoreOnline.setVisible(false);
								lblBleCoreStatus.setVisible(false);
								
								lblBleApp.setVisible(false);
								lblBleAppLocal.setVisible(false);
								lblBleAppOnline.setVisible(false);
								lblBleAppStatus.setVisible(false);
								
								ON_RECOVERY = false;
								
								UPDATE_MOTOR = false;
								UPDATE_DISPLAY = false;
								UPDATE_BLE_CORE = false;
								UPDATE_BLE_APP = false;							
							} catch (Exception e) { }
							
							// The success dialog appears only when the write was accepted, while
							// the pinger is restarted in both cases.
							JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.success.finish"), "Warning", JOptionPane.INFORMATION_MESSAGE );
						}
						startPinger();
			        } else {
			        	menuItemDowngrade.setSelected(false);
			        }
				}
			}
		});
		
		menuItemSwitchBattery = new JCheckBoxMenuItem(Loader.messageBundle.getString("loader.menu.options.switch.battery"));
		menuItemSwitchBattery.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemSwitchBattery.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Yes writes 3 to the battery-type variable and reports the outcome; No and Cancel
				// do nothing. The pinger shows this item only for battery type 1 on board versions
				// accepted by canSwitchFromUartToCAN.
				int c = JOptionPane.showConfirmDialog(null,
						Loader.messageBundle.getString("loader.menu.options.switch.battery.warning"),
						Loader.messageBundle.getString("loader.menu.options.switch.battery"),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

				switch (c) {
					case JOptionPane.YES_OPTION:
						if (!Serial.sendWriteVarString("PoliniBattery","3")) {
							JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.menu.options.switch.battery.failure"));
						} else {
							JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.menu.options.switch.battery.success"));
						}
						break;
					case JOptionPane.NO_OPTION:
						break;
				}
			}
		});
		menuItemSwitchBattery.setVisible(false);
		
		menuOptions.add(menuItemUpgrade);
		menuOptions.add(menuItemDowngrade);
		menuOptions.add(menuItemSwitchBattery);
		
		menuBar.add(menuOptions);
		
		menuOptions.setVisible(false);	//di default la voce Opzioni e' invisibile all'utente
	}
	
	/**
	 * crea menu in alto, voce Help.
	 * 
	 * conterra' i link alle pagine di help online
	 * 
	 */
	private void createMenuHelp() {
		// Each help item opens a page in the default browser; any failure, such as missing desktop
		// support, is ignored.
		JMenu menu = new JMenu(Loader.messageBundle.getString("loader.menu.help"));
		menu.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		//link help online EP3
		JMenuItem menuItemHelpEp3 = new JMenuItem(Loader.messageBundle.getString("loader.menu.help.online")+" EP3... ");
		menuItemHelpEp3.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemHelpEp3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					URI uri = new URI("https://www.ebike-maker.example/e-p3/");
					Desktop.getDesktop().browse(uri);
				} catch (Exception e) {
				}
			}			
		});
		menu.add(menuItemHelpEp3);
		
		menuBar.add(menu);
		
		//link help online EP3+
		JMenuItem menuItemHelpEp3Plus = new JMenuItem(Loader.messageBundle.getString("loader.menu.help.online")+" EP3+...");
		menuItemHelpEp3Plus.setFont(new Font("Tahoma", Font.PLAIN, 11));
		menuItemHelpEp3Plus.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					URI uri = new URI("https://www.ebike-maker.example/e-p3-plus/");
					Desktop.getDesktop().browse(uri);
				} catch (Exception e) {
				}
			}			
		});
		menu.add(menuItemHelpEp3Plus);		
		
		menuBar.add(menu);
	}

	/**
	 * ricerca di tutte le porte seriali COM del pc ed effettua uno scan per ebike compatibile.
	 * 
	 */
	private void scanSerialPorts() {
		try {
			String data;
			String[] ports;
			boolean found;
			
			// Clears the port label first. The pinger reopens the port named by this label, so
			// while it is empty no port is reopened.
			lblSerialPort.setText("");
			btnUpload.setEnabled(false);
			
			//disattivo eventuali operazioni di lettura
			stopPinger();
			
			//disconnessione del controller porta seriale
			Serial.closeConnection();
			
			//estraggo tutte le porte disponibili
			ports = SerialPortList.getPortNames();
			// With no serial ports at all, a warning is shown and the pinger is not restarted.
			if (ports == null || ports.length == 0) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.no_serial"), "Warning", JOptionPane.WARNING_MESSAGE );
				scanButton.setEnabled(true);
				return;
			}
			
			//intanto ipotizzo non riuscito
			found = false;
			
			//provo ad aprire la connessione con ogni porta
			for (String port : ports) {
				try {
					//connessione col controller porta seriale
					Serial.openConnection(port,115200);
					
					//controllo se c'e' l'ebike
					data = getHWVersion();
					
					if (data.contains("MRC")) {
						//connessione stabilita col controller, flagga e visualizza a desktop
						found = true;
						lblSerialPort.setText(port);
						break;
					}
				} catch (Exception e) {}
			}
			
			//se porta non trovata mostra errore
			if (!found) {
				// When no port answers, the warning is shown and the pinger stays stopped.
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.no_ebike"), "Warning", JOptionPane.WARNING_MESSAGE );
				return;
			}
			
			// Waits 3 s after the board is found before the pinger starts polling it.
			Thread.sleep(3000);
			
			//lancia thread iniziale di check motore/display/ble
			this.startPinger();
		}catch(Exception e){}
	}
	
	/**
	 * mostra/nasconde le righe della tabella a seconda del recovery selezionato.
	 * 
	 */
	private void configureSteps() {	
		// Makes all rows visible, then each recovery that is selected, in its flag or menu box,
		// hides the rows it does not flash. Display recovery keeps only the display row, motor
		// recovery only the motor row, and BLE recovery only the two BLE rows. The banner shows
		// while any recovery box is ticked.
		lblRecovery.setVisible(menuItemRecoveryMotor.isSelected() || menuItemRecoveryDisplay.isSelected() || menuItemRecoveryBle.isSelected());
		
		lblMotor.setVisible(true);
		lblMotorLocal.setVisible(true);
		lblMotorOnline.setVisible(true);
		lblMotorStatus.setVisible(true);
		
		lblDisplay.setVisible(true);
		lblDisplayLocal.setVisible(true);
		lblDisplayOnline.setVisible(true);
		lblDisplayStatus.setVisible(true);
		
		lblBleCore.setVisible(true);
		lblBleCoreLocal.setVisible(true);
		lblBleCoreOnline.setVisible(true);
		lblBleCoreStatus.setVisible(true);
		
		lblBleApp.setVisible(true);
		lblBleAppLocal.setVisible(true);
		lblBleAppOnline.setVisible(true);
		lblBleAppStatus.setVisible(true);
		
		if (UPDATE_RECOVERY_MOTOR || menuItemRecoveryMotor.isSelected()) {
			lblDisplay.setVisible(false);
			lblDisplayLocal.setVisible(false);
			lblDisplayOnline.setVisible(false);
			lblDisplayStatus.setVisible(false);
			
			lblBleCore.setVisible(false);
			lblBleCoreLocal.setVisible(false);
			lblBleCoreOnline.setVisible(false);
			lblBleCoreStatus.setVisible(false);
			
			lblBleApp.setVisible(false);
			lblBleAppLocal.setVisible(false);
			lblBleAppOnline.setVisible(false);
			lblBleAppStatus.setVisible(false);
			
			lblMotorStatus.setIcon(uploadIcon);
		}
		
		if (UPDATE_RECOVERY_DISPLAY || menuItemRecoveryDisplay.isSelected()) {
			lblMotor.setVisible(false);
			lblMotorLocal.setVisible(false);
			lblMotorOnline.setVisible(false);
			lblMotorStatus.setVisible(false);
			
			lblBleCore.setVisible(false);
			lblBleCoreLocal.setVisible(false);
			lblBleCoreOnline.setVisible(false);
			lblBleCoreStatus.setVisible(false);
			
			lblBleApp.setVisible(false);
			lblBleAppLocal.setVisible(false);
			lblBleAppOnline.setVisible(false);
			lblBleAppStatus.setVisible(false);
			
			lblDisplayStatus.setIcon(uploadIcon);
		}
		
		if (UPDATE_RECOVERY_BLE || menuItemRecoveryBle.isSelected()) {			
			lblMotor.setVisible(false);
			lblMotorLocal.setVisible(false);
			lblMotorOnline.setVisible(false);
			lblMotorStatus.setVisible(false);
			
			lblDisplay.setVisible(false);
			lblDisplayLocal.setVisible(false);
			lblDisplayOnline.setVisible(false);
			lblDisplayStatus.setVisible(false);
		}
	}
	
	/**
	 * pinger a intervallo fisso, cerca motore e display.
	 * 
	 */
	private class SerialHardwarePinger extends SwingWorker<Void,Void> {
		/**
		 * Every 100 ms on its worker thread the loop reads FWVer, motorType and the display type.
		 * Unless an update is running, it then decides from the firmware string which board is
		 * attached, fills the grid, sets the UPDATE_ flags and menu visibility, and enables the
		 * update button. An exception ends only the current cycle; it is printed and the loop
		 * continues.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(getClass().getName());
			
			// Hides the text on both bars while polling.
			overallProgressBar.setStringPainted(false);
			overallProgressBar.setString("");
			uploadProgressBar.setStringPainted(false);
			uploadProgressBar.setString("");
			
			//si assume che non sia in bios mode
			ON_BIOS = false;
			
			firmwareDetected = false;
			
			//ciclo di lettura
			while (true) {
				// stopPinger clears ENABLE_PING; the worker then cancels itself, which makes
				// isDone true and ends stopPinger's wait. cancel(true) on a running worker returns
				// true at once, so the inner loop normally runs a single time.
				if (!ENABLE_PING) {
					//attendo cancellazione thread
					while (!cancel(true)) {
						Thread.sleep(10);
					}
					
					//esco dal thread
					return null;
				}
				
				try {
					Thread.sleep(100);
					
					//se porta chiusa provo a riaprirla se ancora presente
					if (!Serial.isOpened()) {
						// Port closed, for example after a worker closed it or a send failed.
						// Board state is reset and the port reopened only if one with the label's
						// name is still listed; a failed open clears the local version cells. The
						// cycle then starts over.
						ON_BIOS = false;
						
						firmwareDetected = false;
						
						for (int i=0;i<SerialPortList.getPortNames().length;i++) {
							if (SerialPortList.getPortNames()[i].equalsIgnoreCase(lblSerialPort.getText())) {
								try {
									Serial.openConnection(lblSerialPort.getText(), 115200);
									
									break;
								} catch(Exception ex) {
									//resetto versioni locali
									lblMotorLocal.setText("");
									lblDisplayLocal.setText("");
									lblBleCoreLocal.setText("");
									lblBleAppLocal.setText("");
									
									Serial.closeConnection();
									
									break;
								}
							}
						}
						
						continue;
					}
					
					DataPacket sp = null;
					
					// Resets the receive buffer indices so replies from an earlier cycle are not
					// taken as answers to this one.
					Serial.rxIn = 0;
					Serial.rxOut = 0;
					
					try {						
						//controllo firmware motore
						fwVer = getFWVersion();
					} catch (Exception e1) {
						// A failed FWVer read skips the cycle; getVarString has already closed the
						// port on a send failure, so the next cycle goes through the reopen path.
						continue;
					}
					
					//controllo tipo motore
					if (!Serial.sendReadVarString("motorType")) {
						Serial.closeConnection();
						
						continue;
					}
					
					// A reply with code 22 within 200 ms carries the variable name and its value;
					// the name is removed before parsing, so a reply "motorType 1" becomes 1. A
					// non-numeric value throws and abandons the cycle.
					sp = Serial.getSerialResponse((byte)22, 200);
					if (sp != null) {
						String tmp = new String(sp.data);
						tmp = tmp.replace("motorType", "").trim().toUpperCase();
						
						MOTOR_TYPE = Integer.parseInt(tmp);
					}
					
					sp = null;
					
					//controllo tipo display
					if (!Serial.sendReadVarString("PoliniDisplay")) {
						Serial.closeConnection();
						
						continue;
					}
					
					sp = Serial.getSerialResponse((byte)22, 200);
					if (sp != null) {
						String tmp = new String(sp.data);
						tmp = tmp.replace("PoliniDisplay", "").trim().toUpperCase();
						
						DISPLAY_TYPE = Integer.parseInt(tmp);
					}
					
					// A negative display type is treated as 0, no display attached.
					if (DISPLAY_TYPE < 0) {
						DISPLAY_TYPE = 0;
					}
										
					// During an update only firmware presence and BIOS state are published for the
					// workers to poll; grid, flags and menus stay untouched.
					if (ON_UPDATE) {                        
						firmwareDetected = fwVer != null;
						
						if (firmwareDetected) {
							ON_BIOS = fwVer.toUpperCase().contains("BIOS");
						}
						
						continue;
					}
					
					//controllo tipo batteria per decidere se il display e' aggiornabile
					int poliniBattery = getPoliniBattery();
					// The display can be updated only when one is attached and either the battery
					// type is not 3 or the family is 2 or more. Example: display type 1, battery
					// 3, family 1 gives false; family 2 gives true. The family is the value held
					// before this cycle, because it is read again further down.
					boolean isDisplayUpdatable = DISPLAY_TYPE > 0 && (poliniBattery != 3 || DISPLAY_FAMILY >= 2);
					
					// With no firmware string, the local cells are cleared, the button disabled
					// and the port closed, so the next cycle takes the reopen path.
					if (fwVer == null) {
						firmwareDetected = false;
						
						lblMotorLocal.setText("");
						lblDisplayLocal.setText("");
						lblBleCoreLocal.setText("");
						lblBleAppLocal.setText("");
						btnUpload.setEnabled(false);
						
						Serial.closeConnection();
						
						continue;
					}
					
					boolean enBtn = true;
					
					firmwareDetected = true;
					
					ON_BIOS = fwVer.toUpperCase().contains("BIOS");
					
					// Application firmware starts with one of two prefixes. The text after the
					// first hyphen is the board version, which cleanVersion turns into the number
					// compared with 40000, 30000 and the online version.
					if (fwVer.toUpperCase().startsWith("EP3") || fwVer.toUpperCase().startsWith("RM")) {   
						String tmp = fwVer.substring(fwVer.indexOf("-")+1);
								FW_VER_BOARD = Utils.cleanVersion(tmp);
								lblMotorLocal.setText(tmp);
								
								String boardType = "";
								
								//recovery display abilitato se display aggiornabile
								menuItemRecoveryDisplay.setVisible(isDisplayUpdatable);
								UPDATE_DISPLAY = isDisplayUpdatable; 
								
								// 40000 and above is the newer board. Options are shown unless the
								// display type is 1. Display upgrade is offered for type 0 and
								// downgrade for type 2, each from 46502 up. BLE recovery is
								// offered only with display type 1.
								if (FW_VER_BOARD >= 40000) {
									//MRC2
									boardType = "MRC2_";
									
									if (DISPLAY_TYPE != 1) {
										menuOptions.setVisible(true);
									}
									
									menuItemUpgrade.setVisible(DISPLAY_TYPE == 0 && FW_VER_BOARD >= 46502);
									menuItemDowngrade.setVisible(DISPLAY_TYPE == 2 && FW_VER_BOARD >= 46502);
									
									menuItemRecoveryBle.setVisible(DISPLAY_TYPE == 1);
								}
								else if(FW_VER_BOARD >= 30000) {
									// Versions from 30000 to 39999 are not updated here. The motor
									// row is marked passed, the other rows hidden, and an HTML
									// message with clickable links shown; the program exits once
									// it is closed.
									lblMotorStatus.setIcon(passIcon);
									
									lblDisplay.setVisible(false);
									lblDisplayLocal.setVisible(false);
									lblDisplayOnline.setVisible(false);
									lblDisplayStatus.setVisible(false);
									
									lblBleCore.setVisible(false);
									lblBleCoreLocal.setVisible(false);
									lblBleCoreOnline.setVisible(false);
									lblBleCoreStatus.setVisible(false);
									
									lblBleApp.setVisible(false);
									lblBleAppLocal.setVisible(false);
									lblBleAppOnline.setVisible(false);
									lblBleAppStatus.setVisible(false);
									
									JLabel label = new JLabel();
							        Font font = label.getFont();
							 
							        // The HTML body copies a plain JLabel's font and background so
							        // the pane looks like an ordinary message; newlines in the
							        // text become line breaks.
							        StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
							        style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
							        style.append("font-size:" + font.getSize() + "pt;");
							 
							        String message = Loader.messageBundle.getString("loader.update.3XX");
							        
							        JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">"
							                + message.replace("\n", "<br/>") + "</body></html>");
							 
							        ep.addHyperlinkListener(new HyperlinkListener() {
							            @Override
							            public void hyperlinkUpdate(HyperlinkEvent e) {
							                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
							                    try {
							                        Desktop.getDesktop().browse(e.getURL().toURI());
							                    } catch (Exception e2) { }
							                }
							            }
							        });
							        ep.setEditable(false);
							        ep.setBackground(label.getBackground());
							 
							   JOptionPane.showMessageDialog(null, ep);
							   
							   System.exit(0);
								} else {
									if (DISPLAY_TYPE != 1) {
										menuOptions.setVisible(true);
									}
									
									menuItemUpgrade.setVisible(DISPLAY_TYPE == 0 && FW_VER_BOARD >= 27700);
									menuItemDowngrade.setVisible(DISPLAY_TYPE == 2 && FW_VER_BOARD >= 27700);
									
									menuItemRecoveryDisplay.setVisible(isDisplayUpdatable); 
	
									UPDATE_DISPLAY = isDisplayUpdatable; 
									
									menuItemRecoveryBle.setVisible(false);
									
									boardType = "MRC1_";
								}
								
								//abilitare switch batteria solo su alcune versioni della board
								if (poliniBattery == 1 && canSwitchFromUartToCAN(lblMotorLocal.getText())) {
									// The battery switch appears only for battery type 1 on board
									// versions accepted by canSwitchFromUartToCAN; otherwise it is
									// hidden.
									menuOptions.setVisible(true);
									menuItemSwitchBattery.setVisible(true);
								} else {
									menuItemSwitchBattery.setVisible(false);
								}
													
								// The online motor version comes from a config file in the folder
								// named by the board prefix, an underscore and the display type;
								// display type 1 reads the folder ending in "_1".
								String url = "/bin/"+Loader.folder+"/"+boardType+DISPLAY_TYPE+"/config.properties";
								String ver = Utils.getMotorVersion(url,Loader.offline);
								lblMotorOnline.setText(ver);
								
								int FW_VER_LOADER = Utils.cleanVersion(lblMotorOnline.getText());
								
								//caso connesso al display
								if (DISPLAY_TYPE >= 1) {
									// With a display attached, the display and BLE versions are
									// checked as well, unless SKIP_CHECK_VERSION is raised during
									// flashing.
									if (!SKIP_CHECK_VERSION) {
										// The family is read every cycle. With battery type 3 and
										// a family below 2 the display is not queried: its local
										// cell copies the online cell and is marked passed.
										DISPLAY_FAMILY = getDisplayFamily();
										
										//con batteria tipo 3 e famiglia display < 2 il display non viene interrogato
										if (poliniBattery == 3 && DISPLAY_FAMILY < 2) {
											//si mette la versione online
											lblDisplayLocal.setText(lblDisplayOnline.getText());
											lblDisplayStatus.setIcon(passIcon);
										} else {
											//controllo versione corrente display
											try {
												// An empty reply or a failed read of the display
												// version is shown as 1.00.00.
												tmp = getSerialDisplayVersion();
												if (tmp.equals("")) {
													lblDisplayLocal.setText("1.00.00");
												} else {
													lblDisplayLocal.setText(tmp);
												}
											} catch (Exception e1) {
												lblDisplayLocal.setText("1.00.00");
											}
										}
										
										if (!lblDisplayLocal.getText().equals("")) {
											sp = null;
										}
										
										// Version file: display.txt below family 2, displayV plus
										// the family from family 2 up, and displayV3.txt whenever
										// the display type is 2. Example: family 2 with display
										// type 1 reads displayV2.txt.
										String displayFilename = "display.txt";
										
										if (DISPLAY_FAMILY >= 2) {
											displayFilename = "displayV"+DISPLAY_FAMILY+".txt";
										}
										
										if (DISPLAY_TYPE == 2) {
											displayFilename = "displayV3.txt";
										}
										
										int currVerDisplay = Utils.cleanVersion(lblDisplayLocal.getText());
										
										// A local version that cleanVersion cannot parse is shown
										// as 1.00.00, while currVerDisplay keeps the negative
										// value for the comparison below.
										if (currVerDisplay < 0) {
											lblDisplayLocal.setText("1.00.00");
										}
										
										int lastVerDisplay = Utils.cleanVersion(getDisplayVersion(displayFilename));
							
										
										// The motor is flashed only when the board version is
										// lower than the online one; equal or newer passes.
										if (FW_VER_BOARD >= FW_VER_LOADER) {
											lblMotorStatus.setIcon(passIcon);
											
											UPDATE_MOTOR = false;
										} else { 
											lblMotorStatus.setIcon(uploadIcon);
											
											UPDATE_MOTOR = true;
										}
										
										//famiglia display sconosciuta
										if (DISPLAY_FAMILY == -1) {
											// Family -1, which getDisplayFamily returns on any
											// read failure, marks the display failed and excludes
											// it from the update.
											lblDisplayStatus.setIcon(failIcon);
											lblDisplayOnline.setText("-----");
											UPDATE_DISPLAY = false;
										} else if (currVerDisplay >= lastVerDisplay) {
											lblDisplayStatus.setIcon(passIcon);
											
											UPDATE_DISPLAY = false;
										} else {
											lblDisplayStatus.setIcon(uploadIcon);
											
											UPDATE_DISPLAY = true;
										}
										
										// BLE versions are checked only with display type 1.
										if (DISPLAY_TYPE == 1) {
											//controllo se modulo BT attivo
											int bt = getCdBtEnabled();
											
											// With Bluetooth disabled, the pinger enables it and
											// ends the cycle; a later cycle reads the versions
											// once the module answers. If the write gets no reply
											// with code 2 within 200 ms, default versions are
											// shown.
											if (bt == 0) {
												sp = null;
												
												if (!Serial.sendWriteVarString("cd.btEnabled", "1")) {
													Serial.closeConnection();
													
													continue;
												}
												
												sp = Serial.getSerialResponse((byte)2, 200);
												if (sp == null) {
													lblBleAppLocal.setText("1.00.00");
													lblBleCoreLocal.setText("1.00.00.00");
												}
												
												continue;
											} else {
												//controllo versione corrente BLE core
												tmp = getBtVersion();
												if (tmp.equals("")) {
													lblBleCoreLocal.setText("1.00.00.00");
												} else {
													lblBleCoreLocal.setText(tmp);
												}
												
												//controllo versione corrente BLE App
												tmp = getBtFwVersion();
												if (tmp.equals("")) {
													lblBleAppLocal.setText("1.00.00");
												} else {
													lblBleAppLocal.setText(tmp);
												}
												
												//confronto versioni BLE core e App con quelle online
												int currVerBleCore = Utils.cleanVersion(lblBleCoreLocal.getText());
												
												// Unparsable local versions are shown as defaults
												// while the negative numbers are kept for the
												// comparisons.
												if (currVerBleCore < 0) {
													lblBleCoreLocal.setText("1.00.00.00");
												}
											
												int lastVerBleCore = Utils.cleanVersion(getBleCoreVersion());
												int currVerBleApp = Utils.cleanVersion(lblBleAppLocal.getText());
												
												if (currVerBleApp < 0) {
													lblBleAppLocal.setText("1.00.00");
												}
												
												int lastVerBleApp = Utils.cleanVersion(getBleAppVersion());
												
												// The core is compared first. An outdated core marks
												// both core and app for update; the app is compared
												// on its own only when the core is current. Example:
												// current core and older app give core false and app
												// true.
												if (currVerBleCore >= lastVerBleCore) {
													lblBleCoreStatus.setIcon(passIcon);
													
													UPDATE_BLE_CORE = false;
													
													if (currVerBleApp >= lastVerBleApp) {
														lblBleAppStatus.setIcon(passIcon);
														
														UPDATE_BLE_APP = false;
													} else {
														lblBleAppStatus.setIcon(uploadIcon);
														
														UPDATE_BLE_APP = true;
													}
												} else {
													lblBleCoreStatus.setIcon(uploadIcon);
													lblBleAppStatus.setIcon(uploadIcon);
													
													UPDATE_BLE_CORE = true;
													UPDATE_BLE_APP = true;
												}
												
												// configureSteps shows the BLE rows again after
												// earlier cycles or branches may have hidden them.
												configureSteps();
											}							
										} else {
											// Without display type 1 the BLE rows and the BLE
											// recovery item are hidden and neither BLE part is
											// flashed.
											menuItemRecoveryBle.setVisible(false);
											
											lblBleCore.setVisible(false);
											lblBleCoreLocal.setVisible(false);
											lblBleCoreOnline.setVisible(false);
											lblBleCoreStatus.setVisible(false);
											
											lblBleApp.setVisible(false);
											lblBleAppLocal.setVisible(false);
											lblBleAppOnline.setVisible(false);
											lblBleAppStatus.setVisible(false);
											
											UPDATE_BLE_CORE = false;
											UPDATE_BLE_APP = false;
										}
										
										
										// With nothing to flash, the "nothing to update" dialog is
										// shown once per program run.
										if (UPDATE_MOTOR == false && UPDATE_DISPLAY == false && UPDATE_BLE_CORE == false && UPDATE_BLE_APP == false) {

											if (!isAlreadyUpdateShowed) {
												isAlreadyUpdateShowed = true;
												
												JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.minor_version"),"Info", JOptionPane.INFORMATION_MESSAGE);
											}
										}
									}
								} else {
									// non connesso al display (solo motore)
									menuItemRecoveryDisplay.setVisible(false);
									
									// Motor-only case outside an update: a current motor is marked
									// passed and the button disabled, while an older motor is
									// marked for update. In both cases the display and BLE flags
									// are cleared and their rows hidden below.
									if (!ON_UPDATE) {
										if(FW_VER_BOARD >= FW_VER_LOADER) {
											//motore aggiornato: nascondo righe display e ble
											if(DISPLAY_TYPE >= 2 || DISPLAY_TYPE == 0) {
												// With display type 0, a current motor leaves
												// nothing to do, so the other rows are hidden and
												// enBtn turns false.
												lblMotorStatus.setIcon(passIcon);
												UPDATE_MOTOR = false;
												
												lblDisplay.setVisible(false);
												lblDisplayLocal.setVisible(false);
												lblDisplayOnline.setVisible(false);
												lblDisplayStatus.setVisible(false);
												
												lblBleCore.setVisible(false);
												lblBleCoreLocal.setVisible(false);
												lblBleCoreOnline.setVisible(false);
												lblBleCoreStatus.setVisible(false);
												
												lblBleApp.setVisible(false);
												lblBleAppLocal.setVisible(false);
												lblBleAppOnline.setVisible(false);
												lblBleAppStatus.setVisible(false);
												
												enBtn = false;
												
												
												if(DISPLAY_TYPE >= 2) {
													JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.minor_version"),"Info", JOptionPane.INFORMATION_MESSAGE);
													
													System.exit(0);
												}
											}
										} else {
											lblMotorStatus.setIcon(uploadIcon);
											UPDATE_MOTOR = true;
										}
										
										
									}	
									
									// Whatever the motor result, a motor-only board never gets a
									// display or BLE update.
									UPDATE_DISPLAY = false;
									UPDATE_BLE_CORE = false;
									UPDATE_BLE_APP = false;
									
									lblDisplay.setVisible(false);
									lblDisplayLocal.setVisible(false);
									lblDisplayOnline.setVisible(false);
									lblDisplayStatus.setVisible(false);
									
									lblBleCore.setVisible(false);
									lblBleCoreLocal.setVisible(false);
									lblBleCoreOnline.setVisible(false);
									lblBleCoreStatus.setVisible(false);
									
									lblBleApp.setVisible(false);
									lblBleAppLocal.setVisible(false);
									lblBleAppOnline.setVisible(false);
									lblBleAppStatus.setVisible(false);
								}
					
								
								
						} else if (fwVer.toUpperCase().contains("BIOS")) {
							// BIOS mode: the text before the first hyphen becomes BIOS_BOARD, so a
							// string "AB-BIOS-1" gives "AB". The update button stays disabled
							// here; motor recovery requires this state.
							String tmp = fwVer.substring(0,fwVer.indexOf("-"));
							BIOS_BOARD = tmp;
							
							lblMotorLocal.setText(fwVer);
							
							// While flashing, SKIP_CHECK_VERSION leaves the recovery items as they
							// are.
							if (!SKIP_CHECK_VERSION) {
								menuItemRecoveryDisplay.setVisible(false);
								menuItemRecoveryBle.setVisible(false);
							}
							
							
							enBtn = false;
							
							
							// Outside an update all UPDATE_ flags are cleared, and only the first
							// BIOS detection shows the warning to switch the bike on.
							if (!ON_UPDATE) {
								UPDATE_MOTOR = false;
								UPDATE_DISPLAY = false;
								UPDATE_BLE_CORE = false;
								UPDATE_BLE_APP = false;
							
								if (first == true) {
									JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.turn_on_bike"),"Warning", JOptionPane.WARNING_MESSAGE );
								}
							}
							
							first = false;
						}
					
					// Reached for every firmware string handled above. The button reflects enBtn,
					// which is false in BIOS and for a current motor-only board.
					menuItemRecoveryDisplay.setEnabled(true);
					btnUpload.setEnabled(enBtn);
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Accepts board versions from 40000 to 49999 and from 28100 to 29999. Example: 45000 and
		 * 28500 give true, while 35000, 28000 and any negative value give false.
		 */
		private boolean canSwitchFromUartToCAN(String version) {
			int versionNumber = Utils.cleanVersion(version);

			//solo su alcune versioni firmware della board e' possibile cambiare tipo batteria
			if ((versionNumber >= 40000 && versionNumber < 50000) || (versionNumber >= 28100 && versionNumber < 30000))
				return true;
			
			return false;
		}
	}
	
	/**
	 * esegue uno stop del ping hardware.
	 * 
	 */
	private void stopPinger() {
		// Clears ENABLE_PING, waits 500 ms so the loop sees it, then spins in 10 ms steps until
		// the worker reports done. An exception such as an interrupt ends the wait early. Callers
		// stop the pinger before their own requests so both do not read the same receive buffer.
		try {
			ENABLE_PING = false;
			
			Thread.sleep(500);
			
			if (pinger != null) {  
				//attendo la fine del ciclo di lettura in corso
				while (!pinger.isDone()) {
					Thread.sleep(10);
				}
				
				pinger = null;
			}
		} catch(Exception e){}
	}
	
	/**
	 * esegue uno start del ping hardware.
	 * 
	 */
	private void startPinger() {
		// A SwingWorker can execute only once, so every start creates a new pinger.
		// firmwareDetected is cleared first, so waiters only see detections made after the
		// restart.
		uploadProgressBar.setValue(0);
		
		firmwareDetected = false;
		
		ENABLE_PING = true;
		
		pinger = new SerialHardwarePinger();
		pinger.execute();
	}

	/**
	 * avvia l'update del motore (normale o recovery).
	 * 
	 */
	private void serialMotorUpdate() {
		// Repeats the updater version check before touching the motor.
		Utils.checkVersion("6.05.09","/bin/Updater/Updater.txt",this,Loader.offline);
		
		// Normal update path; the recovery path is at the end of the method.
		if (!menuItemRecoveryMotor.isSelected()) {
			btnUpload.setEnabled(false);
			scanButton.setEnabled(false);
			menuItemRecoveryMotor.setEnabled(false);
			menuItemRecoveryDisplay.setEnabled(false);
			
			//disattivo eventuali operazioni di lettura
			stopPinger();
			
			// The step counter advances before any check, so an early failure still leaves the bar
			// one step on.
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1"));
			overallProgressBar.setValue(currentStep);
			
			// Newer board: BIOS_BOARD is fixed to its folder prefix and the online version is
			// fetched before the reboot.
			if (FW_VER_BOARD >= 40000) {
				//MRC2
				BIOS_BOARD = "MRC2";
				
				String url = "/bin/"+Loader.folder+"/"+BIOS_BOARD+"_"+DISPLAY_TYPE+"/config.properties";
				String tmp = Utils.getMotorVersion(url,Loader.offline);
				lblMotorOnline.setText(tmp);
				
				int FW_VER_LOADER = Utils.cleanVersion(tmp);
				
				// An unreadable online version aborts with a warning, restores the controls and
				// marks the motor phase finished with error, so UpdateManager stops waiting.
				if (FW_VER_LOADER < 0) {
					JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
					startPinger();
					btnUpload.setEnabled(true);
					scanButton.setEnabled(true);
					menuItemRecoveryMotor.setEnabled(true);
					menuItemRecoveryDisplay.setEnabled(true);
					menuItemRecoveryMotor.setSelected(false);
					configureSteps();
					UPDATE_FINISHED_MOTOR = true;
					UPDATE_FINISHED_WITH_ERROR = true;
					return;
				}
				
				try {
					// From the application the board is rebooted into BIOS: send reboot, wait,
					// close the port, and let a fresh pinger reopen it. ON_BIOS is then polled
					// every 100 ms up to 150 times, that is 15 s.
					if (!ON_BIOS) {
						//riavvio la scheda in bios
						Serial.sendReboot();
						
						Thread.sleep(250);
						
						try {
							Serial.closeConnection();
						} catch (Exception e) {}
						
						Thread.sleep(100);
						
						// Raised before the pinger restarts so its BIOS cycles keep the recovery
						// items unchanged while flashing.
						SKIP_CHECK_VERSION = true;
						ON_BIOS = false;
						
						startPinger();
						
						//attendo ingresso in bios
						boolean biosFound = false;
						firmwareRetry = 150;
						
						do {
							if (ON_BIOS) {
								stopPinger();
								biosFound = true;
								break;
							}
							
							Thread.sleep(100);
							
							firmwareRetry--;
						} while (firmwareRetry > 0);
						
						if (!biosFound) {
							JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_bios"), "Error", JOptionPane.WARNING_MESSAGE);
							btnUpload.setEnabled(true);
							scanButton.setEnabled(true);
							menuItemRecoveryMotor.setEnabled(true);
							menuItemRecoveryDisplay.setEnabled(true);
							if (menuItemRecoveryMotor.isSelected()) {
								menuItemRecoveryMotor.setSelected(false);
								configureSteps();
							}
							UPDATE_FINISHED_MOTOR = true;
							UPDATE_FINISHED_WITH_ERROR = true;
							return;
						}
					} else {
						// A board already in BIOS is refused here; that state is handled by motor
						// recovery.
						JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
						startPinger();
						btnUpload.setEnabled(true);
						scanButton.setEnabled(true);
						menuItemRecoveryMotor.setEnabled(true);
						menuItemRecoveryDisplay.setEnabled(true);
						if (menuItemRecoveryMotor.isSelected()) {
							menuItemRecoveryMotor.setSelected(false);
							configureSteps();
						}
						UPDATE_FINISHED_MOTOR = true;
						UPDATE_FINISHED_WITH_ERROR = true;
						return;
					}
				} catch (Exception e) {}
				
				// Once the board is in BIOS the flashing worker starts; exceptions in the reboot
				// sequence are ignored.
				motorUpdateWorker = new SerialMotorUpdater();
				motorUpdateWorker.execute();
				return;
			}
			
			//salvo odometro per le versioni che lo perdono in aggiornamento
			if (FW_VER_BOARD > 25500 && FW_VER_BOARD < 27700) {
				// Older boards between 25501 and 27699 have their odometer read before the reboot;
				// an empty reply leaves odometer null.
				try {
					String val = getOdometerM();
					
					if (!val.isEmpty()) {
						odometer = new Value("odometer[m]", val);
					}
				} catch (Exception e) {}
			}
			
			try {
				if (!ON_BIOS) {
					//riavvio la scheda in bios
					Serial.sendReboot();
					
					Thread.sleep(250);
					
					try {
						Serial.closeConnection();
					} catch (Exception e) {}
					
					Thread.sleep(100);
					
					SKIP_CHECK_VERSION = true;
					ON_BIOS = false;
					
					startPinger();
					
					//attendo ingresso in bios
					boolean biosFound = false;
					firmwareRetry = 150;
					
					do {
						if (ON_BIOS) {
							stopPinger();
							biosFound = true;
							
							// After entering BIOS, BIOS_BOARD is taken from the new FWVer string,
							// before its first hyphen.
							String ver = getFWVersion();
							
							if (ver.toUpperCase().contains("BIOS")) {
								BIOS_BOARD = ver.substring(0, ver.indexOf("-"));
							}
							break;
						}
						
						Thread.sleep(100);
						
						firmwareRetry--;
					} while (firmwareRetry > 0);
					
					if (!biosFound) {
						JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_bios"), "Error", JOptionPane.WARNING_MESSAGE);
						btnUpload.setEnabled(true);
						scanButton.setEnabled(true);
						menuItemRecoveryMotor.setEnabled(true);
						menuItemRecoveryDisplay.setEnabled(true);
						menuItemRecoveryMotor.setSelected(false);
						configureSteps();
						UPDATE_FINISHED_MOTOR = true;
						UPDATE_FINISHED_WITH_ERROR = true;
						return;
					}
				} else {
					JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
					startPinger();
					btnUpload.setEnabled(true);
					scanButton.setEnabled(true);
					menuItemRecoveryMotor.setEnabled(true);
					menuItemRecoveryDisplay.setEnabled(true);
					menuItemRecoveryMotor.setSelected(false);
					configureSteps();
					UPDATE_FINISHED_MOTOR = true;
					UPDATE_FINISHED_WITH_ERROR = true;
					return;
				}
			} catch (Exception e) {}
			
			//tipo display e motore di default per board
			if (DISPLAY_TYPE < 0) {
				// If the display or motor type was never read, defaults are picked by board prefix
				// so the download paths still resolve; an unmatched prefix leaves the type
				// unchanged.
				switch (BIOS_BOARD) {
					case "MRC1":
						DISPLAY_TYPE = 0;
						break;
					case "MRC2":
						DISPLAY_TYPE = 1;
						break;
				}
			}
			
			if (MOTOR_TYPE < 0) {
				switch (BIOS_BOARD) {
					case "MRC1":
						MOTOR_TYPE = 0;
						break;
				}
			}
			
			// Download folder: board prefix, underscore and display type.
			String url = "/bin/"+Loader.folder+"/"+BIOS_BOARD+"_"+DISPLAY_TYPE+"/config.properties";
			String tmp = Utils.getMotorVersion(url,Loader.offline);
			lblMotorOnline.setText(tmp);
			
			int FW_VER_LOADER = Utils.cleanVersion(tmp);
			
			if (FW_VER_LOADER < 0) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
				startPinger();
				btnUpload.setEnabled(true);
				scanButton.setEnabled(true);
				menuItemRecoveryMotor.setEnabled(true);
				menuItemRecoveryDisplay.setEnabled(true);
				if (menuItemRecoveryMotor.isSelected()) {
					menuItemRecoveryMotor.setSelected(false);
					configureSteps();
				}
				UPDATE_FINISHED_MOTOR = true;
				UPDATE_FINISHED_WITH_ERROR = true;
				return;
			}
			
			// A board already at or above the online version counts as finished without starting
			// the worker.
			if (FW_VER_BOARD >= FW_VER_LOADER) {
				UPDATE_FINISHED_MOTOR = true;
				return;
			}
			
			motorUpdateWorker = new SerialMotorUpdater();
			motorUpdateWorker.execute();
			return;
		}
		
		//recovery motore possibile solo da bios
		if (!ON_BIOS) {
			// Recovery path: allowed only from BIOS. Otherwise the box is unticked and the phase
			// fails.
			menuItemRecoveryMotor.setSelected(false);
			JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.recovery_bios"), "Info", JOptionPane.WARNING_MESSAGE);
			UPDATE_FINISHED_MOTOR = true;
			UPDATE_FINISHED_WITH_ERROR = true;
			return;
		}
		
		// Keeps configureSteps showing only the motor row while the recovery worker runs.
		UPDATE_RECOVERY_MOTOR = true;
		
		btnUpload.setEnabled(false);
		scanButton.setEnabled(false);
		menuItemRecoveryMotor.setEnabled(false);
		menuItemRecoveryDisplay.setEnabled(false);
		
		stopPinger();
		
		motorUpdateWorker = new SerialMotorUpdater();
		motorUpdateWorker.execute();
	}
	
	/**
	 * legge la versione online del firmware display.
	 * 
	 * @param filename nome file versione
	 * @return versione online, null se non leggibile
	 */
	private String getDisplayVersion(String filename) {
		// Reads the whole version file from the display folder, 1024 bytes at a time, decodes it
		// with the platform charset and shows it in the online cell. Any failure, including a null
		// stream, returns null, which callers pass to cleanVersion.
		String version = null;
		
		try {
			InputStream is = Utils.getInputStreamContent("/bin/"+Loader.folder+"/DisplayCD/"+filename,Loader.offline);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int nRead;
			
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			
			buffer.flush();
			
			version = new String(buffer.toByteArray());
			
			lblDisplayOnline.setText(version);
		} catch (Exception e) {}
		
		return version;
	}
	
	/**
	 * legge la versione online dell'app BLE.
	 * 
	 * @return versione online, null se non leggibile
	 */
	private String getBleAppVersion() {
		// Same read as getDisplayVersion for the BLE app version file; fills the app's online cell
		// and returns null on failure.
		String version = null;
		
		try {
			InputStream is = Utils.getInputStreamContent("/bin/"+Loader.folder+"/Ble/ble.txt",Loader.offline);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int nRead;
			
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			
			buffer.flush();
			
			version = new String(buffer.toByteArray());
			
			lblBleAppOnline.setText(version);
		} catch (Exception e) {}
		
		return version;
	}
	
	/**
	 * legge la versione online del core BLE.
	 * 
	 * @return versione online, null se non leggibile
	 */
	private String getBleCoreVersion() {
		// Same read for the BLE core version file; fills the core's online cell and returns null
		// on failure.
		String version = null;
		
		try {
			InputStream is = Utils.getInputStreamContent("/bin/"+Loader.folder+"/Ble/bleCore.txt",Loader.offline);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int nRead;
			
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			
			buffer.flush();
			
			version = new String(buffer.toByteArray());
			
			lblBleCoreOnline.setText(version);
		} catch (Exception e) {}
		
		return version;
	}
	
	/**
	 * controlla se il display necessita di aggiornamento.
	 * 
	 * @return true se l'aggiornamento puo' proseguire
	 */
	private boolean checkDisplayVersion() {
		// An internet connection is required here even when the version files are read offline.
		if (!Utils.checkInternetConnection()) {
			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.server.no_connection"), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		String displayVersion = "";
		
		try {
			displayVersion = getSerialDisplayVersion();
		} catch (Exception e) {
			displayVersion = "";
		}
		
		// The family is read from the board again because it picks the version file below.
		DISPLAY_FAMILY = getDisplayFamily();
		
		String displayFilename = "display.txt";
		
		if (DISPLAY_FAMILY >= 2) {
			displayFilename = "displayV"+DISPLAY_FAMILY+".txt";
		}
		
		if (DISPLAY_TYPE == 2) {
			displayFilename = "displayV3.txt";
		}
		
		// Only a positive current version is compared. An empty or unparsable reply lets the
		// update go ahead, so a display that reports nothing is always reflashed.
		int curr = Utils.cleanVersion(displayVersion);
		
		if (curr > 0) {
			String latest = getDisplayVersion(displayFilename);
			int last = Utils.cleanVersion(latest);
			
			// An unreadable latest version stops the update without a message; an equal or newer
			// display stops with "already up to date".
			if (last < 0) {
				return false;
			}
			
			if (curr >= last) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.latest"), "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * avvia l'update del display.
	 * 
	 */
	private void serialUpdateDisplay() {
		// Display phase entry, run on UpdateManager's thread. It checks the board state, then
		// starts SerialDisplayUpdater. Every early return sets UPDATE_FINISHED_DISPLAY so
		// UpdateManager's wait loop ends.
		btnUpload.setEnabled(false);
		scanButton.setEnabled(false);
		menuItemRecoveryMotor.setEnabled(false);
		menuItemRecoveryDisplay.setEnabled(false);
		
		//disattivo eventuali operazioni di lettura
		stopPinger();
		
		currentStep++;
		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.display"));
		overallProgressBar.setValue(currentStep);
		
		try {
			// The display is reached only through the application firmware, so a board in BIOS
			// aborts with an error.
			if (ON_BIOS) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
				startPinger();
				btnUpload.setEnabled(true);
				scanButton.setEnabled(true);
				menuItemRecoveryMotor.setEnabled(true);
				menuItemRecoveryMotor.setSelected(false);
				menuItemRecoveryDisplay.setEnabled(true);
				UPDATE_FINISHED_WITH_ERROR = true;
				UPDATE_FINISHED_DISPLAY = true;
				return;
			}
		} catch (Exception e) {}
		
		try {
			DISPLAY_TYPE = getDisplayType();
		} catch (Exception e) {
			DISPLAY_TYPE = -1;
		}
		
		// No display (type below 1) ends the phase with a warning but without the error flag.
		if (DISPLAY_TYPE < 1) {
			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
			startPinger();
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			menuItemRecoveryMotor.setSelected(false);
			UPDATE_FINISHED_DISPLAY = true;
			return;
		}
		
		// Recovery writes the chosen family to the board and needs a reply with code 2 within 200
		// ms. A normal update checks instead that a newer version exists.
		if (menuItemRecoveryDisplay.isSelected()) {
			//in recovery scrivo la famiglia display scelta
			try {
				Serial.sendWriteVarString("displayFamily", ""+DISPLAY_FAMILY);
				
				DataPacket sp = Serial.getSerialResponse((byte)2, 200);
				
				if (sp == null) {
					JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.error"), "Warning", JOptionPane.WARNING_MESSAGE);
					startPinger();
					btnUpload.setEnabled(true);
					scanButton.setEnabled(true);
					menuItemRecoveryMotor.setEnabled(true);
					menuItemRecoveryDisplay.setEnabled(true);
					UPDATE_FINISHED_WITH_ERROR = true;
					UPDATE_FINISHED_DISPLAY = true;
					return;
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.error"), "Warning", JOptionPane.WARNING_MESSAGE);
				startPinger();
				btnUpload.setEnabled(true);
				scanButton.setEnabled(true);
				menuItemRecoveryMotor.setEnabled(true);
				menuItemRecoveryDisplay.setEnabled(true);
				UPDATE_FINISHED_WITH_ERROR = true;
				UPDATE_FINISHED_DISPLAY = true;
				return;
			}
		} else if (!checkDisplayVersion()) {
			UPDATE_FINISHED_DISPLAY = true;
			return;
		}
		
		try {
			// Families below 2 are not flashed with battery type 3; the phase ends with a warning
			// and no error flag. A failed battery read is ignored and the update proceeds.
			if (DISPLAY_FAMILY < 2) {
				int PoliniBattery = getPoliniBattery();
				
				if (PoliniBattery == 3) {
					JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.display.family.battery"), "Warning", JOptionPane.WARNING_MESSAGE);
					UPDATE_FINISHED_DISPLAY = true;
					return;
				}
			}
		} catch (Exception e) {}
		
		displayUpdateWorker = new SerialDisplayUpdater();
		displayUpdateWorker.execute();
	}

	/*classe update motore seriale e fasi update*/
	
	/**
	 * worker di update firmware motore via seriale.
	 * 
	 */
	public class SerialMotorUpdater extends SwingWorker<Void,Void> {
		/**
		 * ferma update ed esce con un errore
		 * 
		 * @param stopCause causa errore
		 */
		private void stopUpdate(String stopCause) {
			//errore, mostro errore a desktop
			try {
				// Shared failure exit: shows the cause, restores the controls, unticks motor
				// recovery, restarts the pinger and marks the motor phase finished with error. It
				// cancels this worker, so every caller returns right after it.
				lblMessage.setText(stopCause);
				
				Thread.sleep(100);
			} catch (InterruptedException e){}   
			
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			
			if(menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				configureSteps();
			}
			
			JOptionPane.showMessageDialog(null, stopCause, "Error", JOptionPane.ERROR_MESSAGE );
			SKIP_CHECK_VERSION = false;
			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_MOTOR = true;
			startPinger();
			
			cancel(true);
		}
		
		/**
		 * Flashing sequence: load image and rules, show the changelog, load parameters, find the
		 * board in BIOS and flash it, jump back to the application, wait for it to answer, then
		 * hand over to the parameter writer or start the normal update after a recovery.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(getClass().getName());
			
			InputStream parametersInput = null;
			
			// Keeps the pinger out of display and BLE checks while the board changes state.
			SKIP_CHECK_VERSION = true;
			
			btnUpload.setEnabled(false);
			scanButton.setEnabled(false);
			
			menuItemRecoveryMotor.setEnabled(false);
			menuItemRecoveryDisplay.setEnabled(false);
			
			//disattivo eventuali operazioni di lettura
			stopPinger();
			
			Thread.sleep(1000);
			
			//carico da stream locale firmware
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2"));
			overallProgressBar.setValue(currentStep);
			
			//carico firmware e regole
			try {
				InputStream binStream;
				InputStream rulesStream;
				String url;
				
				// Recovery reads from a per-board folder under RM; a normal update reads from the
				// folder for the board prefix and display type.
				if (menuItemRecoveryMotor.isSelected()) {
					url = "/bin/RM/"+BIOS_BOARD+"/rm_micro_XMC4400.bin";
					
				} else {
					//firmware standard
					url = "/bin/"+Loader.folder+"/"+BIOS_BOARD+"_"+DISPLAY_TYPE+"/micro_XMC4400.bin";
				}
				
				binStream = Utils.getInputStreamContent(url,Loader.offline);
				
				if (binStream == null) {
					throw new IOException("bin not found");
				}
				
				if (menuItemRecoveryMotor.isSelected()) {
					url = "/bin/RM/"+BIOS_BOARD+"/rules.properties";
				} else {
					url = "/bin/"+Loader.folder+"/"+BIOS_BOARD+"_"+DISPLAY_TYPE+"/rules.properties";
				}
				
				rulesStream = Utils.getInputStreamContent(url,Loader.offline);
				
				if (rulesStream == null) {
					throw new IOException("rules not found");
				}
				
				// MicroLoader validates the image; a checksum failure ends with wrong_checksum,
				// and a missing file or rules file ends with no_firmware.
				ml = new MicroLoader(binStream);
				ml.loadRules(rulesStream);
				
			} catch (IOException ioe) {
				stopUpdate(Loader.messageBundle.getString("loader.update.no_firmware"));
				return null;
			} catch (CheckSumException cse) {
				stopUpdate(Loader.messageBundle.getString("loader.update.wrong_checksum"));
				return null;
			}
			
			// The changelog name uses the default locale, so a default of it-IT gives
			// changelog_it_IT.txt because Locale.toString joins language and country with an
			// underscore; changelog.txt is the fallback.
			String changeLogName = "changelog_"+Locale.forLanguageTag(Locale.getDefault().toLanguageTag()) + ".txt";
			
			String contentUrl = null;
			String defaultUrl = null;
			
			if (menuItemRecoveryMotor.isSelected()) {
				contentUrl = "/bin/RM/"+BIOS_BOARD+"/CHANGELOG/"+changeLogName;
				defaultUrl = "/bin/RM/"+BIOS_BOARD+"/CHANGELOG/changelog.txt";
			} else {
				contentUrl = "/bin/"+Loader.folder+"/"+BIOS_BOARD+"_"+DISPLAY_TYPE+"/CHANGELOG/"+changeLogName;
				defaultUrl = "/bin/"+Loader.folder+"/"+BIOS_BOARD+"_"+DISPLAY_TYPE+"/CHANGELOG/changelog.txt";
			}
			
			changeLogForm.showContent(contentUrl,defaultUrl);
			
			String url = null;
			
			if (!menuItemRecoveryMotor.isSelected()) {
				//carico da stream locale configurazioni parametri
				currentStep++;
				lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3"));
				overallProgressBar.setValue(currentStep);
				
				// The parameter file name joins motor type and display type, so motor 0 with
				// display 1 gives parameters01.bin.
				url = "/bin/"+Loader.folder+"/"+BIOS_BOARD+"_"+DISPLAY_TYPE+"/parameters"+MOTOR_TYPE+DISPLAY_TYPE+".bin";
				parametersInput = Utils.getInputStreamContent(url,Loader.offline);
				
				if(parametersInput == null) {
					stopUpdate(Loader.messageBundle.getString("loader.update.file_not_found"));
					return null;
				}
			} else {
				boolean enableParameters = false;
				
				// In recovery only the board prefix listed in the switch has a recovery parameter
				// file; other boards are flashed without parameters.
				switch(BIOS_BOARD) {
					//solo MRC1 gestisce i parametri di recovery
					case "MRC1":
						enableParameters = true;
					break;
				}
				
				if (enableParameters) {
					currentStep++;
					lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3"));
					overallProgressBar.setValue(currentStep);
					
					url = "/bin/RM/"+BIOS_BOARD+"/recovery.bin";
					
					parametersInput = Utils.getInputStreamContent(url,Loader.offline);
					
					if(parametersInput == null) {
						stopUpdate(Loader.messageBundle.getString("loader.update.file_not_found"));
						return null;
					}
				}
			}
			
			//controllo seriale flash OTP
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4"));
			overallProgressBar.setValue(currentStep);
			
			//controllo board
			Header h = null;
			
			// Up to five attempts to read the board header; an exception counts as a failed
			// attempt.
			for (int checkRetry=0;checkRetry<5;checkRetry++) {
				try {
					h = ml.checkForHardware();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (h != null) {
					break;
				}
			}
			
			// Without a header the port is opened and closed once more before the error, so the
			// pinger restarted by stopUpdate begins from a closed port.
			if (h == null) {
				Serial.closeConnection();
				
				Thread.sleep(100);
				
				Serial.openConnection(lblSerialPort.getText(), 115200);
				
				Thread.sleep(500);
				
				Serial.closeConnection();
				
				Thread.sleep(100);
				
				stopUpdate(Loader.messageBundle.getString("loader.update.no_hardware"));
				return null;
			}
			
			if (menuItemRecoveryMotor.isSelected()) {
				uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_recovery"));
			} else {
				uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_firmware"));
			}
			
			// The descriptor for the board's micro version selects the image part to flash; none
			// means the image does not fit this board.
			MicroDescriptor md = ml.getMicroDescriptor(h.getMicroVersion());
			String msg = "";
			
			if (md==null) {
				stopUpdate(Loader.messageBundle.getString("loader.update.no_firmware"));
				return null;
			}
			
			//controllo se attuale firmware e' adeguato
			if (ml.checkRules(h)) {
				//aggiornamento firmware seriale
				uploadProgressBar.setValue(0);
				// The upload bar counts the serial data blocks of the descriptor, advanced through
				// printMessage.
				uploadProgressBar.setMaximum(md.getDataSerial().size());

				// Passes this worker so the loader can report progress; its returned text is the
				// outcome.
				msg = ml.serialUpdateFirmwareBios(md, this);
			} else {
				//flash del firmware con check a versione fallito
				msg = Loader.messageBundle.getString("loader.update.firmware_not_valid");
			}
			
			// Cleared so the wait below only reacts to a detection after the board restarts.
			firmwareDetected = false;
			
			uploadProgressBar.setValue(0);
			Thread.sleep(1000);
			
			// Success is recognized only by equality with the localized success text; any other
			// text, including firmware_not_valid from the rule check, fails.
			if (!msg.equals(Loader.messageBundle.getString("loader.update.success"))) {
				stopUpdate(msg);
				return null;
			}

			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5"));
			overallProgressBar.setValue(currentStep);

			// eseguo uscita da bios
			Serial.sendSetJumpFlag((byte)0x01);
			
			// Sets the jump flag and asks the BIOS to start the application, purging the port
			// after each command and waiting 500 ms.
			Serial.purge();

			Thread.sleep(500);

			Serial.sendJumpToApplication();

			Serial.purge();

			Thread.sleep(500);

			//disconnessione del controller porta seriale
			try {
				Serial.closeConnection();
				
				//attendo chiusura porta
				Thread.sleep(500);
			} catch (Exception e) {}
			
			startPinger();
			
			Thread.sleep(100);

			// Waits up to 300 × 100 ms = 30 s for the new pinger to read any firmware, then up to
			// 50 × 100 ms = 5 s for the string to start with an application prefix; either timeout
			// fails the update.
			firmwareRetry = 300;
			
			do {
				if (firmwareDetected) {
					int count = 50;
		            
					do {
						Thread.sleep(100);
						
						if (fwVer != null && (fwVer.startsWith("EP3") || fwVer.startsWith("RM"))) {
							break;
						}
						
						count--;
		          }while(count > 0);
					
					if(count <= 0) {
						stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
						return null;
					}
					
					//disattivo eventuali operazioni di lettura
					stopPinger();
					
					SKIP_CHECK_VERSION = false;
					
					
					// Normal update: two steps are counted at once and SerialDatabaseStringWriter
					// writes the parameters; that writer sets UPDATE_FINISHED_MOTOR.
					if (!menuItemRecoveryMotor.isSelected()) {
						currentStep++;
						currentStep++;
						
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6"));
						overallProgressBar.setValue(currentStep);
	
						uploadProgressBar.setValue(0);
						uploadProgressBar.setString(Loader.messageBundle.getString("loader.update.uploading_parameters"));
							
						databaseWorker = new SerialDatabaseStringWriter(parametersInput);
						databaseWorker.execute();
					} else {
						boolean enableParameters = false;
						
						switch(BIOS_BOARD) {
							//solo MRC1 gestisce i parametri di recovery
							case "MRC1":
								enableParameters = true;
							break;
						}
						
						//se board non supporta parametri rilancio l'update standard del motore
						if (enableParameters) {
							// Recovery with parameters writes the recovery file; after that the
							// writer runs the normal motor update itself.
							currentStep++;
							
							lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5"));
							overallProgressBar.setValue(currentStep);
		
							uploadProgressBar.setValue(0);
								
							databaseWorker = new SerialDatabaseStringWriter(parametersInput);
							databaseWorker.execute();
						} else {
							// Recovery without parameters briefly restores the controls, gives a
							// fresh pinger 2 s to read the board, and then starts the normal
							// update directly on this worker's thread.
							btnUpload.setEnabled(true);
							scanButton.setEnabled(true);
							menuItemRecoveryMotor.setEnabled(true);
							if(menuItemRecoveryMotor.isSelected()) {
								menuItemRecoveryMotor.setSelected(false);
								configureSteps();
							}
							menuItemRecoveryDisplay.setEnabled(true);
							
							Thread.sleep(25);
							
							startPinger();
							
							Thread.sleep(2000);
							
							btnUpload.setEnabled(false);
							scanButton.setEnabled(false);
							menuItemRecoveryMotor.setEnabled(false);
							menuItemRecoveryDisplay.setEnabled(false);
							
							serialMotorUpdate();
						}
					}
					
					return null;
				} else {
					Thread.sleep(100);
				}
	
				firmwareRetry--; 
			} while (firmwareRetry > 0);
			
			stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
			return null;
		}
		
		/**
		 * Writes the saved local database back to the board, then leaves BIOS and waits for the
		 * application the same way doInBackground does. worker.run executes the writer on this
		 * thread, so the jump commands follow the completed write.
		 */
		private void loadFileToDB() throws SerialPortException {
			//scarico informazioni su upload parametri
			lblCurrentStep.setText("Restore parametri");
			
			SwingWorker<Void,Void> worker = null;
			
			boolean newWriteMethod = true;

			//se database < 1.02 controllo il metodo di scrittura supportato
			if (Serial.getDatabaseVersion() < 1.02F) {
				// Database versions from 1.02 always use the string writer; older ones are asked
				// which write method they support.
				newWriteMethod = Serial.isNewWriteMethod();
			}
			
			if (newWriteMethod) {
				it.sirius.db.SerialDatabaseStringWriter w = new it.sirius.db.SerialDatabaseStringWriter(DATABASE_FILE.getAbsolutePath(),null,false);
				w.setProgressBar(uploadProgressBar);

				worker = w;
			} else {
				SerialDatabaseIndexWriter w = new SerialDatabaseIndexWriter(DATABASE_FILE.getAbsolutePath(),null,false);
				w.setProgressBar(uploadProgressBar);
				
				worker = w;
			}
				
			//eseguo update parametri da database locale
			worker.run();
			
			//connessione col controller porta seriale
			Serial.openConnection(lblSerialPort.getText(), 115200);
			
			// The port is reopened after the writer before the jump commands; an interrupt ends
			// the method after printing it.
			try {
				//eseguo uscita da bios
				Serial.sendSetJumpFlag((byte)0x01);
				
				Serial.purge();

				Thread.sleep(500);

				Serial.sendJumpToApplication();

				Serial.purge();

				Thread.sleep(500);

				//disconnessione del controller porta seriale
				try {
					Serial.closeConnection();
					
					//attendo chiusura porta
					Thread.sleep(500);
				} catch (Exception e) {}
				
				startPinger();
				
				Thread.sleep(100);

				firmwareRetry = 300;
				
				do {
					if (firmwareDetected) {
						int count = 50;
			            
						do {
							Thread.sleep(100);
							
							if (fwVer != null && (fwVer.startsWith("EP3") || fwVer.startsWith("RM"))) {
								break;
							}
							
							count--;
			          }while(count > 0);
						
						if(count <= 0) {
							stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
							return;
						}
						
						//disattivo eventuali operazioni di lettura
						stopPinger();
						
						return;
					} else {
						Thread.sleep(100);
					}
		
					firmwareRetry--; 
				} while (firmwareRetry > 0);
				
				stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * scrive valore progress bar.
		 * 
		 * @param value valore da assegnare alla progress bar
		 */
		public void printMessage(int value) {
			// Progress callback used by MicroLoader during the BIOS upload.
			uploadProgressBar.setValue(value);
		}
	}
	
	/**
	 * worker per la scrittura dei parametri su motore.
	 * 
	 */
	private class SerialDatabaseStringWriter extends SwingWorker<Void,Void> {
		/**
		 * Encrypted parameter stream; doInBackground closes and drops it once it is loaded.
		 */
		private InputStream parameters;
		
		/**
		 * ferma update ed esce con un errore
		 * 
		 * @param stopCause causa errore
		 */
		private void stopUpdate(String stopCause) {
			//errore, mostro errore a desktop
			lblMessage.setText(stopCause);
			
			// Same failure exit as the motor worker's, with a 1 s pause before the controls are
			// restored.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e){}
			
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				configureSteps();
			}
			
			JOptionPane.showMessageDialog(null, stopCause, "Error", JOptionPane.ERROR_MESSAGE );
			
			startPinger();
			
			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_MOTOR = true;
			
			cancel(true);
		}
		
		public SerialDatabaseStringWriter(InputStream parameters) {
			this.parameters = parameters;
		}
		
		/**
		 * Decrypts and checks the parameters, writes every value to the board, restores a saved
		 * odometer, then restarts the pinger. After a recovery it waits for the application and
		 * starts the normal motor update.
		 */
		@Override
		protected Void doInBackground() {
			Thread.currentThread().setName(getClass().getName());
			
			ValuesList vl = new ValuesList();
			String errorMessage = null;
			
			try {
				btnUpload.setEnabled(false);
				scanButton.setEnabled(false);
				menuItemRecoveryMotor.setEnabled(false);
				menuItemRecoveryDisplay.setEnabled(false);
				
				//carico parametri cifrati e verifico md5
				boolean md5 = vl.loadFromCryptedStream(parameters);
				
				// The stream is consumed once; loadFromCryptedStream returns false on an MD5
				// mismatch, which fails with the md5 message, while any exception fails with
				// error_file.
				parameters.close();
				parameters = null;
				
				if (!md5) {
					errorMessage = Loader.messageBundle.getString("loader.update.md5");
					
					stopUpdate(errorMessage);
					return null;
				}
			} catch (Exception ef) {
				if (errorMessage == null) {
					errorMessage = Loader.messageBundle.getString("loader.update.error_file");
				}
				
				stopUpdate(errorMessage);
				return null;
			}
			
			try {
				uploadProgressBar.setMinimum(0);
				// The maximum is size minus one because the bar shows the 0-based index; 120
				// values run from 0 to 119.
				uploadProgressBar.setMaximum(vl.getValuesSize()-1);
				
				// Sends sendOnDb(1) three times, 100 ms apart, before writing.
				for (int i=0;i<3;i++) {
					Serial.sendOnDb(1);
					
					Thread.sleep(100);
				}
				
				currentStep++;
				lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6"));
				
				//scrivo tutti i parametri
				for (int i=0;i<vl.getValuesSize();i++) {
					// A refused send aborts the upload. The reply with code 2 is awaited for up to
					// 200 ms and its absence is not treated as a failure; each value is followed
					// by a 10 ms pause.
					if (!Serial.sendWriteVarString(vl.getValueAt(i).getName(), vl.getValueAt(i).getValue())) {
						stopUpdate(Loader.messageBundle.getString("loader.update.file_upload_error"));
						return null;
					}
					
					Serial.getSerialResponse((byte)2, 200);
					
					uploadProgressBar.setValue(i);
					
					Thread.sleep(10);
				}
				
				//ripristino odometro salvato e azzero parziali
				if (odometer != null) {
					// Writes the saved odometer back and sets the six counters odo_pas_0 to
					// odo_pas_5 to 0.
					Serial.sendWriteVarString(odometer.getName(), odometer.getValue());
					Serial.getSerialResponse((byte)2, 200);
					
					Serial.sendWriteVarString("odo_pas_0[m]", "0");
					Serial.getSerialResponse((byte)2, 200);
					
					Serial.sendWriteVarString("odo_pas_1[m]", "0");
					Serial.getSerialResponse((byte)2, 200);
					
					Serial.sendWriteVarString("odo_pas_2[m]", "0");
					Serial.getSerialResponse((byte)2, 200);
					
					Serial.sendWriteVarString("odo_pas_3[m]", "0");
					Serial.getSerialResponse((byte)2, 200);
					
					Serial.sendWriteVarString("odo_pas_4[m]", "0");
					Serial.getSerialResponse((byte)2, 200);
					
					Serial.sendWriteVarString("odo_pas_5[m]", "0");
					Serial.getSerialResponse((byte)2, 200);
				}
				
				odometer = null;
				
				currentStep++;
				overallProgressBar.setValue(currentStep);
				lblCurrentStep.setText(Loader.messageBundle.getString("loader.update.upload_parameters_complete"));
				
				Thread.sleep(25);
				
				// Cleared together with ON_BIOS so the wait below only sees a fresh answer from
				// the new pinger.
				firmwareDetected = false;
				ON_BIOS = false;
				
				startPinger();
				
				Thread.sleep(100);
				
				// After a recovery: up to 30 s for firmware and 5 s for an application prefix,
				// then the recovery success dialog, and serialMotorUpdate applies the normal
				// firmware.
				if (menuItemRecoveryMotor.isSelected()) {
					firmwareRetry = 300;
					
					do {
						if (firmwareDetected) {
							int count;
							
							for (count = 50; count > 0; count--) {
								Thread.sleep(100);
								
								if (fwVer.startsWith("EP3") || fwVer.startsWith("RM")) {
									break;
								}
							}
							
							if (count <= 0) {
								stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
								return null;
							}
							
							JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.success.recovery"), "Update status", JOptionPane.INFORMATION_MESSAGE);
							
							btnUpload.setEnabled(false);
							scanButton.setEnabled(false);
							menuItemRecoveryMotor.setEnabled(false);
							menuItemRecoveryDisplay.setEnabled(false);
							menuItemRecoveryMotor.setSelected(false);
							
							configureSteps();
							
							//dopo il recovery eseguo l'update standard del motore
							serialMotorUpdate();
							
							return null;
						}
						
						Thread.sleep(100);
						
						firmwareRetry--;
					} while (firmwareRetry > 0);
					
					stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
					return null;
				}
				
				// The normal update ends here; the motor phase is finished without error.
				UPDATE_FINISHED_MOTOR = true;
				
				return null;
			} catch (Exception e) {
				// Any exception while writing ends with file_upload_error.
				stopUpdate(Loader.messageBundle.getString("loader.update.file_upload_error"));
			}
			
			return null;
		}
	}
	
	/*classe update display e fasi update*/
	
	/**
	 * worker di update firmware display via seriale.
	 * 
	 */
	public class SerialDisplayUpdater extends SwingWorker<Void,Void> {
		/**
		 * ferma update ed esce con un errore
		 * 
		 * @param errorMessage messaggio di errore.
		 */
		private void stopUpdate(String errorMessage) {
			//errore, mostro errore a desktop
			try {
				// Unlike the motor worker's exit, no dialog is shown; the cause appears only in
				// the message label.
				lblMessage.setText(errorMessage);
				Thread.sleep(100);
			} catch (InterruptedException e){}   
			
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				configureSteps();
			}
			
			startPinger();
			
			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_DISPLAY = true;
			
			cancel(true);
		}
		
		/**
		 * un'eccezione nel worker ferma l'update con un errore.
		 * 
		 */
		@Override
		protected void done() {
			// Exceptions thrown out of doInBackground arrive wrapped in ExecutionException and
			// become upload_error. The CancellationException after stopUpdate falls in the second
			// catch and is ignored, so a failure is not reported twice.
			try {
				get();
			} catch (ExecutionException e) {
				stopUpdate(Loader.messageBundle.getString("loader.display.upload_error"));
			} catch (Exception e) {}
		}
		
		/**
		 * Builds the packet list, shows the changelog, waits for battery readiness, reboots and
		 * erases the display flash, and sends the start packet. It then uploads every packet with
		 * a reply per frame and per packet, and finishes with EOT and the end command.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(getClass().getName());
			
			String url = null;
			String contentUrl = null;
			String defaultUrl = null;
			
			boolean isError = false;
			
			byte[] data;
			byte packetNumber;
			byte invertedPacketNumber;
			byte consoleCmd;
			int binSize = 0;
			int count;
			int page;
			int packetSize = 512;
			
			uploadProgressBar.setValue(0);
			
			//carico firmware
			ArrayList<DisplayPacket> packetList = new ArrayList<DisplayPacket>();
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.display"));
			overallProgressBar.setValue(currentStep);

			InputStream binStream = null;
			
			try {
				// The firmware file follows the same family and type rules as the version files,
				// with a .bin extension.
				String displayFilename = "display.bin";
				
				if (DISPLAY_FAMILY >= 2) {
					displayFilename = "displayV"+DISPLAY_FAMILY+".bin";
				}
				
				if (DISPLAY_TYPE == 2) {
					displayFilename = "displayV3.bin";
				}
				
				url = "/bin/"+Loader.folder+"/DisplayCD/"+displayFilename;
				
				binStream = Utils.getInputStreamContent(url,Loader.offline);
				
				if (binStream == null) {
					throw new IOException("bin not found");
				}
				
				//calcolo dimesioni file per impacchettamento
				binSize = binStream.available();
				
				// 512-byte buffer reused for every packet.
				data = new byte[packetSize];
				packetNumber = 0;
				
				// Reads 512 bytes per packet, pads a short one with zeros, and stops after the
				// first packet that is not full. Example: a 1300-byte file gives packets with 512,
				// 512 and 276 data bytes plus 236 zeros; a 1024-byte file gives two full packets
				// and a third of zeros only.
				do {
					count = 0;
					
					for (int i=0;i<data.length;i++) {
						try {
							int byteRead = binStream.read();
							
							if (byteRead == -1) {
								break;
							}
							
							data[i] = (byte)byteRead;
							
							//enumero bytes letti per determinare fine file
							count++;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					//se ho letto meno riempio di zeri
					if (count != data.length) {
						for (int i=count;i<data.length;i++) {
							data[i] = 0;
						}
					}
					
					//calcolo enumerazione e flip bit
					packetNumber++;
					
					if (packetNumber > 255) {
						packetNumber = (byte)(packetNumber - 256);
					}
					
					// The packet number starts at 1 and the complement is 255 minus it, so packet
					// 1 carries 254, stored as byte −2; both are bytes, so after 127 the number
					// continues at −128.
					invertedPacketNumber = (byte)(255 - packetNumber);
					
					// Every data packet uses console command 0x43, the same code its replies are
					// matched against in the upload loop.
					consoleCmd = (byte)0x43;
					
					packetList.add(new DisplayPacket(consoleCmd,Commands.createUploadRunPacket(data,packetNumber,invertedPacketNumber)));
					
				} while (packetSize == count);
			} catch(IOException ioe) {
				stopUpdate(Loader.messageBundle.getString("loader.display.no_firmware"));
				return null;
			}

			//carico changelog
			contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelog_"+Locale.forLanguageTag(Locale.getDefault().toLanguageTag())+".txt";
			// Changelog: changelogV3 for display type 2, changelogV plus the family for families
			// from 2 up, otherwise the plain name, each with a plain fallback.
			defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelog.txt";
			
			if (DISPLAY_TYPE == 2) {
				contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV3_"+Locale.forLanguageTag(Locale.getDefault().toLanguageTag())+".txt";
				defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV3.txt";
			} else if(DISPLAY_FAMILY >= 2) {
				contentUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV"+DISPLAY_FAMILY+"_"+Locale.forLanguageTag(Locale.getDefault().toLanguageTag())+".txt";
				defaultUrl = "/bin/"+Loader.folder+"/DisplayCD/CHANGELOG/changelogV"+DISPLAY_FAMILY+".txt";
			}
			
			changeLogForm.showContent(contentUrl,defaultUrl);
			
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.display"));
			overallProgressBar.setValue(currentStep);
			
			// For family 2 and up with battery type 3, gwBatteryReady is polled for up to 10 s.
			// While it reads 0, a dummy write is sent every 100 ms; any other value ends the wait.
			// Read or parse errors also count towards the 10 s.
			if (DISPLAY_FAMILY >= 2) {
				//con batteria tipo 3 attendo che la batteria sia pronta
				int PoliniBattery = getPoliniBattery();
				
				if (PoliniBattery == 3) {
					int waitTime = 0;
					
					while  (waitTime < 10000) {
						try {
							String tmp = getGwBatteryReady();
							
							int sm = Integer.parseInt(tmp);
							
							if (sm == 0) {
								Serial.sendWriteVarString("gwSendDummy", "1");
								
								Serial.getSerialResponse((byte)2, 200);
								
								waitTime += 100;
								
								Thread.sleep(100);
							} else {
								break;
							}
						} catch(Exception e) {
							waitTime += 100;
							
							Thread.sleep(100);
						}
					}
				}
			}
			
			// effettuo reboot di protezione
			Serial.sendDisplayReboot();
			
			//cancello flash display
			uploadProgressBar.setString(Loader.messageBundle.getString("loader.display.erase"));
			// Erase is tracked from replies with code 0x40; page −1 marks "no page reported yet".
			isError = false;
			boolean first = true;
			page = -1;
			count = 10;
			
			// Every reply within 2 s resets count to 10, so the loop ends only when a reply is
			// missing. The first reply sets the bar maximum to the page count; each later page
			// number plus one becomes the bar value. Example: first "5", then 0 to 4, ends with
			// page 5.
			while (--count >= 0) {
				DataPacket sp = Serial.getSerialResponse((byte)0x40, 2000);
				
				if (sp == null) {
					break;
				}
				
				count = 10;

				String res = new String(sp.data);
				
				res = res.trim();
				
				page = Integer.parseInt(res);
				
				if(first) {
					uploadProgressBar.setMaximum(page);
					
					first = false;
				} else {
					page++;
					uploadProgressBar.setValue(page);
				}
			}
			
			// Erase fails when the maximum is not positive or the last page stays below it; in the
			// example page 5 equals the maximum and passes.
			if (uploadProgressBar.getMaximum() <= 0 || page < uploadProgressBar.getMaximum()) {
				isError = true;
			}
			
			if (isError) {
				stopUpdate(Loader.messageBundle.getString("loader.display.erase_error"));
				return null;
			}
			
			Thread.sleep(300);

			currentStep++;
			
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.display"));
			overallProgressBar.setValue(currentStep);
			
			// step preparazione flash
			Serial.sendDisplayUpdateReady();
			
			// Ready step: a reply with code 0x41 within 15 s must read C.
			DataPacket sp = Serial.getSerialResponse((byte)0x41, 15000);
			if (sp == null) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_1"));
				return null;
			}
			
			String res = new String(sp.data);
			
			res = res.trim();
			
			if (!res.equals("C")) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_2"));
				return null;
			} 
			
			Thread.sleep(500);
			
			// The start packet carries the packet size and file size. Each of its frames must be
			// answered N, then replies 6 and C must follow under code 0x42.
			DisplayPacket dp = new DisplayPacket((byte)0x42,Commands.createUploadStartPacket(packetSize,binSize));
			
			if (!sendConsoleFrames(dp,(byte)0x42)) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_3"));
				return null;
			}
			
			if (!checkDisplayResponse((byte)0x42,"6")) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_4"));
				return null;
			}			
			
			if (!checkDisplayResponse((byte)0x42,"C")) {
				stopUpdate(Loader.messageBundle.getString("loader.display.prepare_error_5"));
				return null;
			}
			
			Thread.sleep(100);
			
			//invio pacchetti firmware
			uploadProgressBar.setMaximum(packetList.size());
			uploadProgressBar.setValue(0);
			
			currentStep++;
			
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.display"));
			overallProgressBar.setValue(currentStep);
			
			// For each packet the buffer indices are cleared, its frames sent and answered N, and
			// then reply 6 is required; the bar counts packets.
			for (int i=0;i<packetList.size();i++) {
				//azzero indici buffer seriale
				Serial.rxIn = 0;
				Serial.rxOut = 0;
				
				if (!sendConsoleFrames(packetList.get(i),(byte)0x43)) {
					stopUpdate(Loader.messageBundle.getString("loader.display.upload_error"));
					return null;
				}
				
				if (!checkDisplayResponse((byte)0x43,"6")) {
					//flash failed. check run procedure
					stopUpdate(Loader.messageBundle.getString("loader.display.upload_error"));
					return null;
				}
				
				uploadProgressBar.setValue(i+1);
			}
			
			//azzero indici buffer seriale
			Serial.rxIn = 0;
			Serial.rxOut = 0;
			
			//comando EOT
			Serial.sendDisplayUpdateEOT();
			
			// After EOT the end command must be answered END under code 0x46 within 20 s.
			currentStep++;
			
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6.display"));
			overallProgressBar.setValue(currentStep);
			
			//azzero indici buffer seriale
			Serial.rxIn = 0;
			Serial.rxOut = 0;
			
			//comando riavvio display
			Serial.sendDisplayUpdateEnd();
			
			if (!checkDisplayResponse((byte)0x46,"END")) {
				stopUpdate(Loader.messageBundle.getString("loader.display.restart_error"));
				return null;
			}
			
			Thread.sleep(100);

			//attivo thread ping
			startPinger();
			
			// Success: the pinger is back and the display phase is finished without error.
			UPDATE_FINISHED_DISPLAY = true;
			
			return null;
		}
	}
	
	/**
	 * Sends the frames of one packet in order; each frame must be answered N under the given code
	 * within 2 s. A missing reply returns false directly, and a wrong reply throws and is caught,
	 * so both give false.
	 */
	private boolean sendConsoleFrames(DisplayPacket dp, byte cmd) {
		try {
			DataPacket sp;
			
			for (int j=0;j<dp.getFrameNumber();j++) {
				//invio frame
				Serial.writeBytes(dp.getFrame(j));
				
				//ascolto seriale per check risposta fw update
				sp = Serial.getSerialResponse(cmd, 2000);

				if (sp == null) {
					return false;
				}
				
				String r = new String(sp.data).trim();
				
				if (!r.equals("N")) {
					throw new Exception ("ERRORE RICEZIONE");
				}
			}
			
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Waits up to 20 s for one reply under the code and compares its trimmed text with the
	 * expected value; a timeout, mismatch or exception gives false.
	 */
	private boolean checkDisplayResponse(byte cmd, String value) {
		try {
			DataPacket sp = Serial.getSerialResponse(cmd, 20000);
			
			if (sp == null) {
				return false;
			}
			
			String response = new String(sp.data).trim();
			
			if (response.equals(value)) {
				return true;
			}
			
			return false;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * avvia l'update dell'app del modulo BLE.
	 * 
	 */
	private void serialUpdateBle() {
		// BLE app phase entry: closes the changelog window, rejects a board in BIOS and needs a
		// display type of 1 or more before starting SerialBleAppUpdater. The BIOS case sets only
		// the error flag, which is enough for UpdateManager's wait loop to stop.
		changeLogForm.dispose();
		
		btnUpload.setEnabled(false);
		scanButton.setEnabled(false);
		menuItemRecoveryMotor.setEnabled(false);
		menuItemRecoveryDisplay.setEnabled(false);
		
		//disattivo eventuali operazioni di lettura
		stopPinger();
		
		currentStep++;
		lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.ble"));
		overallProgressBar.setValue(currentStep);
		
		try {
			if (ON_BIOS) {
				JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.update.turn_on_bike"), "Warning", JOptionPane.WARNING_MESSAGE);
				startPinger();
				btnUpload.setEnabled(true);
				scanButton.setEnabled(true);
				menuItemRecoveryMotor.setEnabled(true);
				menuItemRecoveryMotor.setSelected(false);
				menuItemRecoveryDisplay.setEnabled(true);
				UPDATE_FINISHED_WITH_ERROR = true;
				return;
			}
		} catch (Exception e) {}
		
		try {
			DISPLAY_TYPE = getDisplayType();
		} catch (Exception e) {
			DISPLAY_TYPE = -1;
		}
		
		// No display ends the app phase with a warning but without the error flag.
		if (DISPLAY_TYPE < 1) {
			JOptionPane.showMessageDialog(this, Loader.messageBundle.getString("loader.ble.no_update"), "Warning", JOptionPane.WARNING_MESSAGE);
			startPinger();
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			menuItemRecoveryMotor.setSelected(false);
			UPDATE_FINISHED_BLE_APP = true;
			return;
		}
		
		stopPinger();
		
		bleAppUpdateWorker = new SerialBleAppUpdater();
		bleAppUpdateWorker.execute();
	}
	
	/**
	 * avvia l'update del core del modulo BLE.
	 * 
	 */
	private void serialUpdateBleCore() {
		// BLE core phase entry; the worker does its own pinger handling, so nothing is checked
		// here.
		changeLogForm.dispose();
		
		bleCoreUpdateWorker = new SerialBleCoreUpdater();
		bleCoreUpdateWorker.execute();
	}
	
	/**
	 * worker per l'upgrade dell'app-fw del modulo BLE
	 */
	public class SerialBleAppUpdater extends SwingWorker<Void,Void> {
		/**
		 * ferma update ed esce con un errore
		 * 
		 * @param stopCause causa errore
		 */
		private void stopUpdate(String stopCause) {
			//errore, mostro errore a desktop
			try {
				lblMessage.setText(stopCause);
				
				Thread.sleep(100);
			} catch (InterruptedException e){}   
			
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				
				configureSteps();
			}
			
			// The restart hint is appended to every BLE app failure message.
			JOptionPane.showMessageDialog(null, stopCause+ Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE );
			
			startPinger();
			
			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_BLE_APP = true;
			
			cancel(true);
		}
		
		/**
		 * Loads the app image, turns it into hex lines, switches the board to pass USB through to
		 * the Bluetooth module, reconnects, then erases, writes and closes the autorun file with
		 * AT commands.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(getClass().getName());
			
			uploadProgressBar.setValue(0);
			
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble"));
			overallProgressBar.setValue(currentStep);
			
			//carico firmware
			InputStream binStream = null;
			
			try {
				// App image file ble.uwc from the BLE folder of the update source.
				String remoteUrl = "/bin/"+Loader.folder+"/Ble/" + "ble.uwc";
				binStream = Utils.getInputStreamContent(remoteUrl,Loader.offline);
				
				if (binStream == null) {
					throw new IOException("bin not found");
				}
			} catch (IOException ioe) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.no_firmware"));
				return null;
			}
			
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble"));
			overallProgressBar.setValue(currentStep);
			
			//preparo set comandi per invio (file in esadecimale diviso in righe)
			String lines[] = null;
			
			try {
				int value;
				StringBuilder sb = new StringBuilder();
				
				// Each byte becomes two lowercase hex digits, so 0x0A gives "0a"; a 1000-byte file
				// gives 2000 characters, cut by Utils.splitString into 100-character pieces for
				// the file-write command.
				do {
					value = binStream.read();
					
					if (value == -1) {
						break;
					}
					
					String hex = String.format("%02x", value & 0xFF);
					
					sb.append(hex);
				} while (true);
				
				lines = Utils.splitString(sb.toString(),100);
			} catch (Exception e) {
				stopUpdate(Loader.messageBundle.getString("loader.ble.error_prepare"));
				return null;
			}
			
			// The maximum is the line count plus two for the file open and close commands; 20
			// lines give 22.
			uploadProgressBar.setMaximum(lines.length+2);
			
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble"));
			overallProgressBar.setValue(currentStep);

			try {
				//disattivo eventuali operazioni di lettura
				stopPinger();
				
				// Gives the stopped pinger 500 ms before the mode switch.
				Thread.sleep(500);
				
				//predispongo riavvio in ble
				if (!Serial.sendWriteVarString("mode_BT", "1")) {
					// Both writes must be accepted: the first prepares the restart into Bluetooth
					// mode, the second passes USB through to the module; the number appended to
					// the error shows which step failed.
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 1");
					return null;
				}
				
				//attivo trough usb verso ble
				if (!Serial.sendWriteVarString("USB_Trough_BT", "1")) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 2");
					return null;
				}
				
				// The port is closed and 5 s allowed for the board to restart before reconnecting.
				Thread.sleep(100);
				
				//disconnessione del controller porta seriale
				try {
					Serial.closeConnection();
				} catch (Exception e2) {}
				
				//riconnessione 5 secondi dopo
				Thread.sleep(5000);
				
				//attendo ri-connessione
				int serialCount = 0;
				
				// Up to 11 checks one second apart: an open port runs the AT sequence and breaks,
				// otherwise a reopen is tried. serialCount runs 0 to 10, so exhausting the checks
				// leaves 11 and gives error 3, while a break leaves 10 or less.
				do {
					if (Serial.isOpened()) {
						Thread.sleep(200);
						
						//tento invio comandi
						if (!Serial.sendBleCommand("at\r\n")) {
							// Sequence: "at" to check the link, "at&f *" to erase, "at+fow" to
							// open the autorun file, "at+fwrh" per hex line and "at+fcl" to close.
							// Any refused command aborts with its own message.
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 4");
							return null;
						}
						
						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble"));
						overallProgressBar.setValue(currentStep);
						
						//preparo cancellazione file precedente
						if (!Serial.sendBleCommand("at&f *\r\n")) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_erase"));
							return null;
						}
						
						//send file
						currentStep++;
						lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_6.ble"));
						overallProgressBar.setValue(currentStep);
						
						//send file
						uploadProgressBar.setString(Loader.messageBundle.getString("loader.ble_progress"));
						int status = 0;
						
						//comando apertura file
						if (!Serial.sendBleCommand("at+fow \"$autorun$\"\r\n")) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_open"));
							return null;
						}
						
						// The bar advances once for the open, once per line and once for the
						// close.
						status++;
						uploadProgressBar.setValue(status);
						
						//comando upload
						for (int i=0;i<lines.length;i++) {
				    		if (!Serial.sendBleCommand("at+fwrh \"" + lines[i] + "\"\r\n")) { 
				    			stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_upload"));
				    			return null;
				    		}
				    		
				    		status++;
							uploadProgressBar.setValue(status);
						}
						
						if (!Serial.sendBleCommand("at+fcl\r\n")) {
							stopUpdate(Loader.messageBundle.getString("loader.ble.error_upload_close"));
							return null;
						}
						
						status++;
						uploadProgressBar.setValue(status);
						
						break;
					}
					//attendo ri-connessione porta seriale
					Thread.sleep(1000);
					
					try {
						Serial.openConnection(lblSerialPort.getText(), 115200);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} while (++serialCount <= 10);
				
				if (serialCount > 10) {
					stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") + " 3");
					return null;
				}
			} catch(Exception e) {
				// Any exception in the sequence ends with error 5.
				stopUpdate(Loader.messageBundle.getString("loader.ble.error_connection") +" 5");
				return null;
			}
			
			// The app phase finishes without error; UpdateManager then waits for the board to
			// restart.
			Thread.sleep(100);
			UPDATE_FINISHED_BLE_APP = true;
			return null;
		}
	}
	
	/**
	 * worker per l'upgrade del core del modulo BLE
	 */
	public class SerialBleCoreUpdater extends SwingWorker<Void,Void> {
		/**
		 * ferma update ed esce con un errore
		 * 
		 * @param stopCause causa errore
		 */
		private void stopUpdate(String stopCause) {
			//errore, mostro errore a desktop
			try {
				lblMessage.setText(stopCause);
				
				Thread.sleep(100);
			} catch (InterruptedException e){}   
			
			btnUpload.setEnabled(true);
			scanButton.setEnabled(true);
			
			menuItemRecoveryMotor.setEnabled(true);
			menuItemRecoveryDisplay.setEnabled(true);
			
			if (menuItemRecoveryMotor.isSelected()) {
				menuItemRecoveryMotor.setSelected(false);
				
				configureSteps();
			}
			
			JOptionPane.showMessageDialog(null, stopCause+ Loader.messageBundle.getString("loader.ble.restart"), "Error", JOptionPane.ERROR_MESSAGE );
			
			startPinger();
			
			UPDATE_FINISHED_WITH_ERROR = true;
			UPDATE_FINISHED_BLE_CORE = true;
			
			cancel(true);
		}
		
		/**
		 * Copies an updater program and the core image into a new temporary directory, switches
		 * the board into Bluetooth pass-through, runs the program through cmd.exe, deletes the
		 * files, then waits for the board to restart and answer again.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(getClass().getName());
			
			Path tempDirectory = Files.createTempDirectory("Acme");
			
			File directory = tempDirectory.toFile();
			
			if (!directory.exists()){
			    directory.mkdirs();
			}

			String exeFilename = "bleCoreUpdater.exe";
			String binFilename = "bleCore.uwf";
			
			String localBaseUrl = directory.getAbsolutePath();
			
			// Forward slashes and a trailing slash make plain concatenation with file names give
			// valid paths.
			localBaseUrl = localBaseUrl.replace( "\\", "/" );
			
			if( !localBaseUrl.endsWith( "/" ) ) {
				localBaseUrl += "/";
			}
			
			String remoteBaseUrl = "/bin/" + Loader.folder + "/Ble/";
			
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_1.ble.core"));
			overallProgressBar.setValue(currentStep);
		
			InputStream prg = Utils.getInputStreamContent(remoteBaseUrl + exeFilename,Loader.offline);
            File targetExeFile = new File(localBaseUrl + exeFilename);
            // Files.copy with REPLACE_EXISTING writes the downloaded program into the temporary
            // directory.
            Files.copy(prg, targetExeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            prg.close();
            prg = null;

            currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_2.ble.core"));
			overallProgressBar.setValue(currentStep);

            InputStream bin = Utils.getInputStreamContent(remoteBaseUrl + binFilename,Loader.offline);
            File targetBinFile = new File(localBaseUrl + binFilename);
            Files.copy(bin, targetBinFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            bin.close();
            bin = null;
			
            currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_3.ble.core"));
			overallProgressBar.setValue(currentStep);
			
			stopPinger();
			
			Thread.sleep(500);
			
			//abilito modulo bluetooth
			Serial.sendWriteVarString("cd.btEnabled", "1");
			// Three writes without result checks: enable the module, restart into Bluetooth mode,
			// pass USB through; the pauses give the board time to apply each one.
			Thread.sleep(1500);

			//predispongo riavvio in ble per upgrade firmware bin
			Serial.sendWriteVarString("mode_BT", "1");
			Thread.sleep(100);
			
			//attivo trough usb per eventuale upgrade firmware bin
			Serial.sendWriteVarString("USB_Trough_BT", "1");
			Thread.sleep(100);
			
			// The tool expects the port number only, so "COM7" becomes "7"; names without that
			// prefix are passed unchanged.
			String com = lblSerialPort.getText().toUpperCase();
			
			if (com.startsWith("COM")) {
				com = com.substring(3);
			}
			
			// Absolute form of the temporary directory, joined with backslashes for the command
			// line.
			Path currentRelativePath = Paths.get(localBaseUrl);
			String s = currentRelativePath.toAbsolutePath().toString();
			
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_4.ble.core"));
			overallProgressBar.setValue(currentStep);

			
			// Waits 5 s for the board to switch mode before the tool opens the port.
			Thread.sleep(5000);
			
			//eseguo programma di aggiornamento del core
			int r = Utils.executeProcessWindows(new String[]{"cmd.exe","/c", s + "\\" + exeFilename, "TGT=BL65X", "UWF=" + s + "\\" + binFilename, "COM="+com,"ACCEPT", "AUTOMODE","AUTOEXIT"});
			
			// The image, the program and the directory are deleted whether or not the tool
			// succeeded; File.delete on the directory succeeds only once it is empty.
			File f = new File(s + "\\" + binFilename);
			f.delete();
			
			f = new File(s + "\\" + exeFilename);
			f.delete();
			
			f = new File(s + "\\");
			f.delete();
			
			// A non-zero exit code from the tool is shown as the error.
			if (r != 0) {
				stopUpdate("ERROR CODE = " + r + "\n");
			
				return null;
			}
			
			Thread.sleep(500);
			
			currentStep++;
			lblCurrentStep.setText(Loader.messageBundle.getString("loader.step_5.ble.core"));
			overallProgressBar.setValue(currentStep);
			
			stopPinger();
			
			Thread.sleep(5000);
			
			Thread.sleep(500);

			// Blocks for the 40-second restart wait, then closes the port so the new pinger
			// reopens it.
			waitRestart();
			
			Thread.sleep(1000);
			
			//disconnessione del controller porta seriale
			try {
				Serial.closeConnection();
			} catch (Exception e2) {}
			
			firmwareDetected = false;
			
			startPinger();
			
			// Up to 60 × 1 s for the pinger to read firmware after the restart; a timeout fails
			// the core phase.
			firmwareRetry = 60;
			
			do {
				if (firmwareDetected) {
					UPDATE_FINISHED_BLE_CORE = true;
					
					return null;
				}
	
				Thread.sleep(1000);
	
				firmwareRetry--;
			} while (firmwareRetry > 0);
			
			stopUpdate(Loader.messageBundle.getString("loader.update.bike"));
			return null;
		}
	}
	
	/**
	 * attesa riavvio board.
	 * 
	 */
	private void waitRestart() {
		// Blocks the calling thread for 40 s with a yellow bar. Every 2 s the bar shows the time
		// elapsed before the sleep, so values run about 0, 2000, …, 38000 and never reach the
		// 40000 maximum; afterwards the bar is restored and emptied.
		long timeStart = System.currentTimeMillis();
		int MILLIS_TIMEOUT = 40000;
		
		setWaitingUploadBar();
		
		uploadProgressBar.setMaximum(MILLIS_TIMEOUT);
		uploadProgressBar.setValue(0);
		uploadProgressBar.setMinimum(0);
		
		System.out.print("waiting restart board");
		
		long timeNow;
		
		while (timeStart + MILLIS_TIMEOUT > (timeNow = System.currentTimeMillis())) {
			try { 
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			
			System.out.print(".");
			
			uploadProgressBar.setValue((int)(timeNow-timeStart));
		}
		
		System.out.println();
		
		try { 
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		
		setDefaultUploadBar();
		
		uploadProgressBar.setMaximum(MILLIS_TIMEOUT);
		uploadProgressBar.setValue(0);
	}
	

	/**
	 * imposta progress bar durante stand by in fase di update.
	 * 
	 */
	private void setWaitingUploadBar() {
		// Installs a BasicProgressBarUI whose text is black over both filled and empty parts, so
		// it stays readable on the yellow fill.
		uploadProgressBar.setString(Loader.messageBundle.getString("loader.step_5.ble.core"));
		uploadProgressBar.setUI(new BasicProgressBarUI() {
			@Override
			protected Color getSelectionBackground() { return Color.black; }
			
			@Override
			protected Color getSelectionForeground() { return Color.black; }
		});
		
		uploadProgressBar.setStringPainted(true);
		uploadProgressBar.setForeground(Color.yellow);
	}

	/**
	 * ripristina la progress bar di upload allo stato di default.
	 * 
	 */
	private void setDefaultUploadBar() {
		// Restores the text and colour; the UI installed by setWaitingUploadBar stays in place.
		uploadProgressBar.setString("");
		uploadProgressBar.setStringPainted(false);
		uploadProgressBar.setForeground(new Color(0, 202, 231));
	}

	/**
	 * Legge la variabile PoliniBattery presente sulla scheda MRC.
	 *
	 * @return tipo batteria, -1 se non letto
	 * @throws Exception eccezione in percorso lettura
	 */
	private int getPoliniBattery() throws Exception {
		// Empty reply gives −1; a non-numeric reply throws NumberFormatException to the caller.
		String s = getVarString("PoliniBattery");
		
		if (s.isEmpty())  {
			return -1;
		}
		
		return Integer.parseInt(s);		
	}

	/**
	 * Manufacturer name of the battery with the given index, as read by getVarString.
	 */
	private String getBatteryMfrName(int batteryNumber) throws Exception {
		return getVarString("battery_mfr_name_"+batteryNumber);		
	}

	/**
	 * Any failure, including an empty reply that cannot be parsed, gives −1.
	 */
	private int getDisplayFamily() {
		int displayFamily = -1;

		try {
			String s = getVarString("displayFamily");
			return Integer.parseInt(s);
		}
		catch(Exception e) {
			displayFamily = -1;
		}

		return displayFamily;
	}

	/**
	 * True only when the manufacturer name of battery 0 contains the checked name, compared in
	 * upper case; any read error gives false.
	 */
	private boolean isBatteryUartGreenway500wh() {
		try {
			String batteryMfrName = getBatteryMfrName(0);
			if (!batteryMfrName.toUpperCase().contains("GREENWAY"))
				return false;
			return true;
		}
		catch(Exception e) {}

		return false;
	}
	
	/**
	 * crea file temporaneo locale che conterra' la copia del database caricato su motore.
	 * 
	 * @return file locale temporaneo per database
	 */
	private File getDatabaseFile() {
		// Creates the file in the system temporary directory; if that fails, a fixed path on drive
		// C with a random number from 0 to 999 is used instead, which is not created here.
		File tmpFile = null;
		
		try {
			tmpFile = File.createTempFile("acme_motor_database_", ".txt");
		} catch (IOException e) {
			tmpFile = new File("C:/acme_motor_database_" + (int)(Math.random() * 1000) + ".txt");
		}
		
		return tmpFile;
	}
	
	/**
	 * crea il titolo che comparira' in alto a sinistra del desktop.
	 * 
	 * @return titolo finestra
	 */
	private String createTitle() {
		// The folder name is added unless it is FW, and OFFLINE in offline mode; folder BETA
		// offline gives the base title followed by " BETA OFFLINE" and the bracketed tool version.
		String title = "Acme Updater";
		
		if (!Loader.folder.equals("FW")) {
			title = title+" "+Loader.folder;
		}
		
		if (Loader.offline) {
			title = title+" OFFLINE";
		}
		
		title = title+" [6.05.09]";
		
		return title;
	}
	
	/**
	 * estrae la versione di windows al quale si e' connessi.
	 * 
	 * @return versione windows (8 o 10), 0 se non windows, -1 se non supportata.
	 */
	private int getWindowsVersion() {
		//controllo se windows
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			// os.version is parsed as a float and compared exactly: "6.2" and "6.3" give 8, "10.0"
			// gives 10, and a value such as "6.1" gives −1.
			float version = Float.parseFloat(System.getProperty("os.version"));
			
			if (version == 6.2f || version == 6.3f) {
				return 8;
			} else if (version == 10.0f) {
				return 10;
			}
			
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * leggere versione firmware motore.
	 * 
	 * @return versione firmware motore
	 * @throws Exception eccezione in percorso lettura
	 */
	private String getFWVersion() throws Exception {
		// Raw firmware string; the pinger tells application from BIOS by its prefix.
		return getVarString("FWVer");
	}
	
	/**
	 * legge il tipo di motore.
	 * 
	 * @return tipo motore
	 * @throws Exception eccezione in percorso lettura
	 */
	private int getMotorType() throws Exception {
		// Empty reply gives −1; a non-numeric reply throws NumberFormatException.
		String s = getVarString("motorType");
		
		if (s.isEmpty())  {
			return -1;
		}
		
		return Integer.parseInt(s);
	}
	
	/**
	 * legge una varstring dai var_string del motore.
	 * 
	 * @param varName nome variabile da leggere
	 * 
	 * @return valore della variabile, stringa vuota se nessuna risposta
	 * @throws Exception eccezione in percorso lettura
	 */
	private String getVarString(String varName) throws Exception {
		// Request and reply helper. A failed send closes the port and throws, so the next pinger
		// cycle reopens it. The reply with code 22 is awaited for 200 ms, then every occurrence of
		// the name is removed and the rest trimmed and upper-cased, so "displayFw 1.02.03" gives
		// "1.02.03". No reply gives "".
		if (!Serial.sendReadVarString(varName)) {
			Serial.closeConnection();
			
			throw new Exception("failed to send read var string: "+varName);
		}
		
		DataPacket sp = Serial.getSerialResponse((byte)22, 200);
		if (sp != null) {
			String tmp = new String(sp.data);
			tmp = tmp.replace(varName, "").trim().toUpperCase();
			
			return tmp;
		}
		
		return "";
	}
	
	/**
	 * leggere tipo di display connesso.
	 * 
	 * @return tipo display
	 * @throws Exception eccezione in percorso lettura
	 */
	private int getDisplayType() throws Exception {
		// Empty reply gives −1, which callers treat as no display.
		String s = getVarString("PoliniDisplay");
		
		if (s.isEmpty())  {
			return -1;
		}
		
		return Integer.parseInt(s);
	}
	
	/**
	 * leggere versione firmware display.
	 * 
	 * @return versione firmware display
	 * @throws Exception eccezione in percorso lettura
	 */
	private String getSerialDisplayVersion() throws Exception {
		return getVarString("displayFw");
	}
	
	/**
	 * leggere HW di scheda.
	 * 
	 * @return versione HW
	 * @throws Exception eccezione in percorso lettura
	 */
	private String getHWVersion() throws Exception {
		return getVarString("HWVer");
	}
	
	/**
	 * ottenere se il modulo bluetooth e' abilitato o meno.
	 * 
	 * @return se e' collegato un bluetooth
	 * @throws Exception eccezione in percorso lettura
	 */
	private int getCdBtEnabled() throws Exception {
		// An empty reply is not special-cased here, so it throws NumberFormatException; in the
		// pinger that abandons the cycle.
		return Integer.parseInt(getVarString("cd.btEnabled"));
	}
	
	/**
	 * legge la versione del modulo bluetooth.
	 * 
	 * @return versione modulo bluetooth
	 * @throws Exception eccezione in percorso lettura
	 */
	private String getBtVersion() throws Exception {
		return getVarString("btVersion");
	}
	
	/**
	 * legge la versione del firmware dell'app del modulo bluetooth.
	 * 
	 * @return versione app modulo bluetooth
	 * @throws Exception eccezione in percorso lettura
	 */
	private String getBtFwVersion() throws Exception {
		return getVarString("btFwVer");
	}
	
	/**
	 * restituisce il valore del contatore odometro della ruota.
	 * 
	 * @return valore odometro
	 * @throws Exception eccezione in percorso lettura
	 */
	private String getOdometerM() throws Exception {
		return getVarString("odometer[m]");
	}

	/**
	 * restituisce lo stato di pronto della batteria.
	 *
	 * @return stato batteria
	 * @throws Exception eccezione in percorso lettura
	 */
	private String getGwBatteryReady() throws Exception {
		return getVarString("gwBatteryReady");
	}

	/**
	 * gestisce l'upgrade di display, motore e modulo BLE.
	 *
	 */
	public class UpdateManager extends SwingWorker<Void,Void> {
		/**
		 * Runs a full update on its own thread. It stops the pinger, chooses the components from
		 * the flags or the recovery selection, and sums the overall steps. It then runs each phase
		 * and waits for its completion flag, then reconnects and reports the result.
		 */
		@Override
		protected Void doInBackground() throws Exception {
			Thread.currentThread().setName(getClass().getName());
			
			// Raised first, so any pinger started by a phase only publishes firmware state.
			ON_UPDATE = true;
			UPDATE_FINISHED_WITH_ERROR = false;
			
			//disattivo eventuali operazioni di lettura
			stopPinger();
			
			menuItemRecoveryDisplay.setEnabled(false);
			menuItemRecoveryMotor.setEnabled(false);
			menuItemRecoveryBle.setEnabled(false);
			
			btnUpload.setEnabled(false);
			scanButton.setEnabled(false);
			
			lblCurrentStep.setText("");
			currentStep = 0;
			
			overallProgressBar.setValue(0);
			uploadProgressBar.setValue(0);
			
			// Total steps: 1, plus 6 each for display, motor and BLE app, plus 5 for BLE core;
			// motor recovery adds a second 6 for the motor. Examples: motor and display give 13,
			// motor recovery gives 13, BLE recovery gives 12.
			int totalSteps = 1;
			
			// A recovery selection overrides the flags set by the pinger; motor recovery applies
			// only while ON_BIOS is true.
			if (menuItemRecoveryDisplay.isSelected()) {
				ON_RECOVERY = true;
				
				UPDATE_MOTOR = false;
				UPDATE_DISPLAY = true;
				UPDATE_BLE_CORE = false;
				UPDATE_BLE_APP = false;
			}
			
			if (ON_BIOS && menuItemRecoveryMotor.isSelected()) {
				ON_RECOVERY = true;
				
				UPDATE_MOTOR = true;
				UPDATE_DISPLAY = false;
				UPDATE_BLE_CORE = false;
				UPDATE_BLE_APP = false;
				
				totalSteps = totalSteps + 6;
			}
			
			if(menuItemRecoveryBle.isSelected()) {
				ON_RECOVERY = true;
				
				UPDATE_MOTOR = false;
				UPDATE_DISPLAY = false;
				UPDATE_BLE_CORE = true;
				UPDATE_BLE_APP = true;
			}
			
			// Skipped phases start as finished, so their flags never hold a wait loop.
			UPDATE_FINISHED_DISPLAY = !UPDATE_DISPLAY;
			UPDATE_FINISHED_MOTOR = !UPDATE_MOTOR;
			
			UPDATE_FINISHED_BLE_CORE = !UPDATE_BLE_CORE;
			UPDATE_FINISHED_BLE_APP = !UPDATE_BLE_APP;
			
			if (UPDATE_DISPLAY) {
				totalSteps = totalSteps + 6;
			}
			
			if (UPDATE_MOTOR) {
				totalSteps = totalSteps + 6;
			}
			
			//5 step per ble core
			if (UPDATE_BLE_CORE) {
				totalSteps = totalSteps + 5;
			}
			
			//6 step per ble app
			if(UPDATE_BLE_APP) {
				totalSteps = totalSteps + 6;
			}
			
			//comando inizio upgrade
			Serial.sendWriteVarString("isInUpdate", "1");
			
			//attendo 2 secondi
			Thread.sleep(2000);
			
			// Write isInUpdate 1, then wait 2 s before the maximum is set and the first phase
			// starts; isInUpdate 2 is written at the end.
			overallProgressBar.setMaximum(totalSteps);
			
			// The display phase needs a reply with code 2 to the enableDisplayCloudDrive write;
			// without it the phase fails without starting the worker.
			if (UPDATE_DISPLAY) {
				//display
				Serial.sendWriteVarString("enableDisplayCloudDrive", "1");
				
				DataPacket dp = Serial.getSerialResponse((byte)2, 200);
				
				if (dp == null) {
					UPDATE_FINISHED_WITH_ERROR = true;
					UPDATE_FINISHED_DISPLAY = true;
				} else {
					serialUpdateDisplay();
				}

				//attendo fine update
				boolean blink = false;
				
				// Every 500 ms the status icon is toggled, and in recovery the banner colour too.
				// The error flag clears ON_UPDATE, restarts the pinger and leaves the loop.
				while (!UPDATE_FINISHED_DISPLAY) {
					if (UPDATE_FINISHED_WITH_ERROR) {
						ON_UPDATE = false;
						
						startPinger();
						
						break;
					}

					Thread.sleep(500);
					
					if (blink) {
						lblDisplayStatus.setIcon(uploadIcon);
					} else {
						lblDisplayStatus.setIcon(null);
					}
					
					blink = !blink;
					
					//se recovery faccio lampeggiare l'etichetta
					if (ON_RECOVERY) {
						lblRecovery.setVisible(true);
						
						if (blink) {
							lblRecovery.setForeground(Color.WHITE);
						} else {
							lblRecovery.setForeground(Color.BLACK);
						}
					}
				}
				
				// Final display icon; on success the local cell copies the online version.
				if (UPDATE_FINISHED_WITH_ERROR) {
					lblDisplayStatus.setIcon(failIcon);
				} else {
					lblDisplayStatus.setIcon(passIcon);
					lblDisplayLocal.setText(lblDisplayOnline.getText());
				}
				
				//disattivo ping su display e qualsiasi altro rtx
				stopPinger();
				
				// The pinger is stopped and 10 s pass before the next phase.
				Thread.sleep(10000);				
			}
			
			// serialMotorUpdate runs on this thread and includes the BIOS wait, so the loop below
			// starts only after the worker is launched or the phase has failed.
			if (UPDATE_MOTOR) {
				//motore
				serialMotorUpdate();
				
				//attendo fine update
				boolean blink = false;
				
				while (!UPDATE_FINISHED_MOTOR) {
					if (UPDATE_FINISHED_WITH_ERROR) {
						ON_UPDATE = false;
						
						startPinger();
						
						break;
					}
					
					Thread.sleep(500);
					
					if (blink) {
						lblMotorStatus.setIcon(uploadIcon);
					} else {
						lblMotorStatus.setIcon(null);
					}
					
					blink = !blink;
					
					//se recovery faccio lampeggiare l'etichetta
					if (ON_RECOVERY) {
						lblRecovery.setVisible(true);
						
						if (blink) {
							lblRecovery.setForeground(Color.WHITE);
						} else {
							lblRecovery.setForeground(Color.BLACK);
						}
					}
				}
				
				if (UPDATE_FINISHED_WITH_ERROR) {
					lblMotorStatus.setIcon(failIcon);
				} else {
					// A successful motor phase also marks the display row passed.
					lblMotorStatus.setIcon(passIcon);
					lblMotorLocal.setText(lblMotorOnline.getText());
					
					lblDisplayStatus.setIcon(passIcon);
					lblDisplayLocal.setText(lblDisplayOnline.getText());
				}			
			}
			
			// BLE core phase; on success every earlier row is marked passed as well.
			if (UPDATE_BLE_CORE)  {
				//ble core
				serialUpdateBleCore();
				
				//attendo fine update
				boolean blink = false;
				
				while (!UPDATE_FINISHED_BLE_CORE) {
					if (UPDATE_FINISHED_WITH_ERROR) {
						ON_UPDATE = false;
						
						startPinger();
						
						break;
					}
					
					Thread.sleep(500);
					
					if (blink) {
						lblBleCoreStatus.setIcon(uploadIcon);
					} else {
						lblBleCoreStatus.setIcon(null);
					}
					
					blink = !blink;
					
					//se recovery faccio lampeggiare l'etichetta
					if (ON_RECOVERY) {
						lblRecovery.setVisible(true);
						
						if (blink) {
							lblRecovery.setForeground(Color.WHITE);
						} else {
							lblRecovery.setForeground(Color.BLACK);
						}
					}
				}
				
				if (UPDATE_FINISHED_WITH_ERROR) {
					lblBleCoreStatus.setIcon(failIcon);
				} else {
					lblDisplayStatus.setIcon(passIcon);
					lblDisplayLocal.setText(lblDisplayOnline.getText());
					
					lblMotorStatus.setIcon(passIcon);
					lblMotorLocal.setText(lblMotorOnline.getText());
					
					lblBleCoreStatus.setIcon(passIcon);
					lblBleCoreLocal.setText(lblBleCoreOnline.getText());
				}
			}
			
			// BLE app phase; it ends with the 40-second restart wait whatever the result.
			if (UPDATE_BLE_APP) {
				//ble app
				serialUpdateBle();
				
				//attendo fine update
				boolean blink = false;
				
				while (!UPDATE_FINISHED_BLE_APP) {
					if (UPDATE_FINISHED_WITH_ERROR) {
						ON_UPDATE = false;
						
						startPinger();
						
						break;
					}
					
					Thread.sleep(500);
					
					if (blink) {
						lblBleAppStatus.setIcon(uploadIcon);
					} else {
						lblBleAppStatus.setIcon(null);
					}
					
					blink = !blink;
					
					//se recovery faccio lampeggiare l'etichetta
					if (ON_RECOVERY) {
						lblRecovery.setVisible(true);
						
						if (blink) {
							lblRecovery.setForeground(Color.WHITE);
						} else {
							lblRecovery.setForeground(Color.BLACK);
						}
					}
				}
				
				if (UPDATE_FINISHED_WITH_ERROR) {
					lblBleAppStatus.setIcon(failIcon);
				} else {
					lblMotorStatus.setIcon(passIcon);
					lblMotorLocal.setText(lblMotorOnline.getText());
					
					lblDisplayStatus.setIcon(passIcon);
					lblDisplayLocal.setText(lblDisplayOnline.getText());
					
					lblBleCoreStatus.setIcon(passIcon);
					lblBleCoreLocal.setText(lblBleCoreOnline.getText());
					
					lblBleAppStatus.setIcon(passIcon);
					lblBleAppLocal.setText(lblBleAppOnline.getText());
				}
				
				waitRestart();
			}
			
			//disattivo ping su motore
			stopPinger();
			
			// The port is closed and reopened by the label's name, with 1 s pauses, so the end
			// marker goes over a fresh connection.
			Thread.sleep(1000);
			
			//disconnessione del controller porta seriale
			try {
				Serial.closeConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}

			Thread.sleep(1000);
			
			//connessione col controller porta seriale
			try {
				Serial.openConnection(lblSerialPort.getText(), 115200);
			} catch (SerialPortException e) {
				e.printStackTrace();
			}

        	// The bar is filled regardless of the outcome; the dialog below uses the error flag to
        	// tell success from failure.
        	overallProgressBar.setValue(totalSteps);
        	
        	//comando fine update
        	Serial.sendWriteVarString("isInUpdate", "2");
        	
			if (UPDATE_FINISHED_WITH_ERROR) {
				JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.error.finish"),"Update status", JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(null, Loader.messageBundle.getString("loader.update.success.finish"),"Update status", JOptionPane.INFORMATION_MESSAGE);
			}

			return null;
		}
		
		/**
		 * scarica i parametri dal motore e li salva su file locale.
		 * 
		 * @throws IOException	eccezione in scrittura tabella
		 */
		private void loadDBToFile() throws IOException {
			//scarico informazioni su  download parametri da motore
			lblCurrentStep.setText("Salvataggio parametri");
			
			// Advances the overall bar by one step before reading the whole database from the
			// motor.
			overallProgressBar.setValue(overallProgressBar.getValue()+1);
			
			//scarico da motore
			uploadProgressBar.setMaximum(1700);
			
			// Uses 1700 as the bar maximum for the read; a null database returns without writing
			// the file.
			Database db = Serial.getDatabase(uploadProgressBar);
			if (db == null) {
				return;
			}
			
			//salvo database su file
			db.saveToFile(DATABASE_FILE.getAbsolutePath());
		}
	}
}
