package O0oo0u174O0oo0u32cu174.oOoOu15eoOoOu631u15e;

/**
 * Holds the process's one database configuration.
 */
public class ConfigProvider {

    private static ConfigBean configBean;

    public static synchronized ConfigBean getConfigBean() {
        if (configBean == null) {
            configBean = new ConfigBean();
        }
        return configBean;
    }
}
