package norvovan.repackaged;

/**
 * {@link LoggerState} whose level comparison and level change are given by
 * {@link #isHigher} and {@link #applyValue}.
 *
 * @param <L>
 *            the generic logging level object
 * @param <G>
 *            the logger implementation
 */
public abstract class BaseLoggerState<L, G> extends LoggerState<L, G> {

    public BaseLoggerState(G logger, L level, String name) {
        super(logger, level, name);
    }

    @Override
    public boolean isLevelIncluded(L levelA, L levelB) {
        return isHigher(levelA, levelB);
    }

    @Override
    public void setLoggerLevel(G logger, L level) {
        applyValue(logger, level);
    }

    public abstract boolean isHigher(L first, L second);

    public abstract void applyValue(G logger, L level);
}
