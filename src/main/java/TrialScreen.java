/**
 * Runs a launch-limit gate that counts launches in a one-byte record store entry and shows one of
 * three screens built from string resources. The constructor reads the title, timeout and
 * launch-limit settings and raises the stored launch count. handleKey picks the screen index. tick
 * switches to that screen, advances it, and turns the codes it reports into an exit request or
 * expiry; it also has buildScreens lay the screens out lazily on its first call. On expiry, tick
 * asks the MIDlet to destroy itself.
 */
public final class TrialScreen implements Runnable {
    Object[] currentScreen;
    private Object[][] screens;
    private String title;
    int screenIndex = 0;
    int spare;
    int timeoutMillis;
    boolean exitRequested;
    private int launchCount;
    private int maxLaunches;
    private boolean canLink;
    boolean enabled;
    boolean expired;

    public TrialScreen() {
        this.title = GameScreen.getStringSetting(10);
        // A missing title setting disables the gate: handleKey returns false, tick returns 2 and
        // getTitle returns null.
        this.enabled = this.title != null;
        this.canLink = !"nolink".equals(this.title);
        String timeoutStr;
        if ((timeoutStr = GameScreen.getStringSetting(11)) != null) {
            // Setting 11 is given in seconds and stored as milliseconds; a non-numeric value
            // throws NumberFormatException from the constructor.
            this.timeoutMillis = Integer.parseInt(timeoutStr) * 1000;
        }
        String launchesStr;
        if ((launchesStr = GameScreen.getStringSetting(12)) != null) {
            this.maxLaunches = Integer.parseInt(launchesStr);
            if (this.maxLaunches != 0) {
                byte[] recordData;
                // The stored count is the first byte of the record; with no record, a one-byte
                // array is made and counting starts from 0. The count includes this launch, so
                // with a limit of 3 the fourth launch gives 4 > 3 and opens screen 1.
                if ((recordData = GameScreen.loadRecordStore("pc")) != null) {
                    this.launchCount = recordData[0];
                } else {
                    recordData = new byte[1];
                }
                this.launchCount++;
                recordData[0] = (byte)this.launchCount;
                GameScreen.saveRecordStore("pc", recordData, 1);
                if (this.launchCount > this.maxLaunches) {
                    this.screenIndex = 1;
                    return;
                }
            }
        }
    }

    public final boolean handleKey(int key) {
        if (!this.enabled) {
            return false;
        }
        if (key == 2) {
            // Key 2 calls lockRecords and shows screen 1 once the limit is passed, or screen 0
            // otherwise. Key 4 clears exitRequested and shows screen 2.
            GameScreen.lockRecords();
            if (this.launchCount > this.maxLaunches) {
                this.screenIndex = 1;
            } else {
                this.screenIndex = 0;
            }
            return true;
        }
        if (key == 4) {
            this.exitRequested = false;
            this.screenIndex = 2;
            return true;
        }
        return false;
    }

    public final int tick(int elapsedTime) {
        if (!this.enabled) {
            return 2;
        }
        if (this.expired) {
            return 0;
        }
        int result = 0;
        if (this.screens == null) {
            buildScreens();
        }
        // A screen is advanced only once it is current. When screenIndex changes, that tick only
        // swaps in and resets the new screen, and advancing starts on the next tick.
        if (this.currentScreen != null && this.currentScreen == this.screens[this.screenIndex]) {
            int[] state;
            if ((state = GameScreen.advance(this.currentScreen, elapsedTime)) != null) {
                // Codes 1 and 5 request exit and return 4; code 24 passes the title to
                // Screen.isFlagged and expires; code 6 expires.
                if (state[1] == 1) {
                    this.exitRequested = true;
                    result = 4;
                } else if (state[1] == 24) {
                    Screen.isFlagged(this.title);
                    this.expired = true;
                } else if (state[1] == 5) {
                    this.exitRequested = true;
                    result = 4;
                } else if (state[1] == 6) {
                    this.expired = true;
                }
            }
        } else {
            this.currentScreen = this.screens[this.screenIndex];
            GameScreen.reset(this.currentScreen);
        }
        // Any nonzero result returns to screen 0 and drops the built screens, so buildScreens runs
        // again on the next tick.
        if (result != 0) {
            this.screenIndex = 0;
            GameScreen.clearSoftKeys();
            this.currentScreen = null;
            this.screens = null;
        }
        if (this.expired) {
            // Exceptions from destroyApp are ignored; tick returns 0 here and on every later call.
            try {
                Screen.midlet.destroyApp(false);
            } catch (Exception ignored) {}
        }
        return result;
    }

