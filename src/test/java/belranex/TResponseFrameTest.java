/*
 * Drives the frame that BelraNex.main builds, end to end, with the test playing the server: it
 * sends UDP announcements to port 3100, accepts the TCP submission on its own ServerSocket, and
 * reads then disposes whatever modal dialog appears. Private widgets and state are read by
 * reflection through field, and polling goes through waitFor. Each test starts from cleared
 * Preferences and ends by quitting the frame with System.exit blocked, so the next test can bind
 * the channel ports again.
 */
package belranex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Permission;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** BelraNex.main が組み立てたフレームを Xvfb の上で試す。テスト自身がサーバーになる */
class TResponseFrameTest {

    /**
     * Expected strings come from the bundle rather than literals, so the assertions follow
     * whichever locale file getBundle picks.
     */
    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("belranex/TRBandle");

    /**
     * Set by start or by a test; quit resets it to null, which tells quitFrame there is nothing
     * left to close.
     */
    TResponseFrame frame;

    @BeforeEach
    void clearPreferences() throws Exception {
        // Empties the user node for TResponseFrame's package, so a nickname, passcode, channel or
        // location saved by an earlier quit cannot reach the next frame.
        Preferences.userNodeForPackage(TResponseFrame.class).clear();
    }

    @AfterEach
    void quitFrame() throws Exception {
        if (frame != null) quit();
    }

    @Test
    void startShowsTheBundlesTextsAndListensOnTheChannel() throws Exception {
        start();
        List<String> texts = texts(frame);
        for (String key : new String[] {"SUBMIT", "QUIT", "NICKNAME", "MESSAGE", "CHOICE", "PASSCODE", "CHANNEL", "INSTRUCTION"}) {
            assertTrue(texts.contains(BUNDLE.getString(key)), key);
        }
        assertNotNull(frame.getIconImage());
        assertNotNull(this.<AbstractButton>field("webButton").getIcon());
        // The bind must fail, which proves the frame's listener holds the channel A port; if it
        // succeeded, close frees the port again.
        assertThrows(BindException.class, () -> new DatagramSocket(3100).close());
    }

    @Test
    void startWithThePortTakenWarnsAndLeavesSubmitDisabled() throws Exception {
        // Holding 3100 first makes the frame's own bind fail, and main then shows the port
        // warning.
        try (DatagramSocket taken = new DatagramSocket(3100)) {
            assertEquals(BUNDLE.getString("PORT IS ALREADY IN USE"), dialogText(() -> BelraNex.main(null)));
            frame = BelraNex.window;
            // isShowing gives a Boolean, so false is mapped to null to keep waitFor polling.
            waitFor(() -> frame.isShowing() ? true : null);
            assertFalse(this.<AbstractButton>field("submitButton").isEnabled());
        }
    }

    @Test
    void channelBMovesTheListenerFrom3100To3101() throws Exception {
        start();
        click(field("channelBRadioButton"));
        // After the switch 3101 is taken and 3100 binds again, so the listener moved rather than
        // opening a second port.
        assertThrows(BindException.class, () -> new DatagramSocket(3101).close());
        new DatagramSocket(3100).close();
    }

    @Test
    void quitSavesWhatTheCallerSetAndANewFrameRestoresIt() throws Exception {
        start();
        SwingUtilities.invokeAndWait(() -> {
            // Channel index 2 is the third button, channel C, as the next assertion checks.
            frame.setNicknamePasscodeAndChannel("alice", "s3cret", 2);
            frame.setLocation(42, 24);
        });
        assertTrue(this.<AbstractButton>field("channelCRadioButton").isSelected());
        quit();
        // Built directly rather than through main, so the values can only come from what quit
        // stored.
        frame = new TResponseFrame();
        assertEquals("alice", this.<JTextField>field("nicknameTextField").getText());
        assertEquals("s3cret", this.<JTextField>field("passcodeTextField").getText());
        assertTrue(this.<AbstractButton>field("channelCRadioButton").isSelected());
        assertEquals(new Point(42, 24), frame.getLocation());
    }

