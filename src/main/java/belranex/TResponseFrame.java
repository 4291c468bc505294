/*
 * Runs a Swing voting client: the user picks channel A, B or C, a background thread listens for
 * UDP broadcasts on port 3100 plus the channel index, and the first sender heard becomes the
 * server whose text fills the read-only comments box. The first accepted broadcast also carries an
 * RSA public key, which is rebuilt from its modulus and exponent bytes. Submit opens a TCP
 * connection to the same server on 3100 plus the channel and writes key=value lines, with
 * passcode, user id and host name as RSA-encrypted hex. It then reads the reply and shows it in a
 * dialog. The listener and the submit code share serverAddress, publicKey and the submit button's
 * enabled state. The volatile terminatingListener flag is the handshake used to stop the thread
 * before another port is bound. Nickname, passcode, channel and window position persist through
 * java.util.prefs between runs.
 */
package belranex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import sun.security.util.HexDumpEncoder;

/** クライアントのフレーム */
public class TResponseFrame extends javax.swing.JFrame {

    /**
     * Upper bound on the message field, applied after tabs and line breaks are rewritten, so each
     * "<br>" counts as four characters toward it.
     */
    private static final int MAXCHARS = 140;
    /**
     * Base UDP port; the socket actually bound is this plus channelNumber, giving 3100, 3101 or
     * 3102 for channels A, B and C.
     */
    private static final int PORT_BROADCAST = 3100;
    /**
     * Base TCP port for submissions, offset by channelNumber in the same way as the broadcast
     * port.
     */
    private static final int PORT_SUBMISSION = 3100;
    /**
     * Size of the receive buffer; DatagramSocket drops any bytes of a longer datagram beyond this.
     */
    private static final int BROADCAST_MESSAGE_LENGTH = 1024;
    /**
     * Key size in bits, used only to derive the plaintext limit in encryptShortMessage: 512 / 8 -
     * 12 = 52 bytes.
     */
    private static final int RSA_KEY_LENGTH = 512;
    /**
     * Count of consecutive receive timeouts tolerated before a known server is forgotten; with the
     * 1000 ms timeout that is roughly 20 seconds without a broadcast.
     */
    private static final int LISTENER_MAX_RETRY_COUNT = 20;
    /**
     * Receive timeout, which also bounds how long the listener goes without re-checking
     * terminatingListener.
     */
    private static final int LISTENER_TIMEOUT_MS = 1000;
	
    // サーバーのアドレス
    private final Object SERVER_ADDRESS_LOCK;
    /**
     * Null until the listener accepts a broadcast. It is reset to null when the retry count runs
     * out and when a submission hits an IOException, so the next broadcast is adopted again.
     */
    private InetAddress serverAddress; // サーバーが送ってくるUDPにアドレスが載っている

    // リスナースレッドとそのソケット
    private DatagramSocket listenerSocket = null;
    /**
     * Set to true to ask the listener to close its socket and exit. The thread sets it back to
     * false once it has done so, and forceToTerminateListener waits for that reset.
     */
    private volatile boolean terminatingListener = false; // ソケットのレシーブ (receive) を終了させるための状態
    /**
     * Null when no listener runs; the thread itself clears this field on exit, which lets
     * startListener create a new one.
     */
    ListenerThread listener;
    
    // 投票の為の情報
    private int channelNumber; // チャンネル番号(0, 1, 2)(科目)
    /**
     * Loaded by restorePreferences; submitFeedback reads the text fields directly instead of this
     * field.
     */
    public String passcodeForFeedback; // パスコード
    /**
     * Loaded by restorePreferences alongside the passcode; submission also takes the nickname from
     * the text field.
     */
    public String nicknameForFeedback; // ニックネーム
    
    // RSAキー
    public RSAPublicKey publicKey; // サーバーからもらうパブリック・キー

    // ユーザ設定の保存場所
    private Preferences prefs;

    // フレームの画面部品
    private JRadioButton channelARadioButton, channelBRadioButton, channelCRadioButton;
    /**
     * Keeps exactly one of the A/B/C buttons selected; each button's action handler sets
     * channelNumber.
     */
    private ButtonGroup channelButtonGroup;
    private JLabel instructionLabel;
    private JTextArea messageTextArea;
    private JLabel nicknameLabel;
    private JRadioButton choice1RadioButton;
    private JRadioButton choice2RadioButton;
    private JRadioButton choice3RadioButton;
    private JRadioButton choice4RadioButton;
    private JRadioButton choice5RadioButton;
    private JRadioButton choice6RadioButton;
    private JRadioButton choice7RadioButton;
    private JRadioButton choice8RadioButton;
    private JRadioButton choice9RadioButton;
    private JRadioButton choice0RadioButton;
    /**
     * Holds the ten choice buttons; selectedNumber derives the submitted digit from the selected
     * button's mnemonic.
     */
    private ButtonGroup numberButtonGroup;
    /**
     * Shows the text of the most recent accepted broadcast; the user cannot edit it.
     */
    private JTextArea commentsTextArea;
    private JButton submitButton;
    private JTextField nicknameTextField;
    private JLabel choiceLabel;
    private JLabel channelLabel;
    private JPanel channelPanel;
    private JPanel choicePanel;
    private JButton quitButton;
    private JTextField passcodeTextField;
    private JLabel passcodeLabel;
    private JLabel messageLabel;
    private JButton webButton;

