package unnamed;

import org.apache.log4j.Category;

/**
 * This class will map to a log4j logger.
 */
public class NamedLogCategory extends Category {
    public NamedLogCategory(final String name) {
        super(name);
    }
}
