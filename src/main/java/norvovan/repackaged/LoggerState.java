/*
 * Reference-counts level requests for one logger. Each open(level) increments that level's counter
 * and each close(level) decrements it. After every change the logger is set to the level chosen by
 * isLevelIncluded among levels with a nonzero count, or back to the default. The logger is held
 * through a weak reference, so once it is collected open and close do nothing. Callers must pair
 * each open with a close of the same level.
 */
package norvovan.repackaged;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Threadsafe management of logger levels, if multiple concurrent tasks need to
 * change a level.
 *
 * @param <L>
 *            the generic logging level object
 * @param <C>
 *            the logger implementation
 */
public abstract class LoggerState<L, C> {

    /**
     * Counters stay in the map after dropping to zero. Zero counts are skipped when choosing the
     * level.
     */
    Map<L, LevelCounter> levelCounts = new HashMap<L, LevelCounter>();
    WeakReference<C> loggerRef;
    L defaultLevel;
    /**
     * Last level applied. It lets updateLevel skip setLoggerLevel when the chosen level is
     * unchanged.
     */
    L currentLevel;
    private String loggerName;
    private static boolean debugLogging = false;

    private static void printDebug(String message) {
        System.out.println(message);
    }

    public LoggerState(C logger, L originalLvl, String name) {
        defaultLevel = originalLvl;
        currentLevel = originalLvl;
        if (defaultLevel == null) {
            throw new IllegalArgumentException();
        }
        this.loggerRef = new WeakReference<C>(logger);
        loggerName = name;
        if (debugLogging)
            printDebug("Initialized LoggerState for " + loggerName + " with level " + defaultLevel);
    }

    public String getLoggerName() {
        return loggerName;
    }

    public L getDefaultLevel() {
        return defaultLevel;
    }

    /**
     * Returns null when the logger has been collected or when isLevelIncluded(defaultLevel, level)
     * is false. Such requests are then neither counted nor applied.
     */
    private C getEnabledLogger(L level) {
        C logger = loggerRef.get();
        if (logger != null) {
            if (isLevelIncluded(defaultLevel, level))
                return logger;
            else
                return null;
        }
        return null;
    }

    public void open(L level) {
        if (debugLogging)
            printDebug("Open " + loggerRef.get() + " for level " + level);
        updateLevel(level, true);
    }

    public void close(L level) {
        if (debugLogging)
            printDebug("Close " + loggerRef.get() + " for level " + level);
        updateLevel(level, false);
    }

    /**
     * Synchronized so counting and level choice act as one step. Calling open(X) twice and then
     * close(X) once leaves X's count at 1, so the logger stays at X. The second close drops it to
     * 0, and with no other nonzero count nextLevel falls back to defaultLevel.
     */
    private synchronized void updateLevel(L level, boolean increment) {
        C logger = getEnabledLogger(level);
        if (logger == null) {
            return;
        }
        LevelCounter counter = levelCounts.get(level);
        if (counter == null) {
            counter = new LevelCounter();
            levelCounts.put(level, counter);
        }
        if (increment)
            counter.increment();
        else
            counter.decrement();

        L nextLevel = defaultLevel;
        Iterator<L> levels = levelCounts.keySet().iterator();
        while (levels.hasNext()) {
            L candidate = levels.next();
            LevelCounter levelCounter = levelCounts.get(candidate);
            if (levelCounter != null && levelCounter.getCount() != 0 && isLevelIncluded(nextLevel, candidate))
                nextLevel = candidate;
        }
        // The logger is touched only when the chosen level differs from the one last applied.
        if (!nextLevel.equals(currentLevel)) {
            if (debugLogging)
                printDebug("Set logging level for logger " + loggerName + " to level " + nextLevel);
            setLoggerLevel(logger, nextLevel);
            currentLevel = nextLevel;
        } else {
            if (debugLogging)
                printDebug("Logging level for logger " + loggerName + " keeps the current level.");
        }
    }

    /**
     * updateLevel reads a true result as "levelB should replace levelA" when choosing the logger's
     * level.
     */
    public abstract boolean isLevelIncluded(L levelA, L levelB);

    public abstract void setLoggerLevel(C logger, L level);
};
