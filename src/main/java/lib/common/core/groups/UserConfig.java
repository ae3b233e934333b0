package lib.common.core.groups;

import com.obnomex.p4p.core.JsonStreamLoader;

/**
 * The user's own settings as the platform serves them (JSON), loaded through a DataSource like the
 * other parts of the app data.
 */
public class UserConfig extends JsonStreamLoader {
}