    /**
     * Creates new form TResponseFrame
     */
    public TResponseFrame() {
        // Must come before restorePreferences, which writes into the text fields and radio buttons
        // created here.
        initComponents();
        
        setResizable(false);

        // Stays disabled until a listener socket is bound or a broadcast is accepted, both of
        // which enable it.
        submitButton.setEnabled(false);

        // サーバーアドレスのロック
        SERVER_ADDRESS_LOCK = new Object();
        
        // ユーザ設定を読み込む
        prefs = Preferences.userNodeForPackage(this.getClass());
        // Selecting a radio button with setSelected fires no ActionEvent, so restoring the channel
        // here starts no listener.
        restorePreferences();

        try {
            // The icon path is relative to this class's package; an IOException only prints a
            // message and the frame keeps the default icon.
            Image img = ImageIO.read(getClass().getResource("images/tres-icon.png"));
            this.setIconImage(img);
        } catch (IOException ex) {
            System.err.println("icon not found");
        }

        // Closing is routed through the window listener so that preferences are saved before exit,
        // instead of Swing disposing the frame directly.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); 
        
        this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // The handler ignores its event argument, so null is passed.
                    quitButtonActionPerformed(null);
                }
            });
        
        // パラメータの初期化
        serverAddress = null;
        // Both start unknown; the listener fills them from the first broadcast it accepts.
        publicKey = null;
    }

    // FORM EDITORで配置されたものはFree Codesとして残す（修正しない）。
    // Generated Codeは消してはイカン！！
    private void initComponents() {

        numberButtonGroup = new ButtonGroup();
        channelButtonGroup = new ButtonGroup();
        submitButton = new JButton();
        quitButton = new JButton();
        nicknameTextField = new JTextField();
        nicknameLabel = new JLabel();
        messageLabel = new JLabel();
        choicePanel = new JPanel();
        choice1RadioButton = new JRadioButton();
        choice2RadioButton = new JRadioButton();
        choice3RadioButton = new JRadioButton();
        choice4RadioButton = new JRadioButton();
        choice5RadioButton = new JRadioButton();
        choice6RadioButton = new JRadioButton();
        choice7RadioButton = new JRadioButton();
        choice8RadioButton = new JRadioButton();
        choice9RadioButton = new JRadioButton();
        choice0RadioButton = new JRadioButton();
        choiceLabel = new JLabel();
        passcodeLabel = new JLabel();
        messageTextArea = new JTextArea();
        passcodeTextField = new JTextField();
        channelLabel = new JLabel();
        channelPanel = new JPanel();
        channelCRadioButton = new JRadioButton();
        channelBRadioButton = new JRadioButton();
        channelARadioButton = new JRadioButton();
        commentsTextArea = new JTextArea();
        instructionLabel = new JLabel();
        webButton = new JButton();

        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle("TurtleResponder");

        // Every visible label and dialog string is looked up in this bundle by key, so the window
        // text follows the default locale.
        ResourceBundle bundle = ResourceBundle.getBundle("belranex/TRBandle");
        submitButton.setText(bundle.getString("SUBMIT"));
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                submitButtonActionPerformed(evt);
            }
        });

        quitButton.setText(bundle.getString("QUIT"));
        quitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                quitButtonActionPerformed(evt);
            }
        });
        
        // Placeholder only; restorePreferences overwrites it with the saved nickname or "UNNAMED".
        nicknameTextField.setText("nickname");

        nicknameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        nicknameLabel.setText(bundle.getString("NICKNAME"));

        messageLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        messageLabel.setText(bundle.getString("MESSAGE"));

        choicePanel.setBorder(BorderFactory.createTitledBorder(""));

        // The mnemonic of each choice button doubles as its value: selectedNumber subtracts '0'
        // from it, so changing a mnemonic changes the submitted choice.
        numberButtonGroup.add(choice1RadioButton);
        choice1RadioButton.setFont(new Font("Lucida Grande", Font.BOLD, 16));
        choice1RadioButton.setMnemonic('1');
        choice1RadioButton.setText("1/YES");

        numberButtonGroup.add(choice2RadioButton);
        choice2RadioButton.setFont(new Font("Lucida Grande", Font.BOLD, 16));
        choice2RadioButton.setMnemonic('2');
        choice2RadioButton.setText("2/NO");

        numberButtonGroup.add(choice3RadioButton);
        choice3RadioButton.setFont(new Font("Lucida Grande", Font.BOLD, 16)); 
        choice3RadioButton.setMnemonic('3');
        choice3RadioButton.setText("3");

        numberButtonGroup.add(choice4RadioButton);
        choice4RadioButton.setFont(new Font("Lucida Grande", Font.BOLD, 16));
        choice4RadioButton.setMnemonic('4');
        choice4RadioButton.setText("4");

        numberButtonGroup.add(choice5RadioButton);
        choice5RadioButton.setFont(new Font("Lucida Grande", Font.BOLD, 16));
        choice5RadioButton.setMnemonic('5');
        choice5RadioButton.setText("5");

        numberButtonGroup.add(choice6RadioButton);
        choice6RadioButton.setFont(new Font("Lucida Grande", Font.BOLD, 16));
        choice6RadioButton.setMnemonic('6');
        choice6RadioButton.setText("6");

        numberButtonGroup.add(choice7RadioButton);
        choice7RadioButton.setFont(new Font("Lucida Grande", Font.BOLD, 16));
        choice7RadioButton.setMnemonic('7');
        choice7RadioButton.setText("7");

        numberButtonGroup.add(choice8RadioButton);
        choice8RadioButton.setFont(new Font("Lucida Grande", Font.BOLD, 16));
        choice8RadioButton.setMnemonic('8');
        choice8RadioButton.setText("8");

        numberButtonGroup.add(choice9RadioButton);
        choice9RadioButton.setFont(new Font("Lucida Grande", Font.BOLD, 16));
        choice9RadioButton.setMnemonic('9');
        choice9RadioButton.setText("9");

        numberButtonGroup.add(choice0RadioButton);
        choice0RadioButton.setFont(new Font("Lucida Grande", Font.BOLD, 16));
        choice0RadioButton.setMnemonic('0');
        // Preselecting 0 means the group always has a selection, so selectedNumber never sees a
        // null model.
        choice0RadioButton.setSelected(true);
        choice0RadioButton.setText("0/?");

        GroupLayout choicePanelLayout = new GroupLayout(choicePanel);
        choicePanel.setLayout(choicePanelLayout);
        // The horizontal groups pair the buttons in columns (1/6, 2/7, 3/8, 4/9, 5/0), and the
        // vertical groups lay them out as rows 1–5 over 6–0.
        choicePanelLayout.setHorizontalGroup(
            choicePanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, choicePanelLayout.createSequentialGroup()
                .add(23, 23, 23)
                .add(choicePanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(choice1RadioButton)
                    .add(choice6RadioButton))
                .add(choicePanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(choicePanelLayout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(choice7RadioButton))
                    .add(GroupLayout.TRAILING, choicePanelLayout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(choice2RadioButton)))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(choicePanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(choicePanelLayout.createSequentialGroup()
                        .add(choice8RadioButton)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(choice9RadioButton))
                    .add(choicePanelLayout.createSequentialGroup()
                        .add(choice3RadioButton)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(choice4RadioButton)))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(choicePanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(choice5RadioButton)
                    .add(choice0RadioButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Forces all ten choice buttons to the same width so the two rows line up.
        choicePanelLayout.linkSize(new Component[] {choice1RadioButton, choice0RadioButton, choice2RadioButton, choice3RadioButton, choice4RadioButton, choice5RadioButton, choice6RadioButton, choice7RadioButton, choice8RadioButton, choice9RadioButton}, GroupLayout.HORIZONTAL);

        choicePanelLayout.setVerticalGroup(
            choicePanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(choicePanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(choicePanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(choice1RadioButton)
                    .add(choice2RadioButton)
                    .add(choice3RadioButton)
                    .add(choice4RadioButton)
                    .add(choice5RadioButton))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(choicePanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(choice6RadioButton)
                    .add(choice7RadioButton)
                    .add(choice8RadioButton)
                    .add(choice9RadioButton)
                    .add(choice0RadioButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        choiceLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        choiceLabel.setText(bundle.getString("CHOICE"));

        passcodeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        passcodeLabel.setText(bundle.getString("PASSCODE"));

        messageTextArea.setColumns(20);
        messageTextArea.setLineWrap(true);
        messageTextArea.setRows(5);
	messageTextArea.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        // Placeholder only; restorePreferences replaces it with the saved passcode.
        passcodeTextField.setText("0000");

        channelLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        channelLabel.setText(bundle.getString("CHANNEL"));

        channelPanel.setBorder(BorderFactory.createEtchedBorder());

        channelButtonGroup.add(channelCRadioButton);
        channelCRadioButton.setText("C");
        // Each channel button's handler sets channelNumber and then rebinds the listener on the
        // matching port.
        channelCRadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                channelCRadioButtonActionPerformed(evt);
            }
        });

        channelButtonGroup.add(channelBRadioButton);
        channelBRadioButton.setText("B");
        channelBRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                channelBRadioButtonActionPerformed(evt);
            }
        });

        channelButtonGroup.add(channelARadioButton);
        // Matches the initial channelNumber of 0; restorePreferences may move the selection to B
        // or C.
        channelARadioButton.setSelected(true);
        channelARadioButton.setText("A");
        channelARadioButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                channelARadioButtonActionPerformed(evt);
            }
        });

        GroupLayout channelPanelLayout = new GroupLayout(channelPanel);
        channelPanel.setLayout(channelPanelLayout);
        channelPanelLayout.setHorizontalGroup(
            channelPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, channelPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(channelARadioButton)
                .add(18, 18, 18)
                .add(channelBRadioButton)
                .add(18, 18, 18)
                .add(channelCRadioButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        channelPanelLayout.linkSize(new Component[] {channelARadioButton, channelBRadioButton, channelCRadioButton}, GroupLayout.HORIZONTAL);

        channelPanelLayout.setVerticalGroup(
            channelPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, channelPanelLayout.createSequentialGroup()
                .addContainerGap(11, Short.MAX_VALUE)
                .add(channelPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(channelCRadioButton)
                    .add(channelBRadioButton)
                    .add(channelARadioButton))
                .addContainerGap())
        );

        commentsTextArea.setEditable(false);
        // The background is taken from the look and feel's panel colour so the read-only area
        // looks like a label rather than an input.
        commentsTextArea.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        commentsTextArea.setColumns(20);
        commentsTextArea.setLineWrap(true);
        commentsTextArea.setRows(5);
        commentsTextArea.setBorder(BorderFactory.createEtchedBorder());

        instructionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        instructionLabel.setText(bundle.getString("INSTRUCTION"));
        
        // Uses an absolute resource path, unlike the relative one used for the window icon.
        webButton.setIcon(new ImageIcon(getClass().getResource("/belranex/images/globe.png")));
        webButton.setBorderPainted(false);
        webButton.setContentAreaFilled(false);
        webButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
	        webButtonActionPerformed(evt);
	    }
	});

        // Labels sit in a left column and inputs in a right column; buttons form the bottom row
        // with the globe button pushed left by a flexible gap.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(channelLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, choiceLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, instructionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(nicknameLabel, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(0, 0, Short.MAX_VALUE)
                        .add(messageLabel, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE))
                )
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(layout.createSequentialGroup()
		        .add(webButton, GroupLayout.PREFERRED_SIZE, 56, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE) 
		        .add(quitButton, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE)
                        .add(18, 18, 18)
                        .add(submitButton, GroupLayout.PREFERRED_SIZE, 109, GroupLayout.PREFERRED_SIZE))
                    .add(layout.createSequentialGroup()
                        .add(2, 2, 2)
                        .add(layout.createParallelGroup(GroupLayout.TRAILING, false)
                            .add(layout.createSequentialGroup()
                                .add(channelPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(passcodeLabel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(passcodeTextField, GroupLayout.PREFERRED_SIZE, 119, GroupLayout.PREFERRED_SIZE))
                            .add(GroupLayout.LEADING, commentsTextArea)
                            .add(GroupLayout.LEADING, messageTextArea)
                            .add(GroupLayout.LEADING, nicknameTextField, GroupLayout.PREFERRED_SIZE, 142, GroupLayout.PREFERRED_SIZE)
                            .add(GroupLayout.LEADING, choicePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    )
                )
                .add(0, 11, Short.MAX_VALUE))
        );
        // group2, group3は "|"、group1は"-"で読み、照らし合わせれば理解できる。
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(16, 16, 16)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(passcodeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(passcodeLabel)))
                     .add(layout.createSequentialGroup()
                        .add(22, 22, 22)
                        .add(channelLabel))
                     .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(channelPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                )
                .add(18, 18, 18)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(commentsTextArea, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                    .add(instructionLabel, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED, 17, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(nicknameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(nicknameLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(messageTextArea, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                    .add(messageLabel))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(choicePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(choiceLabel))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(submitButton)
                    .add(quitButton)
                    .add(webButton, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)) 
                .addContainerGap(17, Short.MAX_VALUE))
        );

        // Sizes the frame to the layout's preferred sizes; setResizable(false) in the constructor
        // then fixes that size.
        pack();
    }

    /**
     * Preferences are written before sending, so the entered values persist even when the
     * submission fails.
     */
    private void submitButtonActionPerformed(ActionEvent evt) {
        saveNicknamePasscodeAndChannel(nicknameTextField.getText().trim(),
	                               passcodeTextField.getText().trim(),
	                               channelNumber);
	submitFeedback();
    }
	
	/**
	 * System.exit ends the process whether or not the listener has seen the terminating flag, so
	 * its socket cleanup may not run.
	 */
	private void quitButtonActionPerformed(ActionEvent evt) {
	    terminatingListener = true;
        saveNicknamePasscodeAndChannel(nicknameTextField.getText().trim(),
	                               passcodeTextField.getText().trim(),
	                               channelNumber);
	    System.exit(0);
	}
	
    /**
     * channelNumber must be set before restartListener, because openListenerSocket binds 3100 +
     * channelNumber; choosing A binds 3100.
     */
    private void channelARadioButtonActionPerformed(ActionEvent evt) {
        channelNumber = 0;
        restartListener();
     } 

    /**
     * Choosing B binds port 3101 through restartListener.
     */
    private void channelBRadioButtonActionPerformed(ActionEvent evt) {
        channelNumber = 1;
        restartListener();
    }

    /**
     * Choosing C binds port 3102 through restartListener.
     */
    private void channelCRadioButtonActionPerformed(ActionEvent evt) {
        channelNumber = 2;
        restartListener();
      }

    /**
     * Opens the server's page in the system browser. Without a known server it only warns. When
     * Desktop is unsupported or browse throws, it shows the URL in a dialog instead.
     */
    private void webButtonActionPerformed(ActionEvent evt) {
        if ( null == serverAddress ) {
            JOptionPane.showMessageDialog(
                    this,
                    java.util.ResourceBundle.getBundle(
		               "belranex/TRBandle").getString("CANNOT FIND SERVER"),
		               "WARNING",
		               JOptionPane.WARNING_MESSAGE);
	   	    return;
		}
        String url = "http://" + serverAddress.getHostAddress() + ":3080/index.html";
        if(java.awt.Desktop.isDesktopSupported()) {
            try {
                java.awt.Desktop.getDesktop().browse(new URI(url));
                return;
            }  catch (java.io.IOException | UnsupportedOperationException e) {
            } catch(URISyntaxException ex) {
            }
        }
        // ブラウザーを開けなかったときは、ページのアドレスを知らせる
        JOptionPane.showMessageDialog(this, url,
                java.util.ResourceBundle.getBundle("belranex/TRBandle").getString("WARNING"),
                JOptionPane.WARNING_MESSAGE);
    }
     
    /**
     * Starts a thread only when none is registered and no stop is pending; otherwise the call does
     * nothing. It needs listenerSocket to be bound first, because the thread reads it without
     * checking.
     */
    public void startListener() {
        if ( null != this.listener || this.terminatingListener ) return;
        this.terminatingListener = false;
        this.listener = new ListenerThread();
        this.listener.start();
        try {
            // Pauses the caller briefly after starting the thread; an interrupt just ends the
            // pause early.
            Thread.sleep(50);
        } catch (InterruptedException ex) {
        }

    }
	
	// listenerSocketのreceiveメソッドをハングアップから積極的に解放する手段を持っていないので、
	// 立ち上がっているスレッドにソケットを解放させるように仕向けて、自身が終了する手続きとして
	// いる
    private void restartListener() {
        // Submit stays disabled while switching channels and is re-enabled only if the new port
        // was bound.
        this.submitButton.setEnabled(false);
        // The old thread must close its socket before the new one is opened, because the thread's
        // exit path is what closes listenerSocket.
        this.forceToTerminateListener();
        if (this.openListenerSocket()) {
            this.startListener();
           submitButton.setEnabled( true );
        }
    }
	
	// リスナースレッドが動いていれば、それを確実に休止させる。
    private void forceToTerminateListener() {
        // Blocks the caller, which is the event thread when a channel button is clicked, until the
        // listener clears the flag. The listener checks the flag after each receive timeout (up to
        // 1000 ms) and each 1000 ms sleep, so this can take about two seconds. If the thread is
        // dead, the call returns at once.
        if ( null != listener && listener.isAlive() ) {
            this.terminatingListener = true;
            while (terminatingListener) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Binds a UDP socket on 3100 + channelNumber. On failure it warns, disables submit and returns
     * false, leaving listenerSocket unchanged.
     */
    public boolean openListenerSocket() {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(PORT_BROADCAST + channelNumber);
        } catch (SocketException ex) {
            JOptionPane.showMessageDialog(
                this,
                java.util.ResourceBundle.getBundle(
		                 "belranex/TRBandle").getString("PORT IS ALREADY IN USE"),
			    "WARNING",
			    JOptionPane.WARNING_MESSAGE);
			
           submitButton.setEnabled( false );
	       return false;
        }
        // Only assigned after a successful bind, so the field never holds a socket that failed to
        // open.
        this.listenerSocket = socket;
        return true;
    }

	// 各種の保存された値を呼び出す。
    public void restorePreferences() {
        // Missing keys fall back to the defaults given here; the nickname defaults to "UNNAMED".
        this.passcodeForFeedback = prefs.get("PASSCODE", "");
        this.passcodeTextField.setText(this.passcodeForFeedback.trim());
        this.nicknameForFeedback = prefs.get("NICKNAME", "UNNAMED");
        this.nicknameTextField.setText(this.nicknameForFeedback.trim());
        // The channel is stored as text. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException. A number outside 0..2 is kept in channelNumber while the radio
        // selection stays as it was.
        this.channelNumber = Integer.valueOf(prefs.get("CHANNEL", "0"));
        switch (this.channelNumber) {
            case 0:
                channelARadioButton.setSelected(true);
                break;
            case 1:
                channelBRadioButton.setSelected(true);
                break;
            case 2:
                channelCRadioButton.setSelected(true);
                break;
            default:
                // ここは適用外だが、ログをここに取ってもいい
        }
        // The window reopens at its last saved top-left corner, or at (10, 10) on first run.
        int x =  prefs.getInt("WIN_LOC_X", 10);
        int y = prefs.getInt("WIN_LOC_Y", 10);
        this.setLocation(x, y);
    }

	// 投票するときに、各種の保存用定数に現在の値を保存しておく。
    public void saveNicknamePasscodeAndChannel(String nickname, String passcode, int channel) {
        // Writes under the same keys that restorePreferences reads, including the frame's current
        // top-left corner.
        prefs.put("NICKNAME", nickname);
        prefs.put("PASSCODE", passcode);
        prefs.put("CHANNEL", Integer.toString(channel));
        Rectangle fbound = this.getBounds();
        prefs.putInt("WIN_LOC_X", fbound.x);
        prefs.putInt("WIN_LOC_Y", fbound.y);
    }

    /**
     * Updates the fields and the channel selection only; it neither saves preferences nor rebinds
     * the listener, since setSelected fires no action event.
     */
    public void setNicknamePasscodeAndChannel(String nickname, String passcode, int channel) {
        nicknameTextField.setText(nickname);
        passcodeTextField.setText(passcode);
        channelNumber = channel;
        switch ( channel ) {
            case 0:
                channelARadioButton.setSelected(true);
                break;
            case 1:
                channelBRadioButton.setSelected(true);
                break;
            case 2:
                channelCRadioButton.setSelected(true);
                break;
            default:
                // ここは適用外だが、ログをここに取ってもいい
        }
    }

    public String selectedNumber() {
        ButtonModel model = numberButtonGroup.getSelection();
        // The mnemonic is the digit's character code, so '7' (55) minus '0' (48) gives 7 and the
        // method returns "7"; the 0/? button yields "0".
        return String.valueOf(model.getMnemonic() - '0');
    }
	
	// 送信の手続き。実際の通信が含まれる。
    public boolean submitFeedback() {
        StringBuilder server_msg = new StringBuilder("");
        boolean gotResponse = false;

		// サーバーのアドレスが分かっていない場合は、submit実行は中断し、警告を出す。
        if (null == serverAddress) {
            JOptionPane.showMessageDialog(
                    this,
                    java.util.ResourceBundle.getBundle(
                    "belranex/TRBandle").getString("CANNOT FIND SERVER"),
			        "WARNING",
			         JOptionPane.WARNING_MESSAGE);
            return false;
        }

        Socket socket = null;
        try {
            OutputStreamWriter writer;
            BufferedReader reader;
            // serverAddress is read under the same lock the listener holds while adopting or
            // clearing it, so the socket is opened against one consistent address.
            synchronized (SERVER_ADDRESS_LOCK) {
				// サーバーアドレスが分かっているので、ソケットを開く。
                socket = new Socket(serverAddress, PORT_SUBMISSION + channelNumber);
                writer = new OutputStreamWriter(socket.getOutputStream(), "utf-8");
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),"utf-8"));
            }
            String passcode = passcodeTextField.getText().trim();
            // Example: "123456789" is sent as "12345678" before encryption.
            if (passcode.length() > 8) passcode = passcode.substring(0, 8); // パスコードは先頭8文字で検査
            // With a key, the value becomes lowercase hex of the ciphertext; without one,
            // encryptShortMessage returns the text unchanged. Every line ends with CRLF.
            writer.write("passcode=" + encryptShortMessage(passcode) + "\r\n");
            String nickname = nicknameTextField.getText().trim();
            // The nickname is cut to 16 characters before tabs, CR, LF and double quotes are
            // removed, so the sent value can be shorter than 16. It is sent unencrypted.
            if (nickname.length() > 16) nickname = nickname.substring(0, 16); // ニックネームは先頭16文字で検査
            writer.write("nickname=" + nickname.replaceAll("[\t\r\n\"]", "") + "\r\n");
            // The login name comes from the user.name system property and is encrypted like the
            // passcode.
            writer.write("userid=" + encryptShortMessage(System.getProperty("user.name")) + "\r\n");
            String localHostName = "unknown";
            try {
                // If the local host name cannot be resolved, "unknown" is sent instead.
                localHostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {
            }
            writer.write("hostname=" + encryptShortMessage(localHostName) + "\r\n");
            // The choice is sent as a single digit from selectedNumber.
            writer.write("choice=" + selectedNumber() + "\r\n");
            String message = messageTextArea.getText().trim();
            message = message.replaceAll("\t", " ");
            // Each CR and each LF is replaced separately, so "a\r\nb" becomes "a<br><br>b" (10
            // characters). The cut to MAXCHARS happens afterwards and can split a "<br>".
            message = message.replaceAll("[\r\n]", "<br>");
            if (message.length() > MAXCHARS) message = message.substring(0, MAXCHARS);
            // The empty line after the message ends the request.
            writer.write("message=" + message + "\r\n\r\n");
            writer.flush();
            // Half-closing the output signals end of request to the server while the input side
            // stays open for the reply.
            socket.shutdownOutput();
            String line;
            // Reads until the server closes the connection; lines are joined with no separator.
            while ((line = reader.readLine()) != null) {
                server_msg.append(line);
                gotResponse = true;
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(
                this,
                java.util.ResourceBundle.getBundle(
			     "belranex/TRBandle").getString("COMMUNICATION ERROR"),
		     java.util.ResourceBundle.getBundle(
                    "belranex/TRBandle").getString("WARNING"),
		     JOptionPane.WARNING_MESSAGE);
            // Any IOException, including the "encryption failed" one from encryptShortMessage,
            // shows the communication error and forgets the server until the next broadcast is
            // accepted.
            serverAddress = null;
            return false;
        } finally {
            try {
                // Each submission uses its own connection, closed here whether or not the exchange
                // succeeded.
                if (null != socket) socket.close(); // 送信ごとにソケットを閉じる
            } catch (IOException ex) {
            }
        }
        // The fallback text is shown as a literal rather than through the bundle.
        if (!gotResponse) server_msg.append("COMMUNICATION ERROR");
        JOptionPane.showMessageDialog(
             this, server_msg.toString(),
		     java.util.ResourceBundle.getBundle(
                      "belranex/TRBandle").getString("INFORMATION"),
                      JOptionPane.INFORMATION_MESSAGE);
        return true;
    }

    /**
     * Builds the key from raw big-endian bytes; BigInteger(byte[]) reads them as two's complement.
     * If the key factory fails, publicKey becomes null, which encryptShortMessage treats as having
     * no key.
     */
    public void regeneratePublicKey(byte[] byteMod, byte[] byteExp) {
        BigInteger modulus = new BigInteger(byteMod);
        BigInteger publicExponent = new BigInteger(byteExp);
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
         } catch (NoSuchAlgorithmException ex) {
            publicKey = null;
         } catch (InvalidKeySpecException ex) {
            publicKey = null;
         }
	}

    /**
     * Emits two lowercase hex digits per byte, high nibble first, and returns "" for null.
     * Example: byte 0xA5 (-91) gives (b & 0xf0) >> 4 = 10 → "a" and b & 0x0f = 5 → "5", so "a5".
     * The masks drop the sign extension from the byte-to-int promotion.
     */
    public String byte2hex(byte bytes[]) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b:bytes) {
            sb.append(Integer.toHexString((b & 0x0f0) >> 4));
            sb.append(Integer.toHexString(b & 0x00f));
        }
        return sb.toString();
    }

    /**
     * Returns the input unchanged when no key is held. Otherwise it halves the string until its
     * default-charset bytes fit in 52 bytes, encrypts with the provider's default RSA mode and
     * padding, and returns the hex. Example: a 120-byte ASCII string shrinks to 60 and then 30
     * characters before encryption. A 512-bit key yields 64 bytes of ciphertext, which is 128 hex
     * characters.
     */
    public String encryptShortMessage(String str) throws IOException {
        if (null == publicKey) return str;
        byte [] data = str.getBytes();
        while (data.length > (RSA_KEY_LENGTH / 8 - 12)) {
            str = str.substring(0, str.length()/2);
            data = str.getBytes();
        }
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
            encrypted = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (BadPaddingException e) {
        } catch (InvalidKeyException ex) {
        } catch (IllegalBlockSizeException ex) {
        }
        // All cipher exceptions are caught above and end here, so callers only see an IOException.
        if (null == encrypted) throw new IOException("encryption failed"); // 空のパスコードを送らない
        return byte2hex(encrypted);
    }
    
    private static void hexDump(byte[] dump) {
        HexDumpEncoder hexDump = new HexDumpEncoder();
        System.out.println(hexDump.encode(dump));
    }

    /**
     * Inner thread that reads and writes the frame's fields directly. It owns listenerSocket from
     * start until it closes it on termination.
     */
    class ListenerThread extends Thread {

        public ListenerThread() {
            super();
        }

        @Override
        public void run() {   
            // One buffer is reused for every packet.
            final byte[] receiveData = new byte[BROADCAST_MESSAGE_LENGTH];
            int retry_counter = 0;
            while ( true ) {
                // Checked at the top of each pass. The socket is closed and listener cleared
                // before the flag is reset. forceToTerminateListener waits for that reset, and
                // startListener needs listener to be null, so this order matters.
                if( terminatingListener ) {
                    listenerSocket.close();
                    listener = null;
                    terminatingListener = false;
                    return;
                }
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                try {
                	// The timeout turns a blocking receive into a wake-up at least once per
                	// second, so the termination flag is seen.
                	listenerSocket.setSoTimeout(LISTENER_TIMEOUT_MS);
                	listenerSocket.receive(receivePacket);
                } catch (java.io.UnsupportedEncodingException ex) { // ここは実際の処理には使わない
                	continue;
                } catch (IOException ex) { // これはソケットが停止したことを捉えるが、LISTENER_MAX_RETRY_COUNT回繰り返す
                	// Counts consecutive timeouts, since SocketTimeoutException is an IOException.
                	// With a known server, timeouts 1 to 19 are ignored and the 20th clears the
                	// address. With no server known, every timeout clears the key and disables
                	// submit.
                	retry_counter++;
                	if ( null != serverAddress && retry_counter < LISTENER_MAX_RETRY_COUNT ) {
                	    continue;
                	} else {
                	    if ( null != serverAddress ) {
                	        synchronized (SERVER_ADDRESS_LOCK) {
                                serverAddress = null;
                            }
                	    }
                	    publicKey = null;
                	    submitButton.setEnabled(false);
                	    continue;
                	}
                }
                // Any successful receive resets the timeout count.
                retry_counter = 0;
                synchronized (SERVER_ADDRESS_LOCK) {
                    // The first sender becomes the server. Packets from other hosts are dropped
                    // until the known server is forgotten; continue leaves the synchronized block
                    // and releases the lock.
                    if ( null == serverAddress ) {
                        serverAddress = receivePacket.getAddress();
                    } else {
                        if ( !receivePacket.getAddress().equals(serverAddress) ) {
                            continue; // 知っているサーバーが忘れられるまで、ほかのホストの告知は受け付けない
                        }
                    }
                }
                try {
                    int k = 0;
                    // Expected layout: a text length byte, UTF-8 text, a modulus length byte,
                    // modulus bytes, an exponent length byte, and exponent bytes. Each length is
                    // read as an unsigned byte (0–255) via & 0xff. Example: a first byte of 0x05
                    // copies bytes 1–5 as text, leaving k = 6. Copy loops stop at the end of the
                    // buffer.
                    byte[] msg = new byte[receiveData[k] & 0xff]; k++;
                    for (int i = 0; i < msg.length && k < receiveData.length; i++, k++ ) {
                        msg[i] = receiveData[k];
                    }
                    commentsTextArea.setText(new String(msg, "UTF-8"));
                    // The key is parsed only while none is held; later packets' key bytes are
                    // ignored until a timeout run-out clears publicKey.
                    if (publicKey == null) {
                        byte[] byteMod = new byte[receiveData[k] & 0xff]; k++;
                        for (int i = 0; i < byteMod.length && k < receiveData.length; i++, k++) byteMod[i] = receiveData[k];
                        byte[] byteExp = new byte[receiveData[k] & 0xff]; k++;
                        for (int i = 0; i < byteExp.length && k < receiveData.length; i++, k++) byteExp[i] = receiveData[k];
                        regeneratePublicKey(byteMod, byteExp);
                    };
                    // Enabled after every accepted packet, since a known server and key may have
                    // appeared.
                    submitButton.setEnabled(true);
                } catch (java.io.UnsupportedEncodingException ex) {}
                try {
                    // Pauses one second between packets; an interrupt is treated as a stop request
                    // and handled at the top of the next pass.
                    sleep(1000);
                } catch (InterruptedException ex) {
                    terminatingListener = true;
                }
            }
        }
    }
}
