/*
 * Runs a static state machine that sends one SMS. The caller calls update every frame; it shows
 * the MenuList in screens[state] and advances state when that screen reports an action. State 1
 * swaps in an LCDUI Form for the phone number, and commandAction on the shared instance moves to
 * state 2 (send) or -1 (cancel). State 2 sends smsText to the typed number and moves to 3, 4 or 5
 * by outcome. paint, handleKey and handlePointer forward to the current screen, and reset clears
 * every static field once a result is returned.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsMenu implements Runnable, CommandListener {
    /**
     * Indexes screens for states 0 and 2 to 5; state 1 shows the Form instead, and -1 marks a
     * cancel from the Form.
     */
    private static int state = 0;
    
    private static MessageConnection connection;
    private static String phoneNumber;
    
    private static String title;
    private static String smsText;

    private static MenuList[] screens;
    private static MenuList currentScreen;
    
    private static Command nextCommand;
    private static Command backCommand;
    
    private static Form form;
    private static TextField phoneField;
    
    private static SmsMenu instance;
    
    public static void setTitle(String t) {
        SmsMenu.title = t;
    }
    
    public static void setSmsText(String t) {
        SmsMenu.smsText = t;
    }
    
    // Returns 0 while the menu is running, 1 after a successful send, 2 when cancelled or failed
    public static int update(int key) {
        AppBase.menuActive = true;
        int res = 0;
     
        // Set by commandAction when the Form's back command is chosen, so the cancel is reported
        // on the next frame.
        if (state == -1) {
            reset();
            return 2;
        }
     
        // Built lazily on first use, and again after reset, because reset nulls the array.
        if (screens == null) {
            createScreens();
        }
     
        // True only once the screen for the current state was made current by an earlier update;
        // after a state change, the first update falls through and shows the new screen. Example:
        // state 0 becomes 1, but currentScreen is still screens[0], not screens[1].
        if (currentScreen != null && currentScreen == screens[state]) {
            // commandAction sets state 2 while currentScreen is null, so screens[2] is shown for
            // one frame before this blocking send runs on the next update.
            if (state == 2) {
                try {
                    if ((phoneNumber = phoneField.getString()) != null && !phoneNumber.equals("")) {
                        Platform.prepareSend();
                
                        try {
                            connection = (MessageConnection) Connector.open("sms://" + phoneNumber);

                            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                            message.setAddress("sms://" + phoneNumber);
                            message.setPayloadText(smsText);
                            connection.send(message);
                            
                            // The next update shows screens[3], or screens[4] on failure, and that
                            // screen's action produces the result.
                            state = 3;
                        } catch (Exception e) {
                            state = 4;
                        } finally {
                            try {
                                connection.close();
                                connection = null;
                            } catch (Exception e) {
                            }
                        }
                        
                    } else {
                        state = 5;
                    }
                } catch (Exception e) {
                }
            } else {
                // Non-null once the screen reports an action.
                int[] action = currentScreen.updateAnimation(key);
                
                if (action != null) {
                    if (state == 0) {
                        // 5 is the value set as screen 0's right scroll direction, so that action
                        // cancels; any other action opens the number form.
                        if (action[1] == 5) {
                            res = 2;
                        } else {
                            state = 1;
                        }
                    }
                    
                    if (state == 3) {
                        res = 1;
                    }
                    
                    if (state == 4) {
                        res = 2;
                    }
                    
                    // An empty number leads back to the Form. currentScreen is still screens[5],
                    // so the state 1 branch rebuilds a fresh Form.
                    if (state == 5) {
                        state = 1;
                    }
                }
            }
            
            // Clears everything so the next SMS starts again at state 0 with new title and text.
            if (res != 0) {
                reset();
            }
            
            return res;
        }
        
        if (state == 1) {
            // Builds the Form only once per entry; later frames return 0 until commandAction
            // changes state.
            if (currentScreen != null) {
                currentScreen = null;
                
                Platform.clearInput();
                Platform.setActive(false);
                
                // Allows at most 15 characters, with constraint 3, which is TextField.PHONENUMBER.
                phoneField = new TextField(Platform.getText(1179665), "", 15, 3);
                
                form = new Form(Platform.getText(524301));
                form.append(phoneField);
                form.append(smsText);
                
                nextCommand = new Command(Platform.getText(458780), Command.SCREEN, 0);
                backCommand = new Command(Platform.getText(458779), Command.BACK, 0);
                
                form.addCommand(nextCommand);
                form.addCommand(backCommand);
                
                if (instance == null) {
                    instance = new SmsMenu();
                }
                // The single instance receives commands; commandAction ignores them unless state
                // is 1.
                form.setCommandListener(instance);
                
                AppBase.showDisplayable(form);
            }
        } else {
            currentScreen = screens[state];
            currentScreen.update();
        }
        
        return 0;
    }
    
    public static void createScreens() {
        if (title == null) {
            title = Platform.getText(524308);
        }
        
        // One screen for each state 0 to 5; index 1 gets a null name because state 1 never shows
        // it.
        screens = new MenuList[6];
        String appTitle = Platform.getText(524301);
        
        for (int i = 0; i < 6; ++i) {
            String name = null;
            int leftScrollDirection = -1;
            int rightScrollDirection = -1;
            
            if (i == 0) {
                name = title;
                leftScrollDirection = 1;
                rightScrollDirection = 5;
            }
            
            if (i == 2) {
                name = Platform.getText(1179662);
            }
            if (i == 3) {
                name = Platform.getText(524302);
                leftScrollDirection = 1;
            }
            if (i == 4) {
                name = Platform.getText(1179663);
                leftScrollDirection = 1;
            }
            if (i == 5) {
                name = Platform.getText(1179664);
                leftScrollDirection = 1;
            }
            
            screens[i] = new MenuList();
            
            screens[i].init(1, 1, 0);
            screens[i].setTitle(appTitle, null, 1);
            
            screens[i].setItemImages(0, 1, name, null, 0);
            
            screens[i].layout(Platform.getWidth(), Platform.getHeight(), false);
            
            // -1 leaves the MenuList's own scroll direction unchanged.
            if (leftScrollDirection != -1) {
                screens[i].scrollDirection[0] = leftScrollDirection;
            }
            if (rightScrollDirection != -1) {
                screens[i].scrollDirection[1] = rightScrollDirection;
            }
        }
    }
    
    public static void paint(Graphics g) {
        if (currentScreen != null) {
            currentScreen.paintAt(g, 0, 0);
        }
    }
    
    public static void handleKey(int eventType, int key) {
        if (currentScreen != null) {
            currentScreen.handleKey(eventType, key);
        }
    }
    
    public static void handlePointer(int eventType, int x, int y) {
        if (currentScreen != null) {
            currentScreen.handlePointer(eventType, x, y);
        }
    }
    
    private static void reset() {
        Platform.clearInput();
     
        state = 0;
        
        screens = null;
        currentScreen = null;
        
        smsText = null;
        title = null;
        
        nextCommand = null;
        backCommand = null;
        
        form = null;
        phoneField = null;
        
        instance = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // A command counts only while the Form is up; any command other than next cancels.
        if (state == 1) {
            if (command == nextCommand) {
                state = 2;
            } else {
                state = -1;
            }
            
            // Undoes setActive(false) from when the Form was shown, so update resumes driving
            // screens.
            Platform.setActive(true);
        }
    }

    public final void run() {
    }
}
