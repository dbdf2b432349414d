package obranor.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;

/**
 * Test helper: runs GameMidlet in MicroEmulator's headless device, with RMS in memory, through
 * the emulator's MIDlet class loader (the only one that lets the sprite loader find its
 * resources). Keys go in through MIDletBridge's DisplayAccess; the game's state is read by
 * reflection on the classes that loader holds.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;
    private static Common common;

    private Phone()
    {
    }

    /** Starts the MIDlet with a fresh memory RMS. */
    static void start() throws Exception
    {
        stop();
        if (System.getProperty("phone.log") == null)
        {
            Logger.removeAllAppenders();
        }
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        common = (Common) f.get(headless);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "obranor.game.GameMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        launch();
    }

    /** Ends the running MIDlet and starts it again in the same emulator, keeping its RMS. */
    static void restart() throws Exception
    {
        stop();
        launch();
    }

    /**
     * Starts the MIDlet and waits until its repaint timer paints a second frame. Now and then the
     * emulator's stand-in for java.util.Timer misses the game's schedule call and never runs the
     * repaint task, so the screen is painted once or not at all; that start is ended and made once
     * more.
     */
    private static void launch() throws Exception
    {
        for (int attempt = 0; ; attempt++)
        {
            common.initMIDlet(true);
            waitFor("the game screen", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, 10000);
            try
            {
                waitFor("the first frame", () -> num(get(screen(), "frameTime")) != 0, 5000);
                Object first = get(screen(), "frameTime");
                waitFor("the second frame", () -> !first.equals(get(screen(), "frameTime")), 5000);
                return;
            }
            catch (AssertionError e)
            {
                if (attempt > 0)
                {
                    throw e;
                }
                System.err.println("Phone: the repaint timer did not run, starting the MIDlet again");
                stop();
            }
        }
    }

    private static void stop() throws Exception
    {
        if (common != null && MIDletBridge.getCurrentMIDlet() != null)
        {
            MIDletBridge.getMIDletAccess().pauseApp();
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
            Thread.sleep(200);
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int key) throws Exception
    {
        hold(key, 60);
        Thread.sleep(120);
    }

    static void hold(int key, long millis) throws Exception
    {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
    }

    static void pressAll(int... keys) throws Exception
    {
        for (int key : keys)
        {
            press(key);
        }
    }

    static Class<?> type(String name) throws Exception
    {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    /** A static field of a game class, or an instance field of obj. */
    static Object get(Object obj, String field) throws Exception
    {
        Class<?> c = obj instanceof String ? type((String) obj) : obj.getClass();
        Field f = findField(c, field);
        return f.get(obj instanceof String ? null : obj);
    }

    static void set(Object obj, String field, Object value) throws Exception
    {
        Class<?> c = obj instanceof String ? type((String) obj) : obj.getClass();
        findField(c, field).set(obj instanceof String ? null : obj, value);
    }

    private static Field findField(Class<?> c, String name) throws Exception
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            for (Field f : k.getDeclaredFields())
            {
                if (f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a static method of a game class (obj a class name) or a method of obj, by name and arity. */
    static Object call(Object obj, String method, Object... args) throws Exception
    {
        Class<?> c = obj instanceof String ? type((String) obj) : obj.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            for (Method m : k.getDeclaredMethods())
            {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(obj instanceof String ? null : obj, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    static int num(Object value)
    {
        return ((Number) value).intValue();
    }

    static Object screen()
    {
        return display().getCurrent();
    }

    static int kind() throws Exception
    {
        return num(call("obranor.game.GameState", "getCurrentKind"));
    }

    static Object hero() throws Exception
    {
        return get("obranor.game.GameState", "hero");
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(condition.call()))
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForKind(final int kind, long millis) throws Exception
    {
        try
        {
            waitFor("screen kind " + kind, () -> kind() == kind, millis);
        }
        catch (AssertionError e)
        {
            throw new AssertionError(e.getMessage() + ", kind " + kind() + ", screen " + screen());
        }
    }

    /** Paints one frame of the current screen into an image and returns its pixels (0xRRGGBB). */
    static int[] frame() throws Exception
    {
        Image image = Image.createImage(128, 128);
        synchronized (screen())
        {
            display().paint(image.getGraphics());
        }
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < rgb.length; i++)
        {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    static int count(int[] pixels, int colour)
    {
        int n = 0;
        for (int p : pixels)
        {
            if (p == colour)
            {
                n++;
            }
        }
        return n;
    }

    static final String STATE = "obranor.game.GameState";

    static int loadPhase() throws Exception
    {
        return num(get("obranor.game.GameScreen", "loadPhase"));
    }

    /** Starts the MIDlet and waits for the title menu. */
    static void title() throws Exception
    {
        start();
        waitForKind(1, 8000);
    }

    /** From the title menu: 开始游戏, 新的游戏, skips the story and waits for play on stage 0. */
    static void newGame() throws Exception
    {
        title();
        pressAll(SELECT, SELECT);
        waitForKind(7, 8000);
        press(SELECT);
        waitForPlay();
    }

    static void waitForPlay() throws Exception
    {
        waitFor("play", () -> kind() == 8 && loadPhase() == 3, 8000);
    }

    /** The hero's cell as {row, column}. */
    static int[] cell(Object human) throws Exception
    {
        Object c = call(human, "getPosition");
        return new int[] { num(get(c, "x")), num(get(c, "y")) };
    }

    /** Holds a direction key until the hero stops moving, and returns its cell. */
    static int[] walk(int key) throws Exception
    {
        holdUntil(key, () -> false);
        return cell(hero());
    }

    static Object gameData() throws Exception
    {
        return get("obranor.game.GameScreen", "gameData");
    }

    /** The roles on the map other than the hero. */
    static Object[] roles() throws Exception
    {
        return ((java.util.Vector<?>) call(gameData(), "getRoles")).toArray();
    }

    /** Walks right out of stage 0 onto stage 1 and waits for play there. */
    static void toStageOne() throws Exception
    {
        walk(RIGHT);
        waitForPlay();
        if (num(get(STATE, "currentStage")) != 1)
        {
            throw new AssertionError("not on stage 1");
        }
    }

    /** Holds a key until the condition holds or the hero has not moved for half a second. */
    static void holdUntil(int key, Callable<Boolean> condition) throws Exception
    {
        display().keyPressed(key);
        int[] last = cell(hero());
        for (int still = 0; still < 25 && !condition.call(); )
        {
            Thread.sleep(20);
            int[] now = cell(hero());
            still = Arrays.equals(now, last) ? still + 1 : 0;
            last = now;
        }
        display().keyReleased(key);
        Thread.sleep(60);
    }

    /**
     * On stage 1: comes near the monster below the wall (it stops wandering then), lines up with
     * its rows and walks right up to it, and returns it.
     */
    static Object approachMonster() throws Exception
    {
        Object found = null;
        for (Object role : roles())
        {
            if (cell(role)[0] >= 12)
            {
                found = role;
            }
        }
        final Object monster = found;
        holdUntil(RIGHT, () -> cell(hero())[1] >= cell(monster)[1] - 4);
        holdUntil(DOWN, () -> cell(hero())[0] >= cell(monster)[0] - 1);
        holdUntil(UP, () -> cell(hero())[0] <= cell(monster)[0] + 1);
        walk(RIGHT);
        int[] h = cell(hero()), m = cell(monster);
        if (Math.abs(m[0] - h[0]) > 1 || m[1] != h[1] + 2)
        {
            throw new AssertionError("monster at " + Arrays.toString(m) + ", hero at " + Arrays.toString(h));
        }
        return monster;
    }

    /** Attacks the monster until it dies and waits for the loot dialog. */
    static void killForLoot(Object monster) throws Exception
    {
        hitUntilBelow(monster, 1, '5');
        waitFor("the loot dialog", () -> num(get(STATE, "lastKind")) == 0, 5000);
    }

    /** Presses 5 until the monster's life drops below the given value, and returns its life. */
    static int hitUntilBelow(Object monster, int hp, int key) throws Exception
    {
        for (int i = 0; i < 40 && num(call(monster, "getHp")) >= hp; i++)
        {
            press(key);
        }
        return num(call(monster, "getHp"));
    }
}