    @Test
    void anAnnouncementShowsItsTextBuildsTheKeyAndEnablesSubmitAndAnotherHostCannotTakeOver() throws Exception {
        start();
        KeyPair keys = announce("Question 1");
        assertEquals("Question 1", this.<JTextArea>field("commentsTextArea").getText());
        assertEquals(keys.getPublic(), frame.publicKey);
        announce("Intruder", InetAddress.getByName("127.0.0.2"));
        // Ignoring the packet changes nothing observable, so a fixed wait gives the listener time
        // to process it before the checks.
        Thread.sleep(2500);
        assertEquals("Question 1", this.<JTextArea>field("commentsTextArea").getText());
        assertEquals(keys.getPublic(), frame.publicKey);
        assertEquals(InetAddress.getLoopbackAddress(), field("serverAddress"));
    }

    @Test
    void submitSendsTheResponseAndShowsTheReply() throws Exception {
        start();
        // TCP and UDP ports are separate, so this coexists with the frame's UDP listener; it is
        // opened before the announcement so the submission finds it.
        try (ServerSocket server = new ServerSocket(3100)) {
            KeyPair keys = announce("Question 2");
            SwingUtilities.invokeAndWait(() -> {
                // Inputs chosen to exercise trimming: the quote and tab are dropped and the rest
                // is cut to 14 characters, giving "alicethe great"; the passcode is cut to 8,
                // giving "secret12".
                this.<JTextField>field("nicknameTextField").setText("al\"ice\tthe great tester");
                this.<JTextField>field("passcodeTextField").setText("secret1234");
                this.<JTextArea>field("messageTextArea").setText("hello\nworld" + "x".repeat(200));
                this.<AbstractButton>field("choice7RadioButton").setSelected(true);
            });
            // Reads key=value lines up to the blank line, then replies with two CRLF lines, which
            // the dialog shows joined as "Recordedchoice 7".
            Future<Map<String, String>> received = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                    Map<String, String> lines = new HashMap<>();
                    for (String line = reader.readLine(); !line.isEmpty(); line = reader.readLine()) {
                        // Splits at the first '=', so a value may itself contain '='.
                        lines.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                    }
                    socket.getOutputStream().write("Recorded\r\nchoice 7\r\n".getBytes(UTF_8));
                    return lines;
                }
            });
            // The click runs on dialogText's thread; invokeAndWait there blocks until the modal
            // dialog is disposed.
            assertEquals("Recordedchoice 7", dialogText(() -> click(field("submitButton"))));
            Map<String, String> lines = received.get();
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            // The passcode arrives as hex of RSA ciphertext under the announced key, so only the
            // matching private key recovers it.
            assertEquals("secret12", new String(cipher.doFinal(HexFormat.of().parseHex(lines.get("passcode")))));
            assertEquals("alicethe great", lines.get("nickname"));
            assertEquals("7", lines.get("choice"));
            // The newline becomes "<br>", then the first 140 characters are kept: 14 for
            // "hello<br>world" plus 126 x's.
            assertEquals(("hello<br>world" + "x".repeat(200)).substring(0, 140), lines.get("message"));
        }
    }

    @Test
    void submitWarnsWithoutAServerAndForgetsAServerThatDoesNotAnswer() throws Exception {
        start();
        // No announcement yet, so there is no server to send to.
        assertEquals(BUNDLE.getString("CANNOT FIND SERVER"), dialogText(() -> frame.submitFeedback()));
        announce("Question 3");
        // The announcement names a server, but nothing accepts TCP on 3100, so the send fails and
        // the frame drops serverAddress.
        assertEquals(BUNDLE.getString("COMMUNICATION ERROR"), dialogText(() -> click(field("submitButton"))));
        assertNull(field("serverAddress"));
    }

    @Test
    void globeWithoutAServerWarns() throws Exception {
        start();
        assertEquals(BUNDLE.getString("CANNOT FIND SERVER"), dialogText(() -> click(field("webButton"))));
    }

    void start() {
        BelraNex.main(null);
        frame = BelraNex.window;
    }

    // quit を押す。System.exit は止め、リスナーがソケットを閉じるのを待つ
    void quit() throws Exception {
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission keeps installing and removing the manager possible;
            // only exit is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            // The SecurityException thrown from exit passes out of doClick, which assertThrows
            // expects.
            SwingUtilities.invokeAndWait(() -> assertThrows(SecurityException.class, this.<AbstractButton>field("quitButton")::doClick));
        } finally {
            // Removed in finally so later tests and the JVM's own exit are not blocked.
            System.setSecurityManager(null);
        }
        frame.dispose();
        // The frame sets listener to null once its socket is closed, which is what lets the next
        // test bind the port.
        waitFor(() -> frame.listener == null ? true : null);
        frame = null;
    }

    KeyPair announce(String text) throws Exception {
        return announce(text, InetAddress.getLoopbackAddress());
    }

    // テストがサーバーになり、告知を一つ from から 127.0.0.1:3100 に送って Submit が有効になるのを待つ
    KeyPair announce(String text, InetAddress from) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 512-bit key keeps generation quick; its modulus encodes to 65 bytes with the sign
        // byte, and 65537 to 3.
        generator.initialize(512);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] part : new byte[][] {text.getBytes(UTF_8), key.getModulus().toByteArray(), key.getPublicExponent().toByteArray()}) {
            // write(int) keeps only the low 8 bits, so each part must be under 256 bytes for its
            // one-byte length prefix.
            data.write(part.length);
            data.write(part);
        }
        // Binding the sending socket to from sets the packet's source address, which is how the
        // frame sees another host.
        try (DatagramSocket socket = new DatagramSocket(0, from)) {
            socket.send(new DatagramPacket(data.toByteArray(), data.size(), InetAddress.getLoopbackAddress(), 3100));
        }
        // Submit becoming enabled is the sign that the announcement was accepted.
        waitFor(() -> this.<AbstractButton>field("submitButton").isEnabled() ? true : null);
        return keys;
    }

    // 動作が出したダイアログの文言を読み、閉じる
    static String dialogText(Runnable action) throws Exception {
        // A modal JOptionPane blocks its caller until closed, so the action runs on its own
        // thread.
        Thread thread = new Thread(action);
        thread.start();
        JDialog dialog = waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) return (JDialog) window;
            }
            return null;
        });
        // Dialogs built by JOptionPane hold the pane as the first component of their content pane.
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(dialog::dispose);
        // The timeout bounds the wait if the action hangs after the dialog closes.
        thread.join(10000);
        return pane.getMessage().toString();
    }

    static void click(AbstractButton button) {
        try {
            SwingUtilities.invokeAndWait(button::doClick);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        // 200 tries of 50 ms give about ten seconds; the supplier returns null for "not yet".
        for (int i = 0; i < 200; i++) {
            T value = condition.get();
            if (value != null) return value;
            Thread.sleep(50);
        }
        // fail throws, so this return only satisfies the generic type.
        return fail("timed out");
    }

    static List<String> texts(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel) texts.add(((JLabel) child).getText());
            if (child instanceof AbstractButton) texts.add(((AbstractButton) child).getText());
            // JLabel and AbstractButton are Containers too, so every component is searched depth
            // first, nested ones included.
            if (child instanceof Container) texts.addAll(texts((Container) child));
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        try {
            // getDeclaredField finds only fields declared on TResponseFrame itself; the unchecked
            // cast means a wrong T fails at the caller with ClassCastException.
            Field field = TResponseFrame.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(frame);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }
}