    public final void run() {}

    public final void buildScreens() {
        String headerText = GameScreen.readStringResource(105);
        String statusText;
        // The remaining-launch count includes this launch: a limit of 5 and a count of 2 show 5 -
        // 2 + 1 = 4.
        if (this.maxLaunches > 0) {
            String launchInfo = GameScreen.replaceTokens(GameScreen.readStringResource(106),
                new String[]{"" + (this.maxLaunches - this.launchCount + 1)});
            // The joiner is the two characters backslash and n, not a Java newline character.
            headerText = headerText + "\\n" + launchInfo;
            if (this.launchCount > this.maxLaunches) {
                statusText = GameScreen.readStringResource(107);
            } else {
                statusText = GameScreen.readStringResource(108);
            }
        } else {
            statusText = GameScreen.readStringResource(108);
        }
        String linkText;
        String footerText;
        if (this.canLink) {
            GameScreen.putResource(24, 109, null, 0);
            linkText = statusText + "\\n" + GameScreen.readStringResource(43);
            footerText = GameScreen.readStringResource(58);
        } else {
            footerText = GameScreen.readStringResource(110);
            linkText = statusText + "\\n" + footerText;
        }
        // Three screens of 30 slots each share the title. The slot codes 1, 5, 6 and 24 set below
        // are the same numbers tick tests in state[1].
        this.screens = new Object[3][];
        String title = GameScreen.readStringResource(111);
        this.screens[0] = new Object[30];
        GameScreen.initBuffers(this.screens[0]);
        GameScreen.initLayout(this.screens[0], 1, 2, 0);
        GameScreen.setHeader(this.screens[0], title, null, 1);
        GameScreen.setItem(this.screens[0], 1, 1, headerText, 0);
        GameScreen.setSlotValue(this.screens[0], 1, 0);
        GameScreen.setSlotSize(this.screens[0], GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        this.screens[1] = new Object[30];
        GameScreen.initBuffers(this.screens[1]);
        GameScreen.initLayout(this.screens[1], 1, 2, 0);
        GameScreen.setHeader(this.screens[1], title, null, 1);
        GameScreen.setItem(this.screens[1], 1, 1, linkText, 0);
        if (this.canLink) {
            GameScreen.setSlotValue(this.screens[1], 24, 0);
        }
        GameScreen.setSlotValue(this.screens[1], 6, 1);
        GameScreen.setSlotSize(this.screens[1], GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        this.screens[2] = new Object[30];
        GameScreen.initBuffers(this.screens[2]);
        GameScreen.initLayout(this.screens[2], 1, 2, 0);
        GameScreen.setHeader(this.screens[2], title, null, 1);
        GameScreen.setItem(this.screens[2], 1, 1, footerText, 0);
        if (this.canLink) {
            GameScreen.setSlotValue(this.screens[2], 24, 0);
        }
        // Screen 2 ends with code 6, which tick treats as expiry, after the limit is passed, and
        // code 5, which it treats as exit, before that.
        if (this.launchCount > this.maxLaunches) {
            GameScreen.setSlotValue(this.screens[2], 6, 1);
        } else {
            GameScreen.setSlotValue(this.screens[2], 5, 1);
        }
        GameScreen.setSlotSize(this.screens[2], GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    public final String getTitle() {
        if (!this.enabled) {
            return null;
        }
        return GameScreen.readStringResource(57);
    }

    /**
     * Returns 4 when enabled and 2 when disabled, the same value tick returns for a disabled gate.
     */
    public final int getRequiredVersion() {
        if (this.enabled) {
            return 4;
        }
        return 2;
    }
}
